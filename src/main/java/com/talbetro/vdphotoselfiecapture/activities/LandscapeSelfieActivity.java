/*
 * Selfie capture fixed to landscape; only the display orientation given to SelfieCaptureActivity
 * differs from the portrait variant.
 */
package com.talbetro.vdphotoselfiecapture.activities;

import com.talbetro.display.DisplayOrientation;

/**
 * Selfie capture held in landscape.
 */
public class LandscapeSelfieActivity extends SelfieCaptureActivity {

    @Override
    protected DisplayOrientation getSelfieDisplayOrientation() {
        return DisplayOrientation.LANDSCAPE;
    }
}
