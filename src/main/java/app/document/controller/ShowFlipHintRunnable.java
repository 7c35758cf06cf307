/*
 * Shows the reverse text on the info line, or removes the line when that text is empty. Run it on
 * the UI thread.
 */
package app.document.controller;

/**
 * Shows the line that asks to turn the document over.
 */
public class ShowFlipHintRunnable implements Runnable {

    private final DocumentUiController controller;

    public ShowFlipHintRunnable(DocumentUiController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.showFlipHint();
    }
}
