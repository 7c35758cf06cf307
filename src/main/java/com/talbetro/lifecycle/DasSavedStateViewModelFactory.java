/*
 * Builds view models by reflection for ViewModelProvider. The view model class needs a public
 * no-argument constructor, and its configuration class needs a public constructor taking
 * Resources. The configuration type is read from the class's generic declaration. For example,
 * class X extends DasViewModel<MyConfig> yields a new MyConfig(resources) set on the new X.
 */
package com.talbetro.lifecycle;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.AbstractSavedStateViewModelFactory;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;
import androidx.savedstate.SavedStateRegistryOwner;

import com.talbetro.config.Configuration;
import com.talbetro.util.ReflectionUtils;

/**
 * Creates a DasViewModel subclass and gives it a new configuration of the type its class declares
 * for DasViewModel's C, built from the resources (so it holds the defaults).
 */
public class DasSavedStateViewModelFactory extends AbstractSavedStateViewModelFactory {

    private final Resources resources;

    public DasSavedStateViewModelFactory(Resources resources, SavedStateRegistryOwner owner, Bundle defaultArgs) {
        super(owner, defaultArgs);
        this.resources = resources;
    }

    @NonNull
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T extends ViewModel> T create(@NonNull String key, @NonNull Class<T> modelClass,
                                             @NonNull SavedStateHandle handle) {
        try {
            T viewModel = modelClass.getConstructor().newInstance();
            Class<?> configurationClass = ReflectionUtils.getGenericTypeParameterClass(modelClass, DasViewModel.class, 0);
            Configuration configuration =
                    (Configuration) configurationClass.getConstructor(Resources.class).newInstance(resources);
            ((DasViewModel) viewModel).setConfiguration(configuration);
            return viewModel;
        } catch (ReflectiveOperationException e) {
            // A missing constructor or one whose body throws surfaces as a
            // ReflectiveOperationException and is rethrown unchecked, naming the class that could
            // not be built.
            throw new IllegalStateException("Cannot create " + modelClass.getName(), e);
        }
    }
}
