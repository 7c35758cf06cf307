/*
 * Gives every ActivityLifecycleListener event an empty body, so a listener can extend this class
 * and override only the events it handles. The methods keep no state and call nothing, so an
 * override may skip the super call without losing anything.
 */
package com.talbetro.activity;

import android.os.Bundle;

import com.talbetro.lifecycle.DasViewModel;

/**
 * An ActivityLifecycleListener that does nothing; override the events wanted.
 */
public class ActivityLifecycleAdapter implements ActivityLifecycleListener {

    @Override
    public void onBeforeCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle savedInstanceState) {
    }

    @Override
    public void onCreated(DasActivity<?, ? extends DasViewModel<?>> activity, Bundle savedInstanceState) {
    }

    @Override
    public void onStarted(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onResumed(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onPaused(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onBeforeStopped(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onStopped(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onRestarted(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onBeforeDestroyed(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }

    @Override
    public void onDestroyed(DasActivity<?, ? extends DasViewModel<?>> activity) {
    }
}
