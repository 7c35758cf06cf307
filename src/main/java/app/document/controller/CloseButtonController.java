/*
 * Reads from the configuration whether the close button is enabled and keeps the listener for
 * presses. The icon fields and the button view are public and left for the owner to fill in.
 */
package app.document.controller;

import android.widget.ImageButton;

import com.talbetro.config.Configuration;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.log.Log;

/**
 * The close button of the capture screen: shown when "closebutton" is set; a press is handed to
 * the listener.
 */
public class CloseButtonController {

    public interface CloseButtonListener {
        void onCloseButtonPressed();
    }

    public final CloseButtonListener listener;
    public boolean enabled;
    public boolean customIcon;
    public String iconName;
    public ImageButton closeButton;

    public CloseButtonController(Configuration configuration, CloseButtonListener listener) {
        this.listener = listener;
        try {
            // If the "closebutton" property is missing, the error is only logged and enabled keeps
            // its default of false, so the button stays off.
            enabled = configuration.getBoolean("closebutton");
        } catch (PropertyNameNotFoundException e) {
            Log.e(CloseButtonController.class.getSimpleName(), e.getMessage(), e);
        }
    }
}
