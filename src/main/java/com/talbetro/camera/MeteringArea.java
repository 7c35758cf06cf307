/*
 * An immutable rectangle plus weight, stored without range checks. CameraParameters.writeTo turns
 * it into a platform Camera.Area with right = left + width and bottom = top + height.
 */
package com.talbetro.camera;

/**
 * An area for metering in the camera's coordinates, which run from -1000 to 1000 on both axes with (0, 0) at the
 * centre: (-200, -200, 400, 400, 1000) is the centre fifth of the frame at full weight.
 */
public class MeteringArea {

    final int left;
    final int top;
    final int width;
    final int height;
    final int weight;

    /**
     * @param weight 1 to 1000.
     */
    public MeteringArea(int left, int top, int width, int height, int weight) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.weight = weight;
    }
}
