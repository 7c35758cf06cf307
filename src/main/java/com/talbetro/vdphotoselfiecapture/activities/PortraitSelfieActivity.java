/*
 * Selfie capture fixed to portrait; only the display orientation given to SelfieCaptureActivity
 * differs from the landscape variant.
 */
package com.talbetro.vdphotoselfiecapture.activities;

import com.talbetro.display.DisplayOrientation;

/**
 * Selfie capture held in portrait.
 */
public class PortraitSelfieActivity extends SelfieCaptureActivity {

    @Override
    protected DisplayOrientation getSelfieDisplayOrientation() {
        return DisplayOrientation.PORTRAIT;
    }
}
