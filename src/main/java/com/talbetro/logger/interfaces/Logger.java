/*
 * The contract VDLogger forwards to: a session start with a Context, several log variants (plain,
 * formatted, tagged, and with a Bundle of values), and a session end with a success flag.
 */
package com.talbetro.logger.interfaces;

import android.content.Context;
import android.os.Bundle;

/**
 * A log destination of VDLogger. Messages are taken only between startSession and endSession.
 */
public interface Logger {

    void startSession(Context context);

    void log(String tag, String log);

    void logFormat(String tag, String format, Object... args);

    void logTag(String tag, String log);

    void logFormatTag(String tag, String format, Object... args);

    void log(String tag, String log, Bundle values);

    void logFormat(String tag, Bundle values, String format, Object... args);

    /**
     * Ends the session; status tells whether the capture succeeded.
     */
    void endSession(boolean status);
}
