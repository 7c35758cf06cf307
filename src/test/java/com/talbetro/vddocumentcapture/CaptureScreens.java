/*
 * Lets tests run the document capture under Robolectric without a real camera. It paints a dark
 * scene with an optional light card into PNG files, and the camera is pointed at them through the
 * "camera.frames" system property. Each step advances the main looper by 20 ms, then opens the
 * activities the capture started and closes the finished ones. runUntil repeats steps until a
 * condition holds or a time budget runs out. All methods work on one list of running activity
 * controllers, shared with the PageBridge when one is given; a test calls close at the end to free
 * the camera.
 */
package com.talbetro.vddocumentcapture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import at.solravik.raiffeisenmobil.PageBridge;

import org.robolectric.android.controller.ActivityController;

/**
 * Drives the capture's screens under Robolectric: films a scene made for the test, starts the activities the capture
 * starts, closes the ones it finishes, and lets the main looper's time run.
 */
public final class CaptureScreens {

    /**
     * When set, step delegates to the page's poll instead of idling the looper itself.
     */
    private final PageBridge page;
    /**
     * Ordered by start, so the last element is the activity on top; when a page is given this is
     * the page's own list, so both see the same activities.
     */
    private final List<ActivityController<? extends Activity>> running;

    /**
     * The camera films a dark upright 480x640 scene, with a bright card of the given width/height proportion centred
     * at 0.8 of its width (the reference region), or no card for proportion 0.
     */
    public CaptureScreens(double cardProportion) throws IOException {
        this(cardProportion, false, null);
    }

    /**
     * As above; turnedOver films the card for five seconds, then nothing for six (while it is turned over), then
     * the card again. With a page, its polls run the screens.
     */
    public CaptureScreens(double cardProportion, boolean turnedOver, PageBridge page) throws IOException {
        this.page = page;
        // The camera permission is granted before any scene exists, so the capture never waits on
        // a permission request.
        running = page != null ? page.screens : new ArrayList<>();
        PageBridge.grantCamera();
        File card = scene(cardProportion);
        // In the plain case one file is filmed for every frame.
        if (!turnedOver) {
            System.setProperty("camera.frames", card.getPath());
            return;
        }
        File folder = Files.createTempDirectory("frames").toFile();
        File dark = scene(0);
        // Frames 0 to 149 show the card, 150 frames for the five seconds in the comment above.
        // Frames 150 to 329 are dark, 180 frames for the six seconds, and frame 330 shows the card
        // again. Names are zero-padded, as in 007.png, so they sort in frame order.
        for (int frame = 0; frame <= 330; frame++) {
            Files.copy((frame < 150 || frame == 330 ? card : dark).toPath(), new File(folder, String.format("%03d.png", frame)).toPath());
        }
        System.setProperty("camera.frames", folder.getPath());
    }

    private static File scene(double cardProportion) throws IOException {
        BufferedImage scene = new BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scene.createGraphics();
        g.setColor(new Color(25, 25, 30));
        g.fillRect(0, 0, 480, 640);
        if (cardProportion > 0) {
            // For the ID card proportion 1.586: width = 384, height = (int)(384 / 1.586) = 242,
            // drawn at x = 48, y = 199, so the card sits centred in the 480x640 frame.
            int width = (int) (480 * 0.8);
            int height = (int) (width / cardProportion);
            g.setColor(new Color(235, 235, 225));
            g.fillRect((480 - width) / 2, (640 - height) / 2, width, height);
        }
        g.dispose();
        File file = File.createTempFile("scene", ".png");
        // Temporary scenes are removed when the JVM exits, so repeated runs leave no files behind.
        file.deleteOnExit();
        ImageIO.write(scene, "png", file);
        return file;
    }

    /** Lets 20 ms of main looper time pass, starts the activities started meanwhile and closes finished ones. */
    public void step() {
        if (page != null) {
            page.poll();
            return;
        }
        // Only the main looper's clock moves here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // A short real-time pause, since idleFor advances only the main looper and not the
            // other threads the capture may use.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs after the looper slice, so activities started during those 20 ms are opened in the
        // same step.
        PageBridge.runStartedActivities(running);
    }

    /** Steps until the condition holds; false if it doesn't within the given looper time. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        // The condition is checked before every step and once after the last one. For millis =
        // 2000 that is at most 101 steps, 2020 ms of looper time. A condition that never holds
        // just lets the whole span pass.
        for (long t = 0; t <= millis; t += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            step();
        }
        return condition.getAsBoolean();
    }

    /** Pauses and resumes the activity on top, as leaving the app and coming back does. */
    public void pauseAndResume() {
        // Throws IndexOutOfBoundsException when no activity is running.
        running.get(running.size() - 1).pause().resume();
    }

    /** Closes the activities still open, which frees the camera. */
    public void close() {
        for (ActivityController<? extends Activity> controller : running) {
            // Pause, stop and destroy must come in this lifecycle order on an ActivityController.
            controller.pause().stop().destroy();
        }
        // Cleared so that current returns null afterwards and a second close does nothing.
        running.clear();
    }

    /** The activity on top, or null. */
    public Activity current() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }
}
