/*
 * A mutable, chainable query that DasCaptureFragment fills through setCameraQueryArguments before
 * each open. Facing defaults to BACK and the auto-focus preference to false.
 */
package com.talbetro.camera;

/**
 * Which camera to open: its facing, and whether it should start in an auto-focus mode when it has one.
 */
public class CameraQuery {

    Camera.Facing facing = Camera.Facing.BACK;
    boolean autoFocus;

    public CameraQuery facing(Camera.Facing facing) {
        this.facing = facing;
        return this;
    }

    public CameraQuery preferAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
        return this;
    }
}
