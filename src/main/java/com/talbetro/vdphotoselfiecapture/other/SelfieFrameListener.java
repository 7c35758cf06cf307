package com.talbetro.vdphotoselfiecapture.other;

import com.google.mlkit.vision.face.Face;

/**
 * Receives the results of the live-photo frame analysers.
 */
public interface SelfieFrameListener {

    /**
     * A face was found in an analysed frame (head pose for the challenge actions).
     */
    void onFaceAnalyzed(Face face);

    /**
     * An analysed frame with its smiling probability (0..1). The bytes are the unrotated NV21
     * frame that was analysed, with its size and rotation.
     */
    void onSmileFrame(byte[] data, int width, int height, int rotation, float smile);
}
