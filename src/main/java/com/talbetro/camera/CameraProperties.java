/*
 * An immutable value holding the preview, picture and video sizes a camera is set to, plus the
 * preview frame-rate ranges it reports. Instances are made only inside the package and are read
 * through getters, for example by DasCaptureFragment.getCorrectedDisplaySize.
 */
package com.talbetro.camera;

import com.talbetro.camera.resolution.Resolution;

import java.util.List;

/**
 * The sizes a camera is set to, and the preview frame-rate ranges it supports.
 */
public class CameraProperties {

    private final Resolution previewResolution;
    private final Resolution pictureResolution;
    private final Resolution videoResolution;
    /**
     * Stored and returned as given, without copying, so every caller shares the same list and
     * arrays.
     */
    private final List<int[]> supportedPreviewFpsRange;

    CameraProperties(Resolution previewResolution, Resolution pictureResolution, Resolution videoResolution,
                     List<int[]> supportedPreviewFpsRange) {
        this.previewResolution = previewResolution;
        this.pictureResolution = pictureResolution;
        this.videoResolution = videoResolution;
        this.supportedPreviewFpsRange = supportedPreviewFpsRange;
    }

    public Resolution getPreviewResolution() {
        return previewResolution;
    }

    public Resolution getPictureResolution() {
        return pictureResolution;
    }

    public Resolution getVideoResolution() {
        return videoResolution;
    }

    /**
     * @return [min, max] pairs in frames per second times 1000: 30 fps is 30000.
     */
    public List<int[]> getSupportedPreviewFpsRange() {
        return supportedPreviewFpsRange;
    }
}
