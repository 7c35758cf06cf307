/*
 * Runs the document capture end to end against the scenes that CaptureScreens films. Each test
 * starts the static VDDocumentCapture with document IDs and settings, then steps the main looper
 * until the Delegate has recorded the callbacks. It then checks the order of capture types,
 * preview and repeat, the flash and reverse settings, the camera refusal dialog, the idle-time
 * reports, the shutter, the info dialog, the tutorial, ID filtering and country grouping. The
 * capture is static, so @After stops it and closes the screens before the next test. Some tests
 * send pictures straight to the capture activity by broadcast rather than relying on the camera.
 */
package com.talbetro.vddocumentcapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.document.capture.CaptureFragment;
import app.document.capture.DocumentCaptureFragment.CaptureState;

import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.vddocumentcapture.activities.PortraitDocumentCaptureTutorialActivity;
import com.talbetro.vddocumentcapture.activities.PortraitDocumentClassificationActivity;
import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VDDocumentCaptureTest {

    /**
     * The Intent extra in which the classification activity receives the list of document IDs it
     * should look for.
     */
    private static final String DOCUMENTS = "com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents";
    /**
     * Width divided by height of the card CaptureScreens draws; with it the scene holds a 384x242
     * card.
     */
    private static final double ID_CARD = 1.586;

    private final Context context = RuntimeEnvironment.getApplication();
    private final Delegate delegate = new Delegate();
    private CaptureScreens screens;

    /** Records what the capture tells its caller. */
    static final class Delegate implements VDDocumentCapture.IVDDocumentCapture {
        final List<VDCaptureType> types = new ArrayList<>();
        final List<byte[]> images = new ArrayList<>();
        final List<List<String>> documents = new ArrayList<>();
        /**
         * Null until the finish callback arrives, which is what tests wait on; then true or false
         * for the result.
         */
        Boolean finished;
        /**
         * Overwritten by each report, so a test can wait for a particular value.
         */
        int seconds;
        VDCaptureType withoutPhoto;

        @Override
        public void VDDocumentCaptureFinished(boolean success) {
            finished = success;
        }

        @Override
        public void VDDocumentCaptured(byte[] array, VDCaptureType type, List<VDDocument> docs) {
            types.add(type);
            images.add(array);
            List<String> ids = new ArrayList<>();
            for (VDDocument document : docs) {
                ids.add(document.getID());
            }
            documents.add(ids);
        }

        @Override
        public void VDTimeWithoutPhotoTaken(int seconds, VDCaptureType captured) {
            this.seconds = seconds;
            withoutPhoto = captured;
        }

        @Override
        public void VDDocumentCutCaptured(ByteArrayInputStream is, VDCaptureType type, List<VDEnums.VDDocumentType> ids) {
        }

        @Override
        public void VDDocumentCutCaptured(byte[] array, VDCaptureType type, List<VDDocument> docs) {
        }

        @Override
        public void VDDocumentCaptured(ByteArrayInputStream is, VDCaptureType type, List<VDEnums.VDDocumentType> ids) {
        }
    }

    @After
    public void endSession() {
        // Stops the capture before closing its activities; tests that already stopped it just call
        // stop again.
        VDDocumentCapture.stop(context);
        if (screens != null) {
            screens.close();
        }
    }

    /**
     * Reads the arguments as key/value pairs, so settings("obverseflash", "NO") gives
     * {obverseflash=NO}. An odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> settings(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private void capture(double card, Map<String, String> settings, String... ids) throws Exception {
        // The screens must exist first: their constructor grants the camera and sets the filmed
        // frames before any capture activity opens.
        screens = new CaptureScreens(card);
        // Null settings leave every key at its default.
        VDDocumentCapture.startWithDocumentIDs(delegate, context, Arrays.asList(ids), settings);
    }

    @Test
    public void capturesObverseFlashAndReverseInOrderThenFinishes() throws Exception {
        capture(ID_CARD, null, "AT_IDCard_2010");
        // 30 s of looper time is at most 1501 steps of 20 ms.
        assertTrue(screens.runUntil(() -> delegate.finished != null, 30_000));

        assertEquals(Boolean.TRUE, delegate.finished);
        // With default settings, the flash obverse and the reverse both follow the plain obverse,
        // in this order.
        assertEquals(Arrays.asList(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, VDCaptureType.VD_OBVERSE_WITH_FLASH,
                VDCaptureType.VD_REVERSE_WITHOUT_FLASH), delegate.types);
        for (int i = 0; i < 3; i++) {
            // Checks the first two bytes of each delivered image; sendPicture writes the same two
            // bytes.
            assertEquals((byte) 0xFF, delegate.images.get(i)[0]);
            assertEquals((byte) 0xD8, delegate.images.get(i)[1]);
            assertEquals(Collections.singletonList("AT_IDCard_2010"), delegate.documents.get(i));
        }
        // the images were read from their files, which are gone
        assertArrayEquals(new String[0], context.getFilesDir().list((dir, name) -> name.endsWith(".jpg")));
        assertFalse(VDDocumentCapture.isStarted());
    }

    @Test
    public void flashAndReverseSettingsDecideThePictures() throws Exception {
        capture(ID_CARD, settings("obverseflash", "NO"), "AT_IDCard_2010");
        assertTrue(screens.runUntil(() -> delegate.finished != null, 30_000));
        assertEquals(Arrays.asList(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, VDCaptureType.VD_REVERSE_WITHOUT_FLASH), delegate.types);

        // The delegate and screens are reused for a second capture, so the recorded results are
        // reset first.
        delegate.types.clear();
        delegate.finished = null;
        VDDocumentCapture.startWithDocumentIDs(delegate, context, Collections.singletonList("AT_IDCard_2010"),
                settings("onlyobverse", "YES"));
        assertTrue(screens.runUntil(() -> delegate.finished != null, 30_000));
        assertEquals(Boolean.TRUE, delegate.finished);
        // "onlyobverse" drops the reverse, while the flash obverse is kept at its default.
        assertEquals(Arrays.asList(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, VDCaptureType.VD_OBVERSE_WITH_FLASH), delegate.types);
    }

    @Test
    public void previewShowsTheImageRepeatTakesItAgainAndContinueGoesOn() throws Exception {
        capture(ID_CARD, settings("showdocument", "YES", "obverseflash", "NO", "onlyobverse", "YES"),
                "AT_IDCard_2010");
        // The first preview is answered with repeat and the second with continue, so the picture
        // is taken twice but reported once.
        for (int shown = 0; shown < 2; shown++) {
            assertTrue(screens.runUntil(() -> screens.current() != null
                    && screens.current().findViewById(R.id.vd_document_preview_image) != null, 30_000));
            ImageView image = screens.current().findViewById(R.id.vd_document_preview_image);
            assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
            // Nothing is reported while a preview is showing; the picture goes to the caller only
            // after continue.
            assertTrue(delegate.types.isEmpty());
            screens.current().findViewById(shown == 0 ? R.id.vd_document_preview_repeat : R.id.vd_document_preview_continue)
                    .performClick();
            // Not asserted: this only waits for the preview to close before the next round looks
            // for a new one.
            screens.runUntil(() -> screens.current() == null
                    || screens.current().findViewById(R.id.vd_document_preview_image) == null, 2_000);
        }
        assertTrue(screens.runUntil(() -> delegate.finished != null, 5_000));
        assertEquals(Boolean.TRUE, delegate.finished);
        assertEquals(Collections.singletonList(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH), delegate.types);
    }

    /** Hands the capture activity a picture of the given type, as the capture fragment does. */
    private void sendPicture(VDCaptureType type) throws Exception {
        // The path, type and documents extras are keyed by this action plus a suffix.
        String action = "com.veridas.documentCapture.documentFragment.imageCaptured";
        // Created in filesDir with a .jpg name, like the files the capture itself reads and
        // deletes.
        File file = File.createTempFile("picture", ".jpg", context.getFilesDir());
        Files.write(file.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});
        VeridasPackageBroadcastHelper.INSTANCE.send(context, new Intent(action).putExtra(action + ".path", file.getPath())
                .putExtra(action + ".type", type)
                .putStringArrayListExtra(action + ".documents", new ArrayList<>(Collections.singletonList("AT_IDCard_2010"))));
    }

    @Test
    public void withoutPreviewTheObverseWaitsForItsFlashPictureAndTheReverseComesAfterIt() throws Exception {
        // no card is filmed: only the pictures sent here count
        capture(0, null, "AT_IDCard_2010");
        // The picture is sent only after the capture fragment has resumed.
        assertTrue(screens.runUntil(() -> fragment() != null && fragment().isResumed(), 2_000));
        sendPicture(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH);
        // Not asserted: this lets 500 ms pass so the check below shows the plain obverse is held
        // back while its flash picture is still to come.
        screens.runUntil(() -> !delegate.types.isEmpty(), 500);
        assertTrue(delegate.types.isEmpty());
        // The state is read after the top activity pauses and resumes, as when the user leaves and
        // returns; it is still searching for the plain obverse.
        screens.pauseAndResume();
        assertEquals(CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH, fragment().getCaptureState());

        sendPicture(VDCaptureType.VD_OBVERSE_WITH_FLASH);
        // Once the flash picture arrives, both obverse pictures are reported together.
        assertTrue(screens.runUntil(() -> delegate.types.size() == 2, 2_000));
        screens.pauseAndResume();
        assertEquals(CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH, fragment().getCaptureState());

        // without the flash picture, the obverse goes on at once
        VDDocumentCapture.stop(context);
        // The old activities must be gone before the capture is started again.
        assertTrue(screens.runUntil(() -> screens.current() == null, 2_000));
        delegate.types.clear();
        VDDocumentCapture.startWithDocumentIDs(delegate, context, Collections.singletonList("AT_IDCard_2010"),
                settings("obverseflash", "NO"));
        assertTrue(screens.runUntil(() -> fragment() != null && fragment().isResumed(), 2_000));
        sendPicture(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH);
        assertTrue(screens.runUntil(() -> delegate.types.size() == 1, 2_000));
        screens.pauseAndResume();
        assertEquals(CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH, fragment().getCaptureState());
    }

    @Test
    public void aRefusedCameraShowsTheRefusalTitleAndMessage() throws Exception {
        capture(0, null, "AT_IDCard_2010");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        assertTrue(screens.runUntil(() -> fragment() != null && fragment().isResumed(), 2_000));
        // Delivers a refusal directly with the fragment's own request code and permissions, as if
        // the system dialog had returned it.
        fragment().onRequestPermissionsResult(fragment().getCapturePermissionRequestCode(), fragment().getCapturePermissions(),
                new int[]{PackageManager.PERMISSION_DENIED});

        // Title and message are found by the ids the appcompat AlertDialog layout uses, and the
        // message is matched only by its beginning.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Berechtigung abgelehnt", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Sie haben den Kamerazugriff"));
    }

    @Test
    public void timeWithoutCaptureIsReportedAndStopEndsTheCapture() throws Exception {
        // With "secondswithoutpicture" at 2 and no card filmed, the test waits for a reported
        // value of 4, twice the setting.
        capture(0, settings("secondswithoutpicture", "2"), "AT_IDCard_2010");
        assertTrue(screens.runUntil(() -> delegate.seconds == 4, 10_000));
        assertEquals(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, delegate.withoutPhoto);
        assertTrue(delegate.types.isEmpty());

        VDDocumentCapture.stop(context);
        assertTrue(screens.runUntil(() -> screens.current() == null, 2_000));
        // Stopping a capture that is still running finishes it unsuccessfully.
        assertEquals(Boolean.FALSE, delegate.finished);
        assertFalse(VDDocumentCapture.isStarted());
    }

    @Test
    public void closeButtonEndsTheCaptureUnsuccessfully() throws Exception {
        capture(0, null, "AT_IDCard_2010");
        assertTrue(screens.runUntil(() -> screens.current() instanceof PortraitDocumentClassificationActivity, 2_000));
        // One more step before searching, so the work the new activity posted to the main looper
        // has run.
        screens.step();
        findImageButton(screens.current()).performClick();
        assertTrue(screens.runUntil(() -> delegate.finished != null, 2_000));
        assertEquals(Boolean.FALSE, delegate.finished);
    }

    /** The close button: the capture screen's only ImageButton. */
    static ImageButton findImageButton(Activity activity) {
        ArrayDeque<View> views = new ArrayDeque<>(Collections.singleton(activity.findViewById(R.id.vd_document_document_fragment)));
        while (!views.isEmpty()) {
            View view = views.poll();
            if (view instanceof ImageButton) {
                return (ImageButton) view;
            }
            // Only view groups add children; the instanceof test ends the loop at once for leaf
            // views.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        throw new AssertionError("no close button");
    }

    /**
     * Null when no activity is open; any other top activity must be a FragmentActivity hosting a
     * CaptureFragment, or the casts throw ClassCastException.
     */
    private CaptureFragment fragment() {
        return screens.current() == null ? null : (CaptureFragment) ((FragmentActivity) screens.current())
                .getSupportFragmentManager().findFragmentById(R.id.vd_document_document_fragment);
    }

    @Test
    public void shutterTakesThePictureOnceItsDelayHasPassedAndItsMessageShows() throws Exception {
        // bad colours leave no text or setting unread
        capture(0, settings("shutterbuttonshow", "YES", "secondswithoutshutterbuttonobverse", "2",
                "secondswithshutterbuttonmessage", "1", "obverseflash", "NO", "onlyobverse", "YES",
                "shutterbuttonmessage", "Tap it", "shutterbuttonmessagebackgroundcolor", "red",
                "documentdetectedveryclosecolor", "red"), "AT_IDCard_2010");
        // The first click comes before the two-second delay has passed, so it only shows the
        // message and takes no picture.
        assertTrue(screens.runUntil(() -> fragment() != null && fragment().isResumed(), 2_000));
        Button shutter = screens.current().findViewById(R.id.vd_document_camera_button_shutter);
        assertEquals(View.VISIBLE, shutter.getVisibility());
        shutter.performClick();
        assertTrue(screens.runUntil(() -> fragment().documentInfoView.isShowing(), 1_500));
        assertEquals("Tap it", fragment().documentInfoView.bubbleText.getText().toString());
        assertTrue(delegate.types.isEmpty());

        // A condition that never holds lets the full span pass, 51 steps or 1020 ms, so the delay
        // has run out by the second click.
        screens.runUntil(() -> false, 1_000);
        shutter.performClick();
        assertTrue(screens.runUntil(() -> delegate.finished != null, 5_000));
        assertEquals(Collections.singletonList(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH), delegate.types);
    }

    @Test
    public void infoDialogHoldsTheDetectionUntilItIsClosed() throws Exception {
        capture(ID_CARD, settings("infoalertshow", "YES", "obverseflash", "NO", "onlyobverse", "YES"), "AT_IDCard_2010");
        // The card is in view from the start, but no picture is taken while the info dialog is
        // showing.
        assertTrue(screens.runUntil(() -> fragment() != null && fragment().infoDialog.isShowing(), 2_000));
        screens.runUntil(() -> false, 2_000);
        assertTrue(delegate.types.isEmpty());

        // The positive button closes the dialog and releases the detection.
        fragment().infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(screens.runUntil(() -> delegate.finished != null, 10_000));
        assertEquals(Collections.singletonList(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH), delegate.types);
    }

    @Test
    public void tutorialComesFirstAndItsButtonStartsTheCapture() throws Exception {
        // a tutorial orientation that isn't one ends the capture unsuccessfully
        capture(0, settings("showtutorial", "YES", "tutorialscreenorientation", "sideways"), "AT_IDCard_2010");
        // Checked without stepping: the bad orientation ends the capture inside
        // startWithDocumentIDs itself.
        assertEquals(Boolean.FALSE, delegate.finished);
        assertFalse(VDDocumentCapture.isStarted());

        VDDocumentCapture.startWithDocumentIDs(delegate, context, Collections.singletonList("AT_IDCard_2010"),
                settings("showtutorial", "YES"));
        // The tutorial activity opens first, and its start button leads to the classification
        // activity.
        assertTrue(screens.runUntil(() -> screens.current() instanceof PortraitDocumentCaptureTutorialActivity, 2_000));
        screens.current().findViewById(R.id.vd_document_tutorial_start).performClick();
        assertTrue(screens.runUntil(() -> screens.current() instanceof PortraitDocumentClassificationActivity, 2_000));
    }

    @Test
    public void documentsThatMustBePassedAloneAreDroppedFromSeveral() throws Exception {
        capture(0, null, "XX_Passport_YYYY", "AT_IDCard_2010", "XX_XX_XXXX", "AT_DrivingLicense_2004");
        assertTrue(screens.runUntil(() -> screens.current() != null, 2_000));
        // Of the four IDs only the two AT ones are passed on, in their original order.
        assertEquals(Arrays.asList("AT_IDCard_2010", "AT_DrivingLicense_2004"),
                screens.current().getIntent().getStringArrayListExtra(DOCUMENTS));
        VDDocumentCapture.stop(context);
        screens.runUntil(() -> screens.current() == null, 2_000);

        // one document is taken as it is
        VDDocumentCapture.startWithDocumentIDs(delegate, context, Collections.singletonList("XX_Passport_YYYY"), null);
        assertTrue(screens.runUntil(() -> screens.current() != null, 2_000));
        assertEquals(Collections.singletonList("XX_Passport_YYYY"), screens.current().getIntent().getStringArrayListExtra(DOCUMENTS));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void deprecatedStartTurnsTypesIntoDocumentIds() throws Exception {
        screens = new CaptureScreens(0);
        VDDocumentCapture.start(delegate, context, Collections.singletonList(VDEnums.VDDocumentType.VD_DRIVERS_LICENSE));
        assertTrue(screens.runUntil(() -> screens.current() != null, 2_000));
        // The deprecated start maps the driving-licence type to this single document ID.
        assertEquals(Collections.singletonList("AT_DrivingLicense_2013"), screens.current().getIntent().getStringArrayListExtra(DOCUMENTS));
    }

    @Test
    public void countryDocumentsAreGroupedByCountry() {
        // In these examples the map's keys are the text before the first underscore of each ID,
        // for example "AT" for "AT_IDCard_2010".
        Map<String, List<VDDocument>> byCountry = VDDocumentCapture.getCountryDocuments(context);
        List<String> austria = new ArrayList<>();
        for (VDDocument document : byCountry.get("AT")) {
            austria.add(document.getID());
        }
        assertTrue(austria.containsAll(Arrays.asList("AT_IDCard_2010", "AT_IDCard_2002", "AT_DrivingLicense_2004",
                "AT_ResidencePermit_2020")));
        assertEquals("XX_Passport_YYYY", byCountry.get("XX").get(0).getID());
        // The configuration keys include "obverseflash", the setting the capture tests turn off.
        assertTrue(VDDocumentCapture.getConfigurationKeys(context).contains("obverseflash"));
    }
}
