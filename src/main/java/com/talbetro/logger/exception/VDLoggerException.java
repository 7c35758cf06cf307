/*
 * Checked exception that VDLogger throws for an unknown logger type, a missing Firebase
 * configuration or a session started with no loggers.
 */
package com.talbetro.logger.exception;

/**
 * A logger that cannot be added, or a session that cannot be started.
 */
public class VDLoggerException extends Exception {

    public VDLoggerException(String message) {
        super(message);
    }

    public VDLoggerException(String message, Throwable cause) {
        super(message, cause);
    }
}
