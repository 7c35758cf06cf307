/*
 * Shows the tutorial layout and reports the user's choice as a package broadcast. The start button
 * sends true and back sends false; both send first and then finish. A FORCE_STOP broadcast closes
 * the screen without sending anything. The stop receiver is registered in onCreated and removed in
 * onBeforeDestroyed, so its registration lasts exactly as long as the screen.
 */
package com.talbetro.vddocumentcapture.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talbetro.activity.ActivityLifecycleAdapter;
import com.talbetro.activity.DasActivity;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.VDDocumentCapture;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.model.DocumentClassificationViewModel;

import java.util.Collections;

/**
 * The tutorial shown before the capture when "showtutorial" is set. Its button ends it with
 * tutorialFinished true, which starts the capture; back ends it with false, which ends the
 * session. It closes without a result when the session is stopped.
 */
public class PortraitDocumentCaptureTutorialActivity
        extends DasActivity<VDDocumentConfiguration, DocumentClassificationViewModel> {

    /**
     * The same string serves as the broadcast action and as the key of its boolean extra. A
     * receiver therefore filters on it and also reads the extra with it.
     */
    private static final String TUTORIAL_FINISHED = "com.veridas.documentCapture.documentTutorialFragment.tutorialFinished";

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    public PortraitDocumentCaptureTutorialActivity() {
        addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle savedInstanceState) {
                // The layout has to be set before findViewById, or the start button would not be
                // found.
                setContentView(R.layout.activity_document_tutorial);
                findViewById(R.id.vd_document_tutorial_start).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishTutorial(true);
                    }
                });
                // stopReceiver only calls finish, so a forced stop never goes through
                // finishTutorial and sends no result.
                VeridasPackageBroadcastHelper.INSTANCE.register(PortraitDocumentCaptureTutorialActivity.this, stopReceiver,
                        Collections.singletonList(VDDocumentCapture.FORCE_STOP));
            }

            @Override
            public void onBeforeDestroyed(DasActivity<?, ? extends DasViewModel<?>> activity) {
                // Removing the receiver here pairs with the register call in onCreated, so a
                // destroyed screen is never left registered.
                VeridasPackageBroadcastHelper.INSTANCE.unregister(PortraitDocumentCaptureTutorialActivity.this, stopReceiver);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. Back therefore always sends the false result before
        // the screen closes.
        finishTutorial(false);
    }

    private void finishTutorial(boolean captureNext) {
        final Intent intent = new Intent(TUTORIAL_FINISHED);
        intent.putExtra(TUTORIAL_FINISHED, captureNext);
        // The result is sent before finish, so the choice goes out even though the screen is
        // closing.
        VeridasPackageBroadcastHelper.INSTANCE.send(this, intent);
        finish();
    }
}
