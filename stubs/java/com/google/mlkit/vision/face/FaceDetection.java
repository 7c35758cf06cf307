// Stand-in for ML Kit's FaceDetection entry point, which is not served on Maven Central; only the called member.
package com.google.mlkit.vision.face;

public class FaceDetection {

    private FaceDetection() {
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
