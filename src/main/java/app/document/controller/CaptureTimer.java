/*
 * Posts a repeating runnable on the main looper's handler. start resets the count and schedules
 * the first period, and stop removes the pending post. Each period end adds the period to the
 * count, tells the tick, and posts itself again.
 */
package app.document.controller;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts the time without a capture: every period without a restart it tells the tick the seconds
 * passed since the start.
 */
public class CaptureTimer {

    /**
     * Told each period.
     */
    public interface Tick {
        void onTimeWithoutCapture(int seconds);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int periodSeconds;
    private final Tick tick;
    private int seconds;
    private boolean running;

    /**
     * Runs on the main looper, so the tick is called on the UI thread; e.g. a period of 5 reports
     * 5, 10, 15 until stopped or restarted.
     */
    private final Runnable periodEnd = new Runnable() {
        @Override
        public void run() {
            seconds += periodSeconds;
            tick.onTimeWithoutCapture(seconds);
            handler.postDelayed(this, periodSeconds * 1000L);
        }
    };

    public CaptureTimer(int periodSeconds, Tick tick) {
        this.periodSeconds = periodSeconds;
        this.tick = tick;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    /**
     * Starts counting from zero. A period of zero or less never ticks.
     */
    public synchronized void start() {
        // Stopping first removes a pending period, so a restart counts from zero rather than
        // adding to the old chain.
        stop();
        running = true;
        seconds = 0;
        if (periodSeconds > 0) {
            handler.postDelayed(periodEnd, periodSeconds * 1000L);
        }
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(periodEnd);
    }
}
