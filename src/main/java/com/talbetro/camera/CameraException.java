/*
 * A checked exception that carries a message and, optionally, the underlying cause; listeners
 * receive it through onError.
 */
package com.talbetro.camera;

/**
 * The camera could not be opened or failed while running.
 */
public class CameraException extends Exception {

    public CameraException(String message) {
        super(message);
    }

    public CameraException(String message, Throwable cause) {
        super(message, cause);
    }
}
