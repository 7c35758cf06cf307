/*
 * Runs one selfie capture session at a time through static state. start marks the session started,
 * keeps the delegate and a configuration built from resources and the caller's settings, starts
 * logging, registers a broadcast receiver and launches the tutorial or the capture activity. The
 * activities report back through package broadcasts. The receiver loads the files named in their
 * extras, hands the bytes to the delegate and deletes the files; it also restarts or finishes the
 * session on request. finishSdk unregisters the receiver, ends logging and informs the delegate,
 * once per session.
 */
package com.talbetro.vdphotoselfiecapture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talbetro.activity.DasActivity;
import com.talbetro.config.Configuration;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.logger.exception.VDLoggerException;
import com.talbetro.logger.firebase.FirebaseConfiguration;
import com.talbetro.util.Util;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdphotoselfiecapture.activities.LandscapeSelfieActivity;
import com.talbetro.vdphotoselfiecapture.activities.PortraitSelfieActivity;
import com.talbetro.vdphotoselfiecapture.activities.SelfieTutorialActivity;
import com.talbetro.vdphotoselfiecapture.config.VDPhotoSelfieConfiguration;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/** Entry point of the photo selfie capture SDK. */
public final class VDPhotoSelfieCapture {

  public static final int CLOSE_SDK_DELAY_MILLIS = 200;

  private static final String EXCEPTION_CONTEXT_NOT_NULL = "Context must not be null";
  private static final String EXCEPTION_DELEGATE_NOT_NULL = "Delegate must not be null";

  private static final String FIREBASE_FOLDER_NAME = "selfie";

  public static final String LOG_TAG_STOP_SDK = "Stopping SDK";
  public static final String LOG_TAG_ON_BACK_PRESSED = "ON_BACK_PRESSED";
  public static final String LOG_TAG_FALSE = "False";
  public static final String LOG_TAG_TRUE = "True";
  public static final String LOG_TAG_FINISH_SDK = "Successfully: %s";
  public static final String LOG_TAG_REPEAT = "repeat";
  public static final String FORCE_STOP = "com.talbetro.selfieCapture.forceStop";
  private static final String LOG_TAG = VDPhotoSelfieCapture.class.getSimpleName();
  /**
   * Guards the session: start proceeds only when it flips this from false to true, and finishSdk
   * only when it flips it back, so overlapping starts or repeated finishes do nothing.
   */
  private static final AtomicBoolean started = new AtomicBoolean(false);
  private static IVDPhotoSelfieCapture mDelegate;
  private static Configuration config;
  /**
   * Set by updateChallenge, read by getNextChallenge, and cleared to null on each new start.
   */
  private static String nextToken;
  /**
   * Built anew on each start and unregistered by finishSdk.
   */
  private static BroadcastReceiver receiver = null;

  private VDPhotoSelfieCapture() {
  }

  /**
   * Finish the SDK.
   *
   * @param success {boolean} Succeeded process
   */
  private static void finishSdk(Context context, boolean success) {
    // Only the first finishing call does the work; stop followed by this receiver handling
    // FORCE_STOP still ends the session once.
    if (started.getAndSet(false)) {
      if (receiver != null) {
        // The receiver is unregistered first so no further broadcasts reach the delegate; the
        // delegate is told last, after the logger session has ended and ValiDas has finished.
        VeridasPackageBroadcastHelper.INSTANCE.unregister(context, receiver);
      }

      VDLogger.logFormatTag("FINISH_SDK", LOG_TAG_FINISH_SDK, success ? LOG_TAG_TRUE : LOG_TAG_FALSE);
      VDLogger.endSession(success);
      ValiDas.finish(context);
      mDelegate.VDPhotoSelfieFinished(success);
    }
  }

  /**
   * Return the set of keys the SDK supports.
   *
   * @param context Activity context.
   * @return The set of supported keys.
   */
  public static ArrayList<String> getConfigurationKeys(Context context) {
    // Builds a fresh configuration from resources, so it works whether or not a session is started
    // and ignores the session's settings.
    return new VDPhotoSelfieConfiguration(context.getResources()).getKeys();
  }

  public static String getNextChallenge(){
    // Null until updateChallenge is called after the latest start.
    return nextToken;
  }

  /**
   * Get the version of the SDK.
   *
   * @return The version of this module.
   */
  public static String getVersion() {
    return "3.6.5";
  }

