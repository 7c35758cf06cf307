/*
 * Runs a selfie capture flow inside one fragment container, switching between a capture fragment
 * and a review fragment and passing their results on as package broadcasts. Lifecycle hooks added
 * in the constructor set the screen orientation before creation, inflate the layout and register a
 * receiver after creation, keep the screen on between resume and pause, and unregister the
 * receiver on destroy. The receiver turns incoming fragment actions into outgoing activity
 * actions, checking the "showselfie" and "livephoto" configuration flags. The view model's current
 * action records which fragment is showing, so that resume can show it again. Subclasses only
 * choose the display orientation.
 */
package com.talbetro.vdphotoselfiecapture.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talbetro.activity.ActivityLifecycleAdapter;
import com.talbetro.activity.DasActivity;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdphotoselfiecapture.R;
import com.talbetro.vdphotoselfiecapture.config.VDPhotoSelfieConfiguration;
import com.talbetro.vdphotoselfiecapture.model.VDPhotoSelfieViewModel;
import com.talbetro.vdphotoselfiecapture.other.ChallengeTokenEncoder;
import com.talbetro.vdphotoselfiecapture.selfie.SelfieCaptureFragment;
import com.talbetro.vdphotoselfiecapture.selfie.ShowSelfieFragment;

import java.util.Arrays;

/**
 * The generic arguments fix the types of getConfiguration() and viewModel used throughout; each
 * subclass must supply getSelfieDisplayOrientation.
 */
public abstract class SelfieCaptureActivity extends DasActivity<VDPhotoSelfieConfiguration, VDPhotoSelfieViewModel> {
    private static final String TAG = "a";
    /**
     * Stays null until onCreated has run setUpContentView, which is why unregisterSelfieReceiver
     * checks for null.
     */
    private BroadcastReceiver selfieReceiver;

