package com.talbetro.vdlibraryimageprocessing;

// Stand-in for the native library's template detector: the best match (least mean luminance
// difference) of the template bitmap at its own size, with no pyramid. Not the real library.

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class DNTemplateDetector {

    private static final int STEP = 4;

    private final DNTemplateDetectorConfiguration config;
    private final int[] template;
    private final int templateWidth, templateHeight;

    DNTemplateDetector(DNTemplateDetectorConfiguration config, Bitmap template) {
        this.config = config;
        templateWidth = template.getWidth();
        templateHeight = template.getHeight();
        this.template = DNFrames.luminance(template, templateWidth, templateHeight);
    }

    /** The best match in a byte[] NV21 or int[] ARGB frame, in the frame turned by rotation. */
    List<Rect> a(Object data, int width, int height, int rotation, double factor) {
        List<Rect> rects = new ArrayList<>();
        if (templateWidth > width || templateHeight > height) return rects;
        int[] lum = DNFrames.luminance(data, width, height);
        long best = Long.MAX_VALUE;
        int bestX = 0, bestY = 0;
        for (int y = 0; y + templateHeight <= height; y += STEP) {
            for (int x = 0; x + templateWidth <= width; x += STEP) {
                long diff = 0;
                for (int ty = 0; ty < templateHeight && diff < best; ty += 2) {
                    for (int tx = 0; tx < templateWidth; tx += 2) {
                        diff += Math.abs(lum[(y + ty) * width + x + tx] - template[ty * templateWidth + tx]);
                    }
                }
                if (diff < best) {
                    best = diff;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        Rect r = DNFrames.transform(new Rect(bestX, bestY, bestX + templateWidth, bestY + templateHeight),
                config.xFactor, config.yFactor, config.widthFactor, config.heightFactor);
        rects.add(DNFrames.rotate(r, width, height, rotation));
        return rects;
    }

    /** Release: nothing is held by the stand-in. */
    void a() {
    }
}
