/*
 * Callback that receives each item a queued thread takes off its queue.
 */
package com.talbetro.thread;

/**
 * The work a QueuedThread does for each item taken from its queue.
 */
public interface QueuedThreadRunnable<T> {

    void run(T payload);
}