  /**
   * Return if the SDK is started or not.
   *
   * @return {@code true} if SDK started.
   */
  public static boolean isStarted() {
    return started.get();
  }

  private static void processChallengeAndDelegate(String videoPath, String vtt) {
    // A capture without a recording reports no video path.
    if (videoPath == null) {
      return;
    }
    // The File is created before the try so finally can delete it even when reading fails or the
    // file is absent.
    File videoFile = new File(videoPath);

    try {
      if (videoFile.exists()) {
        byte[] videoRaw = Util.fileToByteArray(videoFile);
        ByteArrayInputStream video = new ByteArrayInputStream(videoRaw);

        // Each video goes to both overloads, the deprecated stream one first and then the byte
        // array one, with the vtt extra passed as fileName; if the file is missing, neither is
        // called.
        mDelegate.VDPhotoSelfieAndChallengeVideoCaptured(video, vtt);
        mDelegate.VDPhotoSelfieAndChallengeVideoCaptured(videoRaw, vtt);
      }
    } catch (IOException e) {
      // A read failure is logged and no delegate call happens; finally still deletes the video.
      Log.e(LOG_TAG, e.getMessage(), e);
    } finally {
      Util.deleteRecursive(videoFile);
    }
  }

  private static void processImagesAndDelegate(String selfiePath, String facePath, boolean withLiveDetection) {
    // An ending without a saved picture reports no paths.
    if (selfiePath == null || facePath == null) {
      return;
    }
    File selfieFile = new File(selfiePath);
    File faceFile = new File(facePath);

    try {
      // Both files must exist: if either is missing, neither is delivered, yet both are still
      // deleted in finally.
      if (selfieFile.exists() && faceFile.exists()) {
        byte[] selfieRaw = Util.fileToByteArray(selfieFile);
        byte[] faceRaw = Util.fileToByteArray(faceFile);
        ByteArrayInputStream selfie = new ByteArrayInputStream(selfieRaw);
        ByteArrayInputStream face = new ByteArrayInputStream(faceRaw);

        // frameCaptured broadcasts pass true and reach the live-detection callbacks, while
        // photoCaptured ones reach the plain callbacks, each in stream then array form.
        if (withLiveDetection) {
          mDelegate.VDPhotoSelfieAndFaceCapturedWithLiveDetection(selfie, face);
          mDelegate.VDPhotoSelfieAndFaceCapturedWithLiveDetection(selfieRaw, faceRaw);
        } else {
          mDelegate.VDPhotoSelfieAndFaceCaptured(selfie, face);
          mDelegate.VDPhotoSelfieAndFaceCaptured(selfieRaw, faceRaw);
        }
      }
    } catch (IOException e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    } finally {
      Util.deleteRecursive(selfieFile);
      Util.deleteRecursive(faceFile);
    }
  }

