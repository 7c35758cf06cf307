/*
 * Runs a camera selfie screen. Preview frames are queued to a worker thread and, depending on the
 * current SelfieState, go to face search, smile analysis or a head-movement challenge. The
 * resulting still picture, preview frame and optional challenge video are saved as files and
 * announced by broadcast intents. Lifecycle listeners set up in the constructor read configuration
 * on create, prepare sensors, dialogs and analyzers on resume, and stop everything on pause. The
 * state, smile scores and smile request are shared between the frame thread, the UI thread and a
 * background handler thread through volatile fields and small lock objects.
 */
package com.talbetro.vdphotoselfiecapture.selfie;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAction;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraListener;
import com.talbetro.camera.CameraProperties;
import com.talbetro.camera.CameraQuery;
import com.talbetro.camera.MediaRecorderAction;
import com.talbetro.camera.MeteringArea;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.config.Configuration;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.fragment.DasCaptureFragment;
import com.talbetro.fragment.DasFragment;
import com.talbetro.fragment.FragmentExceptionListener;
import com.talbetro.fragment.FragmentLifecycleAdapter;
import com.talbetro.fragment.permission.CapturePermissionAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogAdapter;
import com.talbetro.fragment.permission.CapturePermissionDialogListener;
import com.talbetro.fragment.permission.CapturePermissionListener;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.metadata.ExifMetadataIO;
import com.talbetro.metadata.entities.ArtifactClass;
import com.talbetro.metadata.entities.IntegrityCalculation;
import com.talbetro.thread.QueuedThread;
import com.talbetro.thread.QueuedThreadRunnable;
import com.talbetro.util.Util;
import com.talbetro.vdlibraryimageprocessing.VDConstantDefinition;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdphotoselfiecapture.R;
import com.talbetro.vdphotoselfiecapture.SelfieErrorDialog;
import com.talbetro.vdphotoselfiecapture.VDPhotoSelfieCapture;
import com.talbetro.vdphotoselfiecapture.api.model.Action;
import com.talbetro.vdphotoselfiecapture.api.model.Challenge;
import com.talbetro.vdphotoselfiecapture.api.model.Token;
import com.talbetro.vdphotoselfiecapture.camera.strategy.PreviewResolutionStrategy;
import com.talbetro.vdphotoselfiecapture.camera.strategy.ResolutionSelectionStrategy;
import com.talbetro.vdphotoselfiecapture.config.VDPhotoSelfieConfiguration;
import com.talbetro.vdphotoselfiecapture.model.VDPhotoSelfieViewModel;
import com.talbetro.vdphotoselfiecapture.other.ActionFrameAnalyzer;
import com.talbetro.vdphotoselfiecapture.other.ChallengeFrameAnalyzer;
import com.talbetro.vdphotoselfiecapture.other.ChallengeTokenEncoder;
import com.talbetro.vdphotoselfiecapture.other.FaceShape;
import com.talbetro.vdphotoselfiecapture.other.ImageConversion;
import com.talbetro.vdphotoselfiecapture.other.Rectangle;
import com.talbetro.vdphotoselfiecapture.other.SelfieFrameListener;
import com.talbetro.vdphotoselfiecapture.other.TranslucentLayer;
import com.google.mlkit.vision.face.Face;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as three kinds of listener: the ValiDas delegate (registered in loadConfiguration), the
 * frame listener for both analyzers (created in onResumeSetup) and the sensor listener (registered
 * in onResumeSetup). Callbacks therefore reach this class from the detection library, the
 * analyzers and the sensor service on different threads, which is why most UI work is wrapped in
 * runOnUiThread.
 */
