/*
 * A plain holder: no getter or setter validates, copies or synchronizes, so callers read back
 * exactly the object last set.
 */
package com.talbetro.lifecycle;

import androidx.lifecycle.ViewModel;

import com.talbetro.config.Configuration;
import com.talbetro.display.DisplayOrientation;

/**
 * View model of a DasActivity: keeps the configuration, the display orientation and the current
 * action (the class of the step shown) across configuration changes. Subclasses need a public
 * no-argument constructor; DasSavedStateViewModelFactory creates them and their configuration.
 *
 * @param <C> The configuration type.
 */
public class DasViewModel<C extends Configuration> extends ViewModel {

    /**
     * Null until the factory sets it right after construction; DasFragment.getConfiguration checks
     * only the view model for null, not this value.
     */
    private C configuration;
    /**
     * Starts as PORTRAIT, while currentAction below stays null until a step is recorded.
     */
    private DisplayOrientation displayOrientation = DisplayOrientation.PORTRAIT;
    private Class<?> currentAction;

    public C getConfiguration() {
        return configuration;
    }

    public void setConfiguration(C configuration) {
        this.configuration = configuration;
    }

    public DisplayOrientation getDisplayOrientation() {
        return displayOrientation;
    }

    public void setDisplayOrientation(DisplayOrientation displayOrientation) {
        this.displayOrientation = displayOrientation;
    }

    public Class<?> getCurrentAction() {
        return currentAction;
    }

    public void setCurrentAction(Class<?> currentAction) {
        this.currentAction = currentAction;
    }
}
