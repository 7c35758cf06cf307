/*
 * Runs a camera screen that captures the faces of an identity document. It reads its settings,
 * starts two worker threads, builds the preview, dialogs and controllers, and moves a CaptureState
 * through searching and analysing phases for the obverse and reverse. Lifecycle hooks registered
 * in the constructor drive the flow. Settings and threads are ready before the view is built. A
 * resume resets the document lists and state and restarts the capture loop. A pause detaches the
 * camera listener and stops the timer, and destruction stops the threads. Accepted frames go
 * through postCapturedImage to the save thread, where ImageSaveTask crops, encodes, stores and
 * broadcasts each picture, ending the session once no further face is needed.
 */
package app.document.capture;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraQuery;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.display.DisplayUtils;
import com.talbetro.fragment.DasFragment;
import com.talbetro.fragment.FragmentExceptionListener;
import com.talbetro.fragment.FragmentLifecycleAdapter;
import com.talbetro.fragment.FragmentLifecycleListener;
import com.talbetro.fragment.permission.CapturePermissionAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogListener;
import com.talbetro.fragment.permission.CapturePermissionListener;
import com.talbetro.fragment.requirement.HardwareRequirementAdapter;
import com.talbetro.fragment.requirement.HardwareRequirementListener;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.metadata.ExifMetadataIO;
import com.talbetro.metadata.entities.ArtifactClass;
import com.talbetro.metadata.entities.IntegrityCalculation;
import com.talbetro.util.Util;
import com.talbetro.util.reference.GeometryUtils;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;
import com.talbetro.vdphotoselfiecapture.other.TranslucentLayer;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.DocumentImage;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import app.document.controller.BackgroundThreads;
import app.document.controller.CameraController;
import app.document.controller.CameraStartCallback;
import app.document.controller.CaptureController;
import app.document.controller.CloseButtonClickListener;
import app.document.controller.CloseButtonController;
import app.document.controller.DocumentUiController;
import app.document.controller.FlipAnimationRunnable;
import app.document.controller.FlipRunnable;
import app.document.controller.ShowCaptureHintRunnable;
import app.document.controller.ShowFaceRunnable;
import app.document.controller.ShowFlipHintRunnable;
import app.document.controller.ShowInfoRunnable;
import app.document.bubble.DocumentBubblePopup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The fragment is its own UI, close-button and camera-event listener. It passes itself to
 * DocumentUiController, CloseButtonController and CaptureController in onCreateView. Subclasses
 * supply the session setup, the capture loop, view setup, document location and image splitting.
 */
