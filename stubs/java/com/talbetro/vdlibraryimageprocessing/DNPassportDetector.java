package com.talbetro.vdlibraryimageprocessing;

// Stand-in for the native library's passport detector: the passport is the large region that
// stands out from the background. Not the real library.

import android.graphics.Rect;

import java.util.List;

class DNPassportDetector {

    private final DNRectangleDetector rectangles = new DNRectangleDetector();

    /** Passport candidates in an NV21 frame, in the frame turned by rotation; never null. */
    List<Rect> a(byte[] data, int width, int height, int rotation, double factor) {
        return rectangles.a(data, width, height, rotation, factor);
    }
}
