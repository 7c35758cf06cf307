/*
 * Each setter stores one value and returns the builder, so calls can be chained; build passes the
 * package-private fields to a new CameraParameters bound to the same camera. A null field means
 * unset, which writeTo reads as leaving that camera value alone. The builder can be built again
 * after more setter calls, and each build takes the field values as they are then, though a
 * focus-mode list is shared by reference.
 */
package com.talbetro.camera;

import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.camera.resolution.ResolutionStrategy;

import java.util.List;

/**
 * Collects the parameters to change on a camera; {@link #build()} gives them to apply. Values left unset keep the
 * camera's current ones.
 */
public class ParametersBuilder {

    /**
     * The camera the built parameters apply to; only package code can supply it, because the
     * constructor is package-private.
     */
    private final Camera camera;
    /**
     * These fields are package-private so the CameraParameters constructor can read them directly;
     * null means not set.
     */
    ResolutionStrategy captureStrategy;
    ResolutionStrategy previewStrategy;
    Resolution preferredPicture;
    Resolution preferredPreview;
    Resolution preferredVideo;
    Parameter.ColorEffectMode colorEffectMode;
    Parameter.SceneMode sceneMode;
    Parameter.WhiteBalanceMode whiteBalanceMode;
    Parameter.FlashMode flashMode;
    List<Parameter.FocusMode> focusModes;
    Integer jpegQuality;
    MeteringArea meteringArea;

    ParametersBuilder(Camera camera) {
        this.camera = camera;
    }

    /**
     * Chooses the picture and video sizes.
     */
    public ParametersBuilder setCaptureResolutionSelectionStrategy(ResolutionStrategy strategy) {
        // writeTo uses this strategy for both the picture size and the video size.
        captureStrategy = strategy;
        return this;
    }

    public ParametersBuilder setPreviewResolutionSelectionStrategy(ResolutionStrategy strategy) {
        previewStrategy = strategy;
        return this;
    }

    public ParametersBuilder setPreferredPictureResolution(Resolution resolution) {
        preferredPicture = resolution;
        return this;
    }

    public ParametersBuilder setPreferredPreviewResolution(Resolution resolution) {
        preferredPreview = resolution;
        return this;
    }

    public ParametersBuilder setPreferredVideoResolution(Resolution resolution) {
        preferredVideo = resolution;
        return this;
    }

    public ParametersBuilder setColorEffectMode(Parameter.ColorEffectMode mode) {
        colorEffectMode = mode;
        return this;
    }

    public ParametersBuilder setSceneMode(Parameter.SceneMode mode) {
        sceneMode = mode;
        return this;
    }

    public ParametersBuilder setWhiteBalanceMode(Parameter.WhiteBalanceMode mode) {
        whiteBalanceMode = mode;
        return this;
    }

    public ParametersBuilder setFlashMode(Parameter.FlashMode mode) {
        flashMode = mode;
        return this;
    }

    /**
     * @param modes In order of preference; the first one the camera supports is set.
     */
    public ParametersBuilder setFocusMode(List<Parameter.FocusMode> modes) {
        // The list is kept by reference, so changing it after this call changes what a later build
        // applies.
        focusModes = modes;
        return this;
    }

    /**
     * @param quality 1 to 100.
     */
    public ParametersBuilder setJpegQualityLevel(int quality) {
        // Boxed into an Integer so that null can mean unset; any value passed here marks the
        // quality as set, even one outside the range.
        jpegQuality = quality;
        return this;
    }

    public ParametersBuilder setMeteringArea(MeteringArea area) {
        meteringArea = area;
        return this;
    }

    /**
     * Each call creates a new CameraParameters from the fields as they are now.
     */
    public CameraParameters build() {
        return new CameraParameters(camera, this);
    }
}
