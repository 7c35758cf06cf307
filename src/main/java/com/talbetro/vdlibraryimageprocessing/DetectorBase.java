/*
 * Shared state and frame-by-frame bookkeeping for the document detectors. A subclass's detect
 * reads the frame's rects and drives the counters and helpers here. The listener receives
 * progress, distance hints and detections. Template rects are cached per document id against the
 * fixed frame size in config. onFound and resetProgress restart the progress count, and clearCache
 * forces the templates to be computed again.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the document detectors. A subclass runs the frame's rects through the steps below and
 * reports to the listener.
 * <ul>
 * <li>progress counts centred frames (boostConfidence) towards totalProgress; a frame that is not
 * centred starts it over (resetProgress). At the goal the document is detected.</li>
 * <li>tooFarCount counts frames where the document looked too far (countTooFar), tooCloseCount
 * too close (countTooClose), each dropping the other; updateState reports the larger one as the
 * distance hint, resetDistances drops both.</li>
 * <li>lostCount counts frames without a document (countLostFrame); after more than getMaxRetries()
 * of them the distance hints are dropped.</li>
 * </ul>
 */
abstract class DetectorBase {

    /** What a detector works with: the upright frame size and the listener to report to. */
    static class DetectorConfig {
        /**
         * x and y hold the frame's width and height in upright orientation. Every bounds check and
         * template size here uses them.
         */
        final int x;
        final int y;
        final ValiDas.IValiDas listener;

        DetectorConfig(int width, int height, ValiDas.IValiDas listener) {
            this.x = width;
            this.y = height;
            this.listener = listener;
        }
    }

    protected final DetectorConfig config;
    protected final ValiDas.IValiDas listener;

    /**
     * Starts empty, never null.
     */
    protected List<ValiDasDocument> documents = new ArrayList<>();
    /** The last frame's lock flag (9th argument of detect). */
    protected boolean locked;
    /** The last frame's 7th argument of detect; when false the detectors give rects only. */
    protected boolean done;
    protected int attempts;
    protected int lostCount;
    protected int closeCount;
    protected int tooFarCount, tooCloseCount;
    protected int progress;
    /**
     * Ten centred frames in a row make a detection.
     */
    protected int totalProgress = 10;
    protected Rect templateRect;
    protected DNPassportDetector passportDetector;

    /**
     * Filled on first use per document id. A later change to ValiDas.getRectangleScale() takes
     * effect only after clearCache.
     */
    private final Map<String, Rect> templates = new HashMap<>();

    DetectorBase(DetectorConfig config) {
        this.config = config;
        this.listener = config.listener;
    }

    /**
     * Looks for the documents in one frame.
     *
     * @return the document's rect in the upright frame, or null
     */
    public abstract Rect detect(List<ValiDasDocument> documents, byte[] data,
                                Map<String, VDDocumentDetectorBaseConfiguration> configs, int previewWidth,
                                int previewHeight, int rotation, boolean networkConnected, boolean fromGallery,
                                boolean lockScanner);

    /** Reports the progress; at the goal, the detection. */
    protected void updateProgress() {
        // Unlike finishDetection, this reports the detection on every call while progress is at or
        // past the goal.
        listener.documentDetectionProgressPercentage(getProgressPercent());
        if (progress >= totalProgress) {
            listener.documentDetected(VDConstantDefinition.AnalysisType.RECTANGLE_BOX_OBVERSE);
        }
    }

    protected int getProgressPercent() {
        // Example: a progress of 3 gives 30. A progress of 12 would give 120, which is capped at
        // 100.
        return Math.min(100, (int) (progress * 100.0 / totalProgress));
    }

    protected int getMaxRetries() {
        return 5;
    }

    /** True once the progress has reached its goal. */
    boolean isReady() {
        return progress >= totalProgress;
    }

    void prepareFrame(boolean done) {
        this.done = done;
    }

    /** A frame after the detection: there is nothing more to find in it. */
    void scanFrame(byte[] data, int width, int height, int rotation) {
    }

    /** The detection has been handed on: the detector starts over. */
    void onFound() {
        progress = 0;
        resetDistances();
    }

