/*
 * Chooses the picture and video sizes by filtering the supported sizes with fits and ranking the
 * survivors with better, and falls back to the library's CLOSEST strategy when none survive.
 */
package com.talbetro.vdphotoselfiecapture.camera.strategy;

import com.talbetro.camera.resolution.Resolution;
import com.talbetro.camera.resolution.ResolutionStrategy;

import java.util.List;

/**
 * Picks the picture and video sizes of the selfie capture. Candidates are the supported sizes at
 * least minWidth x minHeight whose aspect ratio is within the tolerance of the preferred one; the
 * quality then picks among them: "low" the smallest, "high" the largest, anything else ("medium")
 * the one nearest in pixel count to the preferred size. Without a candidate the camera's closest
 * size is taken.
 */
public class ResolutionSelectionStrategy implements ResolutionStrategy {

    /**
     * An absolute difference between aspect ratios, not a percentage.
     */
    private final float aspectRatioTolerance;
    private final int minWidth;
    private final int minHeight;
    private final String quality;

    public ResolutionSelectionStrategy(float aspectRatioTolerance, int minWidth, int minHeight, String quality) {
        this.aspectRatioTolerance = aspectRatioTolerance;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.quality = quality;
    }

    @Override
    public Resolution select(List<Resolution> supported, Resolution preferred) {
        Resolution best = null;
        for (Resolution candidate : supported) {
            // The first fitting size seeds best, and better replaces it only on a strict win, so
            // among equal sizes the one earlier in the list stays.
            if (fits(candidate, preferred) && (best == null || better(candidate, best, preferred))) {
                best = candidate;
            }
        }
        return best != null ? best : CLOSEST.select(supported, preferred);
    }

    private boolean fits(Resolution candidate, Resolution preferred) {
        // A null preferred size drops the ratio test and leaves only the minimum width and height.
        return candidate.width >= minWidth && candidate.height >= minHeight
                && (preferred == null || Math.abs(candidate.aspectRatio - preferred.aspectRatio) <= aspectRatioTolerance);
    }

    private boolean better(Resolution candidate, Resolution best, Resolution preferred) {
        if ("low".equalsIgnoreCase(quality)) {
            return candidate.pixelCount < best.pixelCount;
        }
        // With no preferred size there is no pixel count to aim at, so medium and unknown
        // qualities take the largest, as high does.
        if ("high".equalsIgnoreCase(quality) || preferred == null) {
            return candidate.pixelCount > best.pixelCount;
        }
        // The long casts keep the difference of two int pixel counts from overflowing. Example:
        // for a preferred 2 MP, candidates of 1.9 MP and 2.3 MP are 0.1 MP and 0.3 MP away, so 1.9
        // MP wins although it is smaller.
        return Math.abs((long) candidate.pixelCount - preferred.pixelCount) < Math.abs((long) best.pixelCount - preferred.pixelCount);
    }
}
