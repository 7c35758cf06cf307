/*
 * Drives the library's public start and stop calls under Robolectric with native graphics, feeding
 * the camera a scene filmed by SelfieScene and reading the results off a recording delegate. Each
 * test films its scene into the temporary folder before starting. Capture finishes asynchronously,
 * so the tests wait through SelfieScene.await on the delegate's finished flag or on a view's state
 * before asserting. One Session owns the running activity, and tearDown stops it, so every test
 * begins with no session running. The tests cover the delivered selfie and its face crop, scaling,
 * guidance texts, each way a session can end, the tutorial path and the review screen.
 */
package com.talbetro.vdphotoselfiecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdphotoselfiecapture.activities.PortraitSelfieActivity;
import com.talbetro.vdphotoselfiecapture.activities.SelfieTutorialActivity;
import com.talbetro.vdphotoselfiecapture.selfie.ShowSelfieFragment;

import java.util.HashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The library's selfie capture started through its public call, filming made-up scenes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VDPhotoSelfieCaptureTest {

    /**
     * Gives each test its own directory for the filmed scene, and removes it after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The session owns the recording delegate; a test may point the delegate field elsewhere while
     * session.delegate keeps the first recorder.
     */
    private final SelfieScene.Session session = new SelfieScene.Session();
    private SelfieScene.Delegate delegate = session.delegate;

    @After
    public void tearDown() {
        // Stopping here ends any session a test left running, so VDPhotoSelfieCapture is no longer
        // started when the next test calls start; clearing the property keeps one test's frames
        // from reaching the next.
        session.stop();
        System.clearProperty("camera.frames");
    }

    /**
     * keyValues alternate setting keys and values, for example "videoquality", "high"; no
     * arguments means an empty settings map goes to the session.
     */
    private Activity start(String... keyValues) throws Exception {
        return session.start(keyValues);
    }

    /**
     * Lists the capture_*.jpg files left in the app's files directory; tests expect none once a
     * session has delivered or given up its picture.
     */
    private String[] captureFiles() {
        return application.getFilesDir().list((dir, name) -> name.startsWith("capture_") && name.endsWith(".jpg"));
    }

    @Test
    public void delegateGetsTheSelfieAndTheFaceCutFromItThenTheFilesAreDeleted() throws Exception {
        SelfieScene.filmFace(folder.getRoot());
        Activity capture = start();
        // A false result from await fails the test here instead of letting later checks read an
        // unfinished delegate.
        assertTrue(SelfieScene.await(() -> delegate.finished != null));

        // The countdown reached its last step before the picture.
        assertEquals("1", ((TextView) capture.findViewById(R.id.vd_photo_countdown_text_view)).getText().toString());
        assertEquals(Boolean.TRUE, delegate.finished);
        assertEquals(1, delegate.selfies.size());
        byte[] selfie = delegate.selfies.get(0);
        // The first two bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the selfie arrives
        // as JPEG data.
        assertEquals(0xFF, selfie[0] & 0xFF);
        assertEquals(0xD8, selfie[1] & 0xFF);
        // The face image is the box of 1.4 x 1.8 face widths around the face found in the selfie.
        Rect face = ValiDas.analyzeFaceInImage(application, new Point(), new Point(),
                BitmapFactory.decodeByteArray(selfie, 0, selfie.length));
        // The expected size truncates like an int cast: a face 200 pixels wide gives a 280 x 360
        // face image, and one 150 wide gives 210 x 270.
        assertArrayEquals(new int[]{(int) (face.width() * 1.4), (int) (face.width() * 1.8)},
                SelfieScene.size(delegate.faces.get(0)));
        // Both images came from temporary files that must be gone once they are handed over.
        assertEquals(0, captureFiles().length);
    }

    @Test
    public void aFaceWhoseBoxLeavesTheSelfieGivesTheWholeSelfieAsFace() throws Exception {
        // Wide and a little left of centre: 1.4 face widths reach past the left edge.
        SelfieScene.film(folder.getRoot(), 0.38, 0.5, 0.6, 0.4);
        start();
        assertTrue(SelfieScene.await(() -> delegate.finished != null));

        // Reading the film arguments as centre x, centre y, width and height in fractions of the
        // frame, the box is 1.4 × 0.6 = 0.84 wide around 0.38, so its left side falls at 0.38 −
        // 0.42 = −0.04; the face is then byte for byte the selfie, not just the same size.
        assertArrayEquals(delegate.selfies.get(0), delegate.faces.get(0));
    }

    @Test
    public void aLargeCaptureIsScaledDownUpright() throws Exception {
        SelfieScene.filmFace(folder.getRoot());
        // Settings asking for high video quality and 1.0 megapixels, so that the capture is larger
        // than what is delivered.
        start("videoquality", "high", "megapixels", "1.0");
        assertTrue(SelfieScene.await(() -> delegate.finished != null));

        // Width before height: the delivered picture is portrait at 720 x 1280.
        assertArrayEquals(new int[]{720, 1280}, SelfieScene.size(delegate.selfies.get(0)));
    }

    @Test
    public void offCentreOrSmallFacesGetGuidanceAndNoPicture() throws Exception {
        // The first scene puts the face off centre, the second centres it but keeps it small; each
        // waits for its own guidance text.
        SelfieScene.film(folder.getRoot(), 0.25, 0.3, 0.35, 0.3);
        Activity capture = start();
        TextView instruction = capture.findViewById(R.id.vd_photo_position_or_smile_text_view);
        assertTrue(SelfieScene.await(() -> instruction.getText().toString().equals("Centre your face in the oval")));

        // Stops the first session before filming again, since a start while one runs is ignored.
        session.stop();
        SelfieScene.film(folder.getRoot(), 0.5, 0.5, 0.25, 0.25);
        TextView small = start().findViewById(R.id.vd_photo_position_or_smile_text_view);
        assertTrue(SelfieScene.await(() -> small.getText().toString().equals("Bring your face closer")));

        // Guidance alone never produces a picture or leaves a capture file behind.
        assertTrue(delegate.selfies.isEmpty());
        assertEquals(0, captureFiles().length);
    }

    @Test
    public void backEndsTheSessionUnsuccessfully() throws Exception {
        SelfieScene.film(folder.getRoot(), 0.2, 0.3, 0.3, 0.2);
        Activity capture = start();

        capture.onBackPressed();
        // Lets the work queued by the back press run before the checks.
        SelfieScene.idle();

        assertEquals(Boolean.FALSE, delegate.finished);
        assertTrue(capture.isFinishing());
        // The library's started flag is cleared, so a later start would be accepted.
        assertFalse(VDPhotoSelfieCapture.isStarted());
    }

    @Test
    public void theCloseButtonOnTheScreenEndsTheSessionUnsuccessfully() throws Exception {
        // A zero-size face leaves the scene empty, so the session stays open while the close
        // button is examined.
        SelfieScene.film(folder.getRoot(), 0.5, 0.5, 0, 0);
        Activity capture = start("closebutton", "YES");
        ViewGroup root = (ViewGroup) capture.findViewById(R.id.vd_photo_preview_surface).getParent();
        // The close button is expected as the last child of the preview's parent and appears after
        // start, hence the wait.
        assertTrue(SelfieScene.await(() -> root.getChildAt(root.getChildCount() - 1) instanceof ImageButton));
        ImageButton close = (ImageButton) root.getChildAt(root.getChildCount() - 1);
        int displayWidth = capture.getResources().getDisplayMetrics().widthPixels;
        // The button's left and right edges both lie inside the display width.
        assertTrue(close.getX() >= 0 && close.getX() + close.getLayoutParams().width <= displayWidth);

        close.performClick();
        SelfieScene.idle();

        assertEquals(Boolean.FALSE, delegate.finished);
        assertTrue(capture.isFinishing());
    }

    @Test
    public void stopEndsARunningSession() throws Exception {
        SelfieScene.film(folder.getRoot(), 0.2, 0.3, 0.3, 0.2);
        Activity capture = start();

        // Stopping through the library from outside the activity ends the session the same way a
        // user cancel does.
        VDPhotoSelfieCapture.stop(application);
        SelfieScene.idle();

        assertEquals(Boolean.FALSE, delegate.finished);
        assertTrue(capture.isFinishing());
        assertFalse(VDPhotoSelfieCapture.isStarted());
    }

    @Test
    public void aSecondStartWhileOneRunsIsIgnored() throws Exception {
        SelfieScene.film(folder.getRoot(), 0.2, 0.3, 0.3, 0.2);
        start();
        SelfieScene.Delegate first = delegate;
        // A fresh recorder for the second start, so calls to each delegate can be told apart.
        delegate = new SelfieScene.Delegate();

        VDPhotoSelfieCapture.start(delegate, application, new HashMap<>());
        VDPhotoSelfieCapture.stop(application);

        // The stop reached only the first session's delegate; the ignored start's delegate was
        // never called and stays null.
        assertEquals(Boolean.FALSE, first.finished);
        assertNull(delegate.finished);
    }

    @Test
    public void withoutSettingsTheTutorialComesFirstAndItsEndStartsTheCapture() throws Exception {
        SelfieScene.filmFace(folder.getRoot());
        // Started without a settings map, the library shows the tutorial before any capture.
        VDPhotoSelfieCapture.start(delegate, application);
        // launch returns the next activity the library started.
        Activity tutorial = session.launch();
        assertTrue(tutorial instanceof SelfieTutorialActivity);

        tutorial.findViewById(R.id.vd_photo_tutorial_continue).performClick();

        // Continuing finishes the tutorial and launches the capture activity, while the delegate
        // has heard nothing yet.
        assertTrue(tutorial.isFinishing());
        assertTrue(session.launch() instanceof PortraitSelfieActivity);
        assertNull(delegate.finished);
    }

    @Test
    public void theReviewShowsTheSelfieRepeatCapturesAgainAndAcceptDeliversIt() throws Exception {
        SelfieScene.filmFace(folder.getRoot());
        // showselfie YES puts the review screen between the picture and its delivery.
        PortraitSelfieActivity capture = (PortraitSelfieActivity) start("showselfie", "YES");
        assertTrue(SelfieScene.await(() -> shownReview(capture) != null));
        assertNotNull(((ImageView) capture.findViewById(R.id.vd_photo_show_selfie_image)).getDrawable());
        // Nothing is delivered while the review is showing.
        assertTrue(delegate.selfies.isEmpty());

        capture.findViewById(R.id.vd_photo_show_selfie_repeat).performClick();
        // Repeat removes the review; since the scene still holds a face, a new picture brings the
        // review back.
        assertTrue(SelfieScene.await(() -> shownReview(capture) == null));
        assertTrue(SelfieScene.await(() -> shownReview(capture) != null));
        capture.findViewById(R.id.vd_photo_show_selfie_continue).performClick();
        assertTrue(SelfieScene.await(() -> delegate.finished != null));

        assertEquals(Boolean.TRUE, delegate.finished);
        assertEquals(1, delegate.selfies.size());
    }

    /**
     * Counts the review as shown only while it is the container's fragment and resumed, so a
     * fragment still being removed already reads as gone.
     */
    private static ShowSelfieFragment shownReview(PortraitSelfieActivity activity) {
        Object shown = activity.getSupportFragmentManager().findFragmentById(R.id.vd_photo_container);
        return shown instanceof ShowSelfieFragment && ((ShowSelfieFragment) shown).isResumed() ? (ShowSelfieFragment) shown : null;
    }
}
