/*
 * Runs the ML Kit face detector on preview frames one at a time and passes the first face found to
 * onFace, which a subclass overrides to pick the listener callback. The busy flag is taken before
 * detection starts and released in the completion callback. So at most one frame is being
 * analysed, and frames that arrive meanwhile are dropped, not queued.
 */
package com.talbetro.vdphotoselfiecapture.other;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Measures the smile on preview frames. For each frame with a face it hands the listener the same, unrotated
 * NV21 frame with the face's smiling probability (0..1). Frames that come while one is analysed are dropped.
 */
public class ActionFrameAnalyzer {

    protected final SelfieFrameListener listener;
    private final FaceDetector detector;
    /**
     * True from the moment a frame is accepted until its detection completes, whether it succeeds
     * or fails.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public ActionFrameAnalyzer(SelfieFrameListener listener) {
        // Classification is switched on because the detector computes smiling probability only in
        // that mode.
        this(listener, new FaceDetectorOptions.Builder()
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).build());
    }

    ActionFrameAnalyzer(SelfieFrameListener listener, FaceDetectorOptions options) {
        this.listener = listener;
        this.detector = FaceDetection.getClient(options);
    }

    public void analyzeFrame(final byte[] data, final int width, final int height, final int rotation) {
        // compareAndSet checks and claims in one step, so two threads delivering frames cannot
        // both start a detection.
        if (!busy.compareAndSet(false, true)) {
            return;
        }
        detector.process(InputImage.fromByteArray(data, width, height, rotation, InputImage.IMAGE_FORMAT_NV21))
                .addOnCompleteListener(Runnable::run, task -> {
                    try {
                        // A failed detection or an empty result reports nothing, and when several
                        // faces are found only faces.get(0) is used.
                        List<Face> faces = task.isSuccessful() ? task.getResult() : null;
                        if (faces != null && !faces.isEmpty()) {
                            // The listener gets the same byte array the detector read, not a copy.
                            onFace(data, width, height, rotation, faces.get(0));
                        }
                    } finally {
                        // Released in finally, so an exception from the listener still lets the
                        // next frame through.
                        busy.set(false);
                    }
                });
    }

    /** Hands the listener the analysed frame with the face's smiling probability. */
    void onFace(byte[] data, int width, int height, int rotation, Face face) {
        listener.onSmileFrame(data, width, height, rotation, face.getSmilingProbability());
    }
}