    public SelfieCaptureActivity() {
        // The listener is added in the constructor so that it is in place before the first
        // lifecycle callback. Orientation is therefore applied in onBeforeCreated, ahead of the
        // layout inflation done in onCreated.
        addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onBeforeCreated(DasActivity dasActivity, Bundle bundle) {
                SelfieCaptureActivity.this.applyDisplayOrientation();
            }

            @Override
            public void onCreated(DasActivity dasActivity, Bundle bundle) {
                SelfieCaptureActivity.this.setUpContentView();
            }

            @Override
            public void onDestroyed(DasActivity dasActivity) {
                SelfieCaptureActivity.this.unregisterSelfieReceiver();
            }

            @Override
            public void onPaused(DasActivity dasActivity) {
                SelfieCaptureActivity.this.handlePaused();
            }

            @Override
            public void onResumed(DasActivity dasActivity) {
                SelfieCaptureActivity.this.handleResumed();
            }
        });
    }

    /**
     * A missing property counts as false, so the review step is skipped and capture results are
     * forwarded straight away.
     */
    private boolean isShowSelfieEnabled() {
        try {
            return getConfiguration().getBoolean("showselfie");
        } catch (PropertyNameNotFoundException e) {
            return false;
        }
    }

    /**
     * Read once for each creation, from applyDisplayOrientation, before the content view exists.
     */
    protected abstract DisplayOrientation getSelfieDisplayOrientation();

    /**
     * The finished broadcast is sent before finish() is called. The flag is false when the user
     * backs out, the capture fragment's own flag on its finish, and true after an accepted review.
     */
    private void sendFinished(boolean success) {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieActivity.finished");
        intent.putExtra("com.talbetro.selfieCapture.selfieActivity.finished", success);
        sendIntent(intent);
        finish();
    }

    /**
     * When called after a review, both paths come from the view model and may be null.
     */
    private void sendPhotoCaptured(String selfiePath, String facePath) {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieActivity.photoCaptured");
        intent.putExtra("com.talbetro.selfieCapture.selfieActivity.photoCaptured.selfie", selfiePath);
        intent.putExtra("com.talbetro.selfieCapture.selfieActivity.photoCaptured.face", facePath);
        sendIntent(intent);
    }

    /**
     * Only the capture fragment is told about the back press, and only while it is the recorded
     * current action. This runs before the back stack is popped, so the fragment is still in the
     * container when it is found.
     */
    private void notifyFragmentBackPressed() {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (this.viewModel.getCurrentAction() == SelfieCaptureFragment.class) {
            SelfieCaptureFragment selfieCaptureFragment = (SelfieCaptureFragment) supportFragmentManager.findFragmentById(R.id.vd_photo_container);
            if (selfieCaptureFragment != null) {
                selfieCaptureFragment.handleBackPressed();
            }
        }
    }

    private void applyDisplayOrientation() {
        DisplayOrientation orientation = getSelfieDisplayOrientation();
        // The returned instance is not kept; the orientation is then set through the static
        // setter.
        ValiDas.getInstance(getApplicationContext());
        ValiDas.setDisplayOrientation(orientation);
        // PORTRAIT maps to Android's portrait orientation. Any other orientation maps to
        // landscape.
        setRequestedOrientation(orientation == DisplayOrientation.PORTRAIT ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * The receiver is created and registered once for each onCreated, so a recreated activity
     * registers a new receiver and drops the old one in onDestroyed.
     */
    private void setUpContentView() {
        setContentView(R.layout.activity_selfie);
        createSelfieReceiver();
    }

    /**
     * Undoes the keepScreenAutoOn call made in handleResumed.
     */
    private void handlePaused() {
        keepScreenAutoOff();
    }

    private void unregisterSelfieReceiver() {
        if (this.selfieReceiver != null) {
            VeridasPackageBroadcastHelper.INSTANCE.unregister(this, this.selfieReceiver);
        }
    }

    /**
     * Each resume rebuilds the shown fragment from the view model. A null action, as on first
     * start or after clearCurrentAction, or a capture action shows the capture fragment. A review
     * action shows the review fragment, and any other class shows nothing new.
     */
    private void handleResumed() {
        keepScreenAutoOn();
        inhibitNfcPopup();
        Class<?> currentAction = this.viewModel.getCurrentAction();
        // For example, when the activity is recreated while the review is showing, the current
        // action is still ShowSelfieFragment, so the review comes back instead of a fresh capture.
        if (currentAction == null || currentAction.equals(SelfieCaptureFragment.class)) {
            showSelfieFragment();
        } else if (currentAction.equals(ShowSelfieFragment.class)) {
            showShowSelfieFragment();
        }
    }

    private void sendChallengeRepeated() {
        sendIntent(new Intent("com.talbetro.selfieCapture.selfieActivity.challengeRepeated"));
    }

    /**
     * After this, a later resume falls into the null branch of handleResumed and starts a fresh
     * capture.
     */
    private void clearCurrentAction() {
        this.viewModel.setCurrentAction(null);
    }

    /**
     * The vtt value is either the capture fragment's own extra or, after a review, the challenge
     * token encoded from the view model.
     */
    private void sendChallengeCaptured(String videoPath, String vtt) {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieActivity.challengeCaptured");
        intent.putExtra("com.talbetro.selfieCapture.selfieActivity.challengeCaptured.video", videoPath);
        intent.putExtra("com.talbetro.selfieCapture.selfieActivity.challengeCaptured.vtt", vtt);
        sendIntent(intent);
    }

    private void sendRepeated() {
        sendIntent(new Intent("com.talbetro.selfieCapture.selfieActivity.repeated"));
    }

    /**
     * Every outgoing action goes through the same package broadcast helper that registers the
     * receiver.
     */
    private void sendIntent(Intent intent) {
        VeridasPackageBroadcastHelper.INSTANCE.send(this, intent);
    }

    private void sendFrameCaptured(String selfiePath, String facePath) {
        Intent intent = new Intent("com.talbetro.selfieCapture.selfieActivity.frameCaptured");
        intent.putExtra("com.talbetro.selfieCapture.selfieActivity.frameCaptured.selfie", selfiePath);
        intent.putExtra("com.talbetro.selfieCapture.selfieActivity.frameCaptured.face", facePath);
        sendIntent(intent);
    }

    /**
     * The current action is set before the check, so the view model records the review even when
     * the review fragment is already showing. In that case the newly built instance is dropped and
     * nothing is started.
     */
    public void showShowSelfieFragment() {
        this.viewModel.setCurrentAction(ShowSelfieFragment.class);
        ShowSelfieFragment showSelfieFragment = new ShowSelfieFragment();
        if (getSupportFragmentManager().findFragmentById(R.id.vd_photo_container).getClass() == ShowSelfieFragment.class) {
            return;
        }
        startFragment(R.id.vd_photo_container, showSelfieFragment);
    }

    /**
     * When popBackStackImmediate returns false there is nothing to pop, so nothing happens: no
     * broadcast is sent and the activity does not finish.
     */
    @Override
    public void onBackPressed() {
        notifyFragmentBackPressed();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        if (supportFragmentManager.popBackStackImmediate()) {
            // Entries left after the pop mean a step back inside the flow, reported as a repeat;
            // the view model then records the fragment shown again, for a later resume. No
            // entries left means the user backed out, reported as not finished successfully.
            if (supportFragmentManager.getBackStackEntryCount() > 0) {
                // Records the fragment now in the container, so that handleResumed shows that same
                // step.
                this.viewModel.setCurrentAction(supportFragmentManager.findFragmentById(R.id.vd_photo_container).getClass());
                VDLogger.logTag("REPEAT", "repeat");
                sendRepeated();
                return;
            }
            VDLogger.logTag("CLOSE", "ON_BACK_PRESSED");
            sendFinished(false);
        }
    }

    /**
     * Dispatch takes two steps: the action string is first turned into an index, then the index
     * picks the handler. Most cases return on their own; only case 1 breaks out to the final
     * sendFinished.
     */
    private void createSelfieReceiver() {
        this.selfieReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean success;
                String frameImagePath;
                String croppedFrameImagePath;
                String action = intent.getAction();
                // An action that matches no string keeps -1, falls to the default case and is
                // ignored.
                int actionIndex = -1;
                switch (action) {
                    case "com.talbetro.selfieCapture.selfieFragment.frameCaptured":
                        actionIndex = 0;
                        break;
                    case "com.talbetro.selfieCapture.showSelfieFragment.finished":
                        actionIndex = 1;
                        break;
                    case "com.talbetro.selfieCapture.selfieFragment.challengeRepeated":
                        actionIndex = 2;
                        break;
                    case "com.talbetro.selfieCapture.selfieFragment.finished":
                        actionIndex = 3;
                        break;
                    case "com.talbetro.selfieCapture.selfieFragment.challengeCaptured":
                        actionIndex = 4;
                        break;
                    case "com.talbetro.selfieCapture.selfieFragment.photoCaptured":
                        actionIndex = 5;
                        break;
                    case "com.talbetro.selfieCapture.forceStop":
                        actionIndex = 6;
                        break;
                    default:
                        break;
                }
                switch (actionIndex) {
                    // When review is on, the path extras are not read here. The results are sent
                    // from the view model later, once the review finishes in case 1.
                    case 0: {
                        if (SelfieCaptureActivity.this.isShowSelfieEnabled()) {
                            SelfieCaptureActivity.this.showShowSelfieFragment();
                            return;
                        }
                        String selfiePath = intent.getStringExtra("com.talbetro.selfieCapture.selfieFragment.frameCaptured.selfie");
                        String facePath = intent.getStringExtra("com.talbetro.selfieCapture.selfieFragment.frameCaptured.face");
                        SelfieCaptureActivity.this.sendFrameCaptured(selfiePath, facePath);
                        return;
                    }
                    case 1:
                        // A missing extra defaults to true and is treated as an accepted review.
                        success = intent.getBooleanExtra("com.talbetro.selfieCapture.showSelfieFragment.finished", true);
                        if (success) {
                            // The shown selfie was accepted: deliver the captured results, then finish
                            SelfieCaptureActivity.this.clearCurrentAction();
                            String challengeVideoPath = SelfieCaptureActivity.this.viewModel.getChallengeVideoPath();
                            String encodedToken;
                            // The token is encoded only when the view model holds one; otherwise
                            // encodedToken stays null and the challenge branch is not taken.
                            if (SelfieCaptureActivity.this.viewModel.getChallengeToken() != null) {
                                encodedToken = ChallengeTokenEncoder.encode(SelfieCaptureActivity.this.viewModel.getChallengeToken());
                            } else {
                                encodedToken = null;
                            }
                            String savedFrameImagePath = SelfieCaptureActivity.this.viewModel.getFrameImagePath();
                            try {
                                // With livephoto on and both a video and a token, the challenge is
                                // sent and the frame paths go out as the photo. With livephoto on
                                // but no challenge, a saved frame is sent as a frame and the
                                // full-image paths as the photo. With livephoto off, only the
                                // full-image paths are sent as the photo.
                                if (SelfieCaptureActivity.this.getConfiguration().getBoolean("livephoto")) {
                                    if (challengeVideoPath != null && encodedToken != null) {
                                        SelfieCaptureActivity.this.sendChallengeCaptured(challengeVideoPath, encodedToken);
                                        frameImagePath = SelfieCaptureActivity.this.viewModel.getFrameImagePath();
                                        croppedFrameImagePath = SelfieCaptureActivity.this.viewModel.getCroppedFrameImagePath();
                                    } else {
                                        if (savedFrameImagePath == null) {
                                            // With no challenge and no saved frame, nothing is
                                            // sent. The break leaves the switch and goes straight
                                            // to sendFinished(true).
                                            break;
                                        }
                                        SelfieCaptureActivity.this.sendFrameCaptured(SelfieCaptureActivity.this.viewModel.getFrameImagePath(), SelfieCaptureActivity.this.viewModel.getCroppedFrameImagePath());
                                        frameImagePath = SelfieCaptureActivity.this.viewModel.getFullImagePath();
                                        croppedFrameImagePath = SelfieCaptureActivity.this.viewModel.getCroppedFullImagePath();
                                    }
                                } else {
                                    frameImagePath = SelfieCaptureActivity.this.viewModel.getFullImagePath();
                                    croppedFrameImagePath = SelfieCaptureActivity.this.viewModel.getCroppedFullImagePath();
                                }
                                SelfieCaptureActivity.this.sendPhotoCaptured(frameImagePath, croppedFrameImagePath);
                            } catch (PropertyNameNotFoundException e) {
                                Log.e(SelfieCaptureActivity.TAG, e.getMessage(), e);
                            }
                            break;
                        }
                        // A rejected review goes back to capture without finishing. In live-photo
                        // mode a challenge-repeated broadcast tells listeners that the challenge
                        // starts again.
                        SelfieCaptureActivity.this.showSelfieFragment();
                        try {
                            if (SelfieCaptureActivity.this.getConfiguration().getBoolean("livephoto")) {
                                SelfieCaptureActivity.this.sendChallengeRepeated();
                            }
                        } catch (PropertyNameNotFoundException e) {
                            Log.e(SelfieCaptureActivity.TAG, e.getMessage(), e);
                        }
                        return;
                    case 2:
                        // Forwarded as is; the shown fragment and the current action stay the
                        // same.
                        SelfieCaptureActivity.this.sendChallengeRepeated();
                        return;
                    case 3:
                        // Clearing first means that if the activity were shown again, it would
                        // start a fresh capture. A missing extra counts as success.
                        SelfieCaptureActivity.this.clearCurrentAction();
                        success = intent.getBooleanExtra("com.talbetro.selfieCapture.selfieFragment.finished", true);
                        SelfieCaptureActivity.this.sendFinished(success);
                        return;
                    // Same rule as case 0: with review on, the video and vtt extras are skipped
                    // and delivered later from the view model.
                    case 4: {
                        if (SelfieCaptureActivity.this.isShowSelfieEnabled()) {
                            SelfieCaptureActivity.this.showShowSelfieFragment();
                            return;
                        }
                        String videoPath = intent.getStringExtra("com.talbetro.selfieCapture.selfieFragment.challengeCaptured.video");
                        String vtt = intent.getStringExtra("com.talbetro.selfieCapture.selfieFragment.challengeCaptured.vtt");
                        SelfieCaptureActivity.this.sendChallengeCaptured(videoPath, vtt);
                        return;
                    }
                    // Same rule as cases 0 and 4, for a plain photo capture.
                    case 5: {
                        if (SelfieCaptureActivity.this.isShowSelfieEnabled()) {
                            SelfieCaptureActivity.this.showShowSelfieFragment();
                            return;
                        }
                        String selfiePath = intent.getStringExtra("com.talbetro.selfieCapture.selfieFragment.photoCaptured.selfie");
                        String facePath = intent.getStringExtra("com.talbetro.selfieCapture.selfieFragment.photoCaptured.face");
                        SelfieCaptureActivity.this.sendPhotoCaptured(selfiePath, facePath);
                        return;
                    }
                    // Closes the activity without sending a finished broadcast.
                    case 6:
                        SelfieCaptureActivity.this.finish();
                        return;
                    default:
                        return;
                }
                // This line is reached only by a break out of case 1, where success is true.
                // Every accepted review therefore ends with sendFinished(true), even when nothing
                // was sent or the property lookup failed.
                SelfieCaptureActivity.this.sendFinished(success);
            }
        };
        // Registered at once, so fragment broadcasts are received from the first fragment shown on
        // resume.
        registerSelfieReceiver();
    }

    private void registerSelfieReceiver() {
        // These seven actions are the ones the first switch in onReceive recognises.
        VeridasPackageBroadcastHelper.INSTANCE.register(this, this.selfieReceiver, Arrays.asList("com.talbetro.selfieCapture.forceStop", "com.talbetro.selfieCapture.selfieFragment.challengeCaptured", "com.talbetro.selfieCapture.selfieFragment.challengeRepeated", "com.talbetro.selfieCapture.selfieFragment.frameCaptured", "com.talbetro.selfieCapture.selfieFragment.photoCaptured", "com.talbetro.selfieCapture.selfieFragment.finished", "com.talbetro.selfieCapture.showSelfieFragment.finished"));
    }

    /**
     * The current action is recorded even before any fragment is in the container. If a capture
     * fragment is already there, a plain replace without addToBackStack swaps in a new one without
     * adding a back stack entry; otherwise startFragment adds it.
     */
    public void showSelfieFragment() {
        this.viewModel.setCurrentAction(SelfieCaptureFragment.class);
        SelfieCaptureFragment selfieCaptureFragment = new SelfieCaptureFragment();
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        Fragment currentFragment = supportFragmentManager.findFragmentById(R.id.vd_photo_container);
        if (currentFragment != null && currentFragment.getClass() == SelfieCaptureFragment.class) {
            supportFragmentManager.beginTransaction().replace(R.id.vd_photo_container, selfieCaptureFragment).commit();
        } else {
            startFragment(R.id.vd_photo_container, selfieCaptureFragment);
        }
    }
}
