/*
 * Stand-in for the camera device: a Robolectric shadow of android.hardware.Camera. Under Robolectric there is no
 * camera, so this one films the image files named by the system property camera.frames (a file, or a folder whose
 * images are taken in name order, one a frame, the last one held); without it the scene is dark. The images show the
 * scene upright on the display; the shadow turns them into the sensor's orientation, scales them (centre crop) to the
 * preview size and serves them as NV21 preview frames at the preview frame rate, on the looper of the thread that
 * opened the camera. takePicture gives the current image as JPEG at the picture size and JPEG quality set.
 */
package at.solravik.raiffeisenmobil.shadows;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class CameraDeviceShadow {

    /** Camera 0 faces back, camera 1 front; both mounted like a phone's, turned 90 and 270 degrees. */
    private static final int[][] CAMERAS = {
            {Camera.CameraInfo.CAMERA_FACING_BACK, 90},
            {Camera.CameraInfo.CAMERA_FACING_FRONT, 270}};
    private static final String[] BACK = {
            "preview-size-values", "1920x1080,1280x720,960x720,800x600,640x480,320x240",
            "picture-size-values", "3264x2448,1920x1080,1280x720,800x600,640x480",
            "video-size-values", "1920x1080,1280x720,800x600,640x480",
            "focus-mode-values", "auto,continuous-picture,continuous-video,infinity,macro",
            "flash-mode-values", "off,on,auto,torch", "flash-mode", "off",
            "max-num-metering-areas", "1", "max-num-focus-areas", "1"};
    private static final String[] FRONT = {
            "preview-size-values", "1280x720,800x600,640x480,320x240",
            "picture-size-values", "1920x1080,1280x720,640x480",
            "video-size-values", "1280x720,800x600,640x480",
            "focus-mode-values", "fixed",
            "max-num-metering-areas", "0", "max-num-focus-areas", "0"};
    private static final String[] COMMON = {
            "preview-size", "640x480", "picture-size", "1280x720", "preferred-preview-size-for-video", "1280x720",
            "preview-format", "yuv420sp", "preview-format-values", "yuv420sp,yv12",
            "picture-format", "jpeg", "picture-format-values", "jpeg", "jpeg-quality", "90",
            "preview-fps-range", "7500,30000", "preview-fps-range-values", "(7500,30000),(15000,15000),(30000,30000)",
            "preview-frame-rate", "30", "preview-frame-rate-values", "15,30",
            "effect", "none", "effect-values", "none,mono,negative",
            "scene-mode", "auto", "scene-mode-values", "auto,night,portrait",
            "whitebalance", "auto", "whitebalance-values", "auto,daylight,cloudy-daylight,incandescent"};

    /** The ids open in each test's application, so a camera a test leaves open doesn't block the next test. */
    private static final Map<Object, Set<Integer>> openIds = new WeakHashMap<>();

    @RealObject
    private Camera realCamera;
    private int id;
    private Object application;
    private String parameters;
    private Handler handler;
    private boolean previewing;
    private boolean locked = true;
    private boolean released;
    private Camera.PreviewCallback previewCallback;
    private final Runnable frameTask = this::serveFrame;
    private final List<Recorder> recorders = new CopyOnWriteArrayList<>();
    private List<File> images;
    private int frameIndex;
    private File currentImage;
    private BufferedImage currentScene;
    private File frameFile;
    private String frameKey;
    private int[] framePixels;
    private byte[] frameNv21;

    /** A recorder filming this camera: gets each served frame in the sensor's orientation. */
    interface Recorder {
        void onFrame(int[] argb, int width, int height);
    }

    @Implementation
    protected static int getNumberOfCameras() {
        // Always two cameras here, one back and one front; a device reports however many it has.
        return CAMERAS.length;
    }

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = CAMERAS[cameraId][0];
        info.orientation = CAMERAS[cameraId][1];
        // Always true here; a device reports whether it may disable its shutter sound.
        info.canDisableShutterSound = true;
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= CAMERAS.length) {
            throw new RuntimeException("Unknown camera ID");
        }
        synchronized (openIds) {
            if (!openIds.computeIfAbsent(RuntimeEnvironment.getApplication(), key -> new HashSet<>()).add(cameraId)) {
                throw new RuntimeException("Fail to connect to camera service");
            }
        }
        Camera camera = ReflectionHelpers.callConstructor(Camera.class);
        CameraDeviceShadow shadow = Shadow.extract(camera);
        shadow.id = cameraId;
        shadow.application = RuntimeEnvironment.getApplication();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        shadow.handler = new Handler(looper);
        Camera.Parameters defaults = Camera.getEmptyParameters();
        String[][] groups = {COMMON, CAMERAS[cameraId][0] == Camera.CameraInfo.CAMERA_FACING_BACK ? BACK : FRONT};
        for (String[] group : groups) {
            for (int i = 0; i < group.length; i += 2) {
                defaults.set(group[i], group[i + 1]);
            }
        }
        shadow.parameters = defaults.flatten();
        shadow.images = frameFiles();
        return camera;
    }

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        // No release check here; on a device, getParameters after release throws a
        // RuntimeException.
        Camera.Parameters copy = Camera.getEmptyParameters();
        copy.unflatten(parameters);
        return copy;
    }

    /** Refuses sizes and formats the camera doesn't offer, as a device does. */
    @Implementation
    protected void setParameters(Camera.Parameters params) {
        checkOpen();
        // Only these three are checked; other values, such as a focus or flash mode the camera
        // lacks, are stored as given, where a device would refuse them.
        if (!params.getSupportedPreviewSizes().contains(params.getPreviewSize())
                || !params.getSupportedPictureSizes().contains(params.getPictureSize())
                || !params.getSupportedPreviewFormats().contains(params.getPreviewFormat())) {
            throw new RuntimeException("setParameters failed");
        }
        parameters = params.flatten();
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        // Nothing is drawn onto the texture here, where a device shows the preview on it.
        checkOpen();
    }

    @Implementation
    protected void setPreviewDisplay(SurfaceHolder holder) {
        // Nothing is drawn onto the surface here either.
        checkOpen();
    }

    @Implementation
    protected void setDisplayOrientation(int degrees) {
        // The degrees are not kept here; on a device this turn affects only the shown preview, not
        // callback frames or pictures, so ignoring it changes no data.
        checkOpen();
    }

    @Implementation
    protected void setPreviewCallback(Camera.PreviewCallback callback) {
        previewCallback = callback;
    }

    @Implementation
    protected void startPreview() {
        checkOpen();
        if (!previewing) {
            previewing = true;
            // Frames start here even when no preview texture or display was set; a device does not
            // start the preview until one is supplied.
            handler.postDelayed(frameTask, frameInterval());
        }
    }

    @Implementation
    protected void stopPreview() {
        previewing = false;
        if (handler != null) {
            handler.removeCallbacks(frameTask);
        }
    }

    @Implementation
    protected boolean previewEnabled() {
        return previewing;
    }

    /** Stops the preview, as a device does, and sends the current image as JPEG. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback jpeg) {
        if (!previewing) {
            throw new RuntimeException("takePicture failed");
        }
        stopPreview();
        Camera.Parameters params = getParameters();
        Camera.Size size = params.getPictureSize();
        // The rotation set with Parameters.setRotation is not applied here; a device turns the
        // JPEG or records the turn in its EXIF orientation.
        byte[] data = encodeJpeg(sensorPixels(size.width, size.height), size.width, size.height,
                params.getJpegQuality());
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (raw != null) {
                raw.onPictureTaken(null, realCamera);
            }
            if (jpeg != null && !released) {
                jpeg.onPictureTaken(data, realCamera);
            }
        });
    }

    @Implementation
    protected void unlock() {
        checkOpen();
        locked = false;
    }

    @Implementation
    protected void lock() {
        checkOpen();
        locked = true;
    }

    @Implementation
    protected void release() {
        stopPreview();
        if (!released) {
            released = true;
            synchronized (openIds) {
                openIds.get(application).remove(id);
            }
        }
    }

    void addRecorder(Recorder recorder) {
        recorders.add(recorder);
    }

    void removeRecorder(Recorder recorder) {
        recorders.remove(recorder);
    }

    boolean isLocked() {
        return locked;
    }

    private void checkOpen() {
        if (released) {
            throw new RuntimeException("Camera is being used after Camera.release() was called");
        }
    }

    private long frameInterval() {
        int[] range = new int[2];
        getParameters().getPreviewFpsRange(range);
        return Math.max(1, 1000000L / Math.max(1000, range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]));
    }

    private void serveFrame() {
        if (!previewing) {
            return;
        }
        if (images != null && !images.isEmpty()) {
            currentImage = images.get(Math.min(frameIndex, images.size() - 1));
        }
        frameIndex++;
        Camera.Size size = getParameters().getPreviewSize();
        int[] argb = sensorPixels(size.width, size.height);
        for (Recorder recorder : recorders) {
            recorder.onFrame(argb, size.width, size.height);
        }
        Camera.PreviewCallback callback = previewCallback;
        if (callback != null) {
            // Always NV21 here, even with the preview format set to YV12, in which a device would
            // deliver the frames.
            byte[] nv21 = frameNv21;
            callback.onPreviewFrame(Arrays.copyOf(nv21, nv21.length), realCamera);
        }
        if (previewing) {
            handler.postDelayed(frameTask, frameInterval());
        }
    }

    /** The current image in the sensor's orientation at the given size, in ARGB; also keeps its NV21 form. */
    private int[] sensorPixels(int width, int height) {
        int rotation = sensorRotation();
        String key = currentImage + "@" + width + "x" + height + "/" + rotation;
        if (key.equals(frameKey)) {
            return framePixels;
        }
        // The image as shown upright, then turned back by the rotation the app applies to frames.
        boolean turned = rotation % 180 != 0;
        int uprightWidth = turned ? height : width;
        int uprightHeight = turned ? width : height;
        BufferedImage upright = new BufferedImage(uprightWidth, uprightHeight, BufferedImage.TYPE_INT_RGB);
        BufferedImage scene = scene();
        if (scene != null) {
            int sceneWidth = scene.getWidth();
            int sceneHeight = scene.getHeight();
            int cropWidth = sceneWidth;
            int cropHeight = sceneHeight;
            if ((long) sceneWidth * uprightHeight > (long) sceneHeight * uprightWidth) {
                cropWidth = (int) ((long) sceneHeight * uprightWidth / uprightHeight);
            } else {
                cropHeight = (int) ((long) sceneWidth * uprightHeight / uprightWidth);
            }
            int left = (sceneWidth - cropWidth) / 2;
            int top = (sceneHeight - cropHeight) / 2;
            java.awt.Graphics2D graphics = upright.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(scene, 0, 0, uprightWidth, uprightHeight, left, top, left + cropWidth,
                    top + cropHeight, null);
            graphics.dispose();
        }
        int[] shown = upright.getRGB(0, 0, uprightWidth, uprightHeight, null, 0, uprightWidth);
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int ux = x;
                int uy = y;
                if (rotation == 90) {
                    ux = height - 1 - y;
                    uy = x;
                } else if (rotation == 180) {
                    ux = width - 1 - x;
                    uy = height - 1 - y;
                } else if (rotation == 270) {
                    ux = y;
                    uy = width - 1 - x;
                }
                argb[y * width + x] = shown[uy * uprightWidth + ux];
            }
        }
        frameKey = key;
        framePixels = argb;
        frameNv21 = toNv21(argb, width, height);
        return argb;
    }

    /** The clockwise turn that makes this camera's frames upright on the display, as the device reports it. */
    private int sensorRotation() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        int orientation = CAMERAS[id][1];
        return CAMERAS[id][0] == Camera.CameraInfo.CAMERA_FACING_FRONT ? (orientation + degrees) % 360
                : (orientation - degrees + 360) % 360;
    }

    private BufferedImage scene() {
        if (currentImage == null) {
            return null;
        }
        if (currentScene == null || !currentImage.equals(frameFile)) {
            try {
                currentScene = ImageIO.read(currentImage);
                frameFile = currentImage;
            } catch (IOException exception) {
                throw new IllegalStateException("camera.frames: can't read " + currentImage, exception);
            }
        }
        return currentScene;
    }

    /** The files named by camera.frames: the file itself, or the folder's images in name order. */
    private static List<File> frameFiles() {
        String path = System.getProperty("camera.frames", "");
        List<File> files = new ArrayList<>();
        if (path.isEmpty()) {
            return files;
        }
        File source = new File(path);
        if (source.isDirectory()) {
            File[] listed = source.listFiles();
            Arrays.sort(listed);
            for (File file : listed) {
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".png") || name.endsWith(".jpg") || name.endsWith(".jpeg")
                        || name.endsWith(".bmp") || name.endsWith(".gif"))) {
                    files.add(file);
                }
            }
        } else if (source.isFile()) {
            files.add(source);
        } else {
            throw new IllegalStateException("camera.frames: no such file or folder: " + path);
        }
        return files;
    }

    /** Full-range BT.601 (JFIF) YCbCr, as camera frames are: the Y plane, then V and U for each 2x2 block. */
    static byte[] toNv21(int[] argb, int width, int height) {
        byte[] nv21 = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
        int chroma = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                nv21[y * width + x] = (byte) clamp(Math.round(0.299f * r + 0.587f * g + 0.114f * b));
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int at = chroma + (y / 2) * 2 * ((width + 1) / 2) + x;
                    nv21[at] = (byte) clamp(Math.round(0.5f * r - 0.418688f * g - 0.081312f * b + 128));
                    nv21[at + 1] = (byte) clamp(Math.round(-0.168736f * r - 0.331264f * g + 0.5f * b + 128));
                }
            }
        }
        return nv21;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    static byte[] encodeJpeg(int[] argb, int width, int height, int quality) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
