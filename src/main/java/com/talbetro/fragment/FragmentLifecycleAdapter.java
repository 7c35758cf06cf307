/*
 * Empty implementation of all six lifecycle callbacks, so a listener can extend it and override
 * only the events it handles, since DasFragment calls every method on every listener.
 */
package com.talbetro.fragment;

import android.os.Bundle;

/**
 * A {@link FragmentLifecycleListener} that ignores every event; override the ones needed.
 */
@SuppressWarnings("rawtypes")
public class FragmentLifecycleAdapter implements FragmentLifecycleListener {

    @Override
    public void onBeforeCreated(DasFragment fragment, Bundle savedInstanceState) {
    }

    @Override
    public void onCreated(DasFragment fragment, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(DasFragment fragment) {
    }

    @Override
    public void onResumed(DasFragment fragment) {
    }

    @Override
    public void onPaused(DasFragment fragment) {
    }

    @Override
    public void onDestroyed(DasFragment fragment) {
    }
}
