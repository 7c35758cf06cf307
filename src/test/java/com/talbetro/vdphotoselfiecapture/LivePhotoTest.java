/*
 * Drives the live-photo selfie capture end to end under Robolectric: a folder of 400 PNG files,
 * named by the camera.frames property, is the camera's source, and show() rewrites them all so the
 * camera serves whatever scene a test sets next. Tests start the capture through
 * VDPhotoSelfieCapture.start or the page bridge, then alternate between waiting for an on-screen
 * instruction or dialog and showing the scene that step asks for. The delegate logs each
 * byte-array callback as a short string in calls, and the assertions compare that log as a whole.
 * tearDown stops the capture, destroys any activity and page, and clears the property.
 */
package com.talbetro.vdphotoselfiecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import at.solravik.raiffeisenmobil.PageBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The live photo through the page's bridge and VDPhotoSelfieCapture.start, on camera frames made here (see
 * LiveFrames): each step shows the scene the app asks for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the legacy bitmaps lose their pixels when rotated
public class LivePhotoTest {

    /**
     * A centred face with the narrow 0.22 mouth; it is the opening scene and the scene for each
     * centre step.
     */
    private static final BufferedImage SERIOUS = LiveFrames.image(0, 0, 0.22);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized so that the test's reads of size and content do not race with callbacks if they
     * arrive on another thread.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Settings handed to start; tests add their keys before calling start().
     */
    private final Map<String, String> settings = new HashMap<>();
    private File frames;
    private ActivityController<? extends Activity> capture;
    private PageBridge page;
    private Activity activity;

