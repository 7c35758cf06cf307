package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Point;

/**
 * Base of the face detectors.
 */
abstract class FaceDetectorBase {

    /** Size of the image the found faces are scaled to: the display size ValiDas is given. */
    protected Point imageSize = new Point();
}
