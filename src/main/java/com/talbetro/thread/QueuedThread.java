/*
 * Single consumer over an ArrayBlockingQueue: push never blocks, and the worker thread takes items
 * one at a time and passes each to the runnable. The thread field marks which worker is current.
 * stop clears that field and interrupts the worker. The worker then exits at its next check, or at
 * once if it is waiting in take.
 */
package com.talbetro.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * A worker thread that runs its runnable on each item pushed into a bounded queue, in order. An
 * item pushed while the queue is full is dropped, so a slow consumer does not hold up the
 * producer. stop() ends the worker after its current item; start() starts a new one.
 */
public class QueuedThread<T> {

    private final QueuedThreadRunnable<T> runnable;
    private final BlockingQueue<T> queue;
    private final String name;
    private Thread thread;

    public QueuedThread(QueuedThreadRunnable<T> runnable, int capacity, String name) {
        this.runnable = runnable;
        // Capacity must be positive, or ArrayBlockingQueue throws IllegalArgumentException; queued
        // items survive stop and go to the next worker that start creates.
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.name = name;
    }

    public synchronized boolean isRunning() {
        return thread != null;
    }

    public synchronized void start() {
        if (thread == null) {
            final Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    loop(Thread.currentThread());
                }
            }, name);
            thread = worker;
            worker.start();
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Queues an item; returns false when the queue is full and the item was dropped.
     */
    public boolean push(T item) {
        return queue.offer(item);
    }

    /**
     * Drops the queued items.
     */
    public void clear() {
        queue.clear();
    }

    private synchronized boolean isCurrent(Thread worker) {
        return thread == worker;
    }

    private void loop(Thread worker) {
        // Checked before each take, so after stop and then start the old worker exits instead of
        // competing with the new one for items.
        while (isCurrent(worker)) {
            T item;
            try {
                item = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            runnable.run(item);
        }
    }
}
