/*
 * A runnable that, once the root view exists, reapplies the preview overlay on the same thread and
 * then asks for a new layout pass of the whole screen.
 */
package app.document.capture;

/**
 * Lays the capture screen out again, e.g. after the camera's parameters or the screen changed.
 */
public class RefreshLayoutRunnable implements Runnable {

    private final DocumentCaptureFragment<?, ?> fragment;

    public RefreshLayoutRunnable(DocumentCaptureFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Before the root view exists, the runnable does nothing.
        if (fragment.rootView != null) {
            new SetupPreviewRunnable(fragment).run();
            fragment.rootView.requestLayout();
        }
    }
}
