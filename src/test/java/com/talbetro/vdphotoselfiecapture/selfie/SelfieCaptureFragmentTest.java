/*
 * Drives SelfieCaptureFragment's state by calling its face callbacks directly, on an empty scene
 * so detection never fires on its own. Each test first waits for SELFIE_SEARCHING_FACE, which the
 * fragment reaches once the frame rate is measured. A found face then leads to the picture and its
 * delivery, with livephoto it leads to the smile search instead, and after disableAnalysis face
 * events change nothing.
 */
package com.talbetro.vdphotoselfiecapture.selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.talbetro.vdphotoselfiecapture.R;
import com.talbetro.vdphotoselfiecapture.SelfieScene;
import com.talbetro.vdphotoselfiecapture.selfie.SelfieCaptureFragment.SelfieState;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * How the capture fragment's state follows the face events, on a scene without a face so that only the events sent
 * here count.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfieCaptureFragmentTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SelfieScene.Session session = new SelfieScene.Session();

    @After
    public void tearDown() {
        session.stop();
        System.clearProperty("camera.frames");
    }

    /** Starts a session on an empty scene and waits until the frame rate is measured and the face search runs. */
    private SelfieCaptureFragment searching(String... keyValues) throws Exception {
        SelfieScene.film(folder.getRoot(), 0.5, 0.5, 0, 0);
        // keyValues are settings as key and value pairs.
        FragmentActivity activity = (FragmentActivity) session.start(keyValues);
        SelfieCaptureFragment fragment =
                (SelfieCaptureFragment) activity.getSupportFragmentManager().findFragmentById(R.id.vd_photo_container);
        // Events sent before the search starts would meet a different state, so the test waits for
        // it.
        assertTrue(SelfieScene.await(() -> fragment.getSelfieState() == SelfieState.SELFIE_SEARCHING_FACE));
        return fragment;
    }

    @Test
    public void aFoundFaceTakesThePictureAndALateFrameRateLeavesTheStateAlone() throws Exception {
        SelfieCaptureFragment fragment = searching();

        // A frame-rate result arriving after the search has started leaves the state unchanged.
        fragment.finishedFpsCalculation(30, 30);
        assertEquals(SelfieState.SELFIE_SEARCHING_FACE, fragment.getSelfieState());

        fragment.faceDetected();
        SelfieScene.idle();
        // The detected face moves straight to the picture, which is then delivered although the
        // scene holds no face.
        assertEquals(SelfieState.SELFIE_PICTURE_TAKEN, fragment.getSelfieState());
        assertTrue(SelfieScene.await(() -> session.delegate.finished != null));
        assertEquals(1, session.delegate.selfies.size());
    }

    @Test
    public void withLivePhotoAFoundFaceStartsTheSmileSearchInstead() throws Exception {
        SelfieCaptureFragment fragment = searching("livephoto", "YES");

        fragment.faceDetected();
        SelfieScene.idle();

        // With livephoto the found face leads to the smile search, and no picture is delivered
        // yet.
        assertEquals(SelfieState.SELFIE_PRE_SEARCHING_SMILE, fragment.getSelfieState());
        assertTrue(session.delegate.selfies.isEmpty());
    }

    @Test
    public void aPausedCaptureIgnoresFaceEvents() throws Exception {
        SelfieCaptureFragment fragment = searching();
        // With analysis disabled, the face event below must leave the fragment searching.
        fragment.disableAnalysis();

        fragment.faceDetected();
        SelfieScene.idle();

        assertEquals(SelfieState.SELFIE_SEARCHING_FACE, fragment.getSelfieState());
    }
}
