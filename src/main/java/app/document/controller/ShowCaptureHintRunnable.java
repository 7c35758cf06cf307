/*
 * Puts the given text on the hint line. A null or empty hint hides it but keeps its layout space.
 * Run it on the UI thread.
 */
package app.document.controller;

/**
 * Shows a hint, or hides the hint line for null.
 */
public class ShowCaptureHintRunnable implements Runnable {

    private final DocumentUiController controller;
    private final String hint;

    public ShowCaptureHintRunnable(DocumentUiController controller, String hint) {
        this.controller = controller;
        this.hint = hint;
    }

    @Override
    public void run() {
        controller.showHint(hint);
    }
}
