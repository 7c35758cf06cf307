/*
 * Defines one selection method over the sizes a camera supports and supplies CLOSEST, which
 * CameraParameters uses whenever no strategy was set. CLOSEST scans the list once. It keeps the
 * current best and replaces it only when closer says the candidate beats it, so on a tie the
 * earlier size in the list wins.
 */
package com.talbetro.camera.resolution;

import java.util.List;

/**
 * Picks one of the sizes a camera supports for pictures, previews or videos.
 */
public interface ResolutionStrategy {

    /**
     * The default: the supported size of the preferred aspect ratio (within 0.01) nearest in pixel count to the
     * preferred size; when none has that ratio, the one nearest in pixel count. Without a preferred size, the largest.
     */
    ResolutionStrategy CLOSEST = new ResolutionStrategy() {
        @Override
        public Resolution select(List<Resolution> supported, Resolution preferred) {
            // An empty list leaves best as null, and null is returned.
            Resolution best = null;
            for (Resolution candidate : supported) {
                if (best == null || closer(candidate, best, preferred)) {
                    best = candidate;
                }
            }
            return best;
        }

        private boolean closer(Resolution candidate, Resolution best, Resolution preferred) {
            if (preferred == null) {
                return candidate.pixelCount > best.pixelCount;
            }
            boolean candidateRatio = Math.abs(candidate.aspectRatio - preferred.aspectRatio) <= 0.01f;
            boolean bestRatio = Math.abs(best.aspectRatio - preferred.aspectRatio) <= 0.01f;
            // A size that matches the preferred ratio always beats one that doesn't, whatever
            // their pixel counts: when 1280x720 is preferred, 1920x1080 (about 1.78) beats
            // 1280x960 (about 1.33).
            if (candidateRatio != bestRatio) {
                return candidateRatio;
            }
            // The pixel counts are widened to long before subtracting, so the difference cannot
            // overflow an int.
            return Math.abs((long) candidate.pixelCount - preferred.pixelCount) < Math.abs((long) best.pixelCount - preferred.pixelCount);
        }
    };

    /**
     * @param supported The sizes the camera supports, never empty.
     * @param preferred The size the caller asked for, or null.
     * @return One of the supported sizes.
     */
    Resolution select(List<Resolution> supported, Resolution preferred);
}
