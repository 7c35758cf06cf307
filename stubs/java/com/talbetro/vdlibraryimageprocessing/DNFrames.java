package com.talbetro.vdlibraryimageprocessing;

// Stand-in helper for the DN* stand-ins of the native vision library: reads luminance from a
// frame and finds the large region that stands out from the background. Not the real library.

import android.graphics.Bitmap;
import android.graphics.Rect;

final class DNFrames {

    /** A pixel belongs to the region when its luminance differs this much from the background. */
    private static final int CONTRAST = 40;

    private DNFrames() {
    }

    /** Luminance 0..255 of an NV21 byte[] (its Y plane), an ARGB int[] or a Bitmap. */
    static int[] luminance(Object data, int width, int height) {
        int[] lum = new int[width * height];
        if (data instanceof byte[]) {
            byte[] nv21 = (byte[]) data;
            for (int i = 0; i < lum.length; i++) lum[i] = nv21[i] & 0xFF;
            return lum;
        }
        int[] argb;
        if (data instanceof Bitmap) {
            argb = new int[width * height];
            ((Bitmap) data).getPixels(argb, 0, width, 0, 0, width, height);
        } else {
            argb = (int[]) data;
        }
        for (int i = 0; i < lum.length; i++) {
            int c = argb[i];
            lum[i] = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF)) / 1000;
        }
        return lum;
    }

    /**
     * Bounding box of the pixels that differ from the background (the mean of the frame's border),
     * counting only rows and columns that hold more than 1/50 of such pixels, so specks are left
     * out. Null when there is no such region.
     */
    static Rect findRegion(int[] lum, int width, int height) {
        long sum = 0;
        for (int x = 0; x < width; x++) sum += lum[x] + lum[(height - 1) * width + x];
        for (int y = 0; y < height; y++) sum += lum[y * width] + lum[y * width + width - 1];
        int background = (int) (sum / (2L * (width + height)));

        int[] rows = new int[height];
        int[] cols = new int[width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (Math.abs(lum[y * width + x] - background) > CONTRAST) {
                    rows[y]++;
                    cols[x]++;
                }
            }
        }
        int top = first(rows, width / 50), bottom = last(rows, width / 50);
        int left = first(cols, height / 50), right = last(cols, height / 50);
        if (top < 0 || left < 0) return null;
        return new Rect(left, top, right + 1, bottom + 1);
    }

    private static int first(int[] counts, int min) {
        for (int i = 0; i < counts.length; i++) if (counts[i] > min) return i;
        return -1;
    }

    private static int last(int[] counts, int min) {
        for (int i = counts.length - 1; i >= 0; i--) if (counts[i] > min) return i;
        return -1;
    }

    /** Maps a rect of a width x height frame into the frame turned clockwise by rotation degrees. */
    static Rect rotate(Rect r, int width, int height, int rotation) {
        switch ((rotation % 360 + 360) % 360) {
            case 90:
                return new Rect(height - r.bottom, r.left, height - r.top, r.right);
            case 180:
                return new Rect(width - r.right, height - r.bottom, width - r.left, height - r.top);
            case 270:
                return new Rect(r.top, width - r.right, r.bottom, width - r.left);
            default:
                return new Rect(r);
        }
    }

    /** Moves and scales a rect: x/y offsets as fractions of its size, width/height multipliers. */
    static Rect transform(Rect r, double x, double y, double width, double height) {
        int left = r.left + (int) (x * r.width());
        int top = r.top + (int) (y * r.height());
        return new Rect(left, top, left + (int) (r.width() * width), top + (int) (r.height() * height));
    }
}
