/*
 * An immutable holder for one image's data, size and rotation. The data is kept as an untyped
 * Object so it can be either a byte[] or an int[]. isEmpty and the typed accessors test its
 * runtime type and return null or true instead of casting when it doesn't match.
 */
package com.talbetro.camera.picture;

import com.talbetro.camera.resolution.Resolution;

/**
 * One image from the camera: a preview frame (NV21 bytes) or a picture (JPEG bytes), with its size and the clockwise
 * rotation in degrees that turns it upright on the display.
 */
public class Picture {

    private final Object rawData;
    private final Resolution resolution;
    private final int rotation;

    /**
     * @param rawData    The image data, a byte[] or an int[] (ARGB).
     * @param resolution The image size.
     * @param rotation   The clockwise rotation that turns the image upright, in degrees.
     */
    public Picture(Object rawData, Resolution resolution, int rotation) {
        this.rawData = rawData;
        this.resolution = resolution;
        this.rotation = rotation;
    }

    /**
     * Reports empty for a zero-length array, and also for null data or any type other than byte[]
     * and int[].
     */
    public boolean isEmpty() {
        if (rawData instanceof byte[]) {
            return ((byte[]) rawData).length == 0;
        }
        return !(rawData instanceof int[]) || ((int[]) rawData).length == 0;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public int getRotation() {
        return rotation;
    }

    public Object getRawData() {
        return rawData;
    }

    /**
     * @return The data when it is an int[], otherwise null.
     */
    public int[] getRawDataAsIntArray() {
        return rawData instanceof int[] ? (int[]) rawData : null;
    }

    /**
     * @return The data when it is a byte[] (NV21 for preview frames, JPEG for pictures), otherwise null.
     */
    public byte[] getRawDataAsBytes() {
        return rawData instanceof byte[] ? (byte[]) rawData : null;
    }
}
