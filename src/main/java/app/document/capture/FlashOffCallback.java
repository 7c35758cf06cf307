/*
 * A camera action that passes the wrapped action and the success flag to the fragment's
 * executeAction, which then decides how and whether the wrapped action runs.
 */
package app.document.capture;

import com.talbetro.camera.CameraAction;

/**
 * Runs the fragment's action once the flash is off.
 */
public class FlashOffCallback implements CameraAction {

    private final DocumentCaptureFragment<?, ?> fragment;
    private final CameraAction action;

    public FlashOffCallback(DocumentCaptureFragment<?, ?> fragment, CameraAction action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void execute(boolean success) {
        fragment.executeAction(action, success);
    }
}
