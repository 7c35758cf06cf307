/*
 * Sends each log call on to a map of loggers keyed by type. The expected order is addLogger for
 * each wanted type, then startSession, then the log calls, then endSession. endSession ends every
 * logger and empties the map. All methods synchronize on the class, so a call from one thread
 * never interleaves with a logger being added or the session ending on another.
 */
package com.talbetro.logger;

import android.content.Context;

import com.talbetro.logger.android.AndroidLogger;
import com.talbetro.logger.exception.VDLoggerException;
import com.talbetro.logger.firebase.FirebaseConfiguration;
import com.talbetro.logger.firebase.FirebaseLogger;
import com.talbetro.logger.interfaces.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The library's log: hands each call on to the loggers added for the session. Type 1 is the
 * Android logger (logcat), type 2 the Firebase logger (a session file uploaded at the end). There
 * is one logger of each type; adding a type again replaces it, and endSession drops them all, so
 * each capture start adds the ones it wants.
 */
public final class VDLogger {

    public static final int ANDROID_LOGGER = 1;
    public static final int FIREBASE_LOGGER = 2;

    /**
     * LinkedHashMap keeps insertion order, so with Android then Firebase added each call reaches
     * Android first; adding a type again replaces its logger but keeps that key's original
     * position.
     */
    private static final Map<Integer, Logger> loggers = new LinkedHashMap<>();

    private VDLogger() {
    }

    public static synchronized void addLogger(int type, FirebaseConfiguration configuration) throws VDLoggerException {
        switch (type) {
            case ANDROID_LOGGER:
                loggers.put(type, new AndroidLogger());
                break;
            case FIREBASE_LOGGER:
                if (configuration == null) {
                    throw new VDLoggerException("The Firebase logger needs a configuration");
                }
                loggers.put(type, new FirebaseLogger(configuration));
                break;
            default:
                throw new VDLoggerException("Unknown logger type " + type);
        }
    }

    public static synchronized void startSession(Context context) throws VDLoggerException {
        // Throws when nothing was added, including right after endSession has cleared the map.
        if (loggers.isEmpty()) {
            throw new VDLoggerException("No logger added");
        }
        for (Logger logger : loggers.values()) {
            logger.startSession(context);
        }
    }

    public static synchronized void log(String tag, String log) {
        for (Logger logger : loggers.values()) {
            logger.log(tag, log);
        }
    }

    public static synchronized void logTag(String tag, String log) {
        for (Logger logger : loggers.values()) {
            logger.logTag(tag, log);
        }
    }

    public static synchronized void logFormatTag(String tag, String format, Object... args) {
        for (Logger logger : loggers.values()) {
            logger.logFormatTag(tag, format, args);
        }
    }

    public static synchronized void endSession(boolean status) {
        // Iterates a copy of the values and then clears, so later calls reach no logger until
        // loggers are added again.
        for (Logger logger : new ArrayList<>(loggers.values())) {
            logger.endSession(status);
        }
        loggers.clear();
    }
}
