/*
 * Keeps the camera in use and its last measured frame rate as static state, synchronized because
 * frames and camera changes can come from different threads. getScale turns the frame rate into a
 * frame count for the face tracker.
 */
package com.talbetro.vdlibraryimageprocessing;

/**
 * The camera in use and its frame rate, measured by {@link ValiDas#calculateFps}.
 */
final class CameraUtils {

    /** The frame rate assumed until one is measured. */
    private static final double DEFAULT_FPS = 30.0;

    /**
     * Null at first, so the first setCameraType with any camera counts as a change and resets fps.
     */
    private static VDConstantDefinition.CameraType cameraType;
    private static double fps = DEFAULT_FPS;

    private CameraUtils() {
    }

    /** A change of camera drops the frame rate measured on the previous one. */
    static synchronized void setCameraType(VDConstantDefinition.CameraType type) {
        if (type != cameraType) {
            cameraType = type;
            fps = DEFAULT_FPS;
        }
    }

    static synchronized void setFps(double measuredFps) {
        fps = measuredFps;
    }

    /**
     * Frames per 1/7.5 s: the number of frames that make up a steady moment for the face tracker.
     * At the default 30 fps it is 4, which keeps FaceTracker's default hit limit of 20.
     */
    static synchronized double getScale() {
        // Example: at 15 fps the scale is 2, half of the 4 given at the default rate.
        return fps / 7.5;
    }
}
