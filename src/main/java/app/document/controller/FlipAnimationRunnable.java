/*
 * Resets the frame's Y rotation to 0 and animates it to 180 degrees over 600 ms. It touches a
 * view, so post it to the UI thread; stopAnimations cancels it.
 */
package app.document.controller;

/**
 * Turns the frame over once, to ask for the reverse of the document.
 */
public class FlipAnimationRunnable implements Runnable {

    private final DocumentUiController controller;

    public FlipAnimationRunnable(DocumentUiController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Starting from 0 makes every run a full half turn, even after an earlier flip stopped
        // part way.
        controller.frameView.setRotationY(0);
        controller.frameView.animate().rotationY(180).setDuration(600).start();
    }
}
