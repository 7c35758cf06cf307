/*
 * A checked exception that every Configuration getter throws for a key that initialize never
 * registered.
 */
package com.talbetro.config;

/**
 * A configuration key that the configuration does not hold.
 */
public class PropertyNameNotFoundException extends Exception {

    public PropertyNameNotFoundException(String message) {
        super(message);
    }
}