public abstract class DocumentCaptureFragment<C extends Configuration, V extends DasViewModel<C>>
        extends BaseCaptureFragment<VDDocumentConfiguration, DocumentClassificationViewModel>
        implements DocumentUiController.DocumentUiListener, CloseButtonController.CloseButtonListener, CameraController.CameraEventListener {

    /**
     * Returned by getCapturePermissions together with request code 1. The camera permission is the
     * only one asked for.
     */
    public static final String[] requiredPermissions = new String[] {
        "android.permission.CAMERA"
    };

    /**
     * updateCaptureState sets one of the three SEARCHING values, and the constructor starts at
     * CALCULATING_AWAITING. isSearching, scheduleShutterEnable, scheduleCaptureEnable and
     * onCreateView compare against these values to pick hints, delays and the flash flag.
     */
    public enum CaptureState {
        GENERIC_DOCUMENT_CALCULATING_AWAITING,
        GENERIC_DOCUMENT_CALCULATING_FPS,
        GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH,
        GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH,
        GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH,
        GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH,
        GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH,
        GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH,
        GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH,
        GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH,
        GENERIC_DOCUMENT_FRAME_SAVED
    }

    public static final String logTag = CaptureFragment.class.getSimpleName();
    /**
     * Only a CameraException is handled. Open dialogs are cleared, the info dialog is dismissed
     * and a camera error alert is posted to the UI thread. Any other exception is ignored by this
     * listener.
     */
    public final FragmentExceptionListener fragmentExceptionListener = new FragmentExceptionListener() {
        @Override
        public void onException(@NonNull final DasFragment fragment, @NonNull final Throwable exception) {
            if (exception instanceof CameraException) {
                clearDialogsOnUi();
                dismissInfoDialog();
                runOnUiThread(new ShowCameraErrorAlert(
                        DocumentCaptureFragment.this,
                        alertStyle,
                        cameraErrorAlert,
                        cameraErrorAlertTitle,
                        positiveButtonText
                ));
            }
        }
    };
    /**
     * The base fragment calls these hooks in lifecycle order, and each step relies on the one
     * before it. initConfiguration fills the lists and fields that onCreateView reads. Resume and
     * pause enable and disable capture around the visible period.
     */
    public final FragmentLifecycleListener fragmentLifecycleListener = new FragmentLifecycleAdapter() {
        @Override
        public void onBeforeCreated(@NonNull final DasFragment fragment, @Nullable final Bundle savedInstanceState) {
            // Running before creation ensures settings, worker threads, document lists and the
            // reference region exist before onCreateView and initDocumentSession use them.
            initConfiguration();
        }

        @Override
        public void onCreated(@NonNull final DasFragment fragment, @Nullable final Bundle savedInstanceState) {
            // Both listeners are removed again in onDestroyed, so each registration is paired with
            // one removal.
            addHardwareRequirementListener(hardwareRequirementListener);
            addCapturePermissionListener(capturePermissionListener);
        }

        @Override
        public void onActivityCreated(@NonNull final DasFragment fragment) {
            // The returned instance is not kept. The call is made with the application context
            // before the subclass opens its document session.
            ValiDas.getInstance(getActivity().getApplicationContext());
            initDocumentSession();
        }

        @Override
        public void onResumed(@NonNull final DasFragment fragment) {
            resumeCaptureState(DocumentCaptureFragment.this);
        }

        @Override
        public void onPaused(@NonNull final DasFragment fragment) {
            // Clearing the shared flag first makes postCapturedImage drop any frame that arrives
            // while the screen is being torn down. CaptureController holds the same AtomicBoolean.
            captureEnabled.set(false);
            dismissInfoDialog();
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            clearDialogsOnUi();
            uiController.updateState(
                    -1,
                    referenceRegion,
                    getDisplaySize()
            );
            uiController.stopAnimations();
            final CameraController controller = cameraController;
            final Camera camera = controller.camera;
            // camera is only assigned in onStarted, so it is null if the camera never started.
            // Removing the listener added there stops frame callbacks while paused.
            if (camera != null) {
                camera.removeCameraListener(controller.cameraListener);
            }
            // onStarted starts the timer only when it is not running, so stopping it here keeps
            // start and stop paired across pause and resume.
            if (controller.timer.isRunning()) {
                controller.timer.stop();
            }
        }

        @Override
        public void onDestroyed(@NonNull final DasFragment fragment) {
            removeCapturePermissionListener(capturePermissionListener);
            removeHardwareRequirementListener(hardwareRequirementListener);
            // Each worker thread is quit and joined before its fields are set to null. Because
            // postCapturedImage checks saveHandler for null, captures arriving after this point
            // are dropped.
            final BackgroundThreads threads = backgroundThreads;
            final HandlerThread helpThread = threads.helpThread;
            threads.helpHandler.removeCallbacks(null);
            // quit ends the looper without running the messages still queued, and join blocks
            // until the thread has finished. An interrupt is only logged, and the references are
            // cleared either way.
            helpThread.quit();
            try {
                helpThread.join();
            } catch (InterruptedException e) {
                Log.e(BackgroundThreads.TAG, e.getMessage(), e);
            }
            threads.helpThread = null;
            threads.helpHandler = null;
            final HandlerThread saveThread = threads.saveThread;
            threads.saveHandler.removeCallbacks(null);
            saveThread.quit();
            try {
                saveThread.join();
            } catch (InterruptedException e) {
                Log.e(BackgroundThreads.TAG, e.getMessage(), e);
            }
            threads.saveThread = null;
            threads.saveHandler = null;
            if (documentInfoView != null && documentInfoView.isShowing()) {
                documentInfoView.dismiss();
            }
        }
    };
    public final CapturePermissionListener capturePermissionListener = new CapturePermissionAdapter() {

        // Both outcomes are only logged here. When the user refuses in the permission dialog, the
        // listener from createCapturePermissionDialogListener ends the session instead.
        @Override
        public void onCapturePermissionsDenied(@NonNull final Object fragment) {
            VDLogger.logTag("CAMERA_PERMISSION", "onRequestPermissionsResult false");
        }

        @Override
        public void onCapturePermissionsGranted(@NonNull final Object fragment) {
            VDLogger.logTag("CAMERA_PERMISSION", "true");
        }
    };
    /**
     * The requirements dialog is built once and reused on later failures. It cannot be cancelled
     * from outside, and its button cancels it and reports an unsuccessful finish.
     */
    public final HardwareRequirementListener hardwareRequirementListener = new HardwareRequirementAdapter() {
        @Override
        public void onHardwareRequirementsFailed(@NonNull final Object fragment) {
            final DocumentCaptureFragment<C, V> captureFragment = DocumentCaptureFragment.this;
            final String msg = captureFragment.requirementsAlertMessage;
            final String title = captureFragment.requirementsAlertTitle;
            final String positiveButton = captureFragment.positiveButtonText;

            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                        final DialogInterface dialog,
                        final int which
                ) {
                    dialog.cancel();
                    sendFinishBroadcast(false);
                }
            };

            final FragmentActivity onFailedActivity = captureFragment.getActivity();
            if (captureFragment.requirementsDialog == null) {
                captureFragment.requirementsDialog = new AlertDialog
                        .Builder(onFailedActivity, R.style.VeridasDialog)
                        .setMessage(HtmlCompat.fromHtml(msg, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setCancelable(false)
                        .setPositiveButton(positiveButton, listener)
                        .create();
                // The show listener colours the dialog when it appears, so the colouring is
                // applied on every show of the reused dialog.
                captureFragment.requirementsDialog.setOnShowListener(new DialogColorizer(captureFragment));
            } else if (!captureFragment.requirementsDialog.isShowing()) {
                // A dialog that exists but is not showing is dismissed before show is called again
                // below.
                captureFragment.requirementsDialog.dismiss();
            }
            captureFragment.requirementsDialog.show();
        }
    };
    /**
     * The fields down to captureBackgroundColor are filled by initConfiguration. onCreateView, the
     * scheduling methods and ImageSaveTask read them afterwards.
     */
    public boolean brightsDetectionEnabled;
    public boolean obverseFlashEnabled;
    public boolean onlyObverse;
    public boolean reverseFlashEnabled;
    public boolean frontFacing;
    public boolean cutImage;
    public boolean cutScreen;
    public boolean infoAlertShown;
    public boolean shutterButtonShown;
    public int brightsHelpCircleColor;
    /**
     * Threshold in megapixels used by resizeCapture. A frame is downscaled only when its area
     * exceeds this value by more than half a megapixel.
     */
    public int megapixels;
    /**
     * Delays in seconds that scheduleCaptureEnable waits before turning detection back on. Zero or
     * a negative value means no delay.
     */
    public int obverseDetectionDelay;
    public int reverseDetectionDelay;
    /**
     * Copied into shutterDelaySecondsObverse and shutterDelaySecondsReverse in onCreateView. Those
     * copies are what scheduleShutterEnable uses.
     */
    public int shutterSecondsObverse;
    public int shutterSecondsReverse;
    public int veryCloseColor;
    public int veryFarColor;
    public int paddingPixels;
    public int shutterBackgroundColor;
    public int shutterBorderColor;
    public int shutterMessageSeconds;
    public int captureBackgroundColor;
    public String alertStyle;
    public String flashWaitingAlert;
    public String flashWaitingAlertStyle;
    public String flashWaitingAnimationImage;
    public String infoAlert;
    public String infoAlertPass;
    public String infoAlertTitle;
    public String infoAlertTitlePass;
    public String message;
    public String permissionRefusedMessage;
    public String permissionRefusedTitle;
    public String requirementsAlertMessage;
    public String requirementsAlertTitle;
    public String cameraErrorAlert;
    public String cameraErrorAlertTitle;
    public String positiveButtonText;
    public String reverseNotFoundText;
    public View rootView;
    public Button shutterButton;
    /**
     * Set in initConfiguration from the first document's proportion. It is passed to the UI
     * controller and mapped into frame coordinates by getRescaledReferenceRect.
     */
    public Rect referenceRegion;
    public TranslucentLayer translucentLayer;
    public CaptureController cameraController;
    public DocumentUiController uiController;
    public CloseButtonController closeButtonController;
    public DocumentBubblePopup documentInfoView;
    public CaptureState captureState;
    public BackgroundThreads backgroundThreads;
    /**
     * originalDocuments keeps the list as loaded. allDocuments is the working set for a face, and
     * candidateDocuments is rebuilt from it by startCapture. The first candidate decides whether
     * the passport path is taken.
     */
    public List<String> allDocuments;
    public List<String> candidateDocuments;
    public List<String> originalDocuments;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * carries only enableCaptureRunnable.
     */
    public final Handler handler = new Handler();
    public VDConstantDefinition.TemplateProximity templateProximity;
    public int retryCount;
    public int shutterDelaySecondsObverse;
    public int shutterDelaySecondsReverse;
    public int shutterMessageDelay;
    /**
     * Set to false by scheduleShutterEnable and to true only by enableCaptureRunnable after the
     * configured delay.
     */
    public boolean shutterReady;
    public boolean capturing;
    public boolean reverseMode;
    /**
     * Shared with CaptureController, so a change made in onPaused or resumeCaptureState is seen by
     * the controller at once.
     */
    public AtomicBoolean captureEnabled;
    /**
     * Raised by restartCamera and consumed by the next started-camera action. That action then
     * skips reapplying the display size.
     */
    public AtomicBoolean restartPending;
    public boolean blurry = false;

    /**
     * Listeners are registered in the constructor so they are in place before the first lifecycle
     * callback. The eight-second defaults below are replaced in onCreateView by the configured
     * values.
     */
    public DocumentCaptureFragment() {
        captureState = CaptureState.GENERIC_DOCUMENT_CALCULATING_AWAITING;
        message = "";
        templateProximity = VDConstantDefinition.TemplateProximity.NOT_FOUND;
        retryCount = 0;
        shutterDelaySecondsObverse = 8;
        shutterDelaySecondsReverse = 8;
        shutterMessageDelay = 8;
        shutterReady = false;
        capturing = false;
        reverseMode = false;
        paddingPixels = 0;
        captureEnabled = new AtomicBoolean(false);
        restartPending = new AtomicBoolean(false);
        addExceptionListener(fragmentExceptionListener);
        addLifecycleListener(fragmentLifecycleListener);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout on the UI thread after a configuration change such as rotation.
        runOnUiThread(new RefreshLayoutRunnable(this));
    }

    public void initConfiguration() {

        // The dialog button colour comes from resources rather than the configuration, so it is
        // set even when a configuration key is missing.
        dialogButtonColor = getActivity().getResources().getColor(R.color.vd_document_dialog_button);
        final Configuration configuration = getConfiguration();
        // One try block covers every key. The first missing key or bad colour stops the remaining
        // assignments, and those fields keep Java defaults (false, 0, null). The colours come
        // last, so a bad one leaves no other setting unread.
        try {

            alertStyle = configuration.getString("alertstyle");
            cameraErrorAlert = configuration.getString("cameraerroralert");
            cameraErrorAlertTitle = configuration.getString("cameraerroralerttitle");
            flashWaitingAnimationImage = configuration.getString("flashwaitingalertanimationimage");
            flashWaitingAlertStyle = configuration.getString("flashwaitingalertstyle");
            flashWaitingAlert = configuration.getString("flashwaitingalert");
            brightsDetectionEnabled = configuration.getBoolean("capturebrightsdetectionenabled");
            obverseFlashEnabled = configuration.getBoolean("obverseflash");
            onlyObverse = configuration.getBoolean("onlyobverse");
            reverseFlashEnabled = configuration.getBoolean("reverseflash");
            infoAlert = configuration.getString("infoalert");
            infoAlertPass = configuration.getString("infoalertpass");
            infoAlertTitle = configuration.getString("infoalerttitle");
            infoAlertTitlePass = configuration.getString("infoalerttitlepass");
            frontFacing = configuration.getString("facing").equalsIgnoreCase("front");
            megapixels = configuration.getInteger("megapixels");
            cutImage = configuration.getBoolean("cutimage");
            cutScreen = configuration.getBoolean("cut_screen");
            obverseDetectionDelay = configuration.getInteger("obversedetectiondelay");
            permissionRefusedMessage = configuration.getString("permissionrefused");
            permissionRefusedTitle = configuration.getString("permissionrefusedtitle");
            positiveButtonText = configuration.getString("positivebuttontext");
            requirementsAlertMessage = configuration.getString("requirementsalertmessage");
            requirementsAlertTitle = configuration.getString("requirementsalerttitle");
            reverseDetectionDelay = configuration.getInteger("reversedetectiondelay");
            reverseNotFoundText = configuration.getString("reversenotfoundtext");
            shutterSecondsObverse = configuration.getInteger("secondswithoutshutterbuttonobverse");
            shutterSecondsReverse = configuration.getInteger("secondswithoutshutterbuttonreverse");
            infoAlertShown = configuration.getBoolean("infoalertshow");
            shutterButtonShown = configuration.getBoolean("shutterbuttonshow");
            shutterMessageSeconds = configuration.getInteger("secondswithshutterbuttonmessage");
            brightsHelpCircleColor = configuration.getColor("brightshelpcirclecolor");
            veryCloseColor = configuration.getColor("documentdetectedveryclosecolor");
            veryFarColor = configuration.getColor("documentdetectedveryfarcolor");
            shutterBackgroundColor = configuration.getColor("shutterbuttonbackgroundcolor");
            shutterBorderColor = configuration.getColor("shutterbuttonbordercolor");
            captureBackgroundColor = configuration.getColor("capturebackgroundcolor");
        } catch (IllegalColorValueException | PropertyNameNotFoundException e) {
            Log.e(logTag, e.getMessage(), e);
        }

        // Converts a fixed size into pixels for the current screen density.
        this.paddingPixels = ValiDas.getSizeInPixels(getActivity().getApplicationContext(), 10.00005F);

        // Each call creates a fresh holder, and the null checks below then create and start both
        // threads.
        this.backgroundThreads = new BackgroundThreads();

        // start the image saving and help worker threads
        final BackgroundThreads threads = this.backgroundThreads;
        // Each thread must be started before its Handler is built, because getLooper returns null
        // for a HandlerThread that is not alive.
        if (threads.saveThread == null) {
            threads.saveThread = new HandlerThread("SaveImage");
            threads.saveThread.start();
        }
        if (threads.saveHandler == null) {
            threads.saveHandler = new Handler(threads.saveThread.getLooper());
        }
        if (threads.helpThread == null) {
            threads.helpThread = new HandlerThread("helpThread");
            // A Java thread priority rather than an Android process priority.
            threads.helpThread.setPriority(Thread.MAX_PRIORITY);
            threads.helpThread.start();
        }
        if (threads.helpHandler == null) {
            threads.helpHandler = new Handler(threads.helpThread.getLooper());
        }

        // Both lists come from the view model. The get(0) below requires at least one document,
        // and the reference region takes its shape from that first document's proportion.
        this.candidateDocuments = viewModel.getDocuments();
        this.originalDocuments = viewModel.getDocuments();
        final String firstDocument = this.candidateDocuments.get(0);
        final ValiDasDocument validDocument = VDDocumentsDB.getDocumentWithId(getActivity().getApplicationContext(), firstDocument);
        // The region is derived from the raw and corrected display sizes, the document's
        // proportion and the library's rectangle scale.
        this.referenceRegion = DisplayUtils.getReferenceImageRegion(
                getDisplaySize(),
                getCorrectedDisplaySize(),
                validDocument.getProportion(),
                ValiDas.getRectangleScale()
        );
    }

    /**
     * Called from onActivityCreated after the library instance has been obtained.
     */
    public abstract void initDocumentSession();

    public static boolean isCameraReady(final DocumentCaptureFragment <?,?> captureFragment) {
        return captureFragment.isCameraInitialized();
    }

    public CaptureState getCaptureState() {
        synchronized (captureState) {
            return captureState;
        }
    }

    /**
     * True for the three searching states and CALCULATING_FPS. The analysing and saving states
     * return false, which hides the capture hint.
     */
    public boolean isSearching() {
        final CaptureState currentState = getCaptureState();
        return currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH
                || currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH
                || currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH
                || currentState == CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS;
    }

    /**
     * Order matters here. The lists are reset and the state set before scheduleShutterEnable,
     * because that method picks the obverse or reverse delay from the state. captureEnabled is
     * raised last, so frames are accepted only once everything else is in place.
     */
    public static void resumeCaptureState(final DocumentCaptureFragment <?, ?> captureFragment) {

        final DocumentClassificationViewModel viewModel = captureFragment.viewModel;
        final DocumentFace face = viewModel.getDocumentFace();
        captureFragment.resetDocumentsForFace(face);
        captureFragment.showReferenceFace(face);
        captureFragment.updateCaptureState(face);

        // Detection stays off here. scheduleCaptureEnable is the method in this class that turns
        // it back on after its delay.
        captureFragment.cameraController.detectionEnabled = false;
        captureFragment.scheduleShutterEnable();
        captureFragment.startCaptureLoop();
        captureFragment.captureEnabled.set(true);
    }

    public void clearDialogsOnUi() {
        // The dismissal is posted to the UI thread, so this method can be called from the worker
        // threads.
        this.runOnUiThread(new DismissDialogsTask(this));
    }

    public void dismissInfoDialog() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
    }

    /**
     * The hint is shown only while searching and not capturing, and only when the hint text
     * differs, ignoring case, from the empty-document string. In every other case null is passed
     * to the same runnable.
     */
    public void updateDocumentHint() {
        if (isSearching() && !capturing && !uiController.hintText.equalsIgnoreCase(getString(R.string.vd_document_document_empty))) {
            final String hint = uiController.hintText;
            uiController.activity.runOnUiThread(new ShowCaptureHintRunnable(uiController, hint));
        } else {
            uiController.activity.runOnUiThread(new ShowCaptureHintRunnable(uiController, null));
        }
    }

    /**
     * Views are stopped and reset only in the obverse or reverse searching state, or when the
     * first candidate is a passport. The flip and the delayed re-enable of detection happen in
     * every case.
     */
    public void prepareReverseFace() {
        final boolean passport = ValiDasDocument.isOfPassportType(candidateDocuments.get(0));
        final CaptureState currentState = getCaptureState();

        if (currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH ||
                currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH ||
                passport) {

            uiController.stopAnimations();
            uiController.resetViews();
        }
        uiController.activity.runOnUiThread(new FlipRunnable(uiController));
        scheduleCaptureEnable();
    }

    /**
     * Returns at once when there is no shutter button or the fragment is in reverse mode. For
     * example, with shutterSecondsObverse of 5 the runnable fires after 5000 ms in the obverse
     * search state. Any state other than the obverse search, passport search or CALCULATING_FPS
     * uses the reverse delay.
     */
    public void scheduleShutterEnable() {
        if (!shutterButtonShown || reverseMode) {
            return;
        }
        shutterReady = false;
        startCaptureLoop();
        // cancel any pending enable before scheduling a new one
        handler.removeCallbacks(enableCaptureRunnable);
        final CaptureState currentState = getCaptureState();
        final boolean isInObverse = currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH ||
                currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH ||
                currentState == CaptureState.GENERIC_DOCUMENT_CALCULATING_FPS;

        if (isInObverse) {
            handler.postDelayed(enableCaptureRunnable, shutterDelaySecondsObverse * 1000);
        } else {
            handler.postDelayed(enableCaptureRunnable, shutterDelaySecondsReverse * 1000);
        }
    }

    /**
     * Detection is disabled straight away and re-enabled only when the delay expires, followed by
     * a fresh shutter schedule. Reverse states use reverseDetectionDelay, and all other states use
     * obverseDetectionDelay.
     */
    public final void scheduleCaptureEnable() {
        int delaySeconds = obverseDetectionDelay;
        final CaptureState currentState = getCaptureState();
        cameraController.detectionEnabled = false;
        if (currentState == CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH
                || currentState == CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH
                || currentState == CaptureState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITH_FLASH) {
            delaySeconds = reverseDetectionDelay;
            // The flag lives in the view model, so the flip animation runs only the first time a
            // reverse state reaches this point.
            if (!viewModel.getAlreadyFlipped()) {
                uiController.activity.runOnUiThread(new FlipAnimationRunnable(uiController));
                viewModel.setAlreadyFlipped(true);
            }
        }
        // For example, a delay of 3 seconds gives 3000 ms, while 0 or -2 gives 0 and the runnable
        // runs on the next loop pass.
        final int delayMillis = delaySeconds > 0 ? delaySeconds * 1000 : 0;
        // A new Handler binds to the calling thread's looper, so this method must be called from a
        // thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraController.detectionEnabled = true;
                scheduleShutterEnable();
            }
        }, delayMillis);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first candidate alone decides whether the document is treated as a passport. That
        // decision drives the info text and the flash choice below.
        boolean documentIsPassport = ValiDasDocument.isOfPassportType(candidateDocuments.get(0));
        final FragmentActivity activity = getActivity();
        final CaptureState state = getCaptureState();
        this.rootView = inflater.inflate(R.layout.fragment_document, container, false);
        this.shutterButton = this.rootView.findViewById(R.id.vd_document_camera_button_shutter);
        this.documentInfoView = new DocumentBubblePopup(getActivity(), getConfiguration());

        // Posting defers the preview setup until after this method has returned the inflated view.
        new Handler().post(new SetupPreviewRunnable(this));

        this.translucentLayer = this.rootView.findViewById(R.id.vd_document_document_translucent_layer);

        // allDocuments starts as a copy of the candidates, so later narrowing of
        // candidateDocuments does not change it.
        allDocuments = new ArrayList<>(candidateDocuments);
        shutterDelaySecondsObverse = shutterSecondsObverse;
        shutterDelaySecondsReverse = shutterSecondsReverse;
        shutterMessageDelay = shutterMessageSeconds;
        final String dialogStyle = alertStyle;

        // The non-passport info text is used only when the document is not a passport and obverse
        // flash is on. For example, a passport with obverse flash on still gets the passport title
        // and message.
        final String infoTitle = !documentIsPassport && obverseFlashEnabled ? infoAlertTitle : infoAlertTitlePass;
        final String infoMessage = !documentIsPassport && obverseFlashEnabled ? infoAlert : infoAlertPass;

        final DialogInterface.OnClickListener listener = new InfoDialogOkListener(this);
        final AlertDialog.Builder dialog = createDialogBuilder(dialogStyle);
        dialog.setTitle(infoTitle);
        dialog.setMessage(HtmlCompat.fromHtml(infoMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
        dialog.setCancelable(false);
        dialog.setPositiveButton(positiveButtonText, listener);
        dismissInfoDialog();
        infoDialog = dialog.create();

        // The SDK check means Lollipop or later. A "white" alert style keeps the default dialog
        // colours.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && !dialogStyle.equalsIgnoreCase("white")) {
            infoDialog.setOnShowListener(new InfoDialogColorizer(this));
        }

        // The conditional operator binds looser than ||, so obverseFlashEnabled applies to a
        // passport or either obverse analysing state. Every other state uses reverseFlashEnabled.
        final boolean flashEnabled = documentIsPassport || state == CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH ||
                state == CaptureState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH ? obverseFlashEnabled : reverseFlashEnabled;
        // The controller receives the same captureEnabled object and the shared worker threads.
        // The flash flag is fixed at this point.
        cameraController = new CaptureController(
                getConfiguration(),
                activity,
                this,
                viewModel,
                this,
                frontFacing,
                captureEnabled,
                flashEnabled,
                backgroundThreads
        );
        this.closeButtonController = new CloseButtonController(getConfiguration(), this);

        final boolean obverse = viewModel.getDocumentFace() == DocumentFace.OBVERSE;

        uiController = new DocumentUiController(
                getConfiguration(),
                rootView,
                activity,
                this,
                backgroundThreads
        );
        final String singularCandidate = candidateDocuments.get(0);
        uiController.activity.runOnUiThread(new ShowFaceRunnable(uiController, singularCandidate, obverse));
        // Either the info view or the flip hint is posted, depending on the UI controller's
        // showFlipHint flag.
        if (!uiController.showFlipHint) {
            uiController.activity.runOnUiThread(new ShowInfoRunnable(uiController));
        } else {
            uiController.activity.runOnUiThread(new ShowFlipHintRunnable(uiController));
        }

        uiController.helpCircle.setColor(brightsHelpCircleColor);


        // The progress dialog style follows three cases. A named style is used when the SDK is
        // Lollipop or later and the style is not "undefined". Otherwise a built-in progress style
        // is used when the alert style is not "white", and the platform default in all other
        // cases.
        final boolean CAPTURE_STYLE_UNDEFINED = flashWaitingAlertStyle.equalsIgnoreCase("undefined");
        final Resources RESOURCES = activity.getResources();

        final boolean LOLLIPOP_OR_LATER = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH;
        final boolean STYLE_IS_NOT_WHITE = !dialogStyle.equalsIgnoreCase("white");
        final boolean STYLE_IS_VALID = LOLLIPOP_OR_LATER && !CAPTURE_STYLE_UNDEFINED;
        final boolean CAN_USE_COMPAT_STYLE = LOLLIPOP_OR_LATER && STYLE_IS_NOT_WHITE;

        if (STYLE_IS_VALID) {

            // getIdentifier looks the style up by name in the app package and returns 0 when no
            // such style exists.
            final int PROGRESS_STYLE_RESOURCE_ID = RESOURCES.getIdentifier(flashWaitingAlertStyle, "style", activity.getPackageName());
            progressDialog = new ProgressDialog(activity, PROGRESS_STYLE_RESOURCE_ID);

        } else if (CAN_USE_COMPAT_STYLE) {

            progressDialog = new ProgressDialog(activity, R.style.VeridasProgressDialog);

        } else {

            progressDialog = new ProgressDialog(activity);
        }

        // Unless the style is "undefined", the configured animation image name must resolve to a
        // drawable in the app package, because getDrawable needs a valid resource id.
        if (!CAPTURE_STYLE_UNDEFINED) {

            final int ANIMATION_ICON_RESOURCE_ID = RESOURCES.getIdentifier(flashWaitingAnimationImage, "drawable", activity.getPackageName());
            progressDialog.setIndeterminateDrawable(RESOURCES.getDrawable(ANIMATION_ICON_RESOURCE_ID));
        }
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        // The icon is scaled to a square of 40 dp. For example, a 96x96 icon with a 120 px target
        // is scaled by 1.25 on both axes, then offset 24 px from the top-left corner. The root
        // view must be a RelativeLayout for the button to be added.
        if (closeButtonController.enabled) {
            final float closeButtonSize = ValiDas.getSizeInPixels(activity, 40.0F);
            Bitmap icon;
            if (closeButtonController.customIcon) {
                int closeButtonDrawableId = activity.getResources().getIdentifier(closeButtonController.iconName, "drawable", activity.getPackageName());
                icon = BitmapFactory.decodeResource(activity.getResources(), closeButtonDrawableId);
            } else {
                icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.vd_document_closebutton);
            }
            int width = icon.getWidth();
            int height = icon.getHeight();
            Matrix matrix = new Matrix();
            float scaleWidth = closeButtonSize / width;
            float scaleHeight = closeButtonSize / height;
            matrix.postScale(scaleWidth, scaleHeight);

            icon = Bitmap.createBitmap(icon, 0, 0, width, height, matrix, true);

            closeButtonController.closeButton = new ImageButton(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) closeButtonSize, (int) closeButtonSize);
            closeButtonController.closeButton.setLayoutParams(params);
            closeButtonController.closeButton.setBackgroundColor(Color.TRANSPARENT);
            closeButtonController.closeButton.setImageBitmap(icon);
            closeButtonController.closeButton.setX(closeButtonSize * 0.2f);
            closeButtonController.closeButton.setY(closeButtonSize * 0.2f);
            closeButtonController.closeButton.setOnClickListener(new CloseButtonClickListener(closeButtonController));
            ((RelativeLayout) rootView).addView(closeButtonController.closeButton);
        }
        // setupViews runs last, once the controllers, dialogs and close button it may use all
        // exist.
        setupViews();
        return this.rootView;
    }

    @Override
    public String getCapturePermissionDialogPositiveButtonText() {
        return this.positiveButtonText;
    }

    @Override
    public String getCapturePermissionDialogNegativeButtonText() {
        // The platform's own cancel string is used, so this label does not come from the
        // configuration.
        return getActivity().getResources().getString(android.R.string.cancel);
    }

    @Override
    public String[] getCapturePermissions() {
        return requiredPermissions;
    }

    @Override
    public int getCapturePermissionRequestCode() {
        return 1;
    }

    @Override
    public View getPreviewSurface() {
        return rootView.findViewById(R.id.vd_document_surface_view_camera);
    }

    /**
     * In portrait the display width and height are swapped before the reference region and the
     * camera frame size are passed to GeometryUtils.
     */
    public Rect getRescaledReferenceRect() {
        final Resolution frameSize = cameraController.frameResolution;
        final Point displaySize = getCorrectedDisplaySize();
        final Point corrected = DisplayOrientation.PORTRAIT == ValiDas.getDisplayOrientation()
                ? new Point(displaySize.y, displaySize.x)
                : displaySize;
        Rect resizedRect = GeometryUtils.resizeRect(referenceRegion, -20.0);
        return GeometryUtils
                .rescaleRect(resizedRect, corrected, frameSize.toPoint());
    }

    public abstract void startCaptureLoop();

    /**
     * Only the overlay view is made visible, and the change is posted so it runs on the UI thread.
     */
    public void showPreviewSurface() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uiController.overlayView.setVisibility(View.VISIBLE);
            }
        });
    }

    public abstract void setupViews();

    /**
     * The title and message are rendered from HTML, and the permission dialog uses the same dialog
     * theme as the requirements dialog.
     */
    @Override
    public AlertDialog.Builder createPermissionDialogBuilder() {
        final Activity activity = getActivity();
        return new AlertDialog.Builder(activity, R.style.VeridasDialog)
                .setMessage(HtmlCompat.fromHtml(permissionRefusedMessage, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setTitle(HtmlCompat.fromHtml(permissionRefusedTitle, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public CapturePermissionDialogListener createCapturePermissionDialogListener() {
        // Refusing in the dialog ends the session unsuccessfully. Showing it tints both buttons
        // with the dialog button colour, and accepting needs no extra step here.
        return new CapturePermissionDialogAdapter() {
            @Override
            public void onClickCapturePermissionsDenied(@NonNull AlertDialog dialog) {
                sendFinishBroadcast(false);
            }

            @Override
            public void onCapturePermissionsShow(@NonNull AlertDialog dialog) {
                final Resources resources = getResources();
                final int buttonColor = resources.getColor(R.color.vd_document_dialog_button);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
            }

            @Override
            public void onClickCapturePermissionsAccepted(@NonNull AlertDialog dialog) {
            }
        };
    }

    /**
     * These three overrides do nothing: the close button and raw preview frames are ignored, and
     * no camera restart is requested.
     */
    @Override
    public void onCloseButtonPressed() {
    }

    @Override
    public void onPreviewFrame(byte[] frame) {
    }

    @Override
    public boolean isCameraRestartRequired() {
        return false;
    }

    @Override
    public void restartCamera(@Nullable final CameraAction action) {
        // The flag is set before the restart so that the started action run by onStarted sees it
        // and skips reapplying the display size.
        restartPending.set(true);
        super.restartCamera(action);
    }

    @Override
    public void setCameraQueryArguments(@NonNull final CameraQuery query) {
        // Prefers a camera with autofocus, facing front or back as the "facing" setting decided in
        // initConfiguration.
        query
                .preferAutoFocus(true)
                .facing(frontFacing
                        ? Camera.Facing.FRONT
                        : Camera.Facing.BACK
                );
    }

    @Override
    public String[] getHardwareRequirements() {
        // getHardwareRequirements lists the autofocus feature only. If it is missing,
        // onHardwareRequirementsFailed shows the requirements dialog.
        return new String[] { "android.hardware.camera.autofocus" };
    }

    @Override
    public CameraListener getCameraListener() {
        return new CameraAdapter() {
            @Override
            public void onStarted(@NonNull Camera camera) {
                // Storing the camera here is what lets onPaused detach the listener and lets the
                // save task read sensor and picture rotation.
                cameraController.camera = camera;
                camera.addCameraListener(cameraController.cameraListener);
                final CameraAction startedAction = new CameraAction() {
                    @Override
                    public void execute(boolean success) {
                        // After a normal start, the display size is applied on the UI thread.
                        // After a restart, the pending flag is cleared instead, so the next normal
                        // start applies it again.
                        if (!restartPending.get()) {
                            final Point displaySize = getDisplaySize();
                            runOnUiThread(new ApplyDisplaySizeRunnable(DocumentCaptureFragment.this, displaySize));
                        } else {
                            restartPending.set(false);
                        }
                    }
                };
                if (!cameraController.timer.isRunning()) {
                    cameraController.timer.start();
                }
                cameraController.configureCamera(new CameraStartCallback(cameraController, startedAction));
            }
            @Override
            public void onParametersChanged(@NonNull Camera camera) {
                // Parameter changes can alter the preview size, so the layout is rebuilt on the UI
                // thread.
                runOnUiThread(new RefreshLayoutRunnable(DocumentCaptureFragment.this));
            }
        };
    }

    /**
     * Frames are taken only while captureEnabled is set and the save handler still exists.
     * Otherwise the image is silently dropped.
     */
    public void postCapturedImage(final byte[] image, final VDEnums.VDCaptureType captureType) {
        if (captureEnabled.get()) {
            final Handler capturePostHandler = backgroundThreads.saveHandler;
            if (capturePostHandler != null) {
                // The crop rectangle is found on the calling thread before posting, using the
                // image bytes as received.
                final Rect cropRect = findDocumentRect(image, captureType);
                capturePostHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraController.frameCount = 0;
                        // Reverse mode logs the documents as loaded, and the obverse logs the
                        // current working set.
                        final String documents = (reverseMode ? originalDocuments : allDocuments).toString();
                        VDLogger.logTag("DOCUMENT_CAPTURED", "capture_face : " + captureType.name() +
                                ", possible_documents : " +
                                documents +
                                ", bidiCodeInfoList: " +
                                cameraController.codeDetector.getFoundCodes().toString()
                        );
                        // The save is posted as a second task, so it queues behind anything
                        // already waiting on the save thread.
                        capturePostHandler.post(new ImageSaveTask(image, captureType, cropRect));
                    }
                });
            }
        }
    }

    /**
     * A null result is handled only in the passport branch of ImageSaveTask, which then saves the
     * whole image.
     */
    public abstract Rect findDocumentRect(final byte[] image, VDEnums.VDCaptureType captureType);

    /**
     * message is cleared for either face. The lists are rebuilt from originalDocuments only for
     * the obverse, which also leaves reverse mode.
     */
    public final void resetDocumentsForFace(DocumentFace side) {
        this.message = "";
        if (side == DocumentFace.OBVERSE) {
            reverseMode = false;
            allDocuments = new ArrayList<>(originalDocuments);
            candidateDocuments = new ArrayList<>(originalDocuments);
        }
    }

    /**
     * A single candidate is shown with the requested face. With several candidates, only the
     * obverse shows a generic outline (null document), and the reverse shows nothing.
     */
    public final void showReferenceFace(DocumentFace side) {
        if (candidateDocuments.size() == 1) {
            uiController.showDocumentFace(candidateDocuments.get(0), side, referenceRegion);
        } else {
            if (side == DocumentFace.OBVERSE) {
                uiController.showDocumentFace(null, side, referenceRegion);
            }
        }
    }

    /**
     * A passport as first candidate overrides the face, so a passport always searches in the
     * passport state.
     */
    public final void updateCaptureState(DocumentFace side) {
        if (ValiDasDocument.isOfPassportType(candidateDocuments.get(0))) {
            synchronized (captureState) {
                captureState = CaptureState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH;
            }
        } else {
            if (side == DocumentFace.OBVERSE) {
                synchronized (captureState) {
                    captureState = CaptureState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH;
                }
            } else {
                synchronized (captureState) {
                    captureState = CaptureState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH;
                }
            }
        }
    }
    /**
     * The same instance must be used for posting and for removeCallbacks, or a pending enable
     * could not be cancelled.
     */
    public Runnable enableCaptureRunnable = new Runnable() {
        @Override
        public void run() {
            shutterReady = true;
        }
    };

    /**
     * Outside reverse mode, the candidates are restored from allDocuments before each capture.
     * When a reverse is needed, the callback runs only after the flash has been switched off.
     */
    public void startCapture(CameraAction callback) {
        showPreviewSurface();
        if (!reverseMode) {
            candidateDocuments.clear();
            candidateDocuments.addAll(allDocuments);
            // keep only the newer ID card when both versions are candidates
            if (candidateDocuments.contains("AT_IDCard_2002") && candidateDocuments.contains("AT_IDCard_2010")) {
                candidateDocuments.remove("AT_IDCard_2002");
            }
        }
        if (isReverseCaptureRequired()) {
            final FlashOffCallback flashCallback = new FlashOffCallback(this, callback);
            cameraController.setFlashMode(Parameter.FlashMode.OFF, flashCallback);
        } else {
            callback.execute(true);
        }
    }

    /**
     * For example, a single document without a reverse returns false even if onlyObverse is false.
     * Several documents, or one with a reverse, return the opposite of onlyObverse.
     */
    public final boolean isReverseCaptureRequired() {
        if (originalDocuments.size() == 1) {
            final ValiDasDocument document = VDDocumentsDB.getDocumentWithId(
                    getActivity().getApplicationContext(),
                    originalDocuments.get(0)
            );
            if (!document.hasReverse()) {
                return false;
            }
        }
        return !onlyObverse;
    }

    /**
     * executeAction is a null-safe way to run a CameraAction with the given result.
     */
    public final void executeAction(final CameraAction callback, boolean result) {
        if (callback != null) {
            callback.execute(result);
        }
    }

    /**
     * Runs on the save thread and turns one captured frame into one or two stored JPEG files, each
     * announced by broadcast. When the last required face is saved, it asks the controller whether
     * to continue and otherwise reports success.
     */
    public class ImageSaveTask implements Runnable {

        public final byte[] imageBytes;
        public final VDEnums.VDCaptureType captureType;
        public final Rect cropRect;

        public ImageSaveTask(final byte[] imageBytes, final VDEnums.VDCaptureType captureType, final Rect cropRect) {
            this.imageBytes = imageBytes;
            this.captureType = captureType;
            this.cropRect = cropRect;
        }

        @Override
        public void run() {
            if (DocumentCaptureFragment.this.cutImage || DocumentCaptureFragment.this.cutScreen) {
                if (this.captureType != VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH) {
                    // Bright-spot detection runs on the raw bytes before decoding, so it sees the
                    // frame exactly as received.
                    final boolean has_brights = this.hasBrightsInRegion(this.imageBytes);
                    final Bitmap image = BitmapFactory.decodeByteArray(this.imageBytes, 0, this.imageBytes.length);
                    final List<byte[]> bytes = new ArrayList<>();
                    final Point displaySize;
                    if (cutScreen) {
                        // crop the capture to the screen's aspect ratio, centered vertically
                        final Activity activity = DocumentCaptureFragment.this.requireActivity();
                        displaySize = this.getDisplayPoint(activity);
                        final Point imageSize = new Point(image.getWidth(), image.getHeight());
                        // For example, a 1500x2000 image on a 1080x1350 display gives ratio 1.389
                        // and cut height 1875. The cut then starts 62 px from the top and keeps
                        // the full width.
                        final float ratio = (float) imageSize.x / displaySize.x;
                        final float cutHeight = displaySize.y * ratio;
                        final float cutTop = (imageSize.y - cutHeight) / 2;
                        final Bitmap cut = Bitmap.createBitmap(image, 0, (int) cutTop, imageSize.x, (int) cutHeight);

                        // The full image is stored without rotation first, then the screen-shaped
                        // cut.
                        bytes.add(DocumentCaptureFragment.this.toJpegBytes(image, false));
                        bytes.add(DocumentCaptureFragment.this.toJpegBytes(cut, false));
                    } else {

                        final byte[] originalBytes = DocumentCaptureFragment.this.toJpegBytes(image, false);
                        // The split result must hold at least two images, because the first two
                        // are read below.
                        final List<byte[]> splitBytes = DocumentCaptureFragment.this.splitCapture(originalBytes, cropRect, true);

                        bytes.addAll(splitBytes);

                    }

                    // The first image is saved with the cut flag set and the second without it.
                    final byte[] foteca_bytes = bytes.get(0);
                    final byte[] escudo_bytes = bytes.get(1);

                    // Reverse captures are tagged with the documents as loaded, and obverse
                    // captures with the current working set.
                    final List<String> documents = DocumentCaptureFragment.this.reverseMode ? DocumentCaptureFragment.this.originalDocuments : DocumentCaptureFragment.this.allDocuments;

                    this.saveAndBroadcast(foteca_bytes, this.captureType, documents, DocumentCaptureFragment.this.blurry, has_brights, true);
                    this.saveAndBroadcast(escudo_bytes, this.captureType, documents, DocumentCaptureFragment.this.blurry, has_brights, false);
                } else {
                    final boolean passport_has_brights = this.hasBrightsInRegion(this.imageBytes);
                    final Bitmap passportImage = BitmapFactory.decodeByteArray(this.imageBytes, 0, this.imageBytes.length);
                    // The full passport image is rotated by the camera's picture rotation. The cut
                    // variants below are not rotated by toJpegBytes.
                    final byte[] passportBytes = DocumentCaptureFragment.this.toJpegBytes(passportImage, true);

                    final byte[] cutPassportBytes;

                    if (DocumentCaptureFragment.this.cutScreen) {
                        final Activity activity = DocumentCaptureFragment.this.requireActivity();
                        final Point displaySize = this.getDisplayPoint(activity);
                        final Point imageSize = new Point(passportImage.getWidth(), passportImage.getHeight());
                        final float ratio = (float) imageSize.x / displaySize.x;
                        final float cutHeight = displaySize.y * ratio;
                        final float cutTop = (imageSize.y - cutHeight) / 2;
                        final Bitmap cutBitmap = Bitmap.createBitmap(passportImage, 0, (int) cutTop, imageSize.x, (int) cutHeight);
                        cutPassportBytes = DocumentCaptureFragment.this.toJpegBytes(cutBitmap, false);
                    } else {
                        // Without a crop rectangle, or when cropping yields nothing, the unrotated
                        // full image takes the place of the cut.
                        byte[] croppedBytes = cropRect == null ? null : this.cropToRect(this.imageBytes);
                        cutPassportBytes = croppedBytes != null ? croppedBytes : DocumentCaptureFragment.this.toJpegBytes(passportImage, false);
                    }

                    // Both passport images use the passport type and allDocuments, whatever the
                    // reverse mode.
                    this.saveAndBroadcast(passportBytes, VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH, DocumentCaptureFragment.this.allDocuments, DocumentCaptureFragment.this.blurry, passport_has_brights, true);
                    this.saveAndBroadcast(cutPassportBytes, VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH, DocumentCaptureFragment.this.allDocuments, DocumentCaptureFragment.this.blurry, passport_has_brights, false);
                }
            } else {
                // With no cutting configured, the bytes are stored as received and only one file
                // is written.
                final boolean default_brights = this.hasBrightsInRegion(this.imageBytes);
                final List<String> documents = DocumentCaptureFragment.this.reverseMode ? DocumentCaptureFragment.this.originalDocuments : DocumentCaptureFragment.this.allDocuments;
                this.saveAndBroadcast(this.imageBytes, this.captureType, documents, DocumentCaptureFragment.this.blurry, default_brights, false);
            }
            // The capture types that complete a flow are: reverse with flash, or reverse without
            // flash when reverse flash is off. Passport, obverse without flash when obverse flash
            // is off and no reverse is needed, and obverse with flash when no reverse is needed
            // also qualify.
            if (this.captureType == VDEnums.VDCaptureType.VD_REVERSE_WITH_FLASH ||
                    (this.captureType == VDEnums.VDCaptureType.VD_REVERSE_WITHOUT_FLASH && !DocumentCaptureFragment.this.reverseFlashEnabled) ||
                    this.captureType == VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH ||
                    (this.captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH && !DocumentCaptureFragment.this.obverseFlashEnabled && !DocumentCaptureFragment.this.isReverseCaptureRequired()) ||
                    (this.captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH && !DocumentCaptureFragment.this.isReverseCaptureRequired())
            ) {
                // A false result from continueCapture means nothing more is to be captured, so the
                // session reports success.
                if (!DocumentCaptureFragment.this.cameraController.continueCapture()) {
                    DocumentCaptureFragment.this.sendFinishBroadcast(true);
                }
            }
        }

        /**
         * The file name suffix is the type name, plus "_cut" for cut images. For example,
         * VD_REVERSE_WITH_FLASH becomes "VD_REVERSE_WITH_FLASH_cut".
         */
        public final void saveAndBroadcast(final byte[] bytesToSave, final VDEnums.VDCaptureType type, final List<String> documents,
                                      final boolean is_blurred, final boolean has_brights, final boolean is_cut) {
            try {
                final String fileNameSuffix = is_cut ? type.name() + "_cut" : type.name();
                final String path = Util.saveJpgInPrivateLocation(
                        DocumentCaptureFragment.this.requireActivity(), bytesToSave, fileNameSuffix);
                final Intent intent = new Intent("com.veridas.documentCapture.documentFragment.imageCaptured");
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.path", path);
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.type", type);
                // A new ArrayList is built, so later changes to the fragment's lists do not alter
                // the broadcast extra.
                intent.putStringArrayListExtra("com.veridas.documentCapture.documentFragment.imageCaptured.documents", new ArrayList<>(documents));
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.blurry", is_blurred);
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.hasBrights", has_brights);
                intent.putExtra("com.veridas.documentCapture.documentFragment.imageCaptured.cut", is_cut);
                final FragmentActivity activity = DocumentCaptureFragment.this.getActivity();
                // When the fragment is detached, the file is still saved but nothing is broadcast.
                if (activity != null) {
                    VeridasPackageBroadcastHelper.INSTANCE.send(activity, intent);
                }
            } catch (IOException | IllegalStateException e) {
                Log.e(logTag, e.getMessage(), e);
                // A picture that can't be saved ends the capture unsuccessfully.
                DocumentCaptureFragment.this.sendFinishBroadcast(false);
            }
        }

        /**
         * For example, with a frame height of 1080 the margin is 54. A rectangle at left 100, top
         * 30, sized 800x500, in a 1920x1080 bitmap becomes left 46 and top 0. The cut is then 908
         * wide with two margins and 554 high with one, because the top was clamped.
         */
        private byte[] cropToRect(final byte[] bytes) {
            Bitmap scaled = resizeCapture(bytes);
            final Bitmap passport = scaled != null ? scaled : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            Matrix matrix = new Matrix();
            final int margin = (int) ((cameraController.frameResolution.height) * 0.05);
            // The cut is rotated by the sensor rotation while it is being extracted.
            final float rotation = cameraController.camera.getSensorRotation();
            matrix.postRotate(rotation);

            final int left = (cropRect.left - margin) < 0 ? 0 : (cropRect.left - margin);
            final int top = (cropRect.top - margin) < 0 ? 0 : (cropRect.top - margin);
            final int marginsX = left != 0 ? 2 : 1;
            final int marginsY = top != 0 ? 2 : 1;
            // The clamping limits follow whichever bitmap is actually cut: the scaled resolution
            // after a resize, otherwise the frame resolution.
            final Resolution bitmapResolution = scaled != null ? cameraController.scaledResolution : cameraController.frameResolution;
            final Bitmap croppedImage = Bitmap.createBitmap(passport,
                    left,
                    top,
                    ((cropRect.width() + left + margin * marginsX) > bitmapResolution.width) ? (bitmapResolution.width - left) : (cropRect.width() + margin * marginsX),
                    ((cropRect.height() + top + margin * marginsY) > bitmapResolution.height) ? (bitmapResolution.height - top) : (cropRect.height() + margin * marginsY),
                    matrix, true);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG quality 50, the same quality used by toJpegBytes.
            croppedImage.compress(Bitmap.CompressFormat.JPEG, 50, stream);
            return stream.toByteArray();
        }

        /**
         * From Jelly Bean MR1 on, the real size including system bars is used. Older versions
         * report the size without them.
         */
        public final Point getDisplayPoint(final Activity activity) {
            final Point size = new Point();
            final Display display = activity.getWindowManager().getDefaultDisplay();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
            return size;
        }

        /**
         * Returns false without analysis when detection is disabled. Otherwise the whole frame is
         * checked, using the frame resolution and sensor rotation to interpret the bytes.
         */
        public final boolean hasBrightsInRegion(final byte[] bytes) {
            if (!DocumentCaptureFragment.this.brightsDetectionEnabled) {
                return false;
            }
            final CameraController controller = DocumentCaptureFragment.this.cameraController;
            final Resolution frameSize = controller.frameResolution;
            final int sensorRotation = controller.camera.getSensorRotation();
            final DocumentImage capture = new DocumentImage(bytes, frameSize.width, frameSize.height, sensorRotation);
            final Rect region = new Rect(0, 0, frameSize.width, frameSize.height);
            return capture.hasBrightInTheRegion(region);
        }
    }

    public abstract List<byte[]> splitCapture(final byte[] imageBytes, final Rect cropRect, final boolean isSourcePortrait);

    /**
     * The image is downscaled when resizeCapture allows it and decoded as is otherwise. It is then
     * rotated, compressed and passed through writeMetadata with the class derived from the capture
     * type.
     */
    public byte[] encodeCapture(final byte[] image, final VDEnums.VDCaptureType captureType) {
        final ArtifactClass artifactClass = artifactClassFor(captureType);
        final Bitmap resized = resizeCapture(image);
        final Bitmap currentCapture = resized == null ? BitmapFactory.decodeByteArray(image, 0, image.length) : resized;
        final byte[] jpegBytes = toJpegBytes(currentCapture, true);
        return writeMetadata(jpegBytes, artifactClass);
    }

    /**
     * The three obverse types map to the obverse class. Every other capture type, including any
     * added later, counts as reverse.
     */
    public final ArtifactClass artifactClassFor(final VDEnums.VDCaptureType captureType) {
        return captureType == VDEnums.VDCaptureType.VD_OBVERSE_PASSPORT_WITHOUT_FLASH
                || captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITH_FLASH
                || captureType == VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH
                ? ArtifactClass.DOCUMENT_OBVERSE
                : ArtifactClass.DOCUMENT_REVERSE;
    }

    public final byte[] writeMetadata(final byte[] jpegBytes, final ArtifactClass captureClass) {
        try {
            // The SHA-256 hash of the class name, encoded with the platform's default charset, is
            // appended after the JPEG bytes before the metadata is written.
            final byte[] classHash = IntegrityCalculation.Companion.hashString(captureClass.getClassName().getBytes(), "SHA-256");
            final byte[] combinedBytes = new byte[jpegBytes.length + classHash.length];
            System.arraycopy(jpegBytes, 0, combinedBytes, 0, jpegBytes.length);
            System.arraycopy(classHash, 0, combinedBytes, jpegBytes.length, classHash.length);
            return ExifMetadataIO.writeDocumentCaptureMetadata(
                    requireContext(),
                    "4.8.3",
                    combinedBytes,
                    cameraController.codeDetector.getFoundCodes(),
                    captureClass
            );
        } catch (IllegalStateException e) {
            Log.e(logTag, e.getMessage(), e);
            return jpegBytes;
        }
    }

    /**
     * Rotation by the picture rotation is applied only when isFixedCut is true. Otherwise the
     * bitmap is redrawn with an identity matrix, and both cases are compressed at quality 50.
     */
    public final byte[] toJpegBytes(final Bitmap bitmap, final boolean isFixedCut) {
        final Matrix matrix = new Matrix();
        if (isFixedCut) {
            matrix.postRotate(cameraController.camera.getPictureRotation());
        }
        final Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        rotated.compress(Bitmap.CompressFormat.JPEG, 50, stream);
        return stream.toByteArray();
    }

    /**
     * For example, a 4000x3000 frame is 12.0 MP. With megapixels at 8 that exceeds 8.5, and a
     * ratio of 1.333 matching the preview within 0.005 makes it scale to scaledResolution.
     * Otherwise it returns null, and callers decode the original.
     */
    public final Bitmap resizeCapture(final byte[] image) {
        final Resolution frameSize = cameraController.frameResolution;
        final Resolution previewFrameSize = cameraController.previewResolution;
        final float sizeRatio = (float) frameSize.width / frameSize.height;
        final boolean shouldResize = frameSize.width * frameSize.height / 1000000.0 > megapixels + 0.5
                && Math.abs(sizeRatio - previewFrameSize.aspectRatio) < 0.005f;
        if (shouldResize) {
            final Bitmap notScaledBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            final Resolution cutFrameSize = cameraController.scaledResolution;
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(notScaledBitmap, cutFrameSize.width, cutFrameSize.height, false);
            VDLogger.logTag("CAPTURE_RESIZED", "true");
            return scaledBitmap;
        }
        return null;
    }

    /**
     * The success flag travels under a key equal to the action name. Nothing is sent when the
     * fragment has no activity.
     */
    public final void sendFinishBroadcast(boolean success) {
        final Intent finishIntent = new Intent("com.veridas.documentCapture.documentFragment.finishFragment");
        finishIntent.putExtra("com.veridas.documentCapture.documentFragment.finishFragment", success);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            VeridasPackageBroadcastHelper.INSTANCE
                    .send(activity, finishIntent);
        }
    }
}