    /**
     * Only the byte-array callbacks are logged; the stream variants do nothing, so they never show
     * up in calls.
     */
    private final VDPhotoSelfieCapture.IVDPhotoSelfieCapture delegate = new VDPhotoSelfieCapture.IVDPhotoSelfieCapture() {
        @Override
        public void VDPhotoSelfieAndFaceCaptured(byte[] selfie, byte[] face) {
            calls.add("selfie " + jpeg(selfie));
        }

        @Override
        public void VDPhotoSelfieAndFaceCapturedWithLiveDetection(byte[] selfie, byte[] face) {
            calls.add("frame " + jpeg(selfie));
        }

        @Override
        public void VDPhotoSelfieAndChallengeVideoCaptured(byte[] video, String fileName) {
            // The challenge tests split this entry on newlines and expect WEBVTT as the third word
            // with direction names on later lines, so the fileName string carries that text.
            calls.add("video " + jpeg(video) + " " + fileName);
        }

        @Override
        public void VDPhotoSelfieChallengeFinishedWithError() {
            calls.add("challenge error");
        }

        @Override
        public void VDPhotoSelfieFinished(boolean success) {
            calls.add("finished " + success);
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
    };

    /** "jpeg" when the bytes start as a JPEG (the selfie, or the first Motion-JPEG frame of the video). */
    private static String jpeg(byte[] bytes) {
        // Checks only the JPEG start-of-image marker 0xFF 0xD8; anything shorter than three bytes
        // counts as "bytes".
        return bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 ? "jpeg" : "bytes";
    }

    @Before
    public void setUp() throws Exception {
        frames = folder.newFolder("frames");
        // 400 empty files; four zero-padded digits keep the names in numeric order when sorted.
        for (int i = 0; i < 400; i++) {
            new File(frames, String.format("%04d.png", i)).createNewFile();
        }
        // The files get the opening scene before the property points at them, so no frame is ever
        // empty.
        show(SERIOUS);
        System.setProperty("camera.frames", frames.getPath());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Robolectric plays only media it is told about: the ok sound of an action made.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Live photo on; tutorial, info alert and review screen off, so start() leads straight to
        // the capture.
        settings.put("livephoto", "YES");
        settings.put("showtutorial", "NO");
        settings.put("infoalertshow", "NO");
        settings.put("showselfie", "NO");
        settings.put("screenorientation", "portrait");
        // Instruction texts the tests wait for through instruction().
        settings.put("smilerequestsmile", "Smile");
        settings.put("challengelefttext", "Left");
        settings.put("challengerighttext", "Right");
        settings.put("challengecentertext", "Centre");
    }

    @After
    public void tearDown() {
        // The capture is stopped and the looper advanced once before any activity is destroyed.
        VDPhotoSelfieCapture.stop(app);
        SelfieScene.idle();
        if (capture != null) {
            capture.pause().stop().destroy();
        }
        if (page != null) {
            // A page left open would show Cordova's load-timeout error in a later test.
            page.controller.pause().stop().destroy();
        }
        // Cleared so a later test does not read this test's temporary folder.
        System.clearProperty("camera.frames");
    }

    /** Every frame the camera has yet to serve shows this scene from now on. */
    private void show(BufferedImage scene) throws Exception {
        // Encoded once, then written over every file, including those already served.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scene, "png", png);
        for (File file : frames.listFiles()) {
            Files.write(file.toPath(), png.toByteArray());
        }
    }

    private void start() throws Exception {
        VDPhotoSelfieCapture.start(delegate, app, settings);
        // Waits for the activity the library asked to start, then creates and resumes it.
        capture = SelfieScene.launchStarted();
        activity = capture.get();
    }

    /** Lets the camera film and the app work, in step with the clock, until the condition holds (30 s at most). */
    private static void await(BooleanSupplier condition) {
        // A 30-second real-time deadline; on timeout the final assert fails the test instead of
        // returning.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SelfieScene.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private BooleanSupplier instruction(String text) {
        // Compares against the instruction text view as currently shown, so waiting on it follows
        // each step of the capture.
        return () -> text.equals(((TextView) activity.findViewById(R.id.vd_photo_position_or_smile_text_view))
                .getText().toString());
    }

    /** A dialog of the type on screen, other than the given one; null while there is none. */
    private static Dialog shown(Class<? extends Dialog> type, Dialog other) {
        // The other parameter lets a test find a second dialog of the same type after the first
        // one is dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog != other && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void aSmileAfterASeriousFaceAnswersThePageWithTheSelfie() throws Exception {
        page = new PageBridge();
        // Goes through the page's plug-in call rather than start(), so the settings map is not
        // used and the plug-in's defaults apply.
        String id = page.exec("TalbeTroSdkPlugin", "startSelfieCapture", "[{\"livephoto\": true}]");
        capture = SelfieScene.launchStarted();
        activity = capture.get();
        // The plug-in's defaults show the info alert first and the review screen last.
        await(() -> shown(AlertDialog.class, null) != null);
        ((AlertDialog) shown(AlertDialog.class, null)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The expected text is the string resource rendered from HTML, because the view shows the
        // rendered text rather than the markup.
        await(instruction(HtmlCompat.fromHtml(app.getString(R.string.vd_photo_smile_request_smile),
                HtmlCompat.FROM_HTML_MODE_LEGACY).toString()));
        // The smiling scene, with the 0.5-wide mouth.
        show(LiveFrames.image(0, 0, 0.5));
        // The review screen's continue button exists only once the selfie has been taken.
        await(() -> activity.findViewById(R.id.vd_photo_show_selfie_continue) != null);
        activity.findViewById(R.id.vd_photo_show_selfie_continue).performClick();

        // Waits for the bridge's answer to the call whose id exec returned.
        PageBridge.Message message = page.await(id);
        assertTrue(message.isOk());
        // The answer's JSON payload carries the selfie as base64 under "image".
        byte[] selfie = Base64.decode(new JSONObject(message.payload).getString("image"), Base64.DEFAULT);
        assertEquals("jpeg", jpeg(selfie));
    }

    @Test
    public void aSmileHandsTheDelegateTheLiveFrameThenTheSelfie() throws Exception {
        start();
        // The serious opening scene makes the capture ask for a smile.
        await(instruction("Smile"));
        show(LiveFrames.image(0, 0, 0.5));
        await(() -> calls.size() == 3);
        // Order matters: the live frame comes first, then the selfie, then the finish.
        assertEquals("[frame jpeg, selfie jpeg, finished true]", calls.toString());
    }

    @Test
    public void noSmileEndsInTheTimeoutDialogWhoseButtonRestartsTheCapture() throws Exception {
        // A one-second smile warning, so the timeout comes quickly while the serious face never
        // smiles.
        settings.put("smilewarningseconds", "1");
        settings.put("smiletimeoutmessage", "No smile");
        // bad colours leave the texts readable
        settings.put("selfiengaserroralerttitlecolor", "blue");
        settings.put("facedetectedokcolor", "green");
        start();
        await(() -> shown(SelfieErrorDialog.class, null) != null);
        Dialog dialog = shown(SelfieErrorDialog.class, null);
        assertEquals("No smile", ((TextView) dialog.findViewById(R.id.alert_error_description)).getText().toString());
        assertEquals(Color.BLACK, ((TextView) dialog.findViewById(R.id.alert_error_button)).getCurrentTextColor());
        // The timeout dialog has no step illustration, unlike the wrong-movement dialog.
        assertTrue(dialog.findViewById(R.id.alert_error_step1_image).getVisibility() != View.VISIBLE);

        // Clicking the button must close the dialog and restart the capture.
        dialog.findViewById(R.id.alert_error_button).performClick();
        assertTrue(!dialog.isShowing());
        // The capture runs again, from the camera through the face search to the smile, and times out again.
        await(() -> shown(SelfieErrorDialog.class, dialog) != null);
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void headTurnsAsAskedDeliverTheVideoAndTheEncodedChallengeThenTheSelfie() throws Exception {
        // The challenge asks for left, then right.
        settings.put("jws_token", LiveFrames.jws("left", "right"));
        start();
        await(instruction("Left"));
        // turnX 0.33 shifts the features right, which the capture must accept as a turn to the
        // left.
        show(LiveFrames.image(0.33, 0, 0.22));
        await(instruction("Centre"));
        // Each movement is followed by a centre step, answered with the serious front-facing
        // scene.
        show(SERIOUS);
        await(instruction("Right"));
        show(LiveFrames.image(-0.33, 0, 0.22));
        await(instruction("Centre"));
        show(SERIOUS);
        // Three entries: the video, then the selfie, then the finish.
        await(() -> calls.size() == 3);

        String[] video = calls.get(0).split("\n");
        assertEquals("video jpeg WEBVTT", video[0]);
        assertEquals("left", video[4]);
        assertEquals("right", video[8]);
        assertEquals("[selfie jpeg, finished true]", calls.subList(1, 3).toString());
    }

    @Test
    public void aWrongMovementFailsWithTheIllustratedErrorDialog() throws Exception {
        settings.put("jws_token", LiveFrames.jws("left", "right"));
        start();
        await(instruction("Left"));
        // A right turn while left is asked.
        show(LiveFrames.image(-0.33, 0, 0.22));
        await(() -> shown(SelfieErrorDialog.class, null) != null);
        Dialog dialog = shown(SelfieErrorDialog.class, null);
        // This error dialog shows the step illustration that the timeout dialog hides.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.alert_error_step1_image).getVisibility());
        await(() -> calls.contains("challenge error"));
    }

    @Test
    public void aChallengeQueuedWithUpdateChallengeReplacesTheOneStarted() throws Exception {
        settings.put("jws_token", LiveFrames.jws("left", "right"));
        start();
        // Queued right after start; the capture must ask only for right, never for left.
        VDPhotoSelfieCapture.updateChallenge(LiveFrames.jws("right"));
        await(instruction("Right"));
        show(LiveFrames.image(-0.33, 0, 0.22));
        await(instruction("Centre"));
        show(SERIOUS);
        await(() -> calls.size() == 3);
        String[] video = calls.get(0).split("\n");
        assertEquals("right", video[4]);
        // Five lines: the header line plus one four-line entry, so only the queued
        // single-direction challenge ran.
        assertEquals(5, video.length);
        // The queued challenge is used up once the run takes it.
        assertEquals(null, VDPhotoSelfieCapture.getNextChallenge());
    }
}