public class SelfieCaptureFragment extends DasCaptureFragment<VDPhotoSelfieConfiguration, VDPhotoSelfieViewModel> implements ValiDas.IValiDas,
        SelfieFrameListener, SensorEventListener {

    private static final String TAG = SelfieCaptureFragment.class.getSimpleName();


    /**
     * The lifecycle listeners added here are the only callers of loadConfiguration, onResumeSetup,
     * onPauseCleanup and onDestroyCleanup in this class. The fragment's lifecycle events therefore
     * decide the order: configuration is read on create, and capture is armed on each resume and
     * torn down on each pause.
     */
    public SelfieCaptureFragment() {
        addExceptionListener(new FragmentExceptionListener() {
            @Override
            public void onException(DasFragment fragment, Throwable exception) {
                Log.e(TAG, exception.getMessage(), exception);
            }
        });
        addLifecycleListener(new FragmentLifecycleAdapter() {
            @Override
            public void onCreated(DasFragment fragment, Bundle savedInstanceState) {
                loadConfiguration();
            }

            @Override
            public void onResumed(DasFragment fragment) {
                onResumeSetup();
            }

            @Override
            public void onPaused(DasFragment fragment) {
                onPauseCleanup();
            }

            @Override
            public void onDestroyed(DasFragment fragment) {
                onDestroyCleanup();
            }
        });
    }

    /**
     * Capture phases. WAITING_FOR_CONFIRMATION (info dialog) leads to CALCULATING_FPS, then
     * SEARCHING_FACE. From there the flow goes either straight to PICTURE_TAKEN or to
     * PRE_SEARCHING_SMILE. PRE_SEARCHING_SMILE leads to SEARCHING_SMILE, or to
     * CHALLENGE_INIT_CHALLENGE when the token has actions. The challenge then cycles PRE_ACTION
     * and ACTION until FINISHED. CAMERA_RELEASED is set on pause, and a failed challenge returns
     * to WAITING_FOR_CONFIRMATION.
     */
    public enum SelfieState {
        SELFIE_WAITING_FOR_CONFIRMATION, SELFIE_CALCULATING_FPS, SELFIE_SEARCHING_FACE, SELFIE_SEARCHING_SMILE, SELFIE_PICTURE_TAKEN, SELFIE_CAMERA_RELEASED, SELFIE_PRE_SEARCHING_SMILE, SELFIE_CHALLENGE_INIT_CHALLENGE, SELFIE_CHALLENGE_PRE_ACTION, SELFIE_CHALLENGE_ACTION, SELFIE_CHALLENGE_FINISHED
    }

    /**
     * The expression the user is asked for. SMILE_MORE and SERIOUS_MORE are escalations set after
     * the warning time once some expression change has been seen. updateSmileScore drops any
     * request other than SMILING back to SMILING when the smoothed score falls below 0.2.
     */
    public enum SmileRequest {
        SELFIE_SERIOUS_REQUEST, SELFIE_SMILING_REQUEST, SELFIE_SMILE_MORE, SELFIE_SERIOUS_MORE
    }

    /**
     * Countdown digit shown while the face approaches the oval: MIDDLE_DISTANCE shows 3, CLOSE
     * shows 2, ALMOST shows 1, and INVISIBLE hides the digit.
     */
    public enum CountdownState {
        COUNTDOWN_MIDDLE_DISTANCE, COUNTDOWN_CLOSE, COUNTDOWN_ALMOST, COUNTDOWN_INVISIBLE
    }

    /**
     * getCapturePermissions picks between these two sets, adding the storage write permission only
     * when debug mode is configured.
     */
    private static final String[] BASIC_PERMISSIONS = new String[]{Manifest.permission.CAMERA};
    private static final String[] PERMISSIONS_WITH_STORAGE = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Gate checked at the top of most callbacks that touch views or the camera. It is set true
     * only as the last step of onResumeSetup. It is set false by onPauseCleanup, stopCapture and
     * disableAnalysis, so callbacks that arrive from worker threads after that do nothing.
     */
    protected AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Never reset in this class, so the info dialog is shown at most once per fragment instance;
     * later onCameraReady calls go straight to FPS calculation.
     */
    private boolean infoAlertShown = false;

    private RelativeLayout rootLayout = null;
    private TextureView previewSurface;

    private ProgressDialog waitDialog = null;
    /**
     * Oval rectangle in corrected-display coordinates, plus the display side it was sized from.
     * Both are computed in layoutFaceOval and passed to every updateShape call; before that they
     * are null and 0.
     */
    private Rect faceRect = null;
    private int displayLength = 0;
    private FaceShape faceShapeView = null;
    private Rectangle rectangleView;

    private TextView countdownCenterText = null;
    private TextView countdownLeftText = null;
    private TextView countdownRightText = null;
    private ImageView orientationGuideImage = null;
    private TextView instructionText = null;
    private LinearLayout instructionContainer = null;
    private TextView ngasStepText = null;
    private RelativeLayout arrowContainer = null;
    private ImageView arrowBottom = null;
    private ImageView arrowTop = null;
    private ImageView arrowLeft = null;
    private ImageView arrowRight = null;
    private String currentInstruction = "";
    /**
     * Thread and handler used for JPEG encoding and file writes of the still picture and the
     * preview frame, keeping that work off the UI and frame threads.
     */
    private HandlerThread backgroundThread = null;
    private Handler backgroundHandler = null;

    private SensorManager sensorManager;
    /**
     * Latest magnetometer and gravity vectors. onSensorChanged overwrites one of them per event
     * and combines both into rotationMatrix.
     */
    private final float[] magneticValues = new float[3];
    private final float[] gravityValues = new float[3];
    /**
     * Holds up to 200 rotation matrices. historyIndex is the slot the next sample goes into, so
     * once the list is full the oldest entry is replaced.
     */
    private final List<float[]> orientationHistory = new ArrayList<>();
    private int historyIndex;

    private final float[] rotationMatrix = new float[9];
    /**
     * 1e6f marks the roll as not yet recorded; onSensorChanged stores the first computed roll only
     * while it still holds this value.
     */
    private float initialRoll = 1e6f;
    /**
     * Angle in degrees between the device z axis and world up, taken from acos of
     * rotationMatrix[8]; about 90 when the phone is held upright.
     */
    private float deviceTilt = 0;

    /**
     * Last proximity handled by templateDistance. Its NOT_FOUND branch looks at this to tell
     * whether the face was VERY_CLOSE just before.
     */
    private VDConstantDefinition.TemplateProximity templateProximity = VDConstantDefinition.TemplateProximity.NOT_FOUND;


    /**
     * Passed to the face rectangle view on every update; layoutFaceOval sets it to 0.8.
     */
    private float overlayRatio = 1;
    /**
     * Set by onSensorChanged with hysteresis: it turns true once tilt is in [80, 111) and turns
     * false again only outside [73, 118].
     */
    private boolean orientationOk = false;
    /**
     * True while face analysis must wait for the orientation check. onResumeSetup clears it when
     * sensors are missing or smart selfie is off, and the PRE_SEARCHING_SMILE and INIT_CHALLENGE
     * frame branches clear it once the flow moves on.
     */
    private boolean faceDetectionPending = true;
    private boolean sensorCalibrating = false;
    /**
     * These start true. onResumeSetup turns them off when the configuration disables them, and
     * layoutFaceOval turns orientation opacity off whenever no orientation wait is pending.
     */
    private boolean fixedOvalEnabled = true;
    private boolean orientationOpacityEnabled = true;
    private TranslucentLayer translucentLayer = null;
    private AlertDialog infoDialog = null;
    private ImageView tickImage = null;
    private ImageView smileImage = null;
    private ImageView helpGifView = null;
    private FrameLayout veridasLogoLayout = null;
	
	/**
	 * Stops updateSmileScore from calling takePicture twice in one run. It is reset on resume, and
	 * the direct path in faceDetected does not use it.
	 */
	private boolean pictureTaken = false;
    /**
     * The smoothed score is an exponential average of the smile values. Max and min track its
     * extremes, and their spread decides when the smile picture is taken and whether the timeout
     * counts as a failure.
     */
    private volatile double smoothedSmile = 0;
    private volatile double rawSmile = 0;
    /**
     * Starting at -100 and 100 means the first smoothed score replaces both extremes, so the
     * spread begins at zero.
     */
    private volatile double maxSmile = -100;
    private volatile double minSmile = 100;
    /**
     * Set when the flow enters SEARCHING_SMILE. analyzePreviewFrame measures the warning and
     * timeout windows from this time.
     */
    private final AtomicLong smileStartTime = new AtomicLong(0);
    /**
     * Last state passed to updateCountdown, compared to decide whether to animate. It is null
     * until the first call.
     */
    private CountdownState currentCountdown;

    private volatile SmileRequest smileRequest = SmileRequest.SELFIE_SMILING_REQUEST;

    private boolean frontFacing = true;

    private boolean landscape = false;
    private MediaPlayer okSoundPlayer = null;

    /**
     * Wall-clock milliseconds when recording started; set back to 0 when a challenge fails.
     */
    private long videoStartTime = 0;

    private volatile SelfieState selfieState = SelfieState.SELFIE_WAITING_FOR_CONFIRMATION;

    /**
     * Makes INIT_CHALLENGE start video recording only on the first analyzed face of each challenge
     * run; onSmileFrame clears it before each run.
     */
    private boolean challengeInitialized = false;
    /**
     * Index into the token's action array. PRE_ACTION ends the challenge once it reaches the array
     * length.
     */
    private int challengeActionIndex;
    /**
     * True for either selfie-alive configuration. It decides whether the analyzers are created on
     * resume and is written into each saved image's metadata.
     */
    private boolean selfieAlive;

    // Arrows or GIF layers
    private boolean gifHelpEnabled;
    private boolean arrowsEnabled;

    // Draw a rectangle with the position of the face
    private boolean mobileOval;
    private int mobileOvalColor;
    private int arrowColor;


    // Smile mode
    private boolean smartSelfieEnabled;

    // Camera parameters
    private boolean backCamera;
    /**
     * Chooses JPEG quality 70 instead of 85 in compressJpeg.
     */
    private boolean mediumQuality;

    // Info alert
    private boolean infoAlertShow;
    private boolean darkAlertStyle;
    private String infoAlertText;
    private String infoAlertTitle;

    // Texts
    private String bringCloserText;
    private String centerFaceText;
    private String deviceIncorrectPositionText;
    private String permissionRefusedText;
    private String permissionRefusedTitle;
    private String positiveButtonText;
    private String smileSmilingText;
    private String smileSeriousText;

    // Tick
    private int tickCircleColor;
    private int tickColor;
    private boolean tickEnabled;

    //Challenge
    private String jwsToken;

    // Language
    private String smileMoreSeriousText;
    private String smileMoreSmileText;

    /**
     * Passed as given to the capture resolution strategy in getCameraListener.
     */
    private String videoQuality;
    /**
     * Both values go unchanged to Challenge.setTimeoutSeconds when a challenge starts.
     */
    private int ngasFirstMovementTimeout;
    private int ngasTimeout;

    //MegaPixels
    private double megapixels;
    private String searchingFaceInstruction;
    private boolean debugModeEnabled;
    private boolean retryEnabled;

    /**
     * When true, a successful capture broadcasts the photo but not the finished event, so the host
     * decides when the screen ends.
     */
    private boolean showSelfieResult;
    /**
     * When false, showSmileResult skips the error dialog and immediately reports the stored photo
     * paths as a finished capture.
     */
    private boolean finalTutorialAlertShow;
    private ActionFrameAnalyzer smileAnalyzer;
    private ChallengeFrameAnalyzer challengeAnalyzer;
    private boolean veridasLogoEnabled;
    /**
     * One lock per smile value. Getters and setters hold the matching lock, so the frame thread,
     * the analyzer callbacks and the UI thread each see a whole value.
     */
    private final Object rawSmileLock = new Object();
    private final Object maxSmileLock = new Object();
    private final Object minSmileLock = new Object();
    private final Object smoothedSmileLock = new Object();
    private int faceNotCenteredColor;
    private int faceOkColor;
    private boolean closeButtonEnabled;
    private boolean hasCloseButtonImage;
    private boolean fixedOvalConfig;
    private boolean livePhotoEnabled;
    private boolean orientationOpacityConfig;
    private boolean smileTimeoutEnabled;
    private int infoBackgroundColor;
    private int infoTextColor;
    private String closeButtonImageName;
    private String faceTightness;
    private boolean faceShapeOval;
    /**
     * Configured in seconds and multiplied by 1000 in loadConfiguration; for example 8 becomes
     * 8000.
     */
    private long smileTimeoutMs;
    private long smileWarningMs;

    /**
     * Worker that runs analyzePreviewFrame for each pushed preview picture away from the camera
     * callback. Runtime exceptions are logged and swallowed so one bad frame does not stop the
     * worker.
     */
    private final QueuedThread<Picture> frameQueue = new QueuedThread<>(new QueuedThreadRunnable<Picture>() {
        @Override
        public void run(Picture payload) {
            try {
                analyzePreviewFrame(payload);
            } catch (RuntimeException exception) {
                Log.e(TAG, exception.getMessage(), exception);
            }
        }
    }, 2, "PreviewFrameAnalyzeThread");

    /**
     * Only logs the outcome; the denial path that ends capture is in
     * createCapturePermissionDialogListener.
     */
    private final CapturePermissionListener capturePermissionListener = new CapturePermissionAdapter() {
        public void onCapturePermissionsGranted(Object object) {
            VDLogger.logTag("CAMERA_PERMISSION","true");
        }

        public void onCapturePermissionDenied(Object object, String permission) {
            VDLogger.logTag("CAMERA_PERMISSION","onRequestPermissionsResult false");
        }
    };

    /**
     * Landscape shows the digit twice, in the left and right views. Portrait shows it once, in the
     * centre view.
     */
    private void updateCountdownLayout() {
        if (landscape) {
            SelfieCaptureFragment.this.countdownCenterText.setVisibility(View.INVISIBLE);
            SelfieCaptureFragment.this.countdownLeftText.setVisibility(View.VISIBLE);
            SelfieCaptureFragment.this.countdownRightText.setVisibility(View.VISIBLE);
        } else {
            SelfieCaptureFragment.this.countdownCenterText.setVisibility(View.VISIBLE);
            SelfieCaptureFragment.this.countdownLeftText.setVisibility(View.INVISIBLE);
            SelfieCaptureFragment.this.countdownRightText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides orientation guidance on the UI thread while the orientation wait is pending.
     * It sets the instruction text and adjusts the oval and translucent layer to match.
     */
    private void updateGuidance() {
        if (!running.get()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the orientation wait is over, this method leaves every view as it is.
                if (faceDetectionPending) {
                    // Treats the device as upright when the flag is set or the current tilt lies
                    // in [80, 111]. For example, a tilt of 95 passes even before onSensorChanged
                    // has set orientationOk.
                    if (orientationOk || !(deviceTilt < 80 || deviceTilt > 111)) {
                        SelfieState stateAux = getSelfieState();
                        orientationGuideImage.setVisibility(View.INVISIBLE);
                        // Only updates currentInstruction here; onSmileFrame is what puts it on
                        // screen.
                        if (stateAux == SelfieState.SELFIE_SEARCHING_SMILE) {
                            SmileRequest smileRequestAux = getSmileRequest();
                            if (smileRequestAux == SmileRequest.SELFIE_SMILING_REQUEST) {
                                currentInstruction = smileSmilingText;

                            } else if (smileRequestAux == SmileRequest.SELFIE_SERIOUS_REQUEST) {
                                currentInstruction = smileSeriousText;

                            } else if (smileRequestAux == SmileRequest.SELFIE_SMILE_MORE) {
                                currentInstruction = smileMoreSmileText;


                            } else if (smileRequestAux == SmileRequest.SELFIE_SERIOUS_MORE) {
                                currentInstruction = smileMoreSeriousText;


                            }
                        }

                    } else {
                        // Upright check failed: hide the countdown and smile image and show the
                        // guide image with the incorrect-position text.
                        updateCountdown(CountdownState.COUNTDOWN_INVISIBLE);
                        orientationGuideImage.setVisibility(View.VISIBLE);
                        instructionText.setText(HtmlCompat.fromHtml(deviceIncorrectPositionText, HtmlCompat.FROM_HTML_MODE_LEGACY));
                        smileImage.setVisibility(View.INVISIBLE);
                        hideCountdown();
                    }
                    // With a fixed oval, orientation opacity makes the cutout and oval follow the
                    // upright state. Without opacity, the cutout is always set to the oval.
                    if (fixedOvalEnabled) {
                        if (orientationOpacityEnabled) {
                            if (orientationOk) {
                                translucentLayer.setReferenceRect(faceRect);
                                faceShapeView.setVisibility(View.VISIBLE);
                            } else {
                                translucentLayer.setReferenceRect(null);
                                faceShapeView.setVisibility(View.INVISIBLE);
                                return;
                            }
                        } else {
                            translucentLayer.setReferenceRect(faceRect);
                            translucentLayer.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Without a fixed oval, opacity hides the layer when upright and shows it
                        // with no cutout (null reference rect) when not.
                        if (orientationOpacityEnabled) {
                            if (orientationOk) {
                                translucentLayer.setVisibility(View.INVISIBLE);
                            } else {
                                translucentLayer.setReferenceRect(null);
                                translucentLayer.setVisibility(View.VISIBLE);
                            }
                        } else return;
                    }
                }
            }
        });
    }


    /**
     * Posted to the UI thread because saveCapturedPicture and the challenge end call it from the
     * frame thread.
     */
    private void showTick() {
        if (!running.get()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tickEnabled) {
                    tickImage.setVisibility(View.VISIBLE);

                }
            }
        });
    }

    /**
     * Idempotent: a thread is created only if none exists, so repeated resumes reuse the running
     * one.
     */
    private void startBackgroundThread() {

        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * Runs on the UI thread after camera parameters are applied. Frames that arrive in
     * WAITING_FOR_CONFIRMATION match no branch in analyzePreviewFrame and are dropped, so analysis
     * only begins after the info dialog's button or the skip below moves the state to
     * CALCULATING_FPS.
     */
    private void onCameraReady() {
        updateState(SelfieCaptureFragment.SelfieState.SELFIE_WAITING_FOR_CONFIRMATION);
        // Skips the dialog if it was shown before or is disabled in configuration; otherwise the
        // dialog's positive button advances the state.
        if (infoAlertShown || !infoAlertShow) {
            updateState(SelfieCaptureFragment.SelfieState.SELFIE_CALCULATING_FPS);
        } else {
            infoAlertShown = true;
            if (infoDialog != null && !infoDialog.isShowing()) {
                infoDialog.show();
            }
        }
        // The queue is started once and keeps running across camera restarts until onPauseCleanup
        // stops it.
        if (!frameQueue.isRunning()) {
            frameQueue.start();
        }

    }

    /**
     * Configures the recorder inside its initialization callback: MPEG-4 container, H.264, 750000
     * bit/s, frame rate from selectFrameRate, and the camera's video resolution. The output path
     * is the one reserved in loadConfiguration. Recording itself is started in
     * onMediaRecorderInitialized.
     */
    private void startChallengeVideoRecording() {
        camera.initializeMediaRecorder(new MediaRecorderAction() {
            @Override
            public void execute(boolean success) {
                final CameraProperties parameters = camera.getProperties();
                final Resolution videoResolution = parameters.getVideoResolution();
                final List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();

                // On Android the output format has to be set before the encoder, size and frame
                // rate.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setOutputFile(viewModel.getChallengeVideoPath());
                mediaRecorder.setVideoEncodingBitRate(750000);
                mediaRecorder.setVideoFrameRate(SelfieCaptureFragment.this.selectFrameRate(supportedPreviewFpsRanges));
                mediaRecorder.setVideoSize(videoResolution.width, videoResolution.height);
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            }
        });
        VDLogger.log("VIDEO","startChallengeVideoCapture");

    }

    /**
     * Landscape animates both side views at the larger sizes; portrait animates only the centre
     * view at the smaller sizes.
     */
    private void animateCountdown() {
        final TextView countdownText;
        boolean smaller;

        if (landscape) {
            smaller = false;
            countdownLeftText.startAnimation(createCountdownAnimation(countdownLeftText, smaller));
            countdownText = countdownRightText;
        } else {
            smaller = true;
            countdownText = countdownCenterText;
        }

        countdownText.startAnimation(createCountdownAnimation(countdownText, smaller));
    }

    /**
     * Pending posts are removed first, so a picture or frame save still queued when pausing is not
     * written. The join waits up to 30 seconds for the current task to finish.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundHandler.removeCallbacksAndMessages(null);
            backgroundThread.quit();
            try {
                backgroundThread.join(30 * 1000);
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException exception) {
                Log.e(TAG, exception.getMessage(), exception);
            }
        }
    }


    /**
     * Cancel path used by the close button and by a refused permission. It stops the recorder and
     * preview on the UI thread and reports finished with false.
     */
    private void stopCapture() {
        running.set(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    camera.stopMediaRecorder(new CameraAction() {
                        @Override
                        public void execute(boolean success) {
                            if (waitDialog.isShowing()) {
                                waitDialog.dismiss();
                            }
                        }
                    });
                    camera.stopPreview();
                }
                SelfieCaptureFragment.this.broadcastFinished( /* Finished */ false);
            }
        });
    }

    /**
     * Decodes the JPEG, rotates it upright by the camera's picture rotation, and scales it down
     * only when it is both clearly larger than configured and at the optimal aspect ratio.
     */
    private Bitmap createPictureBitmap(CameraProperties properties, Picture picture) {
        byte[] imageBytes = picture.getRawDataAsBytes();
        Resolution resolution = properties.getPictureResolution();
        // For example, 1920×1080 gives about 2.07 megapixels.
        double pictureMegapixels = resolution.pixelCount / 1E06;

        Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

        Matrix matrix = new Matrix();
        matrix.postRotate(camera.getPictureRotation());

        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);

        // Scaling needs more than 0.5 megapixels above the configured value and an aspect ratio
        // within 0.01 of the optimal one. With megapixels 1.0, a 2.07 MP picture qualifies. The
        // bitmap is then forced to 720p in the display's orientation.
        if ((pictureMegapixels > megapixels + 0.5) && (isNear(resolution.aspectRatio, Resolution.OPTIMAL_ASPECT_RATIO.aspectRatio, 0.01f))) {
            if (landscape) {
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 1280, 720, false);
            } else {
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 720, 1280, false);
            }
            VDLogger.logTag("CAPTURE_RESIZED","true");
        }
        return imageBitmap;
    }


    /**
     * TextSizeAnimation takes the target size first, so the text grows from normalSize to
     * largeSize: 100 to 110 in portrait and 140 to 160 in landscape, over 500 ms. Meanwhile alpha
     * fades from 0.5 to 1 over 900 ms after a 100 ms delay.
     */
    private AnimationSet createCountdownAnimation(final TextView textView, final boolean flagSmaller) {
        // Large text size (depends on parameter).
        final float largeSize = flagSmaller ? 110 : 160;
        // Normal text size.
        final float normalSize = flagSmaller ? 100 : 140;

        // Prepare alpha animation.
        final Animation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
        alphaAnimation.setDuration(900);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setStartOffset(100);

        // Prepare size animation.
        final Animation sizeAnimation = new TextSizeAnimation(textView, largeSize, normalSize);
        sizeAnimation.setDuration(500);
        sizeAnimation.setFillAfter(false);

        // Combine all animations.
        final AnimationSet animationSet = new AnimationSet(true);
        // Passing true makes both animations share the set's interpolator.
        animationSet.addAnimation(sizeAnimation);
        animationSet.addAnimation(alphaAnimation);
        return animationSet;
    }

    /**
     * Runs from onSmileFrame on the analyzer's callback. It smooths each positive score, tracks
     * the extremes of the smoothed value, and takes the picture once the expression has changed
     * enough.
     */
    private void updateSmileScore(double smile) {
        if (!running.get()) {
            return;
        }

        // Zero or negative scores are ignored and leave every smile value unchanged.
        if (smile > 0) {
            double maxSmileAux = getMaxSmile();
            double minSmileAux = getMinSmile();
            double smoothedSmileAux = getSmoothedSmile();


            // Exponential average that keeps 90% of the old value. For example, 0.5 followed by a
            // score of 1.0 gives 0.55.
            smoothedSmileAux = smoothedSmileAux * 0.9 + smile * (1.0 - 0.9);
            setSmoothedSmile(smoothedSmileAux);

            if (smoothedSmileAux > maxSmileAux) {
                setMaxSmile(smoothedSmileAux);
            }
            if (smoothedSmileAux < minSmileAux) {
                setMinSmile(smoothedSmileAux);
            }

            SmileRequest smileRequestAux = getSmileRequest();
            // Falls back to the plain smile request when the face relaxes below 0.2, whatever was
            // asked before.
            if (smileRequestAux != SmileRequest.SELFIE_SMILING_REQUEST && smoothedSmileAux < 0.2) {
                setSmileRequest(SmileRequest.SELFIE_SMILING_REQUEST);
            }

            VDLogger.logTag("SMILE", String.format("%s process with progress: %.8f", smileRequestAux.name(), smoothedSmileAux));
            // Worked example: the smoothed value is seeded at 0.1 and the user then smiles
            // steadily at 0.9. The first frame gives 0.18, which becomes min and max. Frame k
            // gives 0.9 − 0.8·0.9^k, so the spread first exceeds 0.28 on the sixth frame (0.755 −
            // 0.18).
            if (((getMaxSmile() - getMinSmile()) > 0.28) && !pictureTaken && !infoDialog.isShowing()) {
                camera.takePicture();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideCountdown();
                    }
                });
                VDLogger.logTag("CAMERA_TAKE_PICTURE","TAKE PICTURE");
                pictureTaken = true;
            }
        }
    }

    /**
     * Builds the close button at run time, sized to 9% of the display's short side in both
     * orientations. For example, a 1080 px portrait width gives 97 px, inset by 19.4 px from the
     * top and right edges.
     */
    private void addCloseButton(int width) {
        Point size = getDisplaySize();
        // In landscape the display's y is its short side; in portrait it is x.
        int buttonSize = (int) ((landscape ? size.y : size.x) * 0.09);
        Activity activity = getActivity();
        Resources resources = activity.getResources();

        // We add the close button
        ImageButton closeButton = new ImageButton(getActivity());
        closeButton.setLayoutParams(new RelativeLayout.LayoutParams(buttonSize, buttonSize));
        int resId;
        if (hasCloseButtonImage) {
            // Looks the configured image name up among the host app's drawables; the bundled image
            // is used only when the name is the literal "undefined".
            resId = resources.getIdentifier(closeButtonImageName, "drawable", activity.getPackageName());
        } else {
            resId = R.drawable.vd_photo_closebutton;
        }
        Bitmap imageBitmap = BitmapFactory.decodeResource(resources, resId);

        int imageWidth = imageBitmap.getWidth();
        int imageHeight = imageBitmap.getHeight();
        // The bitmap is scaled to exactly the button's size, so a non-square image is stretched.
        int newWidth = closeButton.getLayoutParams().width;
        int newHeight = closeButton.getLayoutParams().height;

        float scaleWidth = ((float) newWidth) / imageWidth;
        float scaleHeight = ((float) newHeight) / imageHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageWidth, imageHeight, matrix, true);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setImageBitmap(imageBitmap);

        // Inset of 20% of the button size from the top and right edges.
        double diff = buttonSize * 0.2;
        closeButton.setX((float) (width - buttonSize - diff));
        closeButton.setY((float) diff);


        // Closing stops capture (finished false) and stops any recording without success.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VDLogger.logTag("CLOSE", String.format("CLOSE_BUTTON with state : %s", getSelfieState().name()));
                stopCapture();
                endChallengeVideo(false);
            }
        });

        rootLayout.addView(closeButton);
    }

    /**
     * Tints the circle and the tick separately. SRC_IN keeps each image's shape and replaces its
     * colour, and the tick is stacked above the circle.
     */
    private void setTickColors(int colorTick, int colorCircle) {

        Drawable[] layers = new Drawable[2];
        layers[0] = ContextCompat.getDrawable(getActivity(), R.mipmap.vd_photo_circle);
        layers[1] = ContextCompat.getDrawable(getActivity(), R.mipmap.vd_photo_tick);

        try {
            // A missing drawable would make layers null here; the catch logs that instead of
            // letting it escape.
            layers[0].setColorFilter(colorCircle, PorterDuff.Mode.SRC_IN);
            layers[1].setColorFilter(colorTick, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            Log.e(TAG, "Exception changing tick colors: %s", e.toString());
            Log.e(TAG, e.getMessage(), e);
        }
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        tickImage.setImageDrawable(layerDrawable);
    }

    /**
     * Skipped when the fragment is no longer attached, so late broadcasts from worker threads are
     * dropped silently.
     */
    private void sendBroadcastIntent(Intent intent) {
        FragmentActivity activity = getActivity();

        if (activity != null) {
            VeridasPackageBroadcastHelper.INSTANCE.send(activity, intent);
        }
    }

    /**
     * Draws the mirrored face box on the UI thread. Callers pass null to clear it whenever no face
     * box should be shown.
     */
    private void updateRectangle(Rect rect) {
        if (!running.get()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rectangleView != null) {
                    rectangleView.setColor(mobileOvalColor);
                    rectangleView.setRatio(overlayRatio);
                    rectangleView.setRect(rect);
                }
            }
        });

    }

    /**
     * Button colours are set on show, because getButton returns null before the dialog is shown.
     */
    private void applyDialogStyle(final AlertDialog alertDialog) {
        // Same API and dark-style condition as createDialogBuilder, so only dialogs built with the
        // custom theme get the recoloured positive button.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && darkAlertStyle) {
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (!running.get()) {
                        return;
                    }

                    if (alertDialog != null) {
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(getResources().getColor(R.color.vd_photo_dialogButton));
                    }
                }
            });
        }
    }

    /**
     * Handles the still picture returned by the camera. It marks PICTURE_TAKEN and shows the tick
     * at once, then does decoding, face cropping, compression, metadata and file writes on the
     * background thread. It finishes by storing the paths in the view model and broadcasting them.
     */
    private void saveCapturedPicture(final Camera camera, final Picture picture) {
        final CameraProperties properties = camera.getProperties();
        Point size = getDisplaySize();

        // The state changes before the slow work, so frames still in the queue stop driving face
        // search or smile analysis.
        updateState(SelfieState.SELFIE_PICTURE_TAKEN);
        VDLogger.logTag("FACE_CAPTURED", "Face has been captured.");

        showTick();

        // Throws if the background thread was not started; onResumeSetup starts it before running
        // becomes true.
        backgroundHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        Bitmap imageBitmap = createPictureBitmap(properties, picture);
                        String imageFilePath = null;
                        String croppedImageFilePath = null;
                        // The returned rectangle is in the bitmap's pixel space, as the bounds
                        // checks below compare it with the bitmap's size.
                        Rect rect = ValiDas.analyzeFaceInImage(getContext(), size, getCorrectedDisplaySize(), imageBitmap);


                        // The full image is saved even when no face is found. If writing fails,
                        // imageFilePath stays null and that null is what gets stored and
                        // broadcast.
                        byte[] imageByteArray = compressJpeg(imageBitmap);
                        try {
                            imageByteArray = writeSelfieMetadata(imageByteArray, ArtifactClass.SELFIE);
                            imageFilePath = Util.saveJpgInPrivateLocation(requireActivity(), imageByteArray, "full");
                        } catch (IOException | IllegalStateException exception) {
                            Log.e(TAG, exception.getMessage(), exception);
                        }

                        if (rect != null){
                            // The crop is sized from the face width only: 1.4 times wide and 1.8
                            // times tall, centred on the face. For a 200×240 face at (400, 300),
                            // this gives 280×360 starting at (360, 240).
                            int rectHeight = (int) (rect.width() * 1.8 );
                            int rectWidth = (int) (rect.width() * 1.4 );

                            int left = rect.left - (rectWidth - rect.width()) / 2;
                            int top = rect.top - (rectHeight - rect.height()) / 2;

                            // A crop that would leave the bitmap on any side is not clamped; the
                            // full image path is reused instead.
                            if ((top + rectHeight) <= imageBitmap.getHeight()
                                    && (left + rectWidth) <= imageBitmap.getWidth()
                                    && left >= 0
                                    && top >= 0 ) {

                                Bitmap croppedBitmap = Bitmap.createBitmap(imageBitmap, left, top, rectWidth, rectHeight);

                                byte[] croppedImageByteArray = compressJpeg(croppedBitmap);

                                try {
                                    croppedImageByteArray = writeSelfieMetadata(croppedImageByteArray, ArtifactClass.SELFIE);
                                    croppedImageFilePath = Util.saveJpgInPrivateLocation(requireActivity(), croppedImageByteArray, "cropped_full");
                                } catch (IOException | IllegalStateException exception) {
                                    Log.e(TAG, exception.getMessage(), exception);
                                }
                            } else {
                                croppedImageFilePath = imageFilePath;
                            }
                        } else {
                            croppedImageFilePath = imageFilePath;
                        }

                        // The view model keeps these paths so later result and retry paths can
                        // broadcast them again.
                        viewModel.setFullImagePath(imageFilePath);
                        viewModel.setCroppedFullImagePath(croppedImageFilePath);

                        // Still on the background thread; the broadcasts go out from here.
                        finishCapture();
                    }
                });
    }

    /**
     * Frame dispatcher run on the queue's worker thread. It converts int[] pixels to NV21 bytes
     * and routes the frame to face search, the smile analyzer or the challenge analyzer according
     * to the state read once per frame.
     */
    private void analyzePreviewFrame(Picture picture) {
        if (!running.get()) {
            return;
        }

        VDLogger.log("VERIDAS", "analyzePreviewFrame: " + getSelfieState());
        // Empty pictures are skipped before any conversion.
        if (picture.isEmpty()) {
            VDLogger.log("ON_PREVIEW_FRAME", "Image bytes are null");
            return;
        }

        Resolution imageResolution = picture.getResolution();
        // Some camera paths deliver int[] pixel data; the detection code takes bytes, so those
        // frames are converted to NV21 first.
        byte[] imageByteArray = picture.getRawData() instanceof int[] ?
                toYuvBytes(picture.getRawDataAsIntArray(), imageResolution) : picture.getRawDataAsBytes();

        int imageRotation = picture.getRotation();
        Context context = getContext();
        Point correctedDisplaySize = getCorrectedDisplaySize();
        Point displaySize = getDisplaySize();
        SelfieState stateAux = getSelfieState();
        Token token = viewModel.getChallengeToken();
        // During FPS measurement each frame still goes through face search, which lets the library
        // time frames. finishedFpsCalculation then moves the state on.
        if (stateAux == SelfieState.SELFIE_CALCULATING_FPS) {
            setInstructionText(searchingFaceInstruction);
            ValiDas.searchFaceInImage(context, displaySize, correctedDisplaySize, imageByteArray,
                    imageResolution.width, imageResolution.height, imageRotation, /* ClosedFace */ false, faceTightness);


            // The front-camera constant is passed even when the back camera is in use.
            ValiDas.calculateFps(VDConstantDefinition.CameraType.FRONT_CAMERA);

        } else if (stateAux == SelfieState.SELFIE_SEARCHING_FACE) {
            // faceDetected and templateDistance are called back from the search below, so those
            // callbacks are what move the flow out of this state.
            Rect faceBoundingBox;

            // Before the device is upright, face search still runs, but the on-screen face box is
            // cleared instead of drawn.
            if (faceDetectionPending && !orientationOk) {
                if (!faceDetectionPending) {
                    return;
                }
                if (mobileOval) {
                    updateRectangle(null);
                }
                ValiDas.searchFaceInImage(context, displaySize, correctedDisplaySize, imageByteArray,
                        imageResolution.width, imageResolution.height, imageRotation, /* ClosedFace */ true, faceTightness);
            } else {
                // Once upright, or when no orientation wait applies, the returned box is drawn if
                // mobileOval is enabled.
                faceBoundingBox = ValiDas.searchFaceInImage(context, displaySize, correctedDisplaySize, imageByteArray,
                        imageResolution.width, imageResolution.height, imageRotation, /* ClosedFace */ true, faceTightness);

                VDLogger.logTag("ON_PREVIEW_FRAME", faceBoundingBox != null ? "Face detected" : "Face not detected");


                // Front camera preview is mirrored, so x is flipped across the corrected width.
                // For example, with width 1080, a box from 100 to 300 becomes 780 to 980.
                if (mobileOval) {
                    // Mirror the face box for the front camera
                    updateRectangle(  faceBoundingBox == null || backCamera  == true? faceBoundingBox : new Rect(correctedDisplaySize.x - faceBoundingBox.right, faceBoundingBox.top, correctedDisplaySize.x - faceBoundingBox.left, faceBoundingBox.bottom));
                }
                if (!faceDetectionPending) {
                    return;
                }
            }
            updateGuidance();
        } else if (stateAux == SelfieState.SELFIE_SEARCHING_SMILE) {
            // The clock is ignored while the info dialog is up or after the picture was taken.
            if (smileTimeoutEnabled && !infoDialog.isShowing() && !pictureTaken) {
                long smileElapsedMs = System.currentTimeMillis() - smileStartTime.get();
                double smileDiff = getMaxSmile() - getMinSmile();

                // Between warning and timeout, a spread above 0.168 escalates the current request.
                // For example, with a 5 s warning and a 10 s timeout, at 6 s with spread 0.2 a
                // smile request becomes "smile more".
                if (smileElapsedMs > smileWarningMs && smileElapsedMs < smileTimeoutMs && smileDiff > 0.168) {
                    SmileRequest smileRequest = getSmileRequest();
                    if (smileRequest == SmileRequest.SELFIE_SMILING_REQUEST) {
                        setSmileRequest(SmileRequest.SELFIE_SMILE_MORE);
                    } else if (smileRequest == SmileRequest.SELFIE_SERIOUS_REQUEST) {
                        setSmileRequest(SmileRequest.SELFIE_SERIOUS_MORE);
                    }
                } else if (smileElapsedMs > smileTimeoutMs || smileElapsedMs > smileWarningMs && smileDiff <= 0.168) {
                    // Failure once the timeout passes, or after the warning if the spread is still
                    // 0.168 or less. For example, at 6 s with spread 0.1 the error dialog is
                    // shown.
                    showSmileResult(false);
                }
            }

            // Smile frames are analyzed only when no orientation wait is pending or the device is
            // upright.
            if (!faceDetectionPending || orientationOk) {
                smileAnalyzer.analyzeFrame(imageByteArray, imageResolution.width, imageResolution.height, imageRotation);
            } else {
                return;
            }
        } else if (stateAux == SelfieState.SELFIE_PRE_SEARCHING_SMILE) {
            if (mobileOval) {
                updateRectangle(null);
            }
            // From here on, orientation no longer gates analysis for this run.
            faceDetectionPending = false;
            smileAnalyzer.analyzeFrame(imageByteArray, imageResolution.width, imageResolution.height, imageRotation);

        } else if (stateAux == SelfieState.SELFIE_CHALLENGE_INIT_CHALLENGE) {
            // Frames go to the challenge analyzer; its first onFaceAnalyzed call in this state
            // starts video recording.
            if (mobileOval) {
                updateRectangle(null);
            }
            faceDetectionPending = false;

            challengeAnalyzer.analyzeFrame(
                    imageByteArray, imageResolution.width, imageResolution.height, imageRotation);
        } else if (stateAux == SelfieState.SELFIE_CHALLENGE_PRE_ACTION) {
            // All actions done: finish the challenge, stop the recording with success so the video
            // is broadcast, and show the tick.
            if (challengeActionIndex >= token.getChallenge().getActions().length) {

                updateState(SelfieState.SELFIE_CHALLENGE_FINISHED);
                endChallengeVideo( /* Success */ true);
                hideCountdown();
                showTick();
                return;
            }
            // Prepares the UI for the current action: step counter, help animation and text, and a
            // tinted arrow for the action's direction.
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  updateCountdown(CountdownState.COUNTDOWN_INVISIBLE);
                                  hideCountdown();
                                  arrowContainer.setVisibility(View.VISIBLE);
                                  // The step number is one-based: index 0 of 3 actions shows as
                                  // step 1 of 3.
                                  ngasStepText.setText(String.format(getContext().getString(R.string.vd_photo_ngas_step_number), challengeActionIndex + 1, token.getChallenge().getActions().length));
                                  ngasStepText.setVisibility(View.VISIBLE);
                                  // Runs before setInstructionText below, so currentInstruction
                                  // already holds this action's help text when it is shown.
                                  updateHelpGif();
                                  orientationGuideImage.setVisibility(View.INVISIBLE);
                                  setInstructionText(currentInstruction);


                                  // Each direction rotates its own arrow view and tints it by
                                  // multiplying with the configured colour. An unknown direction
                                  // shows the container with no arrow prepared.
                                  switch (token.getChallenge().getActions()[challengeActionIndex].getParameters().getDirection()) {
                                      case "left":
                                          arrowLeft.setRotation(0);
                                          arrowLeft.setColorFilter(arrowColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                                          return;
                                      case "right":
                                          arrowRight.setRotation(180);
                                          arrowRight.setColorFilter(arrowColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                                          return;
                                      case "bottom":
                                          arrowBottom.setRotation(270);
                                          arrowBottom.setColorFilter(arrowColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                                          return;
                                      case "top":
                                          arrowTop.setRotation(90);
                                          arrowTop.setColorFilter(arrowColor, android.graphics.PorterDuff.Mode.MULTIPLY);
                                          return;
                                      default:
                                          return;
                                  }

                              }
                          }

            );
            // The state is switched right away on the frame thread, possibly before the UI
            // runnable above has run, so the next frame already goes to the challenge analyzer.
            updateState(SelfieState.SELFIE_CHALLENGE_ACTION);
        } else if (stateAux == SelfieState.SELFIE_CHALLENGE_ACTION) {

            // onFaceAnalyzed judges each frame against the current action and moves the index or
            // fails the challenge.
            challengeAnalyzer.analyzeFrame(
                    imageByteArray, imageResolution.width, imageResolution.height, imageRotation);
        } else if (stateAux == SelfieState.SELFIE_CHALLENGE_FINISHED) {
            // Finished state only logs; frames are otherwise ignored until the fragment is closed
            // or paused.
            VDLogger.log("VERIDAS", "Start video: " + videoStartTime + ", Start movement: " + token.getChallenge().getActions()[0].getChallengeStartDetectionTime());


        }
    }

    /**
     * Moves the countdown on the UI thread. A number is shown only when it is lower than what is
     * showing, and the animation plays only on a change while searching for the face.
     * currentCountdown is overwritten with the request at the end, even when nothing was shown.
     */
    private void updateCountdown(final CountdownState state) {
        if (!running.get()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SelfieState stateAux = getSelfieState();

                // The state is read inside the runnable, so it reflects the moment the UI thread
                // runs it, not the moment of the request.
                switch (state) {
                    case COUNTDOWN_MIDDLE_DISTANCE:
                        // "3" is shown only if neither "2" nor "1" is showing. For example, FAR
                        // after VERY_CLOSE leaves "1" on screen.
                        if ((currentCountdown != state) && (currentCountdown != CountdownState.COUNTDOWN_CLOSE) && (currentCountdown != CountdownState.COUNTDOWN_ALMOST) && stateAux == SelfieState.SELFIE_SEARCHING_FACE) {
                            animateCountdown();
                            setCountdownText("3");
                            orientationGuideImage.setVisibility(View.INVISIBLE);
                            smileImage.setVisibility(View.INVISIBLE);
                            updateCountdownLayout();
                            faceShapeView.updateShape(faceOkColor, faceRect, displayLength);

                        }
                        break;
                    case COUNTDOWN_CLOSE:
                        // "2" is skipped while "1" is showing.
                        if ((currentCountdown != state) && (currentCountdown != CountdownState.COUNTDOWN_ALMOST) && stateAux == SelfieState.SELFIE_SEARCHING_FACE) {
                            animateCountdown();
                            setCountdownText("2");
                            orientationGuideImage.setVisibility(View.INVISIBLE);
                            faceShapeView.updateShape(faceOkColor, faceRect, displayLength);
                        }
                        break;
                    case COUNTDOWN_ALMOST:
                        // "1" always refreshes the oval and text; only the animation depends on
                        // the previous state.
                        faceShapeView.updateShape(faceOkColor, faceRect, displayLength);
                        setCountdownText("1");
                        orientationGuideImage.setVisibility(View.INVISIBLE);
                        if ((currentCountdown != state) && stateAux == SelfieState.SELFIE_SEARCHING_FACE) {
                            animateCountdown();
                        }
                        break;
                    // Animations are cleared only on a change to invisible, so repeated hide
                    // requests cost nothing extra.
                    case COUNTDOWN_INVISIBLE:
                        hideCountdown();
                        if (currentCountdown != state) {
                            clearCountdownAnimation();
                        }
                        break;
                    default:
                        break;
                }

                // Recorded unconditionally; the next request compares against this value, not
                // against what is on screen.
                currentCountdown = state;
            }
        });
    }

    /**
     * Failure outcome on the UI thread. It stops recording without success, hides guidance, and
     * either offers a retry dialog or reports the stored photo as the result. withImages is passed
     * to the dialog as given.
     */
    private void showSmileResult(final Boolean withImages) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops any recording first, even if the info dialog below causes an early return.
                endChallengeVideo(false);
                instructionContainer.setVisibility(View.INVISIBLE);
                orientationGuideImage.setVisibility(View.INVISIBLE);
                arrowBottom.setVisibility(View.INVISIBLE);
                arrowTop.setVisibility(View.INVISIBLE);
                arrowRight.setVisibility(View.INVISIBLE);
                arrowLeft.setVisibility(View.INVISIBLE);

                // Nothing more happens while the info dialog is showing; the state is left as it
                // is.
                if (infoDialog.isShowing()) {
                    return;
                }

                Configuration configuration = getConfiguration();
                final SelfieErrorDialog selfieErrorDialog;

                // Setting WAITING_FOR_CONFIRMATION makes analyzePreviewFrame ignore frames while
                // the dialog is up.
                updateState(SelfieState.SELFIE_WAITING_FOR_CONFIRMATION);
                selfieErrorDialog = new SelfieErrorDialog(getContext(), withImages, configuration);
                selfieErrorDialog.setButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry resets the oval, challenge actions and guidance views, then
                        // restarts the camera. The camera listener's onStarted then runs the flow
                        // again from onCameraReady.
                        if (retryEnabled){
                            faceShapeView.updateShape(Color.WHITE, faceRect, displayLength);
                            resetChallengeActions();
                            hideCountdown();
                            instructionText.setText(HtmlCompat.fromHtml(currentInstruction, HtmlCompat.FROM_HTML_MODE_LEGACY));
                            instructionContainer.setVisibility(View.VISIBLE);
                            helpGifView.setVisibility(View.GONE);
                            ngasStepText.setVisibility(View.GONE);
                            arrowContainer.setVisibility(View.GONE);
                            // Max 0 and min 1 make the spread start at −1, so the extremes must be
                            // rebuilt before a picture can trigger.
                            setMaxSmile(0);
                            setMinSmile(1);
                            VDLogger.logTag ("ERROR","Smile not detected error. Restart.");
                            selfieErrorDialog.dismiss();
                            restartCamera();
                        }
                        else {
                            // Without retry, the stored full-picture paths are reported; these are
                            // null if no still picture was saved in this run.
                            SelfieCaptureFragment.this.broadcastPhotoCaptured(viewModel.getFullImagePath(), viewModel.getCroppedFullImagePath());
                            SelfieCaptureFragment.this.broadcastFinished(true);
                        }
                    }
                });
                // When the final tutorial alert is disabled, the dialog is built but never shown,
                // and the result is reported at once.
                if (finalTutorialAlertShow) {
                    selfieErrorDialog.show();
                }
                else {
                    SelfieCaptureFragment.this.broadcastPhotoCaptured(viewModel.getFullImagePath(), viewModel.getCroppedFullImagePath());
                    SelfieCaptureFragment.this.broadcastFinished(true);
                }


            }
        });
    }

    /**
     * Glare reports are not used by this screen.
     */
    @Override
    public void brightDetected(List<Rect> glarePos) {

    }

    /**
     * Decodes a challenge token into the view model. Null or empty input leaves both token fields
     * unchanged. The raw string is stored before decoding, so a decode failure leaves the new
     * string next to the previous token.
     */
    private void parseChallengeToken(String jws) {
        try {
            if (!TextUtils.isEmpty(jws)) {
                viewModel.setChallengeJWSToken(jws);
                Token token = Token.getTokenFromJWS(jws);
                viewModel.setChallengeToken(token);
            }
        } catch (Exception exception) {
            VDLogger.logTag("ERROR",getString(R.string.vd_photo_error_cant_decode_token));
        }
    }

    /**
     * Sent after a successful challenge recording, and by finishCapture with both extras null for
     * a live photo that has a challenge token.
     */
    private void broadcastChallengeCaptured(String videoPath, String captions) {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieFragment.challengeCaptured");
        intent.putExtra("com.talbetro.selfieCapture.selfieFragment.challengeCaptured.video", videoPath);
        intent.putExtra("com.talbetro.selfieCapture.selfieFragment.challengeCaptured.vtt", captions);
        sendBroadcastIntent(intent);
    }

    /**
     * The boolean extra uses the same key as the action; false means the user or a denied
     * permission ended capture.
     */
    private void broadcastFinished(boolean success) {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieFragment.finished");
        intent.putExtra("com.talbetro.selfieCapture.selfieFragment.finished", success);
        sendBroadcastIntent(intent);
    }


    /**
     * Converts packed ARGB pixels into NV21: a full-resolution Y plane followed by interleaved V
     * and U at a quarter of the resolution. For example, pure white (255, 255, 255) gives Y 235
     * and U = V = 128.
     */
    private void convertArgbToYuv(byte[] yuv, int[] argb, int width, int height) {
        final int bitsPerPixel = 8;
        final int plane = width * height;
        int yIndex = 0;
        // Chroma starts right after the width × height luma bytes.
        int uvIndex = plane;
        int index = 0;
        int r;
        int g;
        int b;
        int y;
        int u;
        int v;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // Alpha is dropped; only the three colour bytes are used.
                r = (argb[index] & 0xff0000) >> (bitsPerPixel * 2);
                g = (argb[index] & 0xff00) >> (bitsPerPixel * 1);
                b = (argb[index] & 0xff) >> (bitsPerPixel * 0);

                // well known RGB to YUV algorithm
                y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                // The integer coefficients are scaled by 256, and the +128 rounds before the shift
                // by 8.
                u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;

                // NV21 has a plane of Y and interleaved planes of VU each
                // sampled by a factor of 2
                // meaning for every 4 Y pixels there are 1 V and 1 U. Note the
                // sampling is every other
                // pixel AND every other scanline.
                // ---Y---
                yuv[yIndex++] = (byte) ((y < 0) ? 0 : ((y > 255) ? 255 : y));
                // Chroma is written only for even rows and even pixel indexes, and never past the
                // array end, so there is one V/U pair per 2×2 block.
                if ((j % 2 == 0) && (index % 2 == 0) && (uvIndex < yuv.length)) {
                    // ---V---
                    yuv[uvIndex++] = (byte) ((v < 0) ? 0 : ((v > 255) ? 255 : v));
                    // ---U---
                    yuv[uvIndex++] = (byte) ((u < 0) ? 0 : ((u > 255) ? 255 : u));
                }

                index++;
            }
        }
    }


    /**
     * Strict comparison: a difference exactly equal to the tolerance is not near.
     */
    private boolean isNear(float a, float b, float tolerance) {
        return (Math.abs(a - b) < tolerance);
    }

    /**
     * The quality factor is 70 when medium quality is configured and 85 otherwise.
     */
    private byte[] compressJpeg(Bitmap bitmap) {
        int qualityFactor = mediumQuality ? 70 : 85;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, qualityFactor, stream);
        return stream.toByteArray();
    }

    /**
     * Appends a SHA-256 digest (32 bytes) after the last JPEG byte. The digest is taken over the
     * artifact class name, not the image, so it is the same for every image of a class.
     */
    private byte[] appendIntegrityHash(byte[] buffer, ArtifactClass artifactClass) {
        //sha-256 HASH
        byte[] hashBuffer = IntegrityCalculation.Companion.hashString(artifactClass.getClassName().getBytes(), "SHA-256");
        // The result is the original bytes followed by the digest, with nothing removed.
        byte[] combinedBuffer = new byte[buffer.length + hashBuffer.length];

        System.arraycopy(buffer, 0, combinedBuffer, 0, buffer.length);
        System.arraycopy(hashBuffer, 0, combinedBuffer, buffer.length, hashBuffer.length);

        return combinedBuffer;
    }

    /**
     * NV21 needs 1.5 bytes per pixel; for example, 640×480 gives 460800 bytes.
     */
    private byte[] toYuvBytes(int[] argb, Resolution resolution) {
        int width = resolution.width;
        int height = resolution.height;
        // Integer arithmetic: with odd dimensions the product rounds down.
        byte[] yuv = new byte[width * height * 3 / 2];
        convertArgbToYuv(yuv, argb, width, height);
        return yuv;
    }

    /**
     * Element-wise mean of the stored 3×3 matrices. An empty list would give 0/0, which is NaN in
     * float; the only caller adds a sample first.
     */
    private float[] averageMatrix(List<float[]> orientationHistory) {
        float[] average = new float[9];

        for (float[] m : orientationHistory) {
            for (int i = 0; i < 9; i++) {
                average[i] += m[i];
            }
        }

        // Division by the list size, so it averages over up to 200 samples.
        for (int i = 0; i < 9; i++) {
            average[i] /= orientationHistory.size();
        }

        return average;
    }

    /**
     * Camera FPS ranges are in thousandths of a frame per second. Only fixed ranges (min equal to
     * max) are considered, and the one closest to 10 fps wins, with 30 fps as the default.
     */
    private int selectFrameRate(List<int[]> supportedFpsRanges) {
        // 10000 here means 10 fps in the camera's range units.
        final int targetFps = 10000;

        int chosenFps = 30000;

        // For example, fixed ranges of 15000 and 30000 give 15 fps. If no range is fixed, the
        // result is 30. On a tie the earlier range is kept, because the comparison is strict.
        for (final int[] fpsRange : supportedFpsRanges) {
            if (fpsRange[0] == fpsRange[1]) {
                if (Math.abs(fpsRange[0] - targetFps) < Math.abs(chosenFps - targetFps)) {
                    chosenFps = fpsRange[0];
                }
            }
        }

        // Converts back to whole frames per second for MediaRecorder.
        return chosenFps / 1000;
    }

    /**
     * Tells the host a challenge attempt failed and is being repeated.
     */
    private void broadcastChallengeRepeated() {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieFragment.challengeRepeated");
        sendBroadcastIntent(intent);
    }

    /**
     * Runs on the camera callback; the analysis work happens on the frame queue's own thread.
     */
    private void onPreviewFrame(Camera camera, Picture picture) {
        frameQueue.push(picture);
    }

    /**
     * All three views get the same digit so a layout switch between portrait and landscape shows
     * the current number.
     */
    private void setCountdownText(final String s) {
        countdownCenterText.setText(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY));
        countdownLeftText.setText(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY));
        countdownRightText.setText(HtmlCompat.fromHtml(s, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }

    /**
     * Reports the saved preview frame and its face crop; used for live photos without a challenge
     * token.
     */
    private void broadcastFrameCaptured(String frameImageFilePath, String croppedFrameImageFilePath) {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieFragment.frameCaptured");
        intent.putExtra("com.talbetro.selfieCapture.selfieFragment.frameCaptured.selfie", frameImageFilePath);
        intent.putExtra("com.talbetro.selfieCapture.selfieFragment.frameCaptured.face", croppedFrameImageFilePath);
        sendBroadcastIntent(intent);
    }

    /**
     * Ends a challenge recording on success, or just stops the recorder on failure. On success,
     * the frame saved in PRE_SEARCHING_SMILE is what gets reported as the photo, not a still
     * picture.
     */
    private void endChallengeVideo(boolean success) {

        VDLogger.log("VIDEO", "endChallengeVideoCapture. Success: " + success);

        // Without a camera there is nothing to stop and nothing is broadcast.
        if (camera == null) {
            return;
        }
        // Hides the instruction text; getActivity is checked because this can run after detach.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    instructionText.setVisibility(View.INVISIBLE);
                }
        }
        });
        // Success with no recording running reports only the frame photo.
        if (success) {
            // Any recording stops first; the video is reported only if its file exists, which is
            // why loadConfiguration deletes the placeholder file.
            if (!camera.isRecording()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waitDialog.isShowing()) {
                            waitDialog.dismiss();
                        }
                        broadcastPhotoCaptured(viewModel.getFrameImagePath(), viewModel.getCroppedFrameImagePath());
                        if (!showSelfieResult){
                            broadcastFinished( /* Finished */ true);
                        }
                    }
                });
            } else {
                // The callback runs once the recorder has stopped, so the file check below sees
                // the finished video.
                camera.stopMediaRecorder(new CameraAction() {
                    @Override
                    public void execute(final boolean success) {
                        File videoFile = new File(viewModel.getChallengeVideoPath());
                        if (videoFile.exists()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (waitDialog.isShowing()) {
                                        waitDialog.dismiss();
                                    }
                                    // The token is encoded into a captions string sent alongside
                                    // the video path.
                                    broadcastChallengeCaptured(viewModel.getChallengeVideoPath(), ChallengeTokenEncoder.encode(viewModel.getChallengeToken()));
                                    broadcastPhotoCaptured(viewModel.getFrameImagePath(), viewModel.getCroppedFrameImagePath());
                                    if (!showSelfieResult) {
                                        broadcastFinished( /* Finished */ true);
                                    }
                                }
                            });
                        } else {
                            Log.e(TAG, "Video file %s does not exist.", viewModel.getChallengeVideoPath());
                        }
                    }
                });
            }
        } else {
            // Failure path: only stops the recorder and closes the wait dialog, with no broadcast.
            camera.stopMediaRecorder(new CameraAction() {
                @Override
                public void execute(final boolean success) {
                    if (waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Returns false when the device has no sensor of this type or registration fails;
     * onResumeSetup uses the results to decide whether orientation gating is possible.
     */
    private boolean registerSensor(int sensorType) {
        Sensor sensor = sensorManager.getDefaultSensor(sensorType);
        if (sensor != null) {
            // UI rate is enough for tilt guidance and keeps event traffic low.
            return sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
        return false;
    }

    /**
     * Adds the integrity digest, then the EXIF metadata with the version string and the
     * selfie-alive flag.
     */
    private byte[] writeSelfieMetadata(byte[] buffer, ArtifactClass artifactClass) {
        try {
            // The digest goes in before the metadata write, so the metadata writer receives the
            // image with its trailing digest.
            byte[] hashedBuffer = appendIntegrityHash(buffer, artifactClass);
            return ExifMetadataIO.writePhotoSelfieCaptureMetadata(requireContext(), "3.6.5", hashedBuffer, selfieAlive);
        } catch (IllegalStateException exception) {
            Log.e(TAG, exception.getMessage(), exception);
            // If the fragment is detached (requireContext throws), the original bytes are returned
            // without digest or metadata.
            return buffer;
        }
    }

    /**
     * Loads the current action's help text and GIF. currentInstruction is set on the calling
     * thread before the UI work is posted, so callers can use it right after this returns.
     */
    private void updateHelpGif() {
        if (!running.get()) {
            return;
        }

        // Throws if there is no challenge token or the index is past the last action; callers use
        // it only during a challenge before the end check passes.
        final Action action = viewModel.getChallengeToken().getChallenge().getActions()[challengeActionIndex];
        Configuration configuration = getConfiguration();
        currentInstruction = action.getHelpText(getContext(), configuration);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int helpAnimation = action.getHelpAnimation();
                // A resource id of 0 means the action has no animation; that, or disabled GIFs,
                // hides the view.
                if (helpAnimation != 0 && gifHelpEnabled) {
                    // Memory is cleared and disk caching is off, so each action loads its GIF
                    // fresh.
                    Glide.get(getContext()).clearMemory();
                    Glide.with(getActivity()).asGif().load(helpAnimation)
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .listener(new RequestListener<GifDrawable>() {
                                @Override
                                public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target,
                                                               DataSource dataSource, boolean isFirstResource) {
                                    resource.setVisible(true, true);
                                    // Plays the animation once instead of looping.
                                    resource.setLoopCount(1);
                                    return false;
                                }

                                @Override
                                protected void finalize() throws Throwable {
                                    super.finalize();
                                }

                                // On failure the view is hidden. Returning false lets Glide
                                // continue its normal error handling.
                                public boolean onLoadFailed(GlideException exception, Object model, Target<GifDrawable> target,
                                                            boolean isFirstResource) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            helpGifView.setVisibility(View.GONE);
                                        }
                                    });
                                    return false;
                                }
                            }).into(helpGifView);
                    // Made visible straight away, before the GIF has loaded.
                    helpGifView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the layout space, unlike the GONE used on load failure.
                    helpGifView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Text is parsed as legacy HTML, so configured strings may carry markup.
     */
    private void setInstructionText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                instructionText.setVisibility(View.VISIBLE);
                instructionText.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            }
        });
    }

    /**
     * Reports a photo and its face crop; callers pass either the full picture paths or the frame
     * paths.
     */
    private void broadcastPhotoCaptured(String imageFilePath, String croppedImageFilePath) {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieFragment.photoCaptured");
        intent.putExtra("com.talbetro.selfieCapture.selfieFragment.photoCaptured.selfie", imageFilePath);
        intent.putExtra("com.talbetro.selfieCapture.selfieFragment.photoCaptured.face", croppedImageFilePath);
        sendBroadcastIntent(intent);
    }

    /**
     * Called on the background thread after the still picture is saved. With live photo, it first
     * reports the frame (no challenge) or an empty challenge event (with a token), then the
     * picture.
     */
    private void finishCapture() {
        if (livePhotoEnabled) {
            if (viewModel.getChallengeToken() == null) {
                broadcastFrameCaptured(viewModel.getFrameImagePath(), viewModel.getCroppedFrameImagePath());
            } else {
                broadcastChallengeCaptured(null, null);
            }
        }
        // A null path here means the save failed, and null is what is broadcast.
        broadcastPhotoCaptured(viewModel.getFullImagePath(), viewModel.getCroppedFullImagePath());
        if (!showSelfieResult) {
            broadcastFinished(true);
        }
    }

    /**
     * Empties the samples and starts the next write at slot 0.
     */
    private void clearOrientationHistory() {
        orientationHistory.clear();
        historyIndex = 0;
    }

    /**
     * Clearing is needed because the alpha animation fills after it ends and would otherwise keep
     * affecting the views.
     */
    private void clearCountdownAnimation() {
        countdownCenterText.clearAnimation();
        countdownLeftText.clearAnimation();
        countdownRightText.clearAnimation();
    }

    /**
     * Sizes the face oval from the display and places it in the centre of the corrected display.
     * It also positions the close button, the logo and the instruction margins, and chooses
     * whether the translucent layer is shown.
     */
    private void layoutFaceOval() {
        Point correctedDisplaySize = getCorrectedDisplaySize();
        Point displaySize = getDisplaySize();
        int width = displaySize.x;
        int height = displaySize.y;
        // Half the difference between corrected and visible size offsets the oval into the
        // enlarged root layout set up by updateOverlayLayout.
        float heightDiff = correctedDisplaySize.y - height;
        float widthDiff = correctedDisplaySize.x - width;
        float offsetY = heightDiff / 2.0F;
        float offsetX = widthDiff / 2.0F;
        int centerX = width / 2;
        int centerY = height / 2;
        overlayRatio = 0.8F;
        int unit;
        int units;
        // Portrait: oval width is 4/6 of the display width. Landscape: 3/9 of the height. Oval
        // height is width / 0.8 in both cases.
        if (landscape) {
            displayLength = height;
            unit = height / 9;
            units = 3;
        } else {
            displayLength = width;
            unit = width / 6;
            units = 4;
        }
        // Example, portrait 1080×1920 with corrected 1080×2160: unit 180, oval 720×900, offsetY
        // 120, left 180, top 120 + 960 − 450 = 630.
        int ovalWidth = unit * units;
        int ovalHeight = (int) (ovalWidth / 0.8F);
        int halfOvalHeight = ovalHeight / 2;
        // The integer division by 2 can lose a pixel for odd sizes.
        int left = (int) offsetX + centerX - ovalWidth / 2;
        int top = (int) offsetY + centerY - halfOvalHeight;
        // Shared with every updateShape call and with the translucent layer's cutout.
        faceRect = new Rect(left, top, ovalWidth + left, ovalHeight + top);
        // Runs on every parameter change, since this method is called from onParametersChanged.
        if (closeButtonEnabled) {
            addCloseButton(width);
        }
        if (fixedOvalEnabled) {
            faceShapeView.updateShape(Color.WHITE, faceRect, displayLength);
            faceShapeView.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) instructionContainer.getLayoutParams();
        int correctedWidth = correctedDisplaySize.x;
        int displayWidth = displaySize.x;
        // When the corrected layout is wider than the screen, the logo and instruction margins are
        // shifted in by half the extra width, plus 25 px.
        if (correctedWidth > displayWidth) {
            veridasLogoLayout.setX((correctedWidth - displayWidth) / 2 + 25.0F);
            veridasLogoLayout.setY(25.0F);
            if (instructionContainer != null) {
                int margin = (int) ((correctedDisplaySize.x - displaySize.x) / 2 + 25.0F);
                layoutParams.setMargins(margin, 0, margin, getNavBarHeight());
                instructionContainer.setLayoutParams(layoutParams);
            }
        } else {
            veridasLogoLayout.setX(25.0F);
            veridasLogoLayout.setY(25.0F);
            layoutParams.setMargins(layoutParams.leftMargin, 0, layoutParams.rightMargin, getNavBarHeight());
        }
        // With no orientation wait, opacity is switched off for good and a fixed oval gets its
        // cutout at once. With the wait pending and opacity on, the layer is shown and
        // updateGuidance adjusts it later.
        if (!faceDetectionPending) {
            orientationOpacityEnabled = false;
            if (!fixedOvalEnabled) {
                return;
            }
            translucentLayer.setReferenceRect(faceRect);
        } else if (!orientationOpacityEnabled) {
            return;
        }
        translucentLayer.setVisibility(View.VISIBLE);
    }

    /**
     * API levels above KITKAT_WATCH (20) with the dark style get the custom dialog theme.
     */
    private AlertDialog.Builder createDialogBuilder() {
        Context context = requireContext();
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && darkAlertStyle ? new AlertDialog.Builder(context, R.style.VeridasDialog)
                : new AlertDialog.Builder(context);
    }

    /**
     * Not cancelable, so the user must press the positive button, which is what moves capture to
     * FPS calculation.
     */
    private AlertDialog createInfoDialog() {
        AlertDialog.Builder builder = createDialogBuilder();
        builder.setMessage(HtmlCompat.fromHtml(infoAlertText, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setTitle(HtmlCompat.fromHtml(infoAlertTitle, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    // Runs on the UI thread; frames queued from then on start the FPS phase.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        updateState(SelfieState.SELFIE_CALCULATING_FPS);
                    }
                });
        // The style listener is attached before the dialog is first shown.
        AlertDialog dialog = builder.create();
        applyDialogStyle(dialog);
        return dialog;
    }

    /**
     * Reads every setting into fields, reserves the challenge video path, registers listeners and
     * builds the info dialog. onCreateView reads several of these fields, so it depends on this
     * having run first.
     */
    private void loadConfiguration() {
        VDPhotoSelfieConfiguration configuration = getConfiguration();
        // A missing property or a bad colour aborts the rest of this block, so later fields keep
        // their defaults. Keep the order in mind when adding keys: the colours come last, so a
        // bad one leaves no other setting unread.
        try {
            bringCloserText = configuration.getString("bringcloserfacetext");
            centerFaceText = configuration.getString("centerfacetext");
            closeButtonImageName = configuration.getString("closebuttonimage");
            faceTightness = configuration.getString("facetightness");
            closeButtonEnabled = configuration.getBoolean("closebutton");
            // Only the literal "undefined" means no custom close-button image.
            hasCloseButtonImage = !configuration.getString("closebuttonimage").equals("undefined");
            fixedOvalConfig = configuration.getBoolean("fixedoval");
            livePhotoEnabled = configuration.getBoolean("livephoto");
            orientationOpacityConfig = configuration.getBoolean("orientationopacity");
            smileTimeoutEnabled = configuration.getBoolean("smiletimeout");
            infoAlertText = configuration.getString("infoalert");
            infoAlertTitle = configuration.getString("infoalerttitle");
            // Any facing value other than "back" (ignoring case) uses the front camera.
            backCamera = configuration.getString("facing").equalsIgnoreCase("back");
            faceShapeOval = configuration.getBoolean("faceshapeoval");
            mediumQuality = configuration.getString("qualitylevel").equalsIgnoreCase("medium");
            mobileOval = configuration.getBoolean("mobileoval");
            // Any alert style other than "white" counts as dark.
            darkAlertStyle = !configuration.getString("alertstyle").equalsIgnoreCase("white");
            smartSelfieEnabled = configuration.getBoolean("smartselfie");
            jwsToken = configuration.getString("jws_token");
            megapixels = configuration.getDouble("megapixels");
            permissionRefusedText = configuration.getString("permissionrefused");
            permissionRefusedTitle = configuration.getString("permissionrefusedtitle");
            positiveButtonText = configuration.getString("positivebuttontext");
            infoAlertShow = configuration.getBoolean("infoalertshow");
            showSelfieResult = configuration.getBoolean("showselfie");
            arrowsEnabled = configuration.getBoolean("selfiealive_show_arrows");
            gifHelpEnabled = configuration.getBoolean("selfiealive_show_gif");
            smileMoreSeriousText = configuration.getString("smilerequestmoreserious");
            smileMoreSmileText = configuration.getString("smilerequestmoresmile");
            smileSeriousText = configuration.getString("smilerequestserious");
            // The value is discarded; the call matters only in that a missing key throws and stops
            // the remaining reads.
            configuration.getString("smilerequestseriousimage");
            smileSmilingText = configuration.getString("smilerequestsmile");
            configuration.getString("smilerequestsmileimage");
            // Multiplied as long, so large second values do not overflow int.
            smileTimeoutMs = configuration.getLong("smiletimeoutseconds") * 1000L;
            smileWarningMs = configuration.getLong("smilewarningseconds") * 1000L;
            videoQuality = configuration.getString("videoquality");
            retryEnabled = configuration.getBoolean("allowchallengeretry");
            debugModeEnabled = configuration.getBoolean("debugmodeenabled");
            searchingFaceInstruction = configuration.getString("searchingfacestepinstruction");
            tickEnabled = configuration.getBoolean("tickshow");
            ngasFirstMovementTimeout = configuration.getInteger("ngas_firstmovement_timeout");
            ngasTimeout = configuration.getInteger("ngastimeout");
            finalTutorialAlertShow = configuration.getBoolean("finaltutorialalertshow");
            deviceIncorrectPositionText = configuration.getString("deviceincorrectposition");
            veridasLogoEnabled = configuration.getBoolean("veridaslogoshow");
            // Either of the two selfie-alive modes enables analyzers and the metadata flag.
            selfieAlive = configuration.isSelfieAlive() || configuration.isSelfieAlivePro();
            faceNotCenteredColor = configuration.getColor("facedetectednotcenteredcolor");
            faceOkColor = configuration.getColor("facedetectedokcolor");
            infoBackgroundColor = configuration.getColor("informativetextbackgroundcolor");
            infoTextColor = configuration.getColor("informativetextcolor");
            mobileOvalColor = configuration.getColor("mobileovalcolor");
            arrowColor = configuration.getColor("selfiealive_arrow_color");
            tickCircleColor = configuration.getColor("tickcirclecolor");
            tickColor = configuration.getColor("tickcolor");
        } catch (PropertyNameNotFoundException | IllegalColorValueException exception) {
            Log.e(TAG, exception.getMessage(), exception);
        }
        try {
            // Reserve the video path and remove the placeholder file
            String videoPath = Util.saveMp4InPrivateLocation(requireActivity(), new byte[0], "challenge");
            // The path is kept after the file is deleted. endChallengeVideo can then use the
            // file's existence as proof that recording produced output.
            viewModel.setChallengeVideoPath(videoPath);
            Util.deleteRecursive(new File(videoPath));
        } catch (IOException | IllegalStateException exception) {
            Log.e(TAG, exception.getMessage(), exception);
        }
        // Permission results are logged through this listener; onDestroyCleanup removes it.
        addCapturePermissionListener(capturePermissionListener);
        ValiDas.setDelegate(this);
        // Orientation is read once here; onConfigurationChanged does not update it.
        landscape = ValiDas.getDisplayOrientation() == DisplayOrientation.LANDSCAPE;
        if (backCamera) {
            frontFacing = false;
        }
        // Built after the texts are read, since its message, title and button text come from them.
        infoDialog = createInfoDialog();
        // Null or empty token text leaves the view model without a challenge token, so capture
        // runs the smile path.
        parseChallengeToken(jwsToken);
    }

    /**
     * Averages the stored matrices and returns atan2(−R[2], −R[5]) in radians; the caller converts
     * to degrees and adds 180.
     */
    private float computeRollAngle() {
        float[] average = averageMatrix(orientationHistory);
        return (float) Math.atan2(-average[2], -average[5]);
    }

    /**
     * Pause teardown. running is cleared first so callbacks from other threads stop touching
     * views. Then recording, the frame queue, the wait dialog, the background thread and the
     * sensors are stopped.
     */
    private void onPauseCleanup() {
        running.set(false);
        // Any recording is stopped without success, so no video is broadcast from a paused screen.
        endChallengeVideo(false);
        // The state is then set to released and queued frames are dropped, so a resumed screen
        // starts from fresh frames.
        frameQueue.stop();
        updateState(SelfieState.SELFIE_CAMERA_RELEASED);
        VDLogger.logTag("ON_PAUSE", String.format("On paused called in: %s", TAG));
        frameQueue.clear();
        if (frameQueue.isRunning()) {
            frameQueue.stop();
        }
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        updateRectangle(null);
        // Removes pending saves and waits for the current one, so no background work outlives the
        // pause.
        stopBackgroundThread();
        sensorManager.unregisterListener(this);
    }

    /**
     * Makes the root layout the size of the corrected display and pulls it back with negative
     * margins, so its centre matches the visible screen.
     */
    private void updateOverlayLayout() {
        Point displaySize = getDisplaySize();
        Point correctedDisplaySize = getCorrectedDisplaySize();
        // For example, display 1080×1920 with corrected 1080×2160 gives marginX 0 and marginY 120.
        int marginX = (correctedDisplaySize.x - displaySize.x) / 2;
        int marginY = (correctedDisplaySize.y - displaySize.y) / 2;
        // The layout is 1080×2160 in that example, with −120 top and bottom margins so 120 px
        // spill off each edge.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(correctedDisplaySize.x, correctedDisplaySize.y);
        int negativeMarginX = -marginX;
        int negativeMarginY = -marginY;
        params.setMargins(negativeMarginX, negativeMarginY, negativeMarginX, negativeMarginY);
        rootLayout.setLayoutParams(params);
        rootLayout.requestLayout();
        // Padding by the same margins keeps the instruction text inside the visible area.
        instructionText.setPadding(marginX, marginY, marginX, marginY);
    }

    /**
     * Without a token there is nothing to reset; otherwise every action's parameters are reset for
     * a new run.
     */
    private void resetChallengeActions() {
        if (viewModel.getChallengeToken() != null) {
            Action[] actions = viewModel.getChallengeToken().getChallenge().getActions();
            for (Action action : actions) {
                action.resetParameters();
            }
        }
    }

    /**
     * Finds the three countdown views and makes them white. In landscape the side views are inset
     * by 1/11 of the display width plus half their own width.
     */
    private void setupCountdownViews() {
        int margin = getDisplaySize().x / 11;
        countdownLeftText = rootLayout.findViewById(R.id.landscape_countdown_text_view_left);
        countdownLeftText.setTextColor(Color.WHITE);
        countdownRightText = rootLayout.findViewById(R.id.vd_photo_landscape_countdown_text_view_right);
        countdownRightText.setTextColor(Color.WHITE);
        countdownCenterText = rootLayout.findViewById(R.id.vd_photo_countdown_text_view);
        countdownCenterText.setTextColor(Color.WHITE);
        // getWidth is whatever the view measures at this point, so before the first layout the
        // inset is just the 1/11 margin.
        if (landscape) {
            int sideMargin = margin + countdownLeftText.getWidth() / 2;
            ((ViewGroup.MarginLayoutParams) countdownLeftText.getLayoutParams()).setMargins(sideMargin, 0, 0, 0);
            ((ViewGroup.MarginLayoutParams) countdownRightText.getLayoutParams()).setMargins(0, 0, sideMargin, 0);
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) countdownCenterText.getLayoutParams();
        // An anchor of 0 removes the bottom alignment rule.
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        // CENTER_VERTICAL is a boolean rule, so any non-zero subject, here the oval's id, turns it
        // on and centres the text vertically in the parent.
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, R.id.vd_photo_face_oval);
        countdownCenterText.setLayoutParams(layoutParams);
    }

    /**
     * Stores a copy of the current rotation matrix in the ring of samples.
     */
    private void addOrientationSample() {
        float[] sample = rotationMatrix.clone();
        // Ring buffer of the last 200 rotation matrices
        if (orientationHistory.size() == 200) {
            orientationHistory.remove(historyIndex);
        }
        orientationHistory.add(historyIndex++, sample);
        // Wraps the index, so the slot after 199 is 0.
        historyIndex %= 200;
    }

    /**
     * Hides the digits without clearing animations; updateCountdown clears those when switching to
     * invisible.
     */
    private void hideCountdown() {
        countdownCenterText.setVisibility(View.INVISIBLE);
        countdownLeftText.setVisibility(View.INVISIBLE);
        countdownRightText.setVisibility(View.INVISIBLE);
    }

    /**
     * Document callbacks are not used by this screen.
     */
    @Override
    public void documentDetected(VDConstantDefinition.AnalysisType type) {

    }

    @Override
    public void documentDetectionProgressPercentage(int percentage) {

    }

    @Override
    public void documentTypeFound(List<String> possibleDocumentTypes) {

    }

    /**
     * Called by ValiDas during face search when a suitable face is found. It either moves to the
     * live-photo smile step or takes the picture at once.
     */
    @Override
    public void faceDetected() {
        if (!running.get()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignored while the device still has to be held upright.
                if (!faceDetectionPending || orientationOk) {
                    VDLogger.logTag("FACE_DETECTED","Face detected");
                    // Live photo goes through PRE_SEARCHING_SMILE, which saves a preview frame
                    // before the smile or challenge.
                    if (livePhotoEnabled) {
                        updateState(SelfieState.SELFIE_PRE_SEARCHING_SMILE);
                    } else {
                        updateState(SelfieCaptureFragment.SelfieState.SELFIE_PICTURE_TAKEN);
                        // The state is set before takePicture, so later frames stop searching;
                        // onPictureReady then runs saveCapturedPicture.
                        camera.takePicture();
                        hideCountdown();
                        VDLogger.logTag("CAMERA_TAKE_PICTURE","Take picture");
                    }
                }
            }
        });
    }

    @Override
    public void faceLost() {

    }

    /**
     * Called by ValiDas when the frame-rate measurement ends. It starts face search and sets each
     * challenge action's thresholds from the measured rate.
     */
    @Override
    public void finishedFpsCalculation(double fixedFps, double fps) {
        // Only the FPS phase advances, so a late call after the flow has moved on does not reset
        // it.
        if (getSelfieState() == SelfieCaptureFragment.SelfieState.SELFIE_CALCULATING_FPS) {
            updateState(SelfieCaptureFragment.SelfieState.SELFIE_SEARCHING_FACE);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (waitDialog.isShowing()) {
                        waitDialog.cancel();
                    }
                }
            });
        }

        // Thresholds are set whatever the state, as long as a token exists.
        Token token = viewModel.getChallengeToken();
        if (token != null) {
            //Initialize valid/invalid action threshold based on FPS
            Action[] actions = token.getChallenge().getActions();
            for (Action action : actions) {
                // The rate is truncated to an int, so 29.9 becomes 29.
                action.setValidationActionThresholdFromCameraFPS((int) fps);
            }
        }

        VDLogger.logTag("FPS", fps + "");

    }

    /**
     * Listener for camera events. onStarted applies parameters and then calls onCameraReady.
     * onParametersChanged lays out the overlay, preview frames go to the queue, pictures to
     * saveCapturedPicture, and a ready recorder starts the challenge.
     */
    @Override
    protected CameraListener getCameraListener() {
        return new CameraAdapter() {
            @Override
            public void onStarted(Camera camera) {

                // Focus modes are passed in this order.
                List<Parameter.FocusMode> focusModes = Arrays.asList(Parameter.FocusMode.CONTINUOUS_PICTURE, Parameter.FocusMode.AUTO,
                        Parameter.FocusMode.FIXED, Parameter.FocusMode.INFINITY);
                //Set the capture and preview resolution selection strategy
                ResolutionSelectionStrategy captureStrategy = new ResolutionSelectionStrategy(
                        0.13f, 400, 400, videoQuality);
                PreviewResolutionStrategy previewStrategy = new PreviewResolutionStrategy();

                // The preferred sizes are 1280×720 for pictures, the optimal aspect ratio for
                // preview and 800×600 for video; the strategies pick actual sizes from what the
                // camera supports.
                camera.createParametersBuilder()
                        .setCaptureResolutionSelectionStrategy(captureStrategy)
                        .setColorEffectMode(Parameter.ColorEffectMode.NONE)
                        .setFocusMode(focusModes)
                        .setSceneMode(Parameter.SceneMode.AUTO)
                        .setPreferredPictureResolution(Resolution.create(1280, 720))
                        .setPreferredPreviewResolution(Resolution.OPTIMAL_ASPECT_RATIO)
                        .setPreferredVideoResolution(Resolution.create(800, 600))
                        .setPreviewResolutionSelectionStrategy(previewStrategy)
                        .setJpegQualityLevel(100)
                        .setMeteringArea(new MeteringArea(-200, -200, 400, 400, 1000))
                        .setWhiteBalanceMode(Parameter.WhiteBalanceMode.AUTO)
                        .build().apply(new CameraAction() {
                    @Override
                    public void execute(boolean success) {
                        // The apply callback can arrive off the UI thread; onCameraReady shows a
                        // dialog, so it is posted.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onCameraReady();
                            }
                        });
                    }
                });
            }

            // Layout is recomputed from the new sizes in this order: root margins, then the oval
            // (which also places the close button and logo), then the countdown views.
            @Override
            public void onParametersChanged(Camera camera) {
                CameraProperties parameters = camera.getProperties();
                Resolution preview = parameters.getPreviewResolution();
                Resolution picture = parameters.getPictureResolution();
                VDLogger.logTag("OPEN_CAMERA", String.format("Preview size: %dx%d; Capture size: %dx%d", preview.width, preview.height, picture.width, picture.height));
                updateOverlayLayout();
                layoutFaceOval();
                setupCountdownViews();
                rootLayout.requestLayout();
            }

            // Each preview picture is pushed to the frame queue rather than analyzed on the camera
            // thread.
            @Override
            public void onPreviewReady(Camera camera, Picture picture) {
                onPreviewFrame(camera, picture);
            }

            // The picture comes from takePicture, called in faceDetected or updateSmileScore.
            @Override
            public void onPictureReady(Camera camera, Picture picture) {
                saveCapturedPicture(camera, picture);
            }

            // Starts recording on the UI thread, records the start time and moves to PRE_ACTION,
            // so actions begin only once the video is running.
            @Override
            public void onMediaRecorderInitialized(final Camera camera, final MediaRecorder mediaRecorder) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        camera.startMediaRecorder();
                        // Wall-clock milliseconds; reset to 0 when a challenge fails.
                        videoStartTime = (new Date()).getTime();
                        updateState(SelfieCaptureFragment.SelfieState.SELFIE_CHALLENGE_PRE_ACTION);
                    }
                });
            }
        };

    }

    @Override
    protected String getCapturePermissionDialogNegativeButtonText() {
        return getResources().getString(android.R.string.cancel);
    }

    @Override
    protected String getCapturePermissionDialogPositiveButtonText() {
        return positiveButtonText;
    }

    /**
     * Request code passed to the permission request.
     */
    @Override
    protected int getCapturePermissionRequestCode() {
        return 1;
    }

    /**
     * debugModeEnabled is read in loadConfiguration, so this answer reflects configuration only
     * after creation.
     */
    @Override
    protected String[] getCapturePermissions() {
        return debugModeEnabled ? SelfieCaptureFragment.PERMISSIONS_WITH_STORAGE : SelfieCaptureFragment.BASIC_PERMISSIONS;
    }

    @Override
    protected View getPreviewSurface() {
        return previewSurface;
    }

    /**
     * Dismisses the info dialog if it is still up and removes the permission listener added in
     * loadConfiguration.
     */
    protected void onDestroyCleanup() {
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
            infoDialog = null;
        }

        removeCapturePermissionListener(capturePermissionListener);
    }

    /**
     * Stops analysis callbacks without touching the camera, recording or threads.
     */
    public void disableAnalysis() {
        running.set(false);
    }

    /**
     * All smile accessors take their own lock, so a value is read or written as a whole across
     * threads.
     */
    protected double getRawSmile() {

        synchronized (rawSmileLock) {

            return rawSmile;
        }
    }

    protected double getMaxSmile() {

        synchronized (maxSmileLock) {
            return maxSmile;
        }
    }

    /**
     * Accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The sound player is made with the view, so it goes with it.
        if (okSoundPlayer != null) {
            okSoundPlayer.release();
        }
    }

    /**
     * Only the root margins are recomputed here; the oval and the landscape flag keep their
     * earlier values.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateOverlayLayout();
    }


    /**
     * Inflates the layout and sets up views from configuration fields. It needs loadConfiguration
     * to have run, for the logo flag, oval shape and colours.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root is a RelativeLayout; its layout params are later replaced with FrameLayout
        // params in updateOverlayLayout.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_selfie, container, false);
        previewSurface = rootLayout.findViewById(R.id.vd_photo_preview_surface);
        veridasLogoLayout = rootLayout.findViewById(R.id.vd_photo_veridas_logo);
        // INVISIBLE keeps the logo's space, so layoutFaceOval can still position it.
        if (!veridasLogoEnabled) {
            veridasLogoLayout.setVisibility(View.INVISIBLE);
        }

        // The sound is played each time a challenge action reports RETURNING_TO_CENTER.
        okSoundPlayer = MediaPlayer.create(getActivity(), R.raw.vd_photo_sound_ok);
        orientationGuideImage = rootLayout.findViewById(R.id.vd_photo_orientation_guide_image_view);
        orientationGuideImage.setImageResource(R.drawable.smart_selfie_image);
        orientationGuideImage.setVisibility(View.INVISIBLE);
        arrowBottom = rootLayout.findViewById(R.id.vd_photo_arrow_bottom);
        arrowTop = rootLayout.findViewById(R.id.vd_photo_arrow_top);
        arrowLeft = rootLayout.findViewById(R.id.vd_photo_arrow_left);
        arrowRight = rootLayout.findViewById(R.id.vd_photo_arrow_right);

        // Runs before the first layout, so landscape insets use the views' current widths;
        // onParametersChanged calls it again later.
        setupCountdownViews();
        rectangleView = rootLayout.findViewById(R.id.vd_photo_imageView);
        faceShapeView = rootLayout.findViewById(R.id.vd_photo_face_oval);
        Log.i(TAG,"configIsFaceShapeOval: %b", faceShapeOval);
        faceShapeView.setIsFaceShapeOval(faceShapeOval);
        // faceRect is still null here; the oval stays hidden until layoutFaceOval computes it.
        faceShapeView.updateShape(Color.WHITE, faceRect, displayLength);
        faceShapeView.setVisibility(View.INVISIBLE);
        instructionText = rootLayout.findViewById(R.id.vd_photo_position_or_smile_text_view);
        instructionText.setTextColor(infoTextColor);
        instructionText.setBackgroundColor(infoBackgroundColor);
        instructionText.setGravity(Gravity.CENTER_VERTICAL);
        instructionContainer = rootLayout.findViewById(R.id.vd_photo_position_or_smile_view);
        arrowContainer = rootLayout.findViewById(R.id.vd_photo_mask_arrow_container);
        helpGifView = rootLayout.findViewById(R.id.vd_photo_gifIv);
        ngasStepText = rootLayout.findViewById(R.id.vd_photo_ngas_step_text);
        // The translucent layer starts hidden; layoutFaceOval and updateGuidance decide when to
        // show it.
        translucentLayer = rootLayout.findViewById(R.id.vd_photo_translucent_layer);
        translucentLayer.setIsFaceShapeOval(faceShapeOval);
        translucentLayer.setVisibility(View.INVISIBLE);
        tickImage = rootLayout.findViewById(R.id.vd_photo_tick_view);
        // The tick colours are applied once here.
        setTickColors(tickColor, tickCircleColor);
        smileImage = rootLayout.findViewById(R.id.vd_photo_smile_image_view);

        return rootLayout;

    }

    /**
     * Runs on the sensor thread. It combines gravity and magnetic readings into a rotation matrix,
     * derives the tilt, and keeps orientationOk up to date with hysteresis.
     */
    @Override
    public void onSensorChanged(final SensorEvent event) {
        // Events are ignored once no orientation wait is pending.
        if (!faceDetectionPending && !sensorCalibrating) {
            return;
        }

        // The accelerometer and gravity sensor both feed the same gravity vector; onResumeSetup
        // registers the gravity sensor only when there is no accelerometer.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                System.arraycopy(event.values, 0, gravityValues, 0, 3);
                break;
            case Sensor.TYPE_GRAVITY:
                System.arraycopy(event.values, 0, gravityValues, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                System.arraycopy(event.values, 0, magneticValues, 0, 3);
                break;
        }

        // Returns false until usable gravity data exists, for example while both vectors are still
        // zero.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, gravityValues, magneticValues)) {
            // R[8] is the cosine of the angle between the device z axis and world up: 0 when
            // upright (90°), 1 when lying face up (0°).
            float angle = (float) Math.acos(rotationMatrix[8]);
            deviceTilt = (float) Math.toDegrees(angle);

            if (faceDetectionPending) {
                // Entry needs tilt in [80, 111).
                if (!orientationOk && deviceTilt >= 80 && deviceTilt < 111) {
                    orientationOk = true;
                    VDLogger.logTag("ORIENTATION","Orientation OK");
                }

                if (orientationOk) {
                    // Exit only outside [73, 118]. For example, a tilt of 76 keeps an existing OK
                    // state but does not create one.
                    if (deviceTilt < 73 || deviceTilt > 118) {
                        orientationOk = false;
                        VDLogger.logTag("ORIENTATION","Orientation KO");
                        // Losing orientation also resets the proximity guidance and clears the
                        // face box.
                        templateDistance(VDConstantDefinition.TemplateProximity.NOT_FOUND);
                        updateRectangle(null);

                    }
                }
            }

            // The window below is 0.436 to 2.705 radians, about 25° to 155°. Outside it the sample
            // history is cleared.
            if (sensorCalibrating) {
                if (angle < 0.43633232F || angle > 2.7052603F) {
                    clearOrientationHistory();
                } else {
                    addOrientationSample();

                    // Roll is the averaged angle converted to degrees plus 180.
                    float roll = (float) Math.toDegrees(computeRollAngle()) + 180.0F;
                    // Only the first roll after the sentinel is kept.
                    if (initialRoll == 1e6f) {
                        initialRoll = roll;
                    }
                }
            }
        }
    }

    protected double getMinSmile() {

        synchronized (minSmileLock) {
            return minSmile;
        }
    }

    /**
     * Writes the volatile state; every branch decision reads it once through getSelfieState.
     */
    protected void updateState(SelfieState state) {

        synchronized (selfieState) {
            selfieState = state;
        }
    }

    protected SelfieState getSelfieState() {

        synchronized (selfieState) {
            return selfieState;
        }
    }

    protected void setSmileRequest(SmileRequest smile) {

        synchronized (smileRequest) {
            smileRequest = smile;
        }
    }

    /**
     * Called by the challenge analyzer for each analyzed face. In INIT it starts the challenge
     * once. In ACTION it checks the current action and advances, gives feedback, or fails.
     */
    @Override
    public void onFaceAnalyzed(Face face) {
        final Token token = viewModel.getChallengeToken();
        switch (getSelfieState()) {
            // The first face starts recording, resets the challenge's detection time and applies
            // both timeouts. The state changes only after the recorder is ready.
            case SELFIE_CHALLENGE_INIT_CHALLENGE:
                if (!challengeInitialized) {
                    challengeInitialized = true;
                    // Recording starts asynchronously; onMediaRecorderInitialized moves the state
                    // to PRE_ACTION.
                    startChallengeVideoRecording();
                    Challenge challenge = token.getChallenge();
                    challenge.resetStartDetectionTime();
                    //Set timeouts
                    challenge.setTimeoutSeconds(ngasFirstMovementTimeout, ngasTimeout);
                }
                break;
            // Arrow views are passed only when arrows are enabled, so the action can update them;
            // otherwise it gets nulls.
            case SELFIE_CHALLENGE_ACTION:
                Action currentAction = token.getChallenge().getActions()[challengeActionIndex];
                Action.AccomplishStatus status = currentAction.checkFaceAction(this, face,
                        arrowsEnabled ? arrowLeft : null, arrowsEnabled ? arrowRight : null,
                        arrowsEnabled ? arrowTop : null, arrowsEnabled ? arrowBottom : null);

                switch (status) {
                    // The next frame goes through PRE_ACTION, which shows the next step or
                    // finishes once the index reaches the action count.
                    case ACCOMPLISHED:
                        challengeActionIndex++;
                        updateState(SelfieState.SELFIE_CHALLENGE_PRE_ACTION);
                        break;
                    // Plays the OK sound and reloads help for the same action, which may now give
                    // different text.
                    case RETURNING_TO_CENTER:
                        //Play OK sound
                        okSoundPlayer.start();
                        updateHelpGif();
                        setInstructionText(currentInstruction);
                        break;
                    // A wrong move or a timeout fails the challenge: the error dialog is shown and
                    // the host is told a repeat is happening.
                    case WRONG_MOVEMENT:
                    case TIMEOUT:
                        updateState(SelfieState.SELFIE_WAITING_FOR_CONFIRMATION);
                        showSmileResult(true);
                        videoStartTime = 0;
                        broadcastChallengeRepeated();
                        break;

                }
        }
    }

    /**
     * Called by the smile analyzer. In SEARCHING_SMILE it updates the score and the instruction.
     * In PRE_SEARCHING_SMILE it saves the frame, seeds the smile state, swaps in a queued
     * challenge and picks the next state.
     */
    @Override
    public void onSmileFrame(byte[] data, int width, int height, int rotation, float smile) {

        final Token token = viewModel.getChallengeToken();

        SelfieState stateAux = getSelfieState();
        // Smile phase: the score update may already trigger the picture.
        if (stateAux == SelfieState.SELFIE_SEARCHING_SMILE) {
            updateSmileScore(smile);
            // While the orientation wait is pending, updateGuidance picks the text. Otherwise the
            // text follows the smile request.
            if (faceDetectionPending) {
                updateGuidance();
            } else {
                SmileRequest smileRequest = getSmileRequest();
                if (smileRequest == SmileRequest.SELFIE_SMILING_REQUEST) {
                    currentInstruction = smileSmilingText;

                } else if (smileRequest == SmileRequest.SELFIE_SERIOUS_REQUEST) {
                    currentInstruction = smileSeriousText;

                } else if (smileRequest == SmileRequest.SELFIE_SMILE_MORE) {
                    currentInstruction = smileMoreSmileText;


                } else if (smileRequest == SmileRequest.SELFIE_SERIOUS_MORE) {
                    currentInstruction = smileMoreSeriousText;


                }
            }

            // If the incorrect-position text is current, the guide image is shown instead of text;
            // otherwise the instruction is shown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CharSequence shownInstruction = instructionText.getText();
                    if (!shownInstruction.equals(smileSmilingText) ||
                            !shownInstruction.equals(smileSeriousText) ||
                            !shownInstruction.equals(smileMoreSmileText) ||
                            !shownInstruction.equals(smileMoreSeriousText)) {
                        if (!currentInstruction.isEmpty() && currentInstruction.equalsIgnoreCase(deviceIncorrectPositionText)){
                            hideCountdown();
                            smileImage.setVisibility(View.INVISIBLE);
                            orientationGuideImage.setVisibility(View.VISIBLE);
                        } else {
                            hideCountdown();
                            orientationGuideImage.setVisibility(View.INVISIBLE);
                            setInstructionText(currentInstruction);
                        }
                    }
                }
            });
        } else if (stateAux == SelfieState.SELFIE_PRE_SEARCHING_SMILE) {
            // The raw score is stored under its lock and read back below.
            setRawSmile(smile);
            // The frame is saved on the background thread and cropped around the face the same way
            // as the still picture, under the names "frame" and "cropped_frame".
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {

                    Bitmap frameBitmap = ImageConversion.YuvBitmapFactory.toBitmap(data, width, height);
                    Matrix matrix = new Matrix();
                    // preScale(1, 1) is an identity scale, so only the rotation changes the frame.
                    matrix.preScale(1, 1);
                    matrix.postRotate(rotation);
                    // create a bitmap from the flipped source

                    frameBitmap = Bitmap.createBitmap(frameBitmap, 0, 0, frameBitmap.getWidth(), frameBitmap.getHeight(), matrix, true);
                    // The face rectangle is in the rotated frame's pixel space, matching the
                    // bounds checks below.
                    Rect rect = ValiDas.analyzeFaceInImage(getContext(), getDisplaySize(), getCorrectedDisplaySize(), frameBitmap);


                    byte[] frameByteArray = compressJpeg(frameBitmap);
                    String frameImageFilePath = null;
                    String croppedFrameImageFilePath = null;

                    try {
                        frameByteArray = writeSelfieMetadata(frameByteArray, ArtifactClass.SELFIE);
                        frameImageFilePath = Util.saveJpgInPrivateLocation(requireActivity(), frameByteArray, "frame");
                    } catch (IOException | IllegalStateException exception) {
                        Log.e(TAG, exception.getMessage(), exception);
                    }

                    if (rect != null){
                        int rectHeight = (int) (rect.width() * 1.8 );
                        int rectWidth = (int) (rect.width() * 1.4 );

                        int left = rect.left - (rectWidth - rect.width()) / 2;
                        int top = rect.top - (rectHeight - rect.height()) / 2;

                        if ((top + rectHeight) <= frameBitmap.getHeight()
                                && (left + rectWidth) <= frameBitmap.getWidth()
                                && left >= 0
                                && top >= 0 ) {

                            Bitmap croppedBitmap = Bitmap.createBitmap(frameBitmap, left, top, rectWidth, rectHeight);

                            byte[] croppedFrameByteArray = compressJpeg(croppedBitmap);

                            try {
                                croppedFrameByteArray = writeSelfieMetadata(croppedFrameByteArray, ArtifactClass.SELFIE);
                                croppedFrameImageFilePath = Util.saveJpgInPrivateLocation(requireActivity(), croppedFrameByteArray, "cropped_frame");
                            } catch (IOException | IllegalStateException exception) {
                                Log.e(TAG, exception.getMessage(), exception);
                            }
                        } else {
                            croppedFrameImageFilePath = frameImageFilePath;
                        }
                    } else {
                        croppedFrameImageFilePath = frameImageFilePath;
                    }

                    // endChallengeVideo and finishCapture later broadcast these paths.
                    viewModel.setFrameImagePath(frameImageFilePath);
                    viewModel.setCroppedFrameImagePath(croppedFrameImageFilePath);
                }
            });

            // The smoothed score starts at the raw value, so the first smile update averages from
            // the current expression.
            double smileVal = getRawSmile();
            setSmoothedSmile(smileVal);
            // The user is asked for the opposite of the current expression, which widens the
            // spread. For example, raw 0.75 leads to a serious request and 0.3 to a smile request.
            setSmileRequest(smileVal > 0.6 ? SmileRequest.SELFIE_SERIOUS_REQUEST : SmileRequest.SELFIE_SMILING_REQUEST);
            // The warning and timeout windows in analyzePreviewFrame count from here.
            smileStartTime.set(System.currentTimeMillis());


            // Replace the challenge if a new one has been queued
            if (VDPhotoSelfieCapture.getNextChallenge() != null && token != null) {
                // The thresholds set from the measured FPS are read from the first action before
                // the token is replaced, then copied onto every new action.
                Action[] actions = token.getChallenge().getActions();
                int validActionThreshold = actions[0].getValidationActionThreshold();
                int invalidActionThreshold = actions[0].getInvalidationActionThreshold();
                // Parsing replaces the view model's token; the local token variable still holds
                // the old one.
                parseChallengeToken(VDPhotoSelfieCapture.getNextChallenge());

                // Restore the thresholds on the actions
                for (Action action : viewModel.getChallengeToken().getChallenge().getActions()) {
                    action.setValidationActionThreshold(validActionThreshold);
                    action.setInvalidationActionThreshold(invalidActionThreshold);
                }
                // Clears the queued challenge so it is applied only once.
                VDPhotoSelfieCapture.updateChallenge(null);

            }
            SelfieCaptureFragment.SelfieState nextState;
            // Decided from the token read at the start of this call, so an empty or missing token
            // leads to the plain smile phase.
            if (token == null || token.getChallenge().getActions().length <= 0) {
                nextState = SelfieCaptureFragment.SelfieState.SELFIE_SEARCHING_SMILE;
            } else {
                // A fresh challenge run starts at action 0 with reset actions and recording not
                // yet started.
                challengeActionIndex = 0;
                resetChallengeActions();
                challengeInitialized = false;
                nextState = SelfieCaptureFragment.SelfieState.SELFIE_CHALLENGE_INIT_CHALLENGE;
            }
            updateState(nextState);
        }
    }

    protected void setRawSmile(double value) {

        synchronized (rawSmileLock) {
            rawSmile = value;
        }
    }

    protected void setMaxSmile(double smile) {

        synchronized (maxSmileLock) {
            maxSmile = smile;
        }

    }

    /**
     * Recolours both buttons when the permission dialog shows, and ends capture if the user
     * refuses.
     */
    @Override
    protected CapturePermissionDialogListener createCapturePermissionDialogListener() {
        return new CapturePermissionDialogAdapter() {

            @Override
            public void onCapturePermissionsShow(AlertDialog dialog) {
                // getButton works only once the dialog is shown, which is why this is done in the
                // show callback.
                if (dialog != null) {
                    int color = getResources().getColor(R.color.vd_photo_dialogButton);
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                    positiveButton.setTextColor(color);
                    negativeButton.setTextColor(color);
                }

            }

            @Override
            public void onClickCapturePermissionsDenied(AlertDialog dialog) {
                // stopCapture reports finished false to the host.
                VDLogger.logTag("CAMERA_PERMISSION","permission rationale false");
                stopCapture();
            }
        };
    }

    /**
     * Uses the dark theme under the same condition as createDialogBuilder, with the configured
     * refused-permission title and message.
     */
    @Override
    protected AlertDialog.Builder createPermissionDialogBuilder() {
        Context context = getActivity();
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && darkAlertStyle) {
            builder = new AlertDialog.Builder(context, R.style.VeridasDialog);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        builder.setMessage(HtmlCompat.fromHtml(permissionRefusedText, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setTitle(HtmlCompat.fromHtml(permissionRefusedTitle, HtmlCompat.FROM_HTML_MODE_LEGACY));


        return builder;
    }

    protected void setMinSmile(double value) {

        synchronized (minSmileLock) {
            minSmile = value;
        }
    }

    protected void setSmoothedSmile(double smileValue) {

        synchronized (smoothedSmileLock) {
            smoothedSmile = smileValue;
        }
    }

    protected double getSmoothedSmile() {

        synchronized (smoothedSmileLock) {

            return smoothedSmile;
        }
    }

    protected SmileRequest getSmileRequest() {

        synchronized (smileRequest) {

            return smileRequest;
        }
    }

    /**
     * Front camera unless the configuration's facing is "back".
     */
    @Override
    protected void setCameraQueryArguments(CameraQuery camera) {
        camera.facing(frontFacing ? Camera.Facing.FRONT : Camera.Facing.BACK)
                .preferAutoFocus(true);
    }

    /**
     * Called with the face's proximity to the oval. It maps each proximity to oval colour,
     * countdown step and instruction text on the UI thread, and remembers the value in
     * templateProximity.
     */
    @Override
    public void templateDistance(final VDConstantDefinition.TemplateProximity proximity) {
        if (!running.get()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ignored during both smile states, so proximity updates cannot override smile
                // instructions.
                SelfieState stateAux = getSelfieState();
                if (stateAux == SelfieState.SELFIE_SEARCHING_SMILE || stateAux == SelfieState.SELFIE_PRE_SEARCHING_SMILE) {

                } else {
                    // Read before any change; a zero colour prevents the oval being reset to white
                    // below.
                    int currentColor = countdownCenterText.getCurrentTextColor();
                    // Posted first, so the specific texts posted by the far and not-centred
                    // branches replace it.
                    setInstructionText(searchingFaceInstruction);

                    // Error shows a black oval.
                    if ((proximity) == VDConstantDefinition.TemplateProximity.ERROR) {
                        faceShapeView.updateShape(Color.BLACK, faceRect, displayLength);
                        templateProximity = proximity;

                    } else if (proximity == VDConstantDefinition.TemplateProximity.NOT_FOUND && templateProximity != VDConstantDefinition.TemplateProximity.VERY_CLOSE) {
                        // Plain NOT_FOUND resets to a white oval with no countdown. NOT_FOUND
                        // right after VERY_CLOSE fails this check and falls through to the last
                        // branch, which makes the oval transparent instead.
                        smileImage.setVisibility(View.INVISIBLE);
                        updateCountdown(CountdownState.COUNTDOWN_INVISIBLE);
                        if (stateAux != SelfieState.SELFIE_PICTURE_TAKEN && currentColor != 0) {
                            faceShapeView.updateShape(Color.WHITE, faceRect, displayLength);
                        }
                        templateProximity = proximity;

                    } else if (proximity == VDConstantDefinition.TemplateProximity.EXTREMELY_FAR) {
                        // Too far: not-centred colour and the bring-closer text, with no
                        // countdown.
                        faceShapeView.updateShape(faceNotCenteredColor, faceRect, displayLength);
                        templateProximity = proximity;
                        hideCountdown();
                        orientationGuideImage.setVisibility(View.INVISIBLE);
                        setInstructionText(bringCloserText);

                    } else if (proximity == VDConstantDefinition.TemplateProximity.FAR) {
                        // FAR starts the countdown at 3, and MIDDLE_DISTANCE moves it to 2.
                        updateCountdown(CountdownState.COUNTDOWN_MIDDLE_DISTANCE);
                        templateProximity = proximity;

                    } else if (proximity == VDConstantDefinition.TemplateProximity.MIDDLE_DISTANCE) {
                        updateCountdown(CountdownState.COUNTDOWN_CLOSE);
                        templateProximity = proximity;

                    } else if (proximity == VDConstantDefinition.TemplateProximity.CLOSE) {
                        // CLOSE only colours the oval and leaves the countdown as it is.
                        faceShapeView.updateShape(faceOkColor, faceRect, displayLength);
                        templateProximity = proximity;

                    } else if (proximity == VDConstantDefinition.TemplateProximity.VERY_CLOSE) {
                        // VERY_CLOSE shows 1.
                        updateCountdown(CountdownState.COUNTDOWN_ALMOST);
                        templateProximity = proximity;

                    } else if (proximity == VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE) {
                        // Too close turns the oval black and hides the countdown.
                        faceShapeView.updateShape(Color.BLACK, faceRect, displayLength);
                        templateProximity = proximity;
                        updateCountdown(CountdownState.COUNTDOWN_INVISIBLE);

                    } else if (proximity == VDConstantDefinition.TemplateProximity.NOT_CENTERED) {
                        // Off-centre uses the not-centred colour and the centre-face text.
                        faceShapeView.updateShape(faceNotCenteredColor, faceRect, displayLength);
                        templateProximity = proximity;
                        hideCountdown();
                        orientationGuideImage.setVisibility(View.INVISIBLE);
                        setInstructionText(centerFaceText);

                    } else {
                        // Every other case sets the no-face text as currentInstruction, but does
                        // not display it.
                        currentInstruction = getText(R.string.vd_photo_no_face).toString();
                        faceShapeView.updateShape(Color.TRANSPARENT, faceRect, displayLength);
                        templateProximity = VDConstantDefinition.TemplateProximity.NOT_FOUND;
                        updateCountdown(CountdownState.COUNTDOWN_INVISIBLE);
                    }
                }
                // Logs the stored proximity, which after the fall-through case is NOT_FOUND.
                VDLogger.logTag("TEMPLATE_DISTANCE", templateProximity.name());
            }

        });
    }

    /**
     * Arms a capture run. It resets smile state, starts the background thread, builds the wait
     * dialog, registers sensors, decides whether orientation gating applies, creates the analyzers
     * and finally sets running.
     */
    public void onResumeSetup() {
        // Resetting the extremes to −100 and 100 means the first smoothed score sets both.
        pictureTaken = false;
        smileStartTime.set(0);
        setRawSmile(0);
        setMaxSmile(-100);
        setMinSmile(100);
        setSmileRequest(SmileRequest.SELFIE_SMILING_REQUEST);
        setSmoothedSmile(0);
        final Activity activity = getActivity();

        // Started before running is set, so no save can be posted without a handler.
        startBackgroundThread();

        VDLogger.logTag("ON_RESUME", String.format("On resume called in: %s", TAG));

        // Same dark-theme condition as the other dialogs.
        waitDialog = Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && darkAlertStyle ? new ProgressDialog(activity, R.style.VeridasDialog) : new ProgressDialog(activity);
        waitDialog.setMessage(HtmlCompat.fromHtml(getResources().getString(R.string.vd_photo_please_wait), HtmlCompat.FROM_HTML_MODE_LEGACY));
        waitDialog.setIndeterminate(true);
        waitDialog.setCancelable(false);

        // Accelerometer and magnetometer are tried first.
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        boolean accelerometerRegistered = registerSensor(Sensor.TYPE_ACCELEROMETER);
        boolean magnetometerRegistered = registerSensor(Sensor.TYPE_MAGNETIC_FIELD);
        boolean gravityRegistered = false;
        // The gravity sensor is used only when there is no accelerometer.
        if (!accelerometerRegistered) {
            gravityRegistered = registerSensor(Sensor.TYPE_GRAVITY);
        }

        // Gating is assumed on, then turned off below when it cannot work or is not wanted.
        faceDetectionPending = true;

        // Without a magnetometer, or without any gravity source, the rotation matrix cannot be
        // computed, so gating is turned off.
        if (!magnetometerRegistered || (!accelerometerRegistered && !gravityRegistered)) {
            faceDetectionPending = sensorCalibrating = false;
        }

        // Gating applies only in smart selfie mode.
        faceDetectionPending = smartSelfieEnabled ? faceDetectionPending : false;

        // Once a runtime flag is false it stays false; the configuration can only turn a flag off.
        orientationOpacityEnabled = orientationOpacityConfig ? orientationOpacityEnabled : false;
        fixedOvalEnabled = fixedOvalConfig ? fixedOvalEnabled : false;

        // Without selfie alive the analyzers are not created, so the smile and challenge states
        // depend on this being set.
        if (selfieAlive) {
           smileAnalyzer = new ActionFrameAnalyzer(this);
           challengeAnalyzer =  new ChallengeFrameAnalyzer(this);
        }

        // An info dialog left showing from before is dismissed; the onCameraReady flag still
        // prevents it from showing again.
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }

        // Set last, so callbacks gated on running see a fully prepared screen.
        running.set(true);

    }

    /**
     * Animates a TextView's text size by setting it directly on each animation step.
     */
    private static class TextSizeAnimation extends Animation {
        final TextView textView;
        final float toSize;
        final float fromSize;

        /**
         * The target size comes before the starting size in the argument order.
         */
        TextSizeAnimation(TextView tv, float to, float from) {
            textView = tv;
            toSize = to;
            fromSize = from;
        }

        /**
         * Linear between the sizes at the interpolated time; for example, 100 to 110 at t = 0.5
         * gives 105. setTextSize(float) uses scaled pixels.
         */
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation) {
            // The size is changed on the view itself, so it stays after the animation ends.
            final float newSize = fromSize + (toSize - fromSize) * interpolatedTime;
            textView.setTextSize(newSize);
            textView.requestLayout();
        }

        /**
         * Returning true tells the framework the view's bounds change during the animation, since
         * the text size changes.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
