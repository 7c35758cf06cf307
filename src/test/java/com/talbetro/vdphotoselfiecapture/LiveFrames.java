package com.talbetro.vdphotoselfiecapture;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Frames and tokens made for live-photo tests. A frame is NV21 with a dark background and a bright face
 * holding dark eyes and a mouth, drawn upright (rotation 0), as the face stand-in reads them.
 */
public final class LiveFrames {

    public static final int WIDTH = 160;
    public static final int HEIGHT = 120;

    private LiveFrames() {
    }

    /**
     * @param turnX     features shifted right by this fraction of the face's half width (head turned left
     *                  at 0.33, about 30 degrees; right when negative)
     * @param turnY     features shifted up by this fraction of the face's half height (head up)
     * @param mouthFrac mouth width as a fraction of the face width (0.25 serious, 0.5 smiling)
     */
    public static byte[] face(double turnX, double turnY, double mouthFrac) {
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        fill(nv21, 0, 0, WIDTH, HEIGHT, 16);
        java.util.Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        int fw = 60, fh = 80, fl = (WIDTH - fw) / 2, ft = (HEIGHT - fh) / 2;
        fill(nv21, fl, ft, fw, fh, 200);
        int dx = (int) Math.round(turnX * fw / 2), dy = (int) -Math.round(turnY * fh / 2);
        fill(nv21, fl + 14 + dx, ft + 22 + dy, 8, 4, 30);
        fill(nv21, fl + fw - 22 + dx, ft + 22 + dy, 8, 4, 30);
        int mw = (int) Math.round(mouthFrac * fw);
        fill(nv21, fl + (fw - mw) / 2 + dx, ft + 54 + dy, mw, 4, 30);
        return nv21;
    }

    public static byte[] serious() {
        return face(0, 0, 0.25);
    }

    public static byte[] smiling() {
        return face(0, 0, 0.5);
    }

    /** A dark frame: no face. */
    public static byte[] empty() {
        return new byte[WIDTH * HEIGHT * 3 / 2];
    }

    /** A JWS (unsigned, base64url without padding) whose challenge asks these directions in turn. */
    public static String jws(String... directions) {
        StringBuilder actions = new StringBuilder();
        for (String direction : directions) {
            actions.append(actions.length() == 0 ? "" : ",")
                    .append("{\"type\":\"movement\",\"parameters\":{\"direction\":\"").append(direction).append("\"}}");
        }
        return part("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "."
                + part("{\"challenge\":{\"actions\":[" + actions + "]}}") + "." + part("signature");
    }

    private static String part(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static void fill(byte[] nv21, int x, int y, int w, int h, int luma) {
        for (int row = y; row < y + h; row++) {
            for (int col = x; col < x + w; col++) {
                nv21[row * WIDTH + col] = (byte) luma;
            }
        }
    }
}
