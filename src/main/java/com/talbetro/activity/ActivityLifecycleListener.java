/*
 * Lets code follow a DasActivity's lifecycle, since the activity's own lifecycle methods cannot be
 * overridden. Each event comes with the activity that raised it. The "Before" events come in pairs
 * with the event of the same name, so work that needs the configuration or view model belongs in
 * the earlier one.
 */
package com.talbetro.activity;

import android.os.Bundle;

import com.talbetro.lifecycle.DasViewModel;

/**
 * Receives the lifecycle events of a DasActivity, whose own lifecycle methods are final.
 */
public interface ActivityLifecycleListener {

    /**
     * Called in onCreate once the view model and configuration are set, before onCreated.
     */
    void onBeforeCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle savedInstanceState);

    /**
     * Follows onBeforeCreated in the same onCreate and receives the same saved state.
     */
    void onCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle savedInstanceState);

    void onStarted(DasActivity<?, ? extends DasViewModel<?>> activity);

    void onResumed(DasActivity<?, ? extends DasViewModel<?>> activity);

    void onPaused(DasActivity<?, ? extends DasViewModel<?>> activity);

    /**
     * Called in onStop before the framework stops the activity.
     */
    void onBeforeStopped(DasActivity<?, ? extends DasViewModel<?>> activity);

    /**
     * Follows onBeforeStopped for the same stop.
     */
    void onStopped(DasActivity<?, ? extends DasViewModel<?>> activity);

    void onRestarted(DasActivity<?, ? extends DasViewModel<?>> activity);

    /**
     * Called in onDestroy while the configuration and view model are still set.
     */
    void onBeforeDestroyed(DasActivity<?, ? extends DasViewModel<?>> activity);

    /**
     * Follows onBeforeDestroyed. Do not count on the configuration or view model being set here.
     */
    void onDestroyed(DasActivity<?, ? extends DasViewModel<?>> activity);
}
