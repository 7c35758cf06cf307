/*
 * The landscape capture screen, taken as a whole from the shared classification base activity. It
 * adds one thing: a listener that sets the image-processing display orientation before creation,
 * so that the frames processed afterwards are treated as landscape.
 */
package com.talbetro.vddocumentcapture.activities;

import android.os.Bundle;

import com.talbetro.activity.ActivityLifecycleAdapter;
import com.talbetro.activity.DasActivity;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.vdlibraryimageprocessing.ValiDas;

import app.document.classification.DocumentClassificationBaseActivity;

/**
 * The document capture in landscape (the manifest fixes the orientation). Image processing is told
 * the orientation before the capture screen is created.
 */
public class LandscapeDocumentClassificationActivity extends DocumentClassificationBaseActivity {

    public LandscapeDocumentClassificationActivity() {
        // The listener is registered in the constructor, so it is in place before any lifecycle
        // callback runs.
        addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            @Override
            public void onBeforeCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle savedInstanceState) {
                ValiDas.setDisplayOrientation(DisplayOrientation.LANDSCAPE);
            }
        });
    }
}
