/*
 * A click listener that reads the controller's listener field at click time and calls its
 * onCloseButtonPressed, ignoring which view was clicked.
 */
package app.document.controller;

import android.view.View;

/**
 * Hands a press of the close button to the controller's listener.
 */
public class CloseButtonClickListener implements View.OnClickListener {

    private final CloseButtonController controller;

    public CloseButtonClickListener(CloseButtonController controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(View v) {
        controller.listener.onCloseButtonPressed();
    }
}
