package com.talbetro.camera;

/**
 * Runs once a camera operation has finished.
 */
public interface CameraAction {

    /**
     * @param success Whether the operation succeeded.
     */
    void execute(boolean success);
}
