/*
 * Drives one document capture. Preview frames arrive through onFrame and go to the detection
 * library. A detection or a shutter press calls capture, which records the expected picture type
 * and has the fragment start the capture before the camera takes the picture. onPicture hands the
 * bytes to the fragment and restarts the no-capture timer. Then nextPicture, run on the UI thread,
 * chooses a flash picture, the switch to the reverse, or the end. pictureType links each request
 * to its picture; fragment.capturing blocks new frames and requests in between.
 */
package app.document.controller;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.ValiDas;

import java.util.concurrent.atomic.AtomicBoolean;

import app.document.capture.DocumentCaptureFragment;
import app.document.capture.DocumentCaptureFragment.CaptureState;

/**
 * Runs the capture: each preview frame, while detection and capture are enabled, goes through the
 * document detection, and a detected document (or the shutter) takes a picture. The pictures of
 * one document follow in this order: obverse, obverse with flash ("obverseflash"), then, when the
 * document needs its reverse, reverse and reverse with flash ("reverseflash"); a passport takes
 * one picture. Each picture goes to the fragment, which saves it and ends the flow after the
 * last one.
 */
public class CaptureController extends CameraController {

    private static final String TAG = CaptureController.class.getSimpleName();
    /**
     * The action of the no-capture broadcast and the prefix of its two extra keys; e.g. the
     * seconds extra is this string followed by ".seconds".
     */
    private static final String TIME_WITHOUT_CAPTURE = "com.veridas.documentCapture.documentFragment.timeWithoutCapture";

    public final CodeDetector codeDetector = new CodeDetector();
    /**
     * Volatile, so a write on one thread is seen by the frame and detection checks on another;
     * frames are dropped while it is false.
     */
    public volatile boolean detectionEnabled;
    public Resolution previewResolution;
    public Resolution scaledResolution;
    /**
     * Counts only the frames that passed every check in onFrame and were sent to detection.
     */
    public int frameCount;

    private final FragmentActivity activity;
    private final DocumentCaptureFragment<?, ?> fragment;
    private final CameraEventListener eventListener;
    /**
     * Passed in by the caller; clearing it stops both frame processing and the captures that
     * follow a detection.
     */
    private final AtomicBoolean captureEnabled;
    private boolean showDocument;
    /**
     * Set by capture or takeFlashPicture and consumed by onPicture; null means no picture is
     * expected, so a picture that arrives then is ignored.
     */
    private volatile VDEnums.VDCaptureType pictureType;

