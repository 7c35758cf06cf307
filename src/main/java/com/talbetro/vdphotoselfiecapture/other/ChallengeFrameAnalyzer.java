package com.talbetro.vdphotoselfiecapture.other;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Finds the face, with its head angles, on preview frames of a challenge and hands it to the listener; frames
 * without a face are not reported. Frames that come while one is analysed are dropped.
 */
public class ChallengeFrameAnalyzer {

    private final SelfieFrameListener listener;
    private final FaceDetector detector = FaceDetection.getClient(new FaceDetectorOptions.Builder().build());
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public ChallengeFrameAnalyzer(SelfieFrameListener listener) {
        this.listener = listener;
    }

    public void analyzeFrame(byte[] data, int width, int height, int rotation) {
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        detector.process(InputImage.fromByteArray(data, width, height, rotation, InputImage.IMAGE_FORMAT_NV21))
                .addOnCompleteListener(Runnable::run, task -> {
                    try {
                        List<Face> faces = task.isSuccessful() ? task.getResult() : null;
                        if (faces != null && !faces.isEmpty()) {
                            listener.onFaceAnalyzed(faces.get(0));
                        }
                    } finally {
                        busy.set(false);
                    }
                });
    }
}