  private static void registerAndProcessBroadcasts(Context context) {
    receiver =
        new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // The context given to onReceive shadows start's context and is the one every case
            // below uses.
            String action = intent.getAction();

            switch (action) {
              case FORCE_STOP:
                finishSdk(context, false);

                break;

              case "com.talbetro.selfieCapture.selfieActivity.photoCaptured": {
                processImagesAndDelegate(intent.getStringExtra("com.talbetro.selfieCapture.selfieActivity.photoCaptured.selfie"),
                    intent.getStringExtra("com.talbetro.selfieCapture.selfieActivity.photoCaptured.face"), false);
                break;
              }

              case "com.talbetro.selfieCapture.selfieActivity.frameCaptured": {
                processImagesAndDelegate(intent.getStringExtra("com.talbetro.selfieCapture.selfieActivity.frameCaptured.selfie"),
                    intent.getStringExtra("com.talbetro.selfieCapture.selfieActivity.frameCaptured.face"), true);
                break;
              }

              case "com.talbetro.selfieCapture.selfieActivity.finished": {
                // A missing extra counts as success.
                boolean success = intent.getBooleanExtra("com.talbetro.selfieCapture.selfieActivity.finished", true);
                finishSdk(context, success);
                break;
              }
              case "com.talbetro.selfieCapture.selfieActivity.challengeRepeated": {
                // Only reports the error: the session stays started and nothing is relaunched
                // here.
                mDelegate.VDPhotoSelfieChallengeFinishedWithError();
                break;
              }
              case "com.talbetro.selfieCapture.selfieActivity.challengeCaptured": {
                processChallengeAndDelegate(intent.getStringExtra("com.talbetro.selfieCapture.selfieActivity.challengeCaptured.video"),
                    intent.getStringExtra("com.talbetro.selfieCapture.selfieActivity.challengeCaptured.vtt"));
                break;
              }

              case "com.talbetro.selfieCapture.selfieActivity.repeated":
                // Relaunches capture with the session's config, choosing the orientation again.
                startPhotoSelfieCaptureActivity(context, config);
                break;

              // This action's prefix differs from the others; it must match the registered string
              // exactly, as it does.
              case "com.veridas.selfieCapture.selfieTutorialActivity.tutorialFinished": {
                boolean success = intent.getBooleanExtra(
                    "com.veridas.selfieCapture.selfieTutorialActivity.tutorialFinished", true);
                if (success) {
                  // The started check skips launching capture if the session was stopped while the
                  // tutorial ran.
                  if (isStarted()) {
                    startPhotoSelfieCaptureActivity(context, config);
                  }
                } else {
                  // success is false here, so the session ends as failed.
                  finishSdk(context, success);
                }
                break;
              }
            }
          }
        };

    registerReceivers(context);
  }

  private static void registerReceivers(Context context) {
    // Each of the eight actions handled in onReceive appears in this list; an action handled but
    // not listed here would never be delivered.
    VeridasPackageBroadcastHelper.INSTANCE.register(
        context, receiver, Arrays.asList(
            FORCE_STOP,
            "com.veridas.selfieCapture.selfieTutorialActivity.tutorialFinished",
            "com.talbetro.selfieCapture.selfieActivity.repeated",
            "com.talbetro.selfieCapture.selfieActivity.frameCaptured",
            "com.talbetro.selfieCapture.selfieActivity.photoCaptured",
            "com.talbetro.selfieCapture.selfieActivity.challengeRepeated",
            "com.talbetro.selfieCapture.selfieActivity.challengeCaptured",
            "com.talbetro.selfieCapture.selfieActivity.finished"
        ));
  }

  /**
   * Starts the photo selfie capture SDK.
   *
   * @param delegate {@link IVDPhotoSelfieCapture}
   * @param context  The application's context.
   */
  public static void start(IVDPhotoSelfieCapture delegate, Context context) {
    start(delegate, context, null);
  }

  /**
   * Starts the photo selfie capture SDK.
   *
   * @param delegate          {@link IVDPhotoSelfieCapture}
   * @param context           The application's context.
   * @param keyValueSettings A map containing the keys and their respective values.
   */
  public static void start(
      IVDPhotoSelfieCapture delegate, Context context, Map<String, String> keyValueSettings) {
    // These checks run even when a session is already started, so null arguments throw regardless.
    Objects.requireNonNull(delegate, EXCEPTION_DELEGATE_NOT_NULL);
    Objects.requireNonNull(context, EXCEPTION_CONTEXT_NOT_NULL);

    // A start during a running session is ignored, and the earlier delegate and config stay in
    // place.
    if (!started.getAndSet(true)) {
      // The application context is kept, so the receiver and the launched activities don't depend
      // on the caller's context.
      context = context.getApplicationContext();
      mDelegate = delegate;
      nextToken = null;
      // Defaults come from resources, and load applies the caller's keys on top only when a map is
      // given.
      config = new VDPhotoSelfieConfiguration(context.getResources());

      if (keyValueSettings != null) {
        config.load(keyValueSettings);
      } else {
        Log.e(LOG_TAG, "No configuration");
      }

      startLogger(context, config);
      ValiDas.getInstance(context);
      // The receiver is registered before any activity starts, so early broadcasts aren't missed.
      registerAndProcessBroadcasts(context);

      try {
        if (config.getBoolean("showtutorial")) {
          startPhotoSelfieCaptureTutorialActivity(context, config);
        } else {
          startPhotoSelfieCaptureActivity(context, config);
        }
      } catch (PropertyNameNotFoundException e) {
        // If showtutorial is missing, the error is logged and no activity starts, while started
        // stays true until stop is called.
        Log.e(LOG_TAG, e.getMessage(), e);
      }
    }
  }

  private static void startLogger(Context context, Configuration config) {
    try {
      // The Android logger is added even when the Firebase settings are absent or incomplete.
      VDLogger.addLogger(VDLogger.ANDROID_LOGGER, null);

      try {
        boolean firebase = config.getBoolean("firebase");

        if (firebase) {
          String appId = config.getString("applicationid");
          String projectId = config.getString("projectid");
          String url = config.getString("storagebucket");
          String userId = config.getString("userid");

          String userPath = "";

          // A userId of "abc_def" becomes id "abc" and path "def". "abc" and "a_b_c" keep the
          // whole string with an empty path. "abc_" also stays whole, because split drops the
          // trailing empty part.
          String[] parts = userId.split("_");
          if (parts.length == 2) {
            userId = parts[0];
            userPath = parts[1];
          }

          FirebaseConfiguration fireBaseConfig =
              new FirebaseConfiguration(
                  userId, userPath, appId, projectId, url, FIREBASE_FOLDER_NAME);

          VDLogger.addLogger(VDLogger.FIREBASE_LOGGER, fireBaseConfig);
        }
      } catch (PropertyNameNotFoundException e) {
        // A missing key skips only Firebase logging; the logging session still starts below.
        Log.e(LOG_TAG, e.getMessage(), e);
      }

      VDLogger.startSession(context);
    } catch (VDLoggerException e) {
      // An exception from addLogger or startSession ends logging setup but doesn't abort start.
      Log.e(LOG_TAG, e.getMessage(), e);
    }
  }

  private static void startPhotoSelfieCaptureActivity(Context context, Configuration config) {
    Class clazz = null;
    try {
      // The match ignores case, and any other value picks the landscape activity.
      if (config.getString("screenorientation").equalsIgnoreCase("portrait")) {
        clazz = PortraitSelfieActivity.class;
      } else {
        clazz = LandscapeSelfieActivity.class;
      }
    } catch (PropertyNameNotFoundException e) {
      // If the key is missing, clazz stays null and that null is passed on.
      Log.e(LOG_TAG, e.getMessage(), e);
    }
    DasActivity.startActivity(context, clazz, config);
  }

  private static void startPhotoSelfieCaptureTutorialActivity(Context context, Configuration config) {
    DasActivity.startActivity(context, SelfieTutorialActivity.class, config);
  }

  /**
   * Stops the photo selfie capture SDK, finishing the actual session.
   *
   * @param context Application's context.
   */
  public static void stop(Context context) {
    Objects.requireNonNull(context, EXCEPTION_CONTEXT_NOT_NULL);

    if (isStarted()) {

      // FORCE_STOP goes to every registered listener of that action before finishing; the started
      // flag keeps this receiver's own handling of it from finishing the session twice.
      Intent intent = new Intent();
      intent.setAction(FORCE_STOP);
      VeridasPackageBroadcastHelper.INSTANCE.send(context, intent);
      VDLogger.logTag("STOP_SDK", LOG_TAG_STOP_SDK);
      finishSdk(context, false);
    }
  }

  public static void updateChallenge(String newToken) {
    // Overwrites any earlier token until the next start clears it.
    nextToken = newToken;
  }

  /**
   * Each capture is delivered twice, once as ByteArrayInputStreams through the deprecated methods
   * and once as byte arrays of the same content; VDPhotoSelfieFinished comes from finishSdk.
   */
  public interface IVDPhotoSelfieCapture {
    void VDPhotoSelfieAndFaceCaptured(byte[] selfie, byte[] face);

    void VDPhotoSelfieAndFaceCapturedWithLiveDetection(
        byte[] selfie, byte[] face);

    void VDPhotoSelfieAndChallengeVideoCaptured(byte[] video, String fileName);

    void VDPhotoSelfieChallengeFinishedWithError();

    void VDPhotoSelfieFinished(boolean success);

    @Deprecated
    void VDPhotoSelfieAndFaceCaptured(
            ByteArrayInputStream selfie, ByteArrayInputStream face);

    @Deprecated
    void VDPhotoSelfieAndFaceCapturedWithLiveDetection(
            ByteArrayInputStream selfie, ByteArrayInputStream face);

    @Deprecated
    void VDPhotoSelfieAndChallengeVideoCaptured(ByteArrayInputStream video, String fileName);
  }
}