    public CaptureController(final Configuration configuration, final FragmentActivity activity,
                             final DocumentCaptureFragment<?, ?> fragment, DocumentClassificationViewModel viewModel,
                             CameraEventListener eventListener, boolean frontFacing, AtomicBoolean captureEnabled,
                             boolean flashEnabled, BackgroundThreads threads) {
        // The period comes from secondswithoutpicture; each tick broadcasts the elapsed seconds
        // and the non-flash type for the fragment's state at tick time. E.g. a period of 5 sends
        // 5, 10, 15 until the timer is restarted.
        super(new CaptureTimer(secondsWithoutPicture(configuration), new CaptureTimer.Tick() {
            @Override
            public void onTimeWithoutCapture(int seconds) {
                final Intent intent = new Intent(TIME_WITHOUT_CAPTURE);
                intent.putExtra(TIME_WITHOUT_CAPTURE + ".seconds", seconds);
                intent.putExtra(TIME_WITHOUT_CAPTURE + ".type", captureTypeFor(fragment.getCaptureState()));
                VeridasPackageBroadcastHelper.INSTANCE.send(activity, intent);
            }
        }));
        this.activity = activity;
        this.fragment = fragment;
        this.eventListener = eventListener;
        this.captureEnabled = captureEnabled;
        try {
            // A missing showdocument is logged and leaves the field false, so continueCapture then
            // answers false.
            showDocument = configuration.getBoolean("showdocument");
        } catch (PropertyNameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private static int secondsWithoutPicture(Configuration configuration) {
        try {
            return configuration.getInteger("secondswithoutpicture");
        } catch (PropertyNameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            // A missing property gives 0, which the timer treats as never ticking.
            return 0;
        }
    }

    /**
     * The capture type of a picture taken without flash in the given state.
     */
    public static VDEnums.VDCaptureType captureTypeFor(CaptureState state) {
        // The listed reverse states all give the reverse non-flash type, and every other state
        // gives the obverse one; e.g. GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH gives
        // VD_REVERSE_WITHOUT_FLASH.
        switch (state) {
            case GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH:
                return VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH;
            case GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH:
            case GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH:
            case GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH:
                return VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH;
            default:
                return VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH;
        }
    }

    /**
     * Applies the capture's camera parameters; the callback runs when they are applied.
     */
    public void configureCamera(CameraStartCallback callback) {
        // The flash is forced off, so each capture starts without it; the passed callback reads
        // the resolutions before the fragment's action.
        camera.createParametersBuilder()
                .setFlashMode(Parameter.FlashMode.OFF)
                .build()
                .apply(callback);
    }

    /**
     * Called by CameraStartCallback once parameters are applied; scaledResolution starts out equal
     * to the picture resolution.
     */
    void readResolutions() {
        frameResolution = camera.getProperties().getPictureResolution();
        previewResolution = camera.getProperties().getPreviewResolution();
        scaledResolution = frameResolution;
    }

    /**
     * Used both to turn the torch on before a flash picture and to turn the flash off before the
     * reverse.
     */
    public void setFlashMode(Parameter.FlashMode mode, CameraAction callback) {
        camera.createParametersBuilder()
                .setFlashMode(mode)
                .build()
                .apply(callback);
    }

    /**
     * Asked after the last picture: the flow goes on only when the preview is to show the images,
     * since the preview's choice then ends it.
     */
    public boolean continueCapture() {
        return showDocument;
    }

    @Override
    protected void onFrame(Picture frame) {
        // A frame is skipped while capture or detection is off, a picture is in progress, the
        // frame is empty, or the info dialog shows; if infoDialog is null, that last check lets
        // frames through.
        if (!captureEnabled.get() || !detectionEnabled || fragment.capturing || frame.isEmpty()
                || (fragment.infoDialog != null && fragment.infoDialog.isShowing())) {
            return;
        }
        frameCount++;
        final byte[] data = frame.getRawDataAsBytes();
        // The listener sees the frame before detection, and only frames that passed the checks.
        eventListener.onPreviewFrame(data);
        // Nothing is returned; the results come back through the library's delegate callbacks.
        ValiDas.searchDocumentInImage(activity.getApplicationContext(), fragment.candidateDocuments, data,
                frame.getResolution().width, frame.getResolution().height, frame.getRotation());
    }

    /**
     * The detection found the document in the reference region: its picture is taken.
     */
    public void onDocumentDetected() {
        // Repeats the onFrame checks, because a detection result can arrive after capture or
        // detection has been turned off.
        if (captureEnabled.get() && detectionEnabled) {
            capture();
        }
    }

    /**
     * Takes the picture of the current face (the shutter, or a detected document).
     */
    public void capture() {
        // While capturing is set, a further request does nothing until startCaptureLoop or the
        // reverse switch clears it; a null camera also returns early.
        if (fragment.capturing || camera == null) {
            return;
        }
        fragment.capturing = true;
        // Fixed from the current state, so the arriving picture is labelled with the face
        // requested; e.g. GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH gives
        // VD_REVERSE_WITHOUT_FLASH.
        pictureType = captureTypeFor(fragment.getCaptureState());
        fragment.updateDocumentHint();
        fragment.startCapture(new CameraAction() {
            @Override
            public void execute(boolean success) {
                // The picture is taken whatever the success flag says.
                camera.takePicture();
            }
        });
    }

    @Override
    protected void onPicture(Picture picture) {
        // Read once into a local; a picture that arrives with no pending type is dropped.
        final VDEnums.VDCaptureType type = pictureType;
        if (type == null) {
            return;
        }
        // Cleared before any further work, so a repeated callback for the same request is ignored;
        // takeFlashPicture sets it again for the flash picture.
        pictureType = null;
        // Each delivered picture restarts the no-capture count from zero.
        timer.start();
        fragment.postCapturedImage(picture.getRawDataAsBytes(), type);
        // The next step shows and dismisses dialogs, so it runs on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nextPicture(type);
            }
        });
    }

    /**
     * After a picture: the flash picture of the same face, the reverse, or nothing more.
     */
    private void nextPicture(VDEnums.VDCaptureType taken) {
        // E.g. a document needing its reverse, with both flash options on: obverse, then obverse
        // with flash, then the reverse switch, then reverse, then reverse with flash, then the
        // saved state. VD_OBVERSE_PASSPORT_WITHOUT_FLASH matches no branch and ends at once.
        if (taken == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH && fragment.obverseFlashEnabled) {
            takeFlashPicture(CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH, VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH);
        } else if (taken == VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH && fragment.reverseFlashEnabled) {
            takeFlashPicture(CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH, VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH);
        } else if ((taken == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH || taken == VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH)
                && fragment.isReverseCaptureRequired()) {
            // Closes any flash waiting dialog and turns the flash off without waiting; clearing
            // capturing lets frames of the reverse reach detection again.
            fragment.progressDialog.dismiss();
            setFlashMode(Parameter.FlashMode.OFF, null);
            fragment.reverseMode = true;
            fragment.updateCaptureState(DocumentFace.REVERSE);
            fragment.capturing = false;
            fragment.prepareReverseFace();
        } else {
            fragment.progressDialog.dismiss();
            // capturing stays set here, so no further frame goes to detection after the final
            // state.
            fragment.captureState = CaptureState.GENERIC_DOCUMENT_FRAME_SAVED;
        }
    }

    private void takeFlashPicture(CaptureState state, VDEnums.VDCaptureType type) {
        // The state and pictureType are set before the torch request, so the next picture is
        // labelled as the flash picture; capturing stays set throughout.
        fragment.captureState = state;
        pictureType = type;
        fragment.progressDialog.setMessage(fragment.flashWaitingAlert);
        fragment.progressDialog.show();
        // The picture is taken only once the torch parameter has been applied, whatever its
        // success.
        setFlashMode(Parameter.FlashMode.TORCH, new CameraAction() {
            @Override
            public void execute(boolean success) {
                camera.takePicture();
            }
        });
    }
}
