/*
 * Stand-in for the video recorder of the camera device: a Robolectric shadow of android.media.MediaRecorder (on top
 * of Robolectric's own, which keeps the settings and state). Under Robolectric nothing records, so while started this
 * one writes the frames its camera (the camera stand-in, CameraDeviceShadow) serves, scaled to the video size, to the
 * output file as a Motion-JPEG stream (one JPEG after the other). Like a device, stop() throws when no frame came in,
 * and then leaves no file.
 */
package at.solravik.raiffeisenmobil.shadows;

import android.hardware.Camera;
import android.media.MediaRecorder;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
@SuppressWarnings("deprecation")
public class MediaRecorderShadow extends ShadowMediaRecorder implements CameraDeviceShadow.Recorder {

    private OutputStream output;
    private CameraDeviceShadow source;
    private int frames;

    @Implementation
    @Override
    protected void start() {
        Camera camera = getCamera();
        // Unlike Android, which can also record from a surface video source or to a file
        // descriptor, this stub throws unless a camera and an output path have been set.
        if (camera == null || getOutputPath() == null) {
            throw new IllegalStateException("start called without a camera or an output file");
        }
        try {
            output = new FileOutputStream(getOutputPath());
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
        frames = 0;
        source = Shadow.extract(camera);
        source.addRecorder(this);
        super.start();
    }

    @Implementation
    @Override
    protected void stop() {
        int written = close();
        super.stop();
        if (written == 0) {
            new File(getOutputPath()).delete();
            throw new RuntimeException("stop failed.");
        }
    }

    @Implementation
    @Override
    protected void reset() {
        close();
        super.reset();
    }

    @Implementation
    @Override
    protected void release() {
        close();
        super.release();
    }

    @Override
    public synchronized void onFrame(int[] argb, int width, int height) {
        if (output == null) {
            return;
        }
        int videoWidth = getVideoWidth() > 0 ? getVideoWidth() : width;
        int videoHeight = getVideoHeight() > 0 ? getVideoHeight() : height;
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        frame.setRGB(0, 0, width, height, argb, 0, width);
        BufferedImage scaled = new BufferedImage(videoWidth, videoHeight, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(frame, 0, 0, videoWidth, videoHeight, null);
        graphics.dispose();
        try {
            // Android encodes in the output format, encoder and bit rate set on the recorder, but
            // this stub ignores them and always writes each frame as a JPEG at fixed quality 80.
            output.write(CameraDeviceShadow.encodeJpeg(scaled.getRGB(0, 0, videoWidth, videoHeight, null, 0, videoWidth),
                    videoWidth, videoHeight, 80));
            frames++;
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private synchronized int close() {
        if (source != null) {
            source.removeRecorder(this);
            source = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException exception) {
                throw new IllegalStateException(exception);
            }
            output = null;
        }
        return frames;
    }
}
