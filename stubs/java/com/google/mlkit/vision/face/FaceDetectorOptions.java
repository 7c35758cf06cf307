// Stand-in for ML Kit's FaceDetectorOptions, which is not served on Maven Central; only the called members.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {

    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    final int classificationMode;

    private FaceDetectorOptions(int classificationMode) {
        this.classificationMode = classificationMode;
    }

    public static class Builder {
        private int classificationMode = CLASSIFICATION_MODE_NONE;

        /** With CLASSIFICATION_MODE_ALL the faces carry a smiling probability. */
        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(classificationMode);
        }
    }
}
