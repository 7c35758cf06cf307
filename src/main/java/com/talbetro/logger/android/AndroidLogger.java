/*
 * Forwards log lines to Android's Log at info level, but only between startSession and endSession;
 * outside that window every call is dropped without notice. The format variants build the message
 * with String.format and then reuse the plain methods. The Bundle argument is accepted but never
 * written.
 */
package com.talbetro.logger.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talbetro.logger.interfaces.Logger;

public class AndroidLogger implements Logger {

    /**
     * Prefix added to every tag, so the tag "CAPTURE" appears in logcat as "ANDROID_CAPTURE".
     */
    private final String ANDROID = "ANDROID_";
    /**
     * Set by startSession and cleared by endSession; it is the only gate on output, and the
     * Context passed to startSession is not used.
     */
    private boolean isSessionStarted = false;

    public AndroidLogger() {
    }

    @Override
    public void startSession(Context context) {
        isSessionStarted = true;
    }

    @Override
    public void log(String tag, String log) {
        if (isSessionStarted) {
            Log.i(ANDROID + tag, log);
        }
    }

    @Override
    public void logFormat(String tag, String format, Object... args) {
        log(tag, String.format(format, args));
    }

    @Override
    public void logTag(String tag, String log) {
        if (isSessionStarted) {
            Log.i(ANDROID + tag, log);
        }
    }

    @Override
    public void logFormatTag(String tag, String format, Object... args) {
        logTag(tag, String.format(format, args));
    }

    @Override
    public void log(String tag, String log, Bundle values) {
        if (isSessionStarted) {
            Log.i(ANDROID + tag, log);
        }
    }

    @Override
    public void logFormat(String tag, Bundle values, String format, Object... args) {
        log(tag, String.format(format, args), values);
    }

    @Override
    public void endSession(boolean status) {
        isSessionStarted = false;
    }

}
