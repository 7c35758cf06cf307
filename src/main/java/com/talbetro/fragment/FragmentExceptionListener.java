/*
 * Receives each error a fragment passes to notifyException, together with the fragment that
 * reported it.
 */
package com.talbetro.fragment;

/**
 * Told of the errors a {@link DasFragment} meets, such as a camera that fails (a CameraException).
 */
@SuppressWarnings("rawtypes")
public interface FragmentExceptionListener {

    void onException(DasFragment fragment, Throwable exception);
}
