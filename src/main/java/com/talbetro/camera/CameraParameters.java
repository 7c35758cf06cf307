/*
 * Holds the values a ParametersBuilder collected and writes them onto a platform Camera.Parameters
 * object. apply hands this object to its camera. writeTo sets each requested mode only when the
 * device lists it as supported, picks the picture, preview and video sizes through a
 * ResolutionStrategy, and returns the video size for recording. Fields left null by the builder
 * leave the matching camera value untouched.
 */
package com.talbetro.camera;

import android.graphics.Rect;

import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.camera.resolution.ResolutionStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Parameters built by a {@link ParametersBuilder}, ready to apply to their camera.
 */
public class CameraParameters {

    private final Camera camera;
    private final ResolutionStrategy captureStrategy;
    private final ResolutionStrategy previewStrategy;
    private final Resolution preferredPicture;
    private final Resolution preferredPreview;
    private final Resolution preferredVideo;
    private final Parameter.ColorEffectMode colorEffectMode;
    private final Parameter.SceneMode sceneMode;
    private final Parameter.WhiteBalanceMode whiteBalanceMode;
    private final Parameter.FlashMode flashMode;
    private final List<Parameter.FocusMode> focusModes;
    private final Integer jpegQuality;
    private final MeteringArea meteringArea;

    /**
     * Copies the builder's fields at build time, so later setter calls on the builder don't change
     * this object; the focus-mode list, Resolution and MeteringArea are the same references the
     * builder holds, not copies.
     */
    CameraParameters(Camera camera, ParametersBuilder builder) {
        this.camera = camera;
        captureStrategy = builder.captureStrategy;
        previewStrategy = builder.previewStrategy;
        preferredPicture = builder.preferredPicture;
        preferredPreview = builder.preferredPreview;
        preferredVideo = builder.preferredVideo;
        colorEffectMode = builder.colorEffectMode;
        sceneMode = builder.sceneMode;
        whiteBalanceMode = builder.whiteBalanceMode;
        flashMode = builder.flashMode;
        focusModes = builder.focusModes;
        jpegQuality = builder.jpegQuality;
        meteringArea = builder.meteringArea;
    }

    /**
     * Applies the parameters on the camera thread. The camera's listeners then get onParametersChanged, and the action
     * runs on the main thread with false when the camera refused them.
     */
    public void apply(CameraAction action) {
        camera.apply(this, action);
    }

    /**
     * Writes the values the camera supports into its parameters; values it doesn't support are left as they are.
     *
     * @return The video size to record with.
     */
    Resolution writeTo(android.hardware.Camera.Parameters parameters, Resolution video) {
        // Each mode is set only if the device lists its value as supported; an unsupported request
        // is skipped without error and the device keeps its current mode.
        if (colorEffectMode != null && supports(parameters.getSupportedColorEffects(), colorEffectMode.value)) {
            parameters.setColorEffect(colorEffectMode.value);
        }
        if (sceneMode != null && supports(parameters.getSupportedSceneModes(), sceneMode.value)) {
            parameters.setSceneMode(sceneMode.value);
        }
        if (whiteBalanceMode != null && supports(parameters.getSupportedWhiteBalance(), whiteBalanceMode.value)) {
            parameters.setWhiteBalance(whiteBalanceMode.value);
        }
        if (flashMode != null && supports(parameters.getSupportedFlashModes(), flashMode.value)) {
            parameters.setFlashMode(flashMode.value);
        }
        // Walks the modes in the caller's order and stops at the first supported one, so
        // CONTINUOUS_PICTURE then AUTO falls back to AUTO on a device without continuous focus; an
        // empty list, or one with no supported mode, leaves the focus mode unchanged.
        if (focusModes != null) {
            for (Parameter.FocusMode mode : focusModes) {
                if (supports(parameters.getSupportedFocusModes(), mode.value)) {
                    parameters.setFocusMode(mode.value);
                    break;
                }
            }
        }
        // Passed through as given; the range of 1 to 100 is only documented on the builder.
        if (jpegQuality != null) {
            parameters.setJpegQuality(jpegQuality);
        }
        // Applied only when the device supports at least one metering area. The area becomes a
        // Rect with right = left + width and bottom = top + height, so (-200, -200, 400, 400)
        // gives Rect(-200, -200, 200, 200).
        if (meteringArea != null && parameters.getMaxNumMeteringAreas() > 0) {
            Rect area = new Rect(meteringArea.left, meteringArea.top, meteringArea.left + meteringArea.width,
                    meteringArea.top + meteringArea.height);
            parameters.setMeteringAreas(Collections.singletonList(
                    new android.hardware.Camera.Area(area, meteringArea.weight)));
        }
        // A size is chosen when either a strategy or a preferred size was given; with only a
        // preferred size, select falls back to CLOSEST. The capture strategy serves both pictures
        // and videos.
        if (captureStrategy != null || preferredPicture != null) {
            Resolution picture = select(captureStrategy, parameters.getSupportedPictureSizes(), preferredPicture);
            parameters.setPictureSize(picture.width, picture.height);
        }
        if (previewStrategy != null || preferredPreview != null) {
            Resolution preview = select(previewStrategy, parameters.getSupportedPreviewSizes(), preferredPreview);
            parameters.setPreviewSize(preview.width, preview.height);
        }
        // The video size is not written to the parameters. It is chosen and returned to the caller
        // for recording; when neither a capture strategy nor a preferred video size is set, the
        // incoming video value comes back unchanged.
        if (captureStrategy != null || preferredVideo != null) {
            List<android.hardware.Camera.Size> sizes = parameters.getSupportedVideoSizes();
            // A camera without separate video sizes records at its preview sizes.
            video = select(captureStrategy, sizes != null ? sizes : parameters.getSupportedPreviewSizes(), preferredVideo);
        }
        return video;
    }

    /**
     * Treats a null supported list the same as a list without the value.
     */
    private static boolean supports(List<String> supported, String value) {
        return supported != null && supported.contains(value);
    }

    /**
     * Converts the platform sizes to Resolution values and hands them to the strategy, or to
     * CLOSEST when none was set. The sizes list must be non-null and non-empty, because CLOSEST
     * returns null for an empty list and the callers read width and height from the result.
     */
    private static Resolution select(ResolutionStrategy strategy, List<android.hardware.Camera.Size> sizes,
                                     Resolution preferred) {
        List<Resolution> supported = new ArrayList<>();
        for (android.hardware.Camera.Size size : sizes) {
            supported.add(Resolution.create(size.width, size.height));
        }
        return (strategy != null ? strategy : ResolutionStrategy.CLOSEST).select(supported, preferred);
    }
}
