/*
 * Sets showFlipHint, switches the hint to the reverse text and shows the same text on the info
 * line. It touches views, so run it on the UI thread.
 */
package app.document.controller;

/**
 * Switches the screen to the reverse face: its hint, and the flip hint line.
 */
public class FlipRunnable implements Runnable {

    private final DocumentUiController controller;

    public FlipRunnable(DocumentUiController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.showFlipHint = true;
        // With obverse false, showFace always picks the reverse text, whatever the id.
        controller.showFace(null, false);
        controller.showFlipHint();
    }
}
