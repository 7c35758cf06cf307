/*
 * Shows the selfie tutorial screen and tells the capture flow, by a package broadcast, whether the
 * user went on or backed out. The constructor hooks a lifecycle listener. On creation it inflates
 * the layout, wires the continue button, registers a receiver for the capture's force-stop
 * broadcast, and styles every text and colour from the configuration. On destruction it
 * unregisters that receiver. Both user exits send TUTORIAL_FINISHED before closing, while a force
 * stop closes without sending anything.
 */
package com.talbetro.vdphotoselfiecapture.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.talbetro.activity.ActivityLifecycleAdapter;
import com.talbetro.activity.DasActivity;
import com.talbetro.config.IllegalColorValueException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.vdphotoselfiecapture.R;
import com.talbetro.vdphotoselfiecapture.VDPhotoSelfieCapture;
import com.talbetro.vdphotoselfiecapture.config.VDPhotoSelfieConfiguration;
import com.talbetro.vdphotoselfiecapture.model.VDPhotoSelfieViewModel;

import java.util.Collections;

/**
 * Explains the selfie steps before the capture. Its continue button reports the tutorial as
 * finished (true), back as abandoned (false); a force stop just closes it.
 */
public class SelfieTutorialActivity extends DasActivity<VDPhotoSelfieConfiguration, VDPhotoSelfieViewModel> {

    /**
     * Serves both as the broadcast action and as the key of its boolean extra.
     */
    public static final String TUTORIAL_FINISHED = "com.veridas.selfieCapture.selfieTutorialActivity.tutorialFinished";
    private static final String TAG = SelfieTutorialActivity.class.getSimpleName();

    /**
     * Created and registered in setUpContentView, and unregistered when the activity is destroyed.
     */
    private BroadcastReceiver stopReceiver;

    public SelfieTutorialActivity() {
        // Setup runs from this listener's onCreated rather than from an onCreate override, so it
        // depends on DasActivity invoking its lifecycle listeners.
        addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onCreated(DasActivity dasActivity, Bundle bundle) {
                setUpContentView();
            }

            @Override
            public void onDestroyed(DasActivity dasActivity) {
                VeridasPackageBroadcastHelper.INSTANCE.unregister(SelfieTutorialActivity.this, stopReceiver);
            }
        });
    }

    private void setUpContentView() {
        setContentView(R.layout.activity_selfie_tutorial);
        Button continueButton = findViewById(R.id.vd_photo_tutorial_continue);
        // Wired before the styling below, so the button still reports true even if reading the
        // configuration fails midway.
        continueButton.setOnClickListener(v -> sendFinished(true));

        stopReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes without broadcasting, so a force stop sends no TUTORIAL_FINISHED.
                finish();
            }
        };
        // Registered through the package helper for the FORCE_STOP action alone; the matching
        // unregister call is in onDestroyed.
        VeridasPackageBroadcastHelper.INSTANCE.register(this, stopReceiver,
                Collections.singletonList(VDPhotoSelfieCapture.FORCE_STOP));

        VDPhotoSelfieConfiguration configuration = getConfiguration();
        // A missing property or bad colour value stops the styling at that point and is only
        // logged. Views not yet reached keep the layout's defaults.
        try {
            setText(R.id.vd_photo_tutorial_title, configuration.getString(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_GENERAL_TITLE),
                    configuration.getColor(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_GENERAL_TITLE_COLOR));
            // Read once and reused for all step titles and descriptions.
            int titleColor = configuration.getColor(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_STEP_TITLE_COLOR);
            int descriptionColor = configuration.getColor(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_STEP_DESCRIPTION_COLOR);
            setText(R.id.vd_photo_tutorial_step1_title, configuration.getString(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_STEP1_TITLE), titleColor);
            setText(R.id.vd_photo_tutorial_step1_description, configuration.getString(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_STEP1_DESCRIPTION), descriptionColor);
            setText(R.id.vd_photo_tutorial_step2_title, configuration.getString(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_STEP2_TITLE), titleColor);
            setText(R.id.vd_photo_tutorial_step2_description, configuration.getString(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_STEP2_DESCRIPTION), descriptionColor);
            // The third step explains the live photo: the movements with a challenge token, the
            // smile without one.
            if (configuration.getBoolean(VDPhotoSelfieConfiguration.LIVE_PHOTO)) {
                boolean challenge = configuration.isSelfieAlivePro();
                setText(R.id.vd_photo_tutorial_step3_title, configuration.getString(challenge
                        ? VDPhotoSelfieConfiguration.SELFIE_NGAS_TUTORIAL_STEP3_TITLE
                        : VDPhotoSelfieConfiguration.SELFIE_SMILE_TUTORIAL_STEP3_TITLE), titleColor);
                setText(R.id.vd_photo_tutorial_step3_description, configuration.getString(challenge
                        ? VDPhotoSelfieConfiguration.SELFIE_NGAS_TUTORIAL_STEP3_DESCRIPTION
                        : VDPhotoSelfieConfiguration.SELFIE_SMILE_TUTORIAL_STEP3_DESCRIPTION), descriptionColor);
                // The step three views are shown only here, so without live photo they keep
                // whatever visibility the layout gives them.
                findViewById(R.id.vd_photo_tutorial_step3_title).setVisibility(View.VISIBLE);
                findViewById(R.id.vd_photo_tutorial_step3_description).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.vd_photo_tutorial_root).setBackgroundColor(
                    configuration.getColor(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_BACKGROUND_COLOR));
            continueButton.setText(configuration.getString(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_CONTINUE_BUTTON_TEXT));
            continueButton.setTextColor(configuration.getColor(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_CONTINUE_BUTTON_TEXT_COLOR));
            // A left-to-right gradient from the first colour to the second, replacing the button's
            // layout background.
            continueButton.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
                    configuration.getColor(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_CONTINUE_BUTTON_FIRST_GRADIENT_COLOR),
                    configuration.getColor(VDPhotoSelfieConfiguration.SELFIE_TUTORIAL_CONTINUE_BUTTON_SECOND_GRADIENT_COLOR)}));
        } catch (PropertyNameNotFoundException | IllegalColorValueException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void setText(int id, String text, int color) {
        TextView view = findViewById(id);
        // Configured texts are parsed as HTML, so they may carry simple markup such as bold text
        // or line breaks.
        view.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
        view.setTextColor(color);
    }

    private void sendFinished(boolean finished) {
        Intent intent = new Intent(TUTORIAL_FINISHED);
        intent.putExtra(TUTORIAL_FINISHED, finished);
        // Sent before finish(), so the result is broadcast before the screen goes away.
        VeridasPackageBroadcastHelper.INSTANCE.send(this, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling without calling super: back reports false and closes
        // the screen.
        sendFinished(false);
    }
}
