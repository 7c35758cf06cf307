// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), which is not served on Maven Central.
// Holds a camera frame for the face detector stand-in; only the members the live-photo code calls.
package com.google.mlkit.vision.common;

public class InputImage {

    /** NV21 frames: a width x height luma plane followed by interleaved chroma. */
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final byte[] bytes;
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(byte[] bytes, int width, int height, int rotationDegrees) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    /** The rotation is the clockwise turn, in degrees, that makes the frame upright. */
    public static InputImage fromByteArray(byte[] byteArray, int width, int height, int rotationDegrees, int format) {
        // Format and rotation are unchecked here; the real one accepts only NV21 or YV12 and 0,
        // 90, 180 or 270 degrees.
        return new InputImage(byteArray, width, height, rotationDegrees);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