    /**
     * The rect where the document is expected in the frame: its proportion, as large as
     * ValiDas.getRectangleScale() of the frame allows on both sides, centred.
     */
    Rect loadTemplate(ValiDasDocument document) {
        Rect rect = templates.get(document.getId());
        if (rect == null) {
            double scale = ValiDas.getRectangleScale();
            double width = config.x * scale;
            // Example: a 1080x1920 frame with scale 0.8 and proportion 1.5 gives 864x576, which
            // fits, so the rect is (108,672,972,1248). In a 1920x1080 frame, 1536x1024 is too
            // tall, so the height is capped at 864 and the width becomes 1296, giving
            // (312,108,1608,972).
            double height = width / document.getProportion();
            if (height > config.y * scale) {
                height = config.y * scale;
                width = height * document.getProportion();
            }
            int left = (int) Math.round((config.x - width) / 2);
            int top = (int) Math.round((config.y - height) / 2);
            rect = new Rect(left, top, left + (int) Math.round(width), top + (int) Math.round(height));
            templates.put(document.getId(), rect);
        }
        return rect;
    }

    void clearCache() {
        templates.clear();
    }

    /** The largest rect, or null for none. */
    Rect selectRect(List<Rect> rects, int width, int height) {
        Rect best = null;
        for (Rect r : rects) {
            // The comparison is strict, so among rects of equal area the first one in the list is
            // kept.
            if (best == null || r.width() * r.height() > best.width() * best.height()) best = r;
        }
        return best;
    }

    /** Keeps the rects that have an area and lie within the frame. */
    List<Rect> filterRects(List<Rect> rects) {
        List<Rect> kept = new ArrayList<>();
        for (Rect r : rects) {
            // Rects that touch the frame edge are kept. isEmpty drops rects of zero or negative
            // width or height.
            if (!r.isEmpty() && r.left >= 0 && r.top >= 0 && r.right <= config.x && r.bottom <= config.y) kept.add(r);
        }
        return kept;
    }

    /** Sorts by area, smallest first. */
    List<Rect> sortByArea(List<Rect> rects) {
        // The list is sorted in place and returned. Collections.sort is stable, so rects of equal
        // area keep their order.
        Collections.sort(rects, new Comparator<Rect>() {
            @Override
            public int compare(Rect a, Rect b) {
                return Integer.compare(a.width() * a.height(), b.width() * b.height());
            }
        });
        return rects;
    }

    /** A frame that is not centred: the count of centred frames starts over. */
    void resetProgress() {
        progress = 0;
    }

    /** A centred frame. */
    void boostConfidence() {
        ++progress;
    }

    /** Reports the distance hint: too far or too close, whichever was seen more. */
    void updateState() {
        // Equal counts, including both at zero, send no hint.
        if (tooFarCount > tooCloseCount) {
            listener.templateDistance(VDConstantDefinition.TemplateProximity.EXTREMELY_FAR);
        } else if (tooCloseCount > tooFarCount) {
            listener.templateDistance(VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE);
        }
    }

    /** A frame without a document. */
    void countLostFrame() {
        // With the limit at 5, the sixth lost frame in a row clears the distance hints and starts
        // the lost count over.
        if (++lostCount > getMaxRetries()) {
            lostCount = 0;
            resetDistances();
        }
    }

    /** The document looks too close; the too-far count is dropped. */
    void countTooClose() {
        // Example: three too-close frames followed by one too-far frame leave far at 1 and close
        // at 0, so updateState reports too far.
        ++tooCloseCount;
        tooFarCount = 0;
    }

    /** The document looks too far; the too-close count is dropped. */
    void countTooFar() {
        ++tooFarCount;
        tooCloseCount = 0;
    }

    void resetDistances() {
        tooFarCount = 0;
        tooCloseCount = 0;
    }

    /** The document was seen again: the count of frames without it starts over. */
    void resetLostCount() {
        lostCount = 0;
    }

    /** Announces the detection once, on the centred frame that reaches the goal. */
    void finishDetection() {
        // Because this checks for equality, only the frame that takes progress from 9 to 10
        // reports. Frames after it that push progress higher stay silent.
        if (progress == totalProgress) {
            listener.documentDetected(VDConstantDefinition.AnalysisType.RECTANGLE_BOX_OBVERSE);
        }
    }
}
