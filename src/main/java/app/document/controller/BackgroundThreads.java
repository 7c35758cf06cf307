/*
 * Groups two handler threads and their handlers as plain public fields. The class itself creates,
 * starts and quits nothing, so whoever fills the fields owns their lifecycle.
 */
package app.document.controller;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The worker threads of one capture fragment: one saves the captured images, one does help work.
 * The fragment starts them when it reads its configuration and stops them when it is destroyed.
 */
public class BackgroundThreads {

    public static String TAG = BackgroundThreads.class.getSimpleName();

    public HandlerThread saveThread;
    public Handler saveHandler;
    public HandlerThread helpThread;
    public Handler helpHandler;
}
