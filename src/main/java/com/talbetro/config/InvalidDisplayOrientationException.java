/*
 * A checked exception that Configuration.getDisplayOrientation throws when the trimmed value
 * matches no DisplayOrientation name, ignoring case.
 */
package com.talbetro.config;

/**
 * A configuration value that is not a display orientation (portrait or landscape).
 */
public class InvalidDisplayOrientationException extends Exception {

    public InvalidDisplayOrientationException(String message) {
        super(message);
    }
}
