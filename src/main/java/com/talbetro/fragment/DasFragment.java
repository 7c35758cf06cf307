/*
 * Base for fragments that share the hosting activity's view model and pass their lifecycle
 * callbacks and errors on to registered listeners. onCreate first fetches the activity-scoped view
 * model through ViewModelProvider. It then runs every onBeforeCreated before any onCreated, so
 * listeners can read getConfiguration in both. Later callbacks go out in listener order, and
 * onDestroy notifies before super.onDestroy. runOnUiThread moves work from background threads onto
 * the main thread, while notifyException hands an error to each exception listener on the calling
 * thread.
 */
package com.talbetro.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.talbetro.config.Configuration;
import com.talbetro.lifecycle.DasSavedStateViewModelFactory;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.util.ReflectionUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base fragment that shares its activity's view model and configuration and forwards its lifecycle events and errors
 * to the registered listeners.
 *
 * @param <C> The configuration type.
 * @param <V> The view model type; the activity's instance of it is used.
 */
public abstract class DasFragment<C extends Configuration, V extends DasViewModel<C>> extends Fragment {

    /**
     * Created once when the class loads and bound to the main looper, so runnables posted from any
     * thread run on the main thread in the order they were posted.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * The activity's view model, set from onCreate on.
     */
    protected V viewModel;
    /**
     * Copy-on-write so a listener may add another listener while callbacks are running; the loop
     * in progress keeps iterating its snapshot, and the new listener is called from the next event
     * on.
     */
    private final List<FragmentLifecycleListener> lifecycleListeners = new CopyOnWriteArrayList<>();
    private final List<FragmentExceptionListener> exceptionListeners = new CopyOnWriteArrayList<>();

    /**
     * Listeners are called in the order they were added.
     */
    public void addLifecycleListener(FragmentLifecycleListener listener) {
        lifecycleListeners.add(listener);
    }

    public void addExceptionListener(FragmentExceptionListener listener) {
        exceptionListeners.add(listener);
    }

    /**
     * @return The configuration of the activity's view model; available from onCreate on.
     */
    protected C getConfiguration() {
        // Throws a NullPointerException carrying this message when called before
        // initializeViewModel has run in onCreate.
        return Objects.requireNonNull(viewModel, "The configuration is not available before onCreate.")
                .getConfiguration();
    }

    /**
     * Runs the runnable at once on the main thread, or posts it there from another thread.
     */
    public void runOnUiThread(Runnable runnable) {
        // Compares loopers rather than threads: on the main thread the runnable finishes before
        // this returns, elsewhere it runs only later, after the caller has moved on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }

    /**
     * Tells the exception listeners of an error.
     */
    protected void notifyException(Throwable exception) {
        for (FragmentExceptionListener listener : exceptionListeners) {
            listener.onException(this, exception);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the listener loops, since listeners may call getConfiguration or read
        // viewModel, which stay null until here.
        initializeViewModel();
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onBeforeCreated(this, savedInstanceState);
        }
        // A second pass, so every onBeforeCreated has returned before any onCreated runs: with
        // listeners A and B the order is A.before, B.before, A.created, B.created.
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onCreated(this, savedInstanceState);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onActivityCreated(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onResumed(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onPaused(this);
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are told before super.onDestroy runs, while the fragment has not yet gone
        // through its own destroy step.
        for (FragmentLifecycleListener listener : lifecycleListeners) {
            listener.onDestroyed(this);
        }
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private void initializeViewModel() {
        // Index 1 selects V as the concrete subclass declares it. The activity created the view model under the same
        // class, so this gets its instance; the factory is used only when the activity has none.
        final Class<V> viewModelClass = (Class<V>) ReflectionUtils.getGenericTypeParameterClass(getClass(),
                DasFragment.class, 1);
        FragmentActivity activity = requireActivity();
        DasSavedStateViewModelFactory factory = new DasSavedStateViewModelFactory(getResources(), activity, new Bundle());
        // Scoped to the activity, not the fragment, so every fragment of that activity asking for
        // the same class gets one shared instance; requireActivity throws IllegalStateException if
        // the fragment is not attached.
        viewModel = new ViewModelProvider(activity, factory).get(viewModelClass);
    }
}
