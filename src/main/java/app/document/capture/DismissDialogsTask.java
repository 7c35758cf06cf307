/*
 * A runnable that closes the fragment's progress dialog and document info view, each only if it
 * exists and is showing.
 */
package app.document.capture;

/**
 * Closes the flash waiting dialog and the shutter message bubble.
 */
public class DismissDialogsTask implements Runnable {

    private final DocumentCaptureFragment<?, ?> fragment;

    public DismissDialogsTask(DocumentCaptureFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        // The null and isShowing checks make the task do nothing when it runs before the views
        // exist or after they have closed.
        if (fragment.progressDialog != null && fragment.progressDialog.isShowing()) {
            fragment.progressDialog.dismiss();
        }
        if (fragment.documentInfoView != null && fragment.documentInfoView.isShowing()) {
            fragment.documentInfoView.dismiss();
        }
    }
}
