/*
 * Counts near-white pixels in a rectangle of a captured image to decide whether glare covers it.
 * The bytes are read as a compressed image when they decode; otherwise they are read as an NV21
 * frame whose first width*height bytes give one luminance byte per pixel. The stored width and
 * height serve only that second case.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

/**
 * A captured document image: JPEG bytes, or an NV21 frame of the given size.
 */
public class DocumentImage {

    /** Luminance from which a pixel counts as glare. */
    private static final int BRIGHT = 250;
    /** Part of the region that glare must cover. */
    private static final double BRIGHT_SHARE = 0.01;

    private final byte[] data;
    private final int width;
    private final int height;

    /**
     * @param rotation the image's sensor rotation; regions are given in the image's own
     *                 coordinates, so it is not needed
     */
    public DocumentImage(byte[] data, int width, int height, int rotation) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /** True when glare (near-white pixels) covers more than 1 % of the region. */
    public boolean hasBrightInTheRegion(Rect region) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int w = bitmap != null ? bitmap.getWidth() : width;
        int h = bitmap != null ? bitmap.getHeight() : height;
        Rect r = new Rect(region);
        // Clipping to the image keeps every index below in range, and a region wholly outside the
        // image counts as no glare. Working on a copy leaves the caller's Rect unchanged.
        if (!r.intersect(0, 0, w, h)) return false;
        int[] pixels = null;
        if (bitmap != null) {
            pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        }
        int bright = 0;
        for (int y = r.top; y < r.bottom; y++) {
            for (int x = r.left; x < r.right; x++) {
                int lum;
                if (pixels != null) {
                    int c = pixels[y * w + x];
                    // These are the Rec. 601 luma weights in thousandths. Pure white gives
                    // (299+587+114)*255/1000 = 255, while 0xF0F0F0 gives 240 and stays below
                    // BRIGHT.
                    lum = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
                } else {
                    lum = data[y * w + x] & 0xFF;
                }
                if (lum >= BRIGHT) bright++;
            }
        }
        // The share is taken of the clipped area: for 100 x 50 pixels the limit is 50, so 51
        // bright pixels are needed.
        return bright > BRIGHT_SHARE * r.width() * r.height();
    }
}
