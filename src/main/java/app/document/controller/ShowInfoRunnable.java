/*
 * Puts the configured user info on the info line. An empty value takes the line out of the layout.
 * Run it on the UI thread.
 */
package app.document.controller;

/**
 * Shows the configured user info line ("userinfo"); an empty one hides the line.
 */
public class ShowInfoRunnable implements Runnable {

    private final DocumentUiController controller;

    public ShowInfoRunnable(DocumentUiController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.showUserInfo();
    }
}
