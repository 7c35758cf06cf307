// Stand-in for ML Kit's Face, which is not served on Maven Central: a face found by the FaceDetector stand-in
// (see there for how each value is derived from the frame); only the members the live-photo code calls.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {

    private final Rect boundingBox;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final Float smilingProbability;

    Face(Rect boundingBox, float headEulerAngleX, float headEulerAngleY, Float smilingProbability) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.smilingProbability = smilingProbability;
    }

    /** The face's box in the upright image. */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Degrees; positive when the head is turned up. */
    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    /** Degrees; positive when the head is turned to the person's left (to the right of the upright image). */
    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    /** 0..1, or null when the detector does not classify. */
    public Float getSmilingProbability() {
        return smilingProbability;
    }
}
