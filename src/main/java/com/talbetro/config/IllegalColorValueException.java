/*
 * A checked exception that Configuration.getColor throws when the trimmed value fails its colour
 * pattern.
 */
package com.talbetro.config;

/**
 * A configuration value that is not a colour of the form #RRGGBB or #AARRGGBB.
 */
public class IllegalColorValueException extends Exception {

    public IllegalColorValueException(String message) {
        super(message);
    }
}
