/*
 * Exercises Camera against a scene image named by the camera.frames property. setUp paints the
 * scene. open starts a camera whose adapter records the start, the latest preview and the taken
 * picture into atomic fields, and await runs the main looper until a recorded value appears. The
 * tests check preview and picture sizes, rotation and pixel brightness, recording into a file, and
 * the error that a second open reports. tearDown releases the camera and clears the property.
 */
package com.talbetro.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;
import android.os.Looper;

import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Written by the adapter's callbacks and read on the test thread, hence atomics. Tests reset
     * frame to null in order to wait for a newer frame.
     */
    private final AtomicReference<Picture> frame = new AtomicReference<>();
    private final AtomicReference<Picture> picture = new AtomicReference<>();
    private final AtomicBoolean started = new AtomicBoolean();
    private Camera camera;

    /** A portrait scene, bright in its top half and dark in its bottom half. */
    @Before
    public void setUp() throws Exception {
        // TYPE_INT_RGB starts all black, so only the top 300x200 half is painted white, and rows
        // 200 to 399 stay dark.
        BufferedImage scene = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scene.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, 300, 200);
        graphics.dispose();
        File file = folder.newFile("scene.png");
        ImageIO.write(scene, "png", file);
        System.setProperty("camera.frames", file.getPath());
    }

    @After
    public void tearDown() {
        if (camera != null) {
            camera.release();
        }
        System.clearProperty("camera.frames");
    }

    private Camera open(Camera.Facing facing) {
        return Camera.open(RuntimeEnvironment.getApplication(), new CameraQuery().facing(facing).preferAutoFocus(true),
                null, new CameraAdapter() {
                    @Override
                    public void onStarted(Camera camera) {
                        started.set(true);
                    }

                    @Override
                    public void onPreviewReady(Camera camera, Picture preview) {
                        frame.set(preview);
                    }

                    @Override
                    public void onPictureReady(Camera camera, Picture taken) {
                        picture.set(taken);
                    }
                });
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms looper time plus a 5 ms real sleep give about 5 s of looper
        // time and at least 2.5 s of real time. After that, the final assertion fails the test if
        // the condition still doesn't hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The Y value of an NV21 frame at (x, y). */
    private static int luma(Picture nv21, int x, int y) {
        // NV21 stores the full-size Y plane first, one byte per pixel row by row, so (x, y) is at
        // y*width + x; the mask reads the byte as 0 to 255.
        return nv21.getRawDataAsBytes()[y * nv21.getResolution().width + x] & 0xff;
    }

    @Test
    public void deliversFramesAndPictureOfTheImageAtTheChosenSizes() throws Exception {
        camera = open(Camera.Facing.BACK);
        await(started::get);
        AtomicBoolean applied = new AtomicBoolean();
        camera.createParametersBuilder()
                // 4:3 sizes come first: 960x720, though 1280x720 is nearer in pixels.
                .setPreferredPreviewResolution(Resolution.create(1200, 900))
                .setPreferredPictureResolution(Resolution.OPTIMAL_ASPECT_RATIO)
                .setJpegQualityLevel(95)
                .build().apply(applied::set);
        // apply reports through its callback, so the test waits for it before reading the
        // properties.
        await(applied::get);
        assertEquals(Resolution.create(960, 720), camera.getProperties().getPreviewResolution());
        // Cleared so that the wait below sees a frame at the new preview size, not an older one.
        frame.set(null);
        await(() -> frame.get() != null);

        // The back sensor lies turned 90 degrees: the scene's top half is the frame's left half.
        Picture preview = frame.get();
        assertEquals(Resolution.create(960, 720), preview.getResolution());
        // NV21 takes 1.5 bytes per pixel, 960*720 luma bytes plus a quarter-size interleaved
        // chroma plane: 1,036,800 bytes in all.
        assertEquals(960 * 720 * 3 / 2, preview.getRawDataAsBytes().length);
        assertEquals(90, preview.getRotation());
        // The scene's 400-pixel height runs along the frame's 960-pixel width, so its white top
        // half covers x below 480: x=240 is white (255) and x=720 is black (0).
        assertEquals(255, luma(preview, 240, 360));
        assertEquals(0, luma(preview, 720, 360));

        camera.takePicture();
        await(() -> picture.get() != null);
        BufferedImage jpeg = ImageIO.read(new ByteArrayInputStream(picture.get().getRawDataAsBytes()));
        // The optimal aspect ratio gives a 1280x720 picture here, wider than the 960x720 preview.
        assertEquals(1280, jpeg.getWidth());
        assertEquals(720, jpeg.getHeight());
        assertEquals(Resolution.create(1280, 720), picture.get().getResolution());
        assertEquals(90, camera.getPictureRotation());
        // The low byte of getRGB is the blue channel, and it is checked with margins because JPEG
        // is lossy: left of x=640 it is near white, right of it near black.
        assertTrue((jpeg.getRGB(320, 360) & 0xff) > 240);
        assertTrue((jpeg.getRGB(960, 360) & 0xff) < 15);

        // The preview goes on after the picture.
        frame.set(null);
        await(() -> frame.get() != null);
    }

    @Test
    public void recordsTheFramesIntoTheVideoFile() throws Exception {
        camera = open(Camera.Facing.FRONT);
        await(started::get);
        // The front sensor lies turned 270 degrees.
        assertEquals(270, camera.getSensorRotation());
        File video = new File(folder.getRoot(), "challenge.mp4");
        AtomicReference<MediaRecorder> initialized = new AtomicReference<>();
        camera.addCameraListener(new CameraAdapter() {
            @Override
            public void onMediaRecorderInitialized(Camera camera, MediaRecorder recorder) {
                initialized.set(recorder);
            }
        });
        // The action only configures the recorder and ignores success; the listener added above
        // signals when initialisation is done.
        camera.initializeMediaRecorder(new MediaRecorderAction() {
            @Override
            public void execute(boolean success) {
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setOutputFile(video.getPath());
                mediaRecorder.setVideoSize(320, 240);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            }
        });
        await(() -> initialized.get() != null);
        camera.startMediaRecorder();
        assertTrue(camera.isRecording());
        // Two fresh frames are awaited so that at least one frame passes while recording.
        frame.set(null);
        await(() -> frame.get() != null);
        frame.set(null);
        await(() -> frame.get() != null);

        AtomicReference<Boolean> stopped = new AtomicReference<>();
        camera.stopMediaRecorder(stopped::set);
        // The stop callback has already run when stopMediaRecorder returns, so no wait is needed.
        assertEquals(true, stopped.get());
        // The file's bytes must decode as an image 320 pixels wide, the size set on the recorder.
        BufferedImage first = ImageIO.read(new ByteArrayInputStream(Files.readAllBytes(video.toPath())));
        assertNotNull(first);
        assertEquals(320, first.getWidth());

        // Stopping again finds no recording.
        camera.stopMediaRecorder(stopped::set);
        assertEquals(false, stopped.get());
    }

    @Test
    public void reportsACameraThatCannotOpen() throws Exception {
        camera = open(Camera.Facing.BACK);
        await(started::get);
        AtomicReference<CameraException> error = new AtomicReference<>();
        // The first camera is still open, so this open must end in onError.
        Camera second = Camera.open(RuntimeEnvironment.getApplication(), new CameraQuery(), null, new CameraAdapter() {
            @Override
            public void onError(Camera camera, CameraException exception) {
                error.set(exception);
            }
        });
        await(() -> error.get() != null);
        // The failed camera is released here; the first one is released in tearDown.
        second.release();
    }
}
