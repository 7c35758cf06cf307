/*
 * Runs the legacy camera on its own HandlerThread: every device call is posted there, so the
 * device, previewing, takingPicture and videoResolution are only ever touched on that thread.
 * Start, error, parameter and recorder events go to the listeners on the main thread and are
 * dropped once released. Preview frames and pictures come from the device callbacks, which the
 * legacy API delivers on the looper of the thread that opened it, here the camera thread. The
 * media recorder is shared with callers' threads under this object's lock. Call open first and
 * release last; after release every queued task finds no device and does nothing.
 */
package com.talbetro.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A camera device, opened by {@link #open} and driven on its own thread: preview frames in NV21, pictures in JPEG,
 * parameters through {@link #createParametersBuilder()}, and a media recorder for video.
 */
@SuppressWarnings("deprecation")
public class Camera {

    public enum Facing {
        FRONT, BACK
    }

    /**
     * Caps how long release blocks the caller when the camera thread is busy or stuck.
     */
    private static final long RELEASE_TIMEOUT_MS = 3000;

    private final CameraQuery query;
    private final View previewSurface;
    /**
     * The display rotation at construction, in degrees; a later rotation of the screen does not
     * change it.
     */
    private final int displayDegrees;
    /**
     * Copy-on-write lets the main thread add or remove listeners while the camera thread is
     * looping over them.
     */
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final HandlerThread thread = new HandlerThread("CameraThread");
    private final Handler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    /**
     * Kept so release clears the view's listener only when it is still this one.
     */
    private TextureView.SurfaceTextureListener textureListener;

    // Used on the camera thread only.
    private android.hardware.Camera device;
    /**
     * Matches whether startPreview ran since the last stop, so startPreview never starts twice and
     * takePicture only runs while frames flow.
     */
    private boolean previewing;
    private boolean takingPicture;
    /**
     * The size used for video, carried through each apply so writeTo can read and replace it.
     */
    private Resolution videoResolution;

    /**
     * Written on the camera thread and read from any thread, hence volatile.
     */
    private volatile CameraProperties properties;
    private volatile int sensorRotation;
    private volatile boolean released;

    // Guarded by this.
    private MediaRecorder mediaRecorder;
    private boolean recording;

    private Camera(Context context, CameraQuery query, View previewSurface) {
        this.context = context;
        this.query = query;
        this.previewSurface = previewSurface;
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        // Turns the Surface constant into degrees: ROTATION_270 gives 270, and any unknown value
        // gives 0.
        displayDegrees = rotation == Surface.ROTATION_90 ? 90 : rotation == Surface.ROTATION_180 ? 180
                : rotation == Surface.ROTATION_270 ? 270 : 0;
        // The thread must be running before getLooper can give a looper for the handler.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Opens the camera the query asks for, starts its preview and shows it in the preview surface (a TextureView or a
     * SurfaceView, or null) once that surface exists. Call on the main thread. The listener gets onStarted when the
     * camera runs, or onError when it can't be opened.
     */
    public static Camera open(Context context, CameraQuery query, View previewSurface, CameraListener listener) {
        Camera camera = new Camera(context, query, previewSurface);
        if (listener != null) {
            // Adding the listener before openDevice is queued means it cannot miss onStarted or
            // onError.
            camera.listeners.add(listener);
        }
        // The device is opened asynchronously. Because openDevice is queued first, surface tasks
        // queued by attachSurface run after it and find the device set, or null if opening failed.
        camera.handler.post(camera::openDevice);
        camera.attachSurface();
        return camera;
    }

    public void addCameraListener(CameraListener listener) {
        // A listener added after the camera has started does not get onStarted.
        listeners.add(listener);
    }

    public void removeCameraListener(CameraListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return The current sizes, or null before the camera has started.
     */
    public CameraProperties getProperties() {
        return properties;
    }

    /**
     * @return The clockwise rotation in degrees that turns a preview frame upright on the display.
     */
    public int getSensorRotation() {
        // This is 0 until openDevice has run.
        return sensorRotation;
    }

    /**
     * @return The clockwise rotation in degrees that turns a picture upright; pictures come in the sensor's
     * orientation, like preview frames.
     */
    public int getPictureRotation() {
        // Pictures and preview frames share the sensor orientation, so the value is the same as
        // getSensorRotation.
        return sensorRotation;
    }

    public ParametersBuilder createParametersBuilder() {
        return new ParametersBuilder(this);
    }

    /**
     * Takes a picture; the listeners get it in onPictureReady, and the preview restarts. Ignored while a picture is
     * being taken or the preview is stopped.
     */
    public void takePicture() {
        handler.post(() -> {
            // Checked on the camera thread, so a call made while a picture is pending or the
            // preview is stopped is dropped.
            if (device == null || !previewing || takingPicture) {
                return;
            }
            takingPicture = true;
            try {
                // Only the JPEG callback is passed; the shutter and raw callbacks are null.
                device.takePicture(null, null, (data, hardware) -> {
                    takingPicture = false;
                    // The preview stops when a picture is taken.
                    previewing = false;
                    // After release the picture is dropped and the preview is not restarted.
                    if (released) {
                        return;
                    }
                    Picture picture = new Picture(data, properties.getPictureResolution(), getPictureRotation());
                    for (CameraListener listener : listeners) {
                        listener.onPictureReady(this, picture);
                    }
                    // The next picture needs a running preview, so it is restarted once listeners
                    // have the data.
                    startPreview();
                });
            } catch (RuntimeException exception) {
                // Clearing the flag lets a later takePicture try again after a failure.
                takingPicture = false;
                fail(new CameraException("The picture could not be taken.", exception));
            }
        });
    }

    /**
     * Stops the preview frames; they start again after the next picture or parameter change that restarts them.
     */
    public void stopPreview() {
        handler.post(() -> {
            if (device != null && previewing) {
                device.stopPreview();
                previewing = false;
            }
        });
    }

    /**
     * Creates a media recorder with this camera as its video source, lets the action set its output, prepares it
     * and tells the listeners in onMediaRecorderInitialized.
     */
    public void initializeMediaRecorder(final MediaRecorderAction action) {
        handler.post(() -> {
            if (device == null) {
                return;
            }
            // Android 12 (S) and later use the constructor that takes a Context; older versions
            // use the no-argument one.
            MediaRecorder recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context)
                    : new MediaRecorder();
            boolean success = false;
            try {
                // The camera must be unlocked and handed to the recorder before the video source
                // is set. On failure it is locked again so this object can keep using it.
                device.unlock();
                recorder.setCamera(device);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                success = true;
            } catch (RuntimeException exception) {
                device.lock();
            }
            // The action always receives the recorder and the success flag, so it can set its
            // output. On failure the recorder is released right after, so the action must not keep
            // it.
            action.mediaRecorder = recorder;
            action.execute(success);
            if (!success) {
                recorder.release();
                return;
            }
            try {
                // Prepare must follow the output set by the action. If it fails, the recorder is
                // freed and the camera locked back.
                recorder.prepare();
            } catch (IOException | RuntimeException exception) {
                recorder.release();
                device.lock();
                fail(new CameraException("The media recorder could not be prepared.", exception));
                return;
            }
            synchronized (this) {
                // Published under the lock so startMediaRecorder and stopRecorder on other threads
                // see it.
                mediaRecorder = recorder;
            }
            onMain(() -> {
                for (CameraListener listener : listeners) {
                    listener.onMediaRecorderInitialized(this, recorder);
                }
            });
        });
    }

    /**
     * Starts recording with the recorder from {@link #initializeMediaRecorder}.
     */
    public void startMediaRecorder() {
        synchronized (this) {
            // Runs on the calling thread. Nothing happens without a prepared recorder or while it
            // is already recording.
            if (mediaRecorder == null || recording) {
                return;
            }
            try {
                mediaRecorder.start();
                recording = true;
            } catch (RuntimeException exception) {
                // A failed start leaves the recorder in place with recording false;
                // stopMediaRecorder still releases it.
                fail(new CameraException("The media recorder could not start.", exception));
            }
        }
    }

    /**
     * Stops and releases the recorder, then runs the action on the calling thread: true when a recording was
     * stopped and its file written.
     */
    public void stopMediaRecorder(CameraAction action) {
        // Returns false when there was no recorder, it never started, or its stop failed.
        boolean stopped = stopRecorder();
        if (action != null) {
            action.execute(stopped);
        }
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     * Stops the recorder and the preview and frees the camera; waits until it is free, so the camera can be opened
     * again at once. The listeners get nothing more.
     */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        // Clearing the listeners here, and the released check in onMain, keep events already
        // queued from reaching anyone.
        listeners.clear();
        if (previewSurface instanceof TextureView) {
            final TextureView view = (TextureView) previewSurface;
            mainHandler.post(() -> {
                // A camera opened since on the same view keeps its own listener.
                if (view.getSurfaceTextureListener() == textureListener) {
                    view.setSurfaceTextureListener(null);
                }
            });
        }
        final CountDownLatch closed = new CountDownLatch(1);
        // Closes on the camera thread, where the device lives. The recorder is stopped first so
        // its lock call runs inline while the device still exists.
        Runnable close = () -> {
            stopRecorder();
            if (device != null) {
                device.setPreviewCallback(null);
                device.stopPreview();
                device.release();
                device = null;
            }
            previewing = false;
            closed.countDown();
            // quitSafely lets tasks already queued run; they find the device null and do nothing.
            thread.quitSafely();
        };
        // On the camera thread a posted close would wait behind the current task and the latch
        // would time out, so it runs inline.
        if (Looper.myLooper() == thread.getLooper()) {
            close.run();
            return;
        }
        handler.post(close);
        try {
            // Returns after at most 3000 ms even if the camera has not closed.
            closed.await(RELEASE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that the interrupted wait cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Applies built parameters on the camera thread, restarting the preview when its size changes.
     */
    void apply(final CameraParameters values, final CameraAction action) {
        handler.post(() -> {
            boolean success = false;
            if (device != null) {
                try {
                    android.hardware.Camera.Parameters parameters = device.getParameters();
                    android.hardware.Camera.Size before = parameters.getPreviewSize();
                    Resolution video = values.writeTo(parameters, videoResolution);
                    // The preview is stopped only if it is running and writeTo changed its size.
                    // For example, 1280x720 becoming 1920x1080 stops it, sets the parameters and
                    // starts it again below.
                    boolean restart = previewing && !before.equals(parameters.getPreviewSize());
                    if (restart) {
                        device.stopPreview();
                        previewing = false;
                    }
                    device.setParameters(parameters);
                    videoResolution = video;
                    success = true;
                } catch (RuntimeException exception) {
                    success = false;
                }
                // The properties are read again and the preview started even when setParameters
                // failed, so a preview stopped above, by stopPreview or by a picture runs again.
                properties = readProperties();
                startPreview();
            }
            final boolean applied = success;
            // Listeners get onParametersChanged and the action gets the flag even when there was
            // no device or the change failed.
            onMain(() -> {
                for (CameraListener listener : listeners) {
                    listener.onParametersChanged(this);
                }
                if (action != null) {
                    action.execute(applied);
                }
            });
        });
    }

    private void openDevice() {
        try {
            int id = findCamera();
            device = android.hardware.Camera.open(id);
            android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
            android.hardware.Camera.getCameraInfo(id, info);
            boolean front = info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Worked example: a back sensor at 90 degrees gives 90 on a display at 0 and 0 on a
            // display at 90. A front sensor at 270 on a display at 0 gives 270, and its display
            // orientation becomes (360 - 270) % 360 = 90.
            sensorRotation = front ? (info.orientation + displayDegrees) % 360
                    : (info.orientation - displayDegrees + 360) % 360;
            // The front preview is shown mirrored, so it turns the other way.
            device.setDisplayOrientation(front ? (360 - sensorRotation) % 360 : sensorRotation);
            android.hardware.Camera.Parameters parameters = device.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous picture focus is preferred, then auto. If neither is supported, or
            // autoFocus is off, the default mode stays.
            if (query.autoFocus && focusModes != null) {
                for (String mode : new String[]{android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                        android.hardware.Camera.Parameters.FOCUS_MODE_AUTO}) {
                    if (focusModes.contains(mode)) {
                        parameters.setFocusMode(mode);
                        break;
                    }
                }
            }
            device.setParameters(parameters);
            android.hardware.Camera.Size video = parameters.getPreferredPreviewSizeForVideo();
            // Falls back to the preview size when the device has no separate preferred size for
            // video.
            if (video == null) {
                video = parameters.getPreviewSize();
            }
            // Set before readProperties, which copies videoResolution into the properties.
            videoResolution = Resolution.create(video.width, video.height);
            // The callback is set before the first startPreview, so the first frame already
            // reaches onFrame.
            device.setPreviewCallback((data, hardware) -> onFrame(data));
            properties = readProperties();
            startPreview();
        } catch (CameraException exception) {
            fail(exception);
            return;
        } catch (RuntimeException exception) {
            fail(new CameraException("The camera could not be opened.", exception));
            return;
        }
        onMain(() -> {
            for (CameraListener listener : listeners) {
                listener.onStarted(this);
            }
        });
    }

    private int findCamera() throws CameraException {
        // Returns the first camera id facing the queried way, and throws when none does.
        int wanted = query.facing == Facing.FRONT ? android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT
                : android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
        for (int id = 0; id < android.hardware.Camera.getNumberOfCameras(); id++) {
            android.hardware.Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                return id;
            }
        }
        throw new CameraException("No camera faces " + query.facing + ".");
    }

    private void startPreview() {
        if (device != null && !previewing) {
            device.startPreview();
            previewing = true;
        }
    }

    private void onFrame(byte[] data) {
        if (released || data == null) {
            return;
        }
        // properties is already set here because openDevice reads it before the first
        // startPreview. The frame is tagged with the preview size and sensor rotation.
        Picture picture = new Picture(data, properties.getPreviewResolution(), sensorRotation);
        for (CameraListener listener : listeners) {
            listener.onPreviewReady(this, picture);
        }
    }

    /**
     * Must run on the camera thread with a device, and after videoResolution holds the value to
     * report.
     */
    private CameraProperties readProperties() {
        android.hardware.Camera.Parameters parameters = device.getParameters();
        android.hardware.Camera.Size preview = parameters.getPreviewSize();
        android.hardware.Camera.Size picture = parameters.getPictureSize();
        return new CameraProperties(Resolution.create(preview.width, preview.height),
                Resolution.create(picture.width, picture.height), videoResolution,
                parameters.getSupportedPreviewFpsRange());
    }

    private boolean stopRecorder() {
        MediaRecorder recorder;
        boolean wasRecording;
        // Takes and clears the recorder fields under the lock, so two callers cannot both stop and
        // release the same recorder.
        synchronized (this) {
            recorder = mediaRecorder;
            wasRecording = recording;
            mediaRecorder = null;
            recording = false;
        }
        if (recorder == null) {
            return false;
        }
        boolean stopped = false;
        // stop is only called on a recorder that started, since the recorder throws on stop when
        // it never started.
        if (wasRecording) {
            try {
                recorder.stop();
                stopped = true;
            } catch (RuntimeException exception) {
                // Nothing was recorded; the recorder has removed its file.
            }
        }
        // Reset and release run whether or not the stop worked.
        recorder.reset();
        recorder.release();
        Runnable lock = () -> {
            if (device != null) {
                device.lock();
            }
        };
        // The camera was unlocked for the recorder, so it is locked again on its own thread:
        // inline when already there, posted otherwise.
        if (Looper.myLooper() == thread.getLooper()) {
            lock.run();
        } else {
            handler.post(lock);
        }
        return stopped;
    }

    /**
     * Shows the preview in the surface once it exists; runs on the main thread.
     */
    private void attachSurface() {
        if (previewSurface instanceof TextureView) {
            TextureView view = (TextureView) previewSurface;
            // An already available texture is used at once; the listener below covers a texture
            // that arrives later or is made again.
            if (view.isAvailable()) {
                setPreviewTexture(view.getSurfaceTexture());
            }
            textureListener = new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    setPreviewTexture(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the view release the texture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            };
            view.setSurfaceTextureListener(textureListener);
        } else if (previewSurface instanceof SurfaceView) {
            final SurfaceHolder holder = ((SurfaceView) previewSurface).getHolder();
            // A surface that already exists is used at once; surfaceCreated covers one made later.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                setPreviewDisplay(holder);
            }
            holder.addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder created) {
                    setPreviewDisplay(created);
                }

                @Override
                public void surfaceChanged(SurfaceHolder changed, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder destroyed) {
                    // Once the surface is destroyed this callback removes itself, so a new surface
                    // is not attached to this camera.
                    holder.removeCallback(this);
                }
            });
        }
    }

    // A surface may be set once after the preview has started, when none was set before.
    private void setPreviewTexture(final SurfaceTexture texture) {
        // Posted so the device is only touched on its thread. With no device, the surface is not
        // set.
        handler.post(() -> {
            try {
                if (device != null) {
                    device.setPreviewTexture(texture);
                }
            } catch (IOException exception) {
                fail(new CameraException("The preview surface could not be set.", exception));
            }
        });
    }

    private void setPreviewDisplay(final SurfaceHolder holder) {
        handler.post(() -> {
            try {
                if (device != null) {
                    device.setPreviewDisplay(holder);
                }
            } catch (IOException exception) {
                fail(new CameraException("The preview surface could not be set.", exception));
            }
        });
    }

    private void fail(final CameraException exception) {
        // Errors reach listeners only on the main thread, and not after release.
        onMain(() -> {
            for (CameraListener listener : listeners) {
                listener.onError(this, exception);
            }
        });
    }

    private void onMain(Runnable runnable) {
        // The released check runs when the task runs, not when it is posted, so events queued
        // before release are dropped.
        mainHandler.post(() -> {
            if (!released) {
                runnable.run();
            }
        });
    }
}
