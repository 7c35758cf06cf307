/*
 * A runnable that gives the translucent overlay a rectangular rather than oval cut-out and passes
 * it the current reference region.
 */
package app.document.capture;

/**
 * Sets the overlay over the preview: the translucent layer clears the reference region.
 */
public class SetupPreviewRunnable implements Runnable {

    private final DocumentCaptureFragment<?, ?> fragment;

    public SetupPreviewRunnable(DocumentCaptureFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // Skipped while the overlay is null; the region is read when the runnable runs, so the
        // latest value applies.
        if (fragment.translucentLayer != null) {
            fragment.translucentLayer.setIsFaceShapeOval(false);
            fragment.translucentLayer.setReferenceRect(fragment.referenceRegion);
        }
    }
}
