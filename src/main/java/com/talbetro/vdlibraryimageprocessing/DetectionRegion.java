/*
 * Holds four transformation factors, each starting at the identity: no shift, and scale 1.
 */
package com.talbetro.vdlibraryimageprocessing;

/**
 * A region inside an image. The transformation factors move and scale a detected rect: x and y
 * offsets as fractions of its size, width and height multipliers; (0, 0, 1, 1) leaves it as found.
 */
public class DetectionRegion {

    /**
     * A factor of 0.1 on a rect 200 wide shifts it by 20 pixels. The y factor works the same way
     * against the height.
     */
    private double xTransformationFactor = 0.0;
    private double yTransformationFactor = 0.0;
    private double widthTransformationFactor = 1.0;
    private double heightTransformationFactor = 1.0;

    public double getXTransformationFactor() {
        return xTransformationFactor;
    }

    public double getYTransformationFactor() {
        return yTransformationFactor;
    }

    public double getWidthTransformationFactor() {
        return widthTransformationFactor;
    }

    public double getHeightTransformationFactor() {
        return heightTransformationFactor;
    }
}
