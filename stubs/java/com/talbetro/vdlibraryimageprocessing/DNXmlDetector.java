package com.talbetro.vdlibraryimageprocessing;

// Stand-in for the native library's cascade (xml) detector: instead of a cascade it takes the
// large region that stands out from the background, if its size lies within the configured
// minimum and maximum. Not the real library.

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class DNXmlDetector {

    private final XmlDetectorConfiguration config;

    DNXmlDetector(XmlDetectorConfiguration config) {
        this.config = config;
    }

    /** Objects in a byte[] NV21 frame, an int[] ARGB frame or a Bitmap, in the frame turned by rotation. */
    List<Rect> a(Object data, int width, int height, int rotation, double factor) {
        List<Rect> rects = new ArrayList<>();
        Rect r = DNFrames.findRegion(DNFrames.luminance(data, width, height), width, height);
        if (r != null && r.width() >= config.minWidth && r.height() >= config.minHeight
                && r.width() <= config.maxWidth && r.height() <= config.maxHeight) {
            r = DNFrames.transform(r, config.xFactor, config.yFactor, config.widthFactor, config.heightFactor);
            rects.add(DNFrames.rotate(r, width, height, rotation));
        }
        return rects;
    }

    /** Release: nothing is held by the stand-in. */
    void a() {
    }
}
