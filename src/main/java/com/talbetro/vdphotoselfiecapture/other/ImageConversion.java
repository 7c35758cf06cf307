/*
 * Turns NV21 preview frames into ARGB bitmaps using only integer arithmetic.
 */
package com.talbetro.vdphotoselfiecapture.other;

import android.graphics.Bitmap;

/**
 * Conversions between camera frame formats and bitmaps.
 */
public final class ImageConversion {

    private ImageConversion() {
    }

    /**
     * Builds bitmaps from YUV camera frames.
     */
    public static final class YuvBitmapFactory {

        private YuvBitmapFactory() {
        }

        /**
         * Converts an NV21 frame (a width*height Y plane, then interleaved V,U bytes for each 2x2
         * block) to an unrotated ARGB bitmap of the same size.
         */
        public static Bitmap toBitmap(byte[] nv21, int width, int height) {
            // width*height must fit in an int, and the array must hold at least width*height luma
            // bytes, or the luma reads run past its end.
            int[] argb = new int[width * height];
            int frameSize = width * height;
            for (int j = 0; j < height; j++) {
                // Each chroma row serves two luma rows and each V,U pair serves two columns, hence
                // j >> 1 and i & ~1.
                int uvRow = frameSize + (j >> 1) * width;
                for (int i = 0; i < width; i++) {
                    int y = nv21[j * width + i] & 0xff;
                    // Example: pixel (i=5, j=3) in a 640-wide frame reads V at frameSize + 1*640 +
                    // 4 and U at the next byte.
                    int uvIndex = uvRow + (i & ~1);
                    int v = 0;
                    int u = 0;
                    // A frame cut short in its chroma part falls back to zero chroma, giving grey,
                    // instead of throwing.
                    if (uvIndex + 1 < nv21.length) {
                        v = (nv21[uvIndex] & 0xff) - 128;
                        u = (nv21[uvIndex + 1] & 0xff) - 128;
                    }
                    // Full-range BT.601 (JFIF), as camera frames are; factors scaled by 1024.
                    int r = clamp((y << 10) + 1436 * v);
                    int g = clamp((y << 10) - 352 * u - 731 * v);
                    int b = clamp((y << 10) + 1815 * u);
                    // Alpha is forced opaque, and the channels are packed as 0xAARRGGBB.
                    argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }

        private static int clamp(int value) {
            // Undoes the scaling by 1024 with a 10-bit shift before clamping to 0..255. The shift
            // is arithmetic, so negative values stay negative and clamp to 0.
            value >>= 10;
            return value < 0 ? 0 : (value > 255 ? 255 : value);
        }
    }
}
