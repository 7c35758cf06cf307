/*
 * An abstract base that holds the camera, the capture timer and one listener instance. The
 * listener routes preview frames to onFrame and finished pictures to onPicture, which subclasses
 * implement. The camera field is assigned from outside; the timer is fixed at construction.
 */
package app.document.controller;

import androidx.annotation.NonNull;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;

/**
 * The camera side of the capture: the open camera, the listener that receives its preview frames
 * and pictures, the timer of the time without a capture and the resolution of the pictures.
 */
public abstract class CameraController {

    /**
     * Told of every preview frame the capture looks at.
     */
    public interface CameraEventListener {
        void onPreviewFrame(byte[] frame);

        boolean isCameraRestartRequired();
    }

    public Camera camera;
    public Resolution frameResolution;
    public final CaptureTimer timer;
    /**
     * One final adapter per controller; only the preview and picture callbacks are overridden, and
     * the rest keep the adapter's behaviour.
     */
    public final CameraListener cameraListener = new CameraAdapter() {
        @Override
        public void onPreviewReady(@NonNull Camera camera, @NonNull Picture picture) {
            onFrame(picture);
        }

        @Override
        public void onPictureReady(@NonNull Camera camera, @NonNull Picture picture) {
            onPicture(picture);
        }
    };

    protected CameraController(CaptureTimer timer) {
        this.timer = timer;
    }

    protected abstract void onFrame(Picture frame);

    protected abstract void onPicture(Picture picture);
}
