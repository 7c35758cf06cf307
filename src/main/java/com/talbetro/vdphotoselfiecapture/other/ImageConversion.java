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
            int[] argb = new int[width * height];
            int frameSize = width * height;
            for (int j = 0; j < height; j++) {
                int uvRow = frameSize + (j >> 1) * width;
                for (int i = 0; i < width; i++) {
                    int y = Math.max(0, (nv21[j * width + i] & 0xff) - 16);
                    int uvIndex = uvRow + (i & ~1);
                    int v = 0;
                    int u = 0;
                    if (uvIndex + 1 < nv21.length) {
                        v = (nv21[uvIndex] & 0xff) - 128;
                        u = (nv21[uvIndex + 1] & 0xff) - 128;
                    }
                    // ITU-R BT.601, the inverse of the conversion the capture fragment uses.
                    int y1192 = 1192 * y;
                    int r = clamp(y1192 + 1634 * v);
                    int g = clamp(y1192 - 833 * v - 400 * u);
                    int b = clamp(y1192 + 2066 * u);
                    argb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        }

        private static int clamp(int value) {
            value >>= 10;
            return value < 0 ? 0 : (value > 255 ? 255 : value);
        }
    }
}
