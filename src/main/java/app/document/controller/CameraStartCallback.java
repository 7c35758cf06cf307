/*
 * A camera action that first has the controller read the camera's resolutions and then runs the
 * wrapped action with the same success flag.
 */
package app.document.controller;

import com.talbetro.camera.CameraAction;

/**
 * Runs once the camera's parameters are applied: the controller takes the resolutions the camera
 * chose, then the fragment's action runs.
 */
public class CameraStartCallback implements CameraAction {

    private final CaptureController controller;
    private final CameraAction action;

    public CameraStartCallback(CaptureController controller, CameraAction action) {
        this.controller = controller;
        this.action = action;
    }

    @Override
    public void execute(boolean success) {
        // Read even when success is false, and before the action runs, so the action already sees
        // the new resolutions.
        controller.readResolutions();
        action.execute(success);
    }
}
