/*
 * Reuses the one-frame-at-a-time detection of ActionFrameAnalyzer for challenge frames and sends
 * each first face to onFaceAnalyzed instead of the smile callback.
 */
package com.talbetro.vdphotoselfiecapture.other;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetectorOptions;

/**
 * Finds the face, with its head angles, on preview frames of a challenge and hands it to the listener; frames
 * without a face are not reported. Frames that come while one is analysed are dropped.
 */
public class ChallengeFrameAnalyzer extends ActionFrameAnalyzer {

    public ChallengeFrameAnalyzer(SelfieFrameListener listener) {
        // Default options: only head angles are read, so no classification is needed.
        super(listener, new FaceDetectorOptions.Builder().build());
    }

    @Override
    void onFace(byte[] data, int width, int height, int rotation, Face face) {
        listener.onFaceAnalyzed(face);
    }
}
