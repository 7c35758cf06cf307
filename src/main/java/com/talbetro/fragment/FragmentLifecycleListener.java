/*
 * Callbacks that DasFragment invokes from its own lifecycle methods, each on every registered
 * listener in the order added.
 */
package com.talbetro.fragment;

import android.os.Bundle;

/**
 * Lifecycle events of a {@link DasFragment}; getConfiguration() and the view model work from onBeforeCreated on.
 */
@SuppressWarnings("rawtypes")
public interface FragmentLifecycleListener {

    void onBeforeCreated(DasFragment fragment, Bundle savedInstanceState);

    /**
     * Called only after every listener's onBeforeCreated has returned, with the same bundle.
     */
    void onCreated(DasFragment fragment, Bundle savedInstanceState);

    void onActivityCreated(DasFragment fragment);

    void onResumed(DasFragment fragment);

    void onPaused(DasFragment fragment);

    void onDestroyed(DasFragment fragment);
}
