/*
 * Helpers for the selfie tests: film() renders one PNG scene with a bright oval on dark, points
 * camera.frames at that single file and grants the camera permission; await and idle advance the
 * main looper in step with real time; launchStarted turns the activity the library asked to start
 * into a created and resumed controller. Session wraps start, launch and stop for tests that keep
 * several screens, and Delegate stores what the capture hands back. film() must run before a
 * capture starts so the camera finds its frames.
 */
package com.talbetro.vdphotoselfiecapture;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the selfie tests film and how they drive the screens: camera scenes with a face-sized bright oval on a dark
 * background, served through camera.frames, and a delegate that keeps what the capture hands over.
 */
public final class SelfieScene {

    /** The scene's size: portrait, the preview's aspect ratio. */
    public static final int WIDTH = 720;
    public static final int HEIGHT = 1280;

    private SelfieScene() {
    }

    /**
     * Films a scene with an oval face centred at (cx, cy) of the given size, all as fractions of the scene, and
     * grants the camera.
     */
    public static void film(File folder, double cx, double cy, double width, double height) throws IOException {
        BufferedImage scene = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scene.createGraphics();
        graphics.setColor(new Color(20, 20, 20));
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(new Color(230, 200, 180));
        // Fractions become pixels: filmFace's 0.55 x 0.4 gives a 396 x 512 oval centred at (360,
        // 640).
        int w = (int) (width * WIDTH);
        int h = (int) (height * HEIGHT);
        // fillOval takes the bounding box's top-left corner, so half the size is subtracted from
        // the centre.
        graphics.fillOval((int) (cx * WIDTH) - w / 2, (int) (cy * HEIGHT) - h / 2, w, h);
        graphics.dispose();
        File file = new File(folder, "scene.png");
        ImageIO.write(scene, "png", file);
        // The property names one file here, while LivePhotoTest points it at a folder of numbered
        // frames.
        System.setProperty("camera.frames", file.getPath());
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    }

    /** A centred face that fills the oval. */
    public static void filmFace(File folder) throws IOException {
        film(folder, 0.5, 0.5, 0.55, 0.4);
    }

    /** Runs the main looper in real time until the condition holds or 20 seconds pass; returns the condition. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        // The condition is checked before the deadline, so it returns false only when the
        // condition still fails after 20 seconds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle();
        }
        return true;
    }

    public static void idle() {
        // Advances the main looper by 10 ms of its clock and then sleeps 10 ms, so background work
        // moves forward alongside the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Creates and resumes the activity the library started last, waiting for the start. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launchStarted() throws ClassNotFoundException {
        Application application = RuntimeEnvironment.getApplication();
        // A one-element array, because the lambda below can only capture effectively final
        // variables.
        Intent[] intent = new Intent[1];
        // The result of await is ignored; if nothing starts within 20 seconds intent[0] stays null
        // and the next line throws a NullPointerException.
        await(() -> (intent[0] = shadowOf(application).getNextStartedActivity()) != null);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent[0].getComponent().getClassName());
        // setup() runs the activity through create, start and resume, with the library's intent
        // and its extras.
        return Robolectric.buildActivity(type, intent[0]).setup();
    }

    /** A session started through the library's public call, with the screens it showed. */
    public static class Session {
        /**
         * Every screen launched, in order; the last one is the current screen.
         */
        private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        public final Delegate delegate = new Delegate();

        /** Starts without tutorial and review, plus the given settings, and shows the first screen. */
        public Activity start(String... keyValues) throws Exception {
            Map<String, String> settings = new HashMap<>();
            // These defaults go in first, so keyValues can override them.
            settings.put("showtutorial", "NO");
            settings.put("showselfie", "NO");
            // keyValues alternate key and value; an odd count throws
            // ArrayIndexOutOfBoundsException on the last key.
            for (int i = 0; i < keyValues.length; i += 2) {
                settings.put(keyValues[i], keyValues[i + 1]);
            }
            VDPhotoSelfieCapture.start(delegate, RuntimeEnvironment.getApplication(), settings);
            return launch();
        }

        /** Shows the screen the library started last. */
        public Activity launch() throws Exception {
            screens.add(launchStarted());
            return screens.get(screens.size() - 1).get();
        }

        /** Pauses and resumes the screen shown last, as leaving the app and coming back does. */
        public void pauseAndResume() {
            screens.get(screens.size() - 1).pause().resume();
        }

        /** Stops the session and takes its screens away, as the system does with finished activities. */
        public void stop() {
            // The library is stopped and the looper advanced before the screens are destroyed.
            VDPhotoSelfieCapture.stop(RuntimeEnvironment.getApplication());
            idle();
            for (ActivityController<? extends Activity> screen : screens) {
                screen.pause().stop().destroy();
            }
            // Cleared so the session can be started again without destroying old screens twice.
            screens.clear();
        }
    }

    /** Keeps what the capture hands to its delegate. */
    public static class Delegate implements VDPhotoSelfieCapture.IVDPhotoSelfieCapture {
        public final List<byte[]> selfies = new ArrayList<>();
        public final List<byte[]> faces = new ArrayList<>();
        public final List<byte[]> liveSelfies = new ArrayList<>();
        /**
         * Null until the capture reports its finish; afterwards it holds the success flag.
         */
        public Boolean finished;

        @Override
        public void VDPhotoSelfieAndFaceCaptured(byte[] selfie, byte[] face) {
            selfies.add(selfie);
            faces.add(face);
        }

        @Override
        public void VDPhotoSelfieAndFaceCapturedWithLiveDetection(byte[] selfie, byte[] face) {
            liveSelfies.add(selfie);
        }

        @Override
        public void VDPhotoSelfieAndChallengeVideoCaptured(byte[] video, String fileName) {
        }

        @Override
        public void VDPhotoSelfieChallengeFinishedWithError() {
        }

        @Override
        public void VDPhotoSelfieFinished(boolean success) {
            finished = success;
        }

        @Override
        public void VDPhotoSelfieAndFaceCaptured(ByteArrayInputStream selfie, ByteArrayInputStream face) {
        }

        @Override
        public void VDPhotoSelfieAndFaceCapturedWithLiveDetection(ByteArrayInputStream selfie, ByteArrayInputStream face) {
        }

        @Override
        public void VDPhotoSelfieAndChallengeVideoCaptured(ByteArrayInputStream video, String fileName) {
        }
    }

    /** The size of a JPEG. */
    public static int[] size(byte[] jpeg) throws IOException {
        // ImageIO.read returns null for bytes it cannot decode, which makes the next line throw a
        // NullPointerException.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        return new int[]{image.getWidth(), image.getHeight()};
    }
}
