/*
 * A runnable, built with a fragment and a display size, that updates the frame state for that
 * size, lays the preview out again and then schedules capture enabling.
 */
package app.document.capture;

import android.graphics.Point;

/**
 * Runs once the camera is configured: places the frame for the display size, then lets detection
 * start after the configured delay.
 */
public class ApplyDisplaySizeRunnable implements Runnable {

    private final DocumentCaptureFragment<?, ?> fragment;
    private final Point displaySize;

    public ApplyDisplaySizeRunnable(DocumentCaptureFragment<?, ?> fragment, Point displaySize) {
        this.fragment = fragment;
        this.displaySize = displaySize;
    }

    @Override
    public void run() {
        fragment.uiController.updateState(-1, fragment.referenceRegion, displaySize);
        // The refresh runs directly on the current thread rather than being posted, so the layout
        // is redone before enabling is scheduled.
        new RefreshLayoutRunnable(fragment).run();
        fragment.scheduleCaptureEnable();
    }
}
