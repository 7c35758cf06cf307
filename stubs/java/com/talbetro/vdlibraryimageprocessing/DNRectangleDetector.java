package com.talbetro.vdlibraryimageprocessing;

// Stand-in for the native library's rectangle (document edge) detector: the document is the large
// region that stands out from the background. Not the real library.

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

class DNRectangleDetector {

    /**
     * Rects of the document candidates in a byte[] NV21 or int[] ARGB frame, in the frame turned
     * by rotation. The factor is not used by this stand-in.
     */
    List<Rect> a(Object data, int width, int height, int rotation, double factor) {
        List<Rect> rects = new ArrayList<>();
        Rect r = DNFrames.findRegion(DNFrames.luminance(data, width, height), width, height);
        if (r != null) rects.add(DNFrames.rotate(r, width, height, rotation));
        return rects;
    }

    List<Rect> findRectangles(byte[] data, int width, int height, int rotation, double factor) {
        return a(data, width, height, rotation, factor);
    }

    /** The luminance of rect (given in the turned frame), row by row, as one grey crop. */
    List<byte[]> cropRectangles(byte[] data, int width, int height, int rotation, Rect rect) {
        boolean swap = rotation % 180 != 0;
        Rect r = DNFrames.rotate(rect, swap ? height : width, swap ? width : height, 360 - rotation);
        r.intersect(0, 0, width, height);
        byte[] crop = new byte[r.width() * r.height()];
        for (int y = 0; y < r.height(); y++) {
            System.arraycopy(data, (r.top + y) * width + r.left, crop, y * r.width(), r.width());
        }
        List<byte[]> crops = new ArrayList<>();
        crops.add(crop);
        return crops;
    }
}
