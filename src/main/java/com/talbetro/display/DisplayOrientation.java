/*
 * Configuration.getDisplayOrientation matches stored values against these names, ignoring case.
 */
package com.talbetro.display;

/**
 * The screen orientation a capture activity runs in.
 */
public enum DisplayOrientation {
    PORTRAIT,
    LANDSCAPE
}
