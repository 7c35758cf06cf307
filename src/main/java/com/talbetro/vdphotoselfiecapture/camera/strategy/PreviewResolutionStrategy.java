/*
 * Chooses the camera preview size and falls back to the library's CLOSEST strategy when no
 * supported size fits. Frames of this size are the ones the face analysers process.
 */
package com.talbetro.vdphotoselfiecapture.camera.strategy;

import com.talbetro.camera.resolution.Resolution;
import com.talbetro.camera.resolution.ResolutionStrategy;

import java.util.List;

/**
 * Picks the preview size of the selfie capture: the largest supported size with the preferred
 * aspect ratio (within 0.01) that has no more pixels than the preferred size, so frames stay
 * quick to analyse. Without one the camera's closest size is taken.
 */
public class PreviewResolutionStrategy implements ResolutionStrategy {

    @Override
    public Resolution select(List<Resolution> supported, Resolution preferred) {
        if (preferred == null) {
            return CLOSEST.select(supported, null);
        }
        Resolution best = null;
        for (Resolution candidate : supported) {
            // Example: a preferred 1280x720 takes 960x540 over 640x360, rejects 1920x1080 for its
            // pixel count, and rejects 640x480 for its aspect ratio.
            if (Math.abs(candidate.aspectRatio - preferred.aspectRatio) <= 0.01f && candidate.pixelCount <= preferred.pixelCount
                    && (best == null || candidate.pixelCount > best.pixelCount)) {
                best = candidate;
            }
        }
        return best != null ? best : CLOSEST.select(supported, preferred);
    }
}
