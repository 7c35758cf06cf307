/*
 * Builds synthetic camera input for the live-photo tests: an upright 270 x 480 dark scene holding
 * a bright rectangle with two dark eye bars and a mouth bar, the same scene converted to NV21, and
 * an unsigned JWS whose payload lists movement directions. image() draws the scene from turn and
 * mouth parameters, face() converts it to luma with neutral chroma, and serious, smiling and empty
 * are fixed presets. jws() does not depend on the images.
 */
package com.talbetro.vdphotoselfiecapture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Frames and tokens made for live-photo tests: an upright portrait scene (9:16, as the front camera's preview), dark, with a bright face holding dark
 * eyes and a mouth, as the face stand-in reads them.
 */
public final class LiveFrames {

    public static final int WIDTH = 270;
    public static final int HEIGHT = 480;

    private LiveFrames() {
    }

    /**
     * @param turnX     features shifted right by this fraction of the face's half width (head turned left
     *                  at 0.33, about 30 degrees; right when negative)
     * @param turnY     features shifted up by this fraction of the face's half height (head up)
     * @param mouthFrac mouth width as a fraction of the face width (0.22 serious, 0.5 smiling)
     */
    public static BufferedImage image(double turnX, double turnY, double mouthFrac) {
        BufferedImage scene = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        g.setColor(new Color(16, 16, 16));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        // A 110 x 140 face centred in the scene: fl = (270 - 110) / 2 = 80 and ft = (480 - 140) /
        // 2 = 170.
        int fw = 110, fh = 140, fl = (WIDTH - fw) / 2, ft = (HEIGHT - fh) / 2;
        g.setColor(new Color(220, 190, 170));
        g.fillRect(fl, ft, fw, fh);
        // turnX 0.33 gives round(0.33 * 55) = 18 pixels right; dy is negated because image y grows
        // downward, so a positive turnY moves the features up.
        int dx = (int) Math.round(turnX * fw / 2), dy = (int) -Math.round(turnY * fh / 2);
        g.setColor(new Color(30, 20, 20));
        g.fillRect(fl + 22 + dx, ft + 38 + dy, 16, 8);
        g.fillRect(fl + fw - 38 + dx, ft + 38 + dy, 16, 8);
        // 0.22 of 110 rounds to a 24-pixel mouth, 0.5 to 55 pixels.
        int mw = (int) Math.round(mouthFrac * fw);
        // The mouth is centred in the face width and moves with the eyes by dx and dy.
        g.fillRect(fl + (fw - mw) / 2 + dx, ft + 94 + dy, mw, 8);
        g.dispose();
        return scene;
    }

    /** The image as an NV21 frame: its luma, then neutral chroma. */
    public static byte[] face(double turnX, double turnY, double mouthFrac) {
        BufferedImage scene = image(turnX, turnY, mouthFrac);
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // Chroma 128 is neutral, so the frame carries only brightness.
        java.util.Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int c = scene.getRGB(x, y);
                // Integer BT.601 luma weights per thousand; the face colour (220, 190, 170) gives
                // (65780 + 111530 + 19380) / 1000 = 196.
                nv21[y * WIDTH + x] = (byte) ((299 * (c >> 16 & 0xff) + 587 * (c >> 8 & 0xff) + 114 * (c & 0xff)) / 1000);
            }
        }
        return nv21;
    }

    public static byte[] serious() {
        return face(0, 0, 0.22);
    }

    public static byte[] smiling() {
        return face(0, 0, 0.5);
    }

    /** A dark frame: no face. */
    public static byte[] empty() {
        // Every byte is zero, luma and chroma alike, unlike face(), which sets chroma to 128.
        return new byte[WIDTH * HEIGHT * 3 / 2];
    }

    /** A JWS (unsigned, base64url without padding) whose challenge asks these directions in turn. */
    public static String jws(String... directions) {
        StringBuilder actions = new StringBuilder();
        for (String direction : directions) {
            // A comma goes before every action except the first.
            actions.append(actions.length() == 0 ? "" : ",")
                    .append("{\"type\":\"movement\",\"parameters\":{\"direction\":\"").append(direction).append("\"}}");
        }
        // The header and payload are encoded JSON; the third segment is just the word "signature"
        // encoded the same way, and nothing signs the token.
        return part("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "."
                + part("{\"challenge\":{\"actions\":[" + actions + "]}}") + "." + part("signature");
    }

    private static String part(String text) {
        // base64url without padding, over the text's UTF-8 bytes, as each JWS segment needs.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
