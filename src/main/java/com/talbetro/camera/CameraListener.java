package com.talbetro.camera;

import android.media.MediaRecorder;

import com.talbetro.camera.picture.Picture;

/**
 * Camera events. onStarted, onParametersChanged, onMediaRecorderInitialized and onError come on the main thread;
 * onPreviewReady and onPictureReady on the camera thread.
 */
public interface CameraListener {

    /**
     * The camera is open and previewing.
     */
    void onStarted(Camera camera);

    /**
     * Parameters were applied; {@link Camera#getProperties()} holds the new sizes.
     */
    void onParametersChanged(Camera camera);

    /**
     * A preview frame in NV21.
     */
    void onPreviewReady(Camera camera, Picture picture);

    /**
     * A picture in JPEG, after {@link Camera#takePicture()}.
     */
    void onPictureReady(Camera camera, Picture picture);

    /**
     * The recorder is prepared; {@link Camera#startMediaRecorder()} starts it.
     */
    void onMediaRecorderInitialized(Camera camera, MediaRecorder mediaRecorder);

    /**
     * The camera failed to open or to run.
     */
    void onError(Camera camera, CameraException exception);
}
