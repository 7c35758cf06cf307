package com.talbetro.camera;

import android.media.MediaRecorder;

/**
 * Configures the output of the media recorder that {@link Camera#initializeMediaRecorder} creates. When it runs, the
 * recorder is attached to the camera with the camera as its video source; the camera prepares it afterwards.
 */
public abstract class MediaRecorderAction implements CameraAction {

    /**
     * The recorder to configure.
     */
    protected MediaRecorder mediaRecorder;
}
