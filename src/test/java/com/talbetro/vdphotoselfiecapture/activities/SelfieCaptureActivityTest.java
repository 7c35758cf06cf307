/*
 * Treats SelfieCaptureActivity as a receiver of package-local broadcasts: the test posts the
 * intents the capture fragment would send, with file paths as extras, and checks what reaches the
 * session's delegate. The filmed scene is empty, so the fragment never sends events of its own.
 * Without review, the activity reads each path and hands the bytes to the delegate at once. With
 * showselfie YES, a photo event shows ShowSelfieFragment instead, and delivery waits for that
 * fragment's FINISHED broadcast.
 */
package com.talbetro.vdphotoselfiecapture.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;

import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.vdphotoselfiecapture.R;
import com.talbetro.vdphotoselfiecapture.SelfieScene;
import com.talbetro.vdphotoselfiecapture.model.VDPhotoSelfieViewModel;
import com.talbetro.vdphotoselfiecapture.selfie.ShowSelfieFragment;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * How the capture activity hands the capture fragment's events on to the library, with and without the review
 * screen. The scene has no face, so only the events sent here count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieCaptureActivityTest {

    /**
     * Prefix of every fragment action; the path extras are keyed by the action followed by
     * ".selfie" or ".face".
     */
    private static final String FRAGMENT = "com.talbetro.selfieCapture.selfieFragment.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SelfieScene.Session session = new SelfieScene.Session();
    private SelfieCaptureActivity activity;

    @After
    public void tearDown() {
        session.stop();
        System.clearProperty("camera.frames");
    }

    private void start(String showSelfie) throws Exception {
        // A zero-size face, so no face is ever detected and only the broadcasts sent here drive
        // the activity.
        SelfieScene.film(folder.getRoot(), 0.5, 0.5, 0, 0);
        activity = (SelfieCaptureActivity) session.start("showselfie", showSelfie);
    }

    /**
     * Writes the given bytes to a new file and returns its path; one-byte contents show which file
     * reached which delegate list.
     */
    private String file(String name, byte... content) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    private void send(String event, String... extras) {
        Intent intent = new Intent(event);
        // Extras are read as key and value pairs, two strings at a time.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        VeridasPackageBroadcastHelper.INSTANCE.send(activity, intent);
        // Lets the receiver run before the caller asserts.
        SelfieScene.idle();
    }

    private void sendPhoto(String kind, String selfie, String face) {
        send(FRAGMENT + kind, FRAGMENT + kind + ".selfie", selfie, FRAGMENT + kind + ".face", face);
    }

    private void sendFinished(String action, boolean value) {
        // A finished event carries its boolean under the action name itself as the extra key.
        VeridasPackageBroadcastHelper.INSTANCE.send(activity, new Intent(action).putExtra(action, value));
        SelfieScene.idle();
    }

    @Test
    public void withoutReviewTheFragmentsPicturesAndEndAreHandedOn() throws Exception {
        start("NO");

        // Endings without a recording or a saved picture send no paths: nothing to hand over.
        send(FRAGMENT + "challengeCaptured");
        send(FRAGMENT + "photoCaptured");
        assertTrue(session.delegate.selfies.isEmpty());

        // frameCaptured fills liveSelfies and photoCaptured fills selfies and faces: file byte 1
        // goes to liveSelfies, 3 to selfies and 4 to faces.
        sendPhoto("frameCaptured", file("frame", (byte) 1), file("frame-face", (byte) 2));
        sendPhoto("photoCaptured", file("full", (byte) 3), file("full-face", (byte) 4));
        assertArrayEquals(new byte[]{1}, session.delegate.liveSelfies.get(0));
        assertArrayEquals(new byte[]{3}, session.delegate.selfies.get(0));
        assertArrayEquals(new byte[]{4}, session.delegate.faces.get(0));
        // Pictures alone never end the session.
        assertNull(session.delegate.finished);

        // finished true ends the session as a success and closes the activity.
        sendFinished(FRAGMENT + "finished", true);
        assertEquals(Boolean.TRUE, session.delegate.finished);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withReviewThePictureWaitsForItsAcceptAndARepeatGoesBackToCapture() throws Exception {
        start("YES");
        // The ViewModel is scoped to the activity, so this is the same instance the activity and
        // the review read their paths from.
        VDPhotoSelfieViewModel model = new ViewModelProvider(activity).get(VDPhotoSelfieViewModel.class);
        model.setFullImagePath(file("full", (byte) 3));
        model.setCroppedFullImagePath(file("full-face", (byte) 4));

        sendPhoto("photoCaptured", model.getFullImagePath(), model.getCroppedFullImagePath());
        // With review, the photo event places ShowSelfieFragment in the container instead of
        // delivering.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.vd_photo_container) instanceof ShowSelfieFragment);
        assertTrue(session.delegate.selfies.isEmpty());

        // back goes back to the capture, and a pause and resume keep it there
        activity.onBackPressed();
        // The return to capture must survive a pause and resume without the review coming back.
        session.pauseAndResume();
        SelfieScene.idle();
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.vd_photo_container) instanceof ShowSelfieFragment);
        sendPhoto("photoCaptured", model.getFullImagePath(), model.getCroppedFullImagePath());

        // FINISHED false acts as repeat: the review is removed, nothing is delivered and the
        // activity stays open.
        sendFinished(ShowSelfieFragment.FINISHED, false);
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.vd_photo_container) instanceof ShowSelfieFragment);
        assertTrue(session.delegate.selfies.isEmpty());
        assertFalse(activity.isFinishing());

        sendPhoto("photoCaptured", model.getFullImagePath(), model.getCroppedFullImagePath());
        // Accepting delivers the bytes behind both paths and ends the session as a success.
        sendFinished(ShowSelfieFragment.FINISHED, true);
        assertArrayEquals(new byte[]{3}, session.delegate.selfies.get(0));
        assertArrayEquals(new byte[]{4}, session.delegate.faces.get(0));
        assertEquals(Boolean.TRUE, session.delegate.finished);
        assertTrue(activity.isFinishing());
    }
}
