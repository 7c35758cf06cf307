/*
 * Implements every CameraListener callback as an empty method, so a listener can extend it and
 * override only the events it handles. DasCaptureFragment does this for its start and error hooks
 * and for its one-shot restart listener.
 */
package com.talbetro.camera;

import android.media.MediaRecorder;

import com.talbetro.camera.picture.Picture;

/**
 * A {@link CameraListener} that ignores every event; override the ones needed.
 */
public class CameraAdapter implements CameraListener {

    @Override
    public void onStarted(Camera camera) {
    }

    @Override
    public void onParametersChanged(Camera camera) {
    }

    @Override
    public void onPreviewReady(Camera camera, Picture picture) {
    }

    @Override
    public void onPictureReady(Camera camera, Picture picture) {
    }

    @Override
    public void onMediaRecorderInitialized(Camera camera, MediaRecorder mediaRecorder) {
    }

    @Override
    public void onError(Camera camera, CameraException exception) {
    }
}
