package com.talbetro.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.talbetro.config.Configuration;
import com.talbetro.config.InvalidDisplayOrientationException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.lifecycle.DasSavedStateViewModelFactory;
import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.log.Log;
import com.talbetro.util.ReflectionUtils;

import java.util.LinkedList;
import java.util.Objects;

/**
 * Base activity that sets up its view model and configuration and forwards its
 * lifecycle events to the registered listeners.
 *
 * @param <C> The configuration type associated with the activity (Link to {@link Configuration}).
 * @param <V> The view model type associated with the activity (Link to {@link DasViewModel}).
 */
public abstract class DasActivity<C extends Configuration, V extends DasViewModel<C>> extends AppCompatActivity {

    private static final String LOG_TAG = DasActivity.class.getSimpleName();
    /**
     * The required permission to launch an NFC activity.
     */
    protected static final String NFC_PERMISSION = "android.permission.NFC";

    /**
     * The configuration associated with the activity. The configuration is
     * only valid between the onCreate and the onDestroy lifecycle event.
     */
    private C configuration;
    /**
     * The view model associated with the activity.
     */
    protected V viewModel;
    /**
     * The display orientation flag associated with the activity.
     */
    private DisplayOrientation displayOrientation = DisplayOrientation.PORTRAIT;
    /**
     * The external callback functions.
     */
    protected LinkedList<ActivityLifecycleListener> lifecycleListenerList = new LinkedList<>();

    /**
     * Fires the lifecycle event described by the lifecycle event parameter.
     *
     * @param lifecycleEvent A lifecycle event.
     */
    private void fireActivityLifecycleEvent(LifecycleEvent lifecycleEvent) {
        // Dispatch walks a snapshot, so a listener that adds or removes listeners during dispatch
        // does not break the loop.
        Object[] objectList = lifecycleListenerList.toArray();
        // addActivityLifecycleListener pushes at the head, so walking from the end calls listeners
        // in registration order. Example: add A, then B; the list is [B, A]; A is called first,
        // then B.
        for (int i = objectList.length - 1; i >= 0; i--) {
            lifecycleEvent.dispatch((ActivityLifecycleListener) objectList[i]);
        }
    }

    /**
     * The method is called when the activity is created, before the created event is fired.
     *
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     */
    private void fireOnBeforeCreated(final Bundle savedInstanceState) {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onBeforeCreated(DasActivity.this, savedInstanceState);
            }
        });
    }

    /**
     * The method is called when the activity is destroyed, but before the super.onDestroy call is made.
     */
    private void fireOnBeforeDestroyed() {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onBeforeDestroyed(DasActivity.this);
            }
        });
    }

    /**
     * The activity is stopped, but before the super.onStop call is made.
     */
    private void fireOnBeforeStopped() {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onBeforeStopped(DasActivity.this);
            }
        });
    }

    /**
     * The method is called when the activity is created.
     *
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     */
    private void fireOnCreated(final Bundle savedInstanceState) {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onCreated(DasActivity.this, savedInstanceState);
            }
        });
    }

    /**
     * The method is called when the activity is destroyed.
     */
    private void fireOnDestroyed() {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onDestroyed(DasActivity.this);
            }
        });
    }

    /**
     * The activity is paused, after the super.onPause call is made.
     */
    private void fireOnPaused() {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onPaused(DasActivity.this);
            }
        });
    }

    /**
     * The activity is restarted, after the super.onRestart call is made.
     */
    private void fireOnRestarted() {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onRestarted(DasActivity.this);
            }
        });
    }

    /**
     * The activity is resumed, after the super.onResume call is made.
     */
    private void fireOnResumed() {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onResumed(DasActivity.this);
            }
        });
    }

    /**
     * The method is called when the activity is started.
     */
    private void fireOnStarted() {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onStarted(DasActivity.this);
            }
        });
    }

    /**
     * The method is called when the activity is stopped.
     */
    private void fireOnStopped() {
        fireActivityLifecycleEvent(new LifecycleEvent() {
            @Override
            public void dispatch(ActivityLifecycleListener activityLifecycleListener) {
                activityLifecycleListener.onStopped(DasActivity.this);
            }
        });
    }

    /**
     * Initializes or restores the activity's configuration.
     */
    private void initializeConfiguration() {
        // Precondition: the view model must exist, because the configuration comes from it. The
        // configuration is then reloaded from the launching intent on every onCreate and handed
        // back to the view model.
        configuration = viewModel.getConfiguration();
        Intent intent = getIntent();
        configuration.load(intent);
        viewModel.setConfiguration(configuration);
    }

    /**
     * Sets the display orientation of the activity.
     */
    private void initializeDisplayOrientation() {
        // Only subclasses that return a key take part. With the default null, the orientation
        // stays PORTRAIT. A missing or invalid property is logged and the previous orientation is
        // kept.
        String configurationKey = getDisplayOrientationConfigurationKey();

        if (configurationKey != null) {
            try {
                displayOrientation = configuration.getDisplayOrientation(configurationKey);
                viewModel.setDisplayOrientation(displayOrientation);
                setRequestedOrientation(displayOrientation == DisplayOrientation.PORTRAIT
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } catch (InvalidDisplayOrientationException | PropertyNameNotFoundException e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initializeViewModel() {
        // Index 1 selects V, the second type parameter of DasActivity, as declared by the concrete
        // subclass.
        final Class<V> viewModelClass = (Class<V>) ReflectionUtils.getGenericTypeParameterClass(getClass(),
                DasActivity.class, 1);
        final Bundle arguments = new Bundle();

        DasSavedStateViewModelFactory factory = new DasSavedStateViewModelFactory(getResources(), this, arguments);

        ViewModelProvider viewModelProvider = new ViewModelProvider(this, factory);

        viewModel = viewModelProvider.get(viewModelClass);
    }

    /**
     * Opens a new activity.
     *
     * @param context    The parent activity
     * @param intent     The intent of the activity to be launched.
     * @param configuration The configuration to use when starting the activity.
     */
    @SuppressWarnings("unused")
    public static void startActivity(final Context context, final Intent intent, final Configuration configuration) {
        // NEW_TASK allows the start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The configuration travels in the intent, and the started activity reads it back through
        // load(intent) in initializeConfiguration.
        configuration.store(intent);
        context.startActivity(intent);
    }

    /**
     * Opens a new activity.
     *
     * @param context     The parent activity
     * @param activityClass The class of the new activity to be launched.
     * @param configuration  The configuration to use when starting the activity.
     */
    @SuppressWarnings("unused")
    public static void startActivity(final Context context, final Class<?> activityClass, final Configuration configuration) {
        final Intent intent = new Intent(context, activityClass);
        startActivity(context, intent, configuration);
    }

    /**
     * Adds an activity lifecycle listener.
     *
     * @param activityLifecycleListener An activity lifecycle listener.
     */
    public void addActivityLifecycleListener(ActivityLifecycleListener activityLifecycleListener) {
        // Duplicates are allowed: a listener added twice is called twice, and remove drops only
        // the first occurrence.
        lifecycleListenerList.push(activityLifecycleListener);
    }

    /**
     * Returns whether the given permission is declared in the AndroidManifest.xml.
     *
     * @param permission The permission to be checked.
     * @return TRUE if the permission is declared in the AndroidManifest.xml and FALSE otherwise.
     */
    public boolean checkPermission(String permission) {
        boolean hasPermission = false;
        try {
            String packageName = getPackageName();
            PackageManager packageManager = this.getPackageManager();
            // This checks only what the manifest declares, not whether the permission was granted
            // at runtime. requestedPermissions is null when nothing is declared, and a lookup
            // failure gives false.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            String[] requestedPermissions = packageInfo.requestedPermissions;
            if (requestedPermissions != null) {
                int permissionCount = requestedPermissions.length;
                // The loop stops at the first match.
                for (int i = 0; i < permissionCount && !hasPermission; i++) {
                    hasPermission = requestedPermissions[i].equals(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return hasPermission;
    }

    /**
     * Returns the activity configuration.
     *
     * @return The activity configuration.
     */
    protected C getConfiguration() {
        return Objects.requireNonNull(configuration, "The configuration is null and not available before the " +
                "onCreate and after " + "onDestroy lifecycle events.");
    }

    /**
     * Returns the key of the configuration property for the display orientation of the activity.
     *
     * @return The configuration property key or NULL if not provided.
     */
    protected String getDisplayOrientationConfigurationKey() {
        return null;
    }

    /**
     * Inhibits the NFC popup dialog while this activity is in the foreground.
     */
    protected void inhibitNfcPopup() {
        boolean hasNfcPermission = checkPermission(NFC_PERMISSION);
        if (hasNfcPermission) {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(DasActivity.this);
            if (nfcAdapter != null) {
                // From API 19, reader mode with a no-op callback takes incoming tags while this
                // activity is in the foreground. The platform sound is suppressed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    nfcAdapter.enableReaderMode(this,
                            new NfcAdapter.ReaderCallback() {
                                @Override
                                public void onTagDiscovered(Tag tag) {
                                    // Not used
                                }
                            },
                            NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                            null);
                } else {
                    // Before API 19, foreground dispatch with no filters routes every tag to this
                    // activity. SINGLE_TOP delivers the tag to the running instance instead of
                    // starting a new one.
                    nfcAdapter.enableForegroundDispatch(
                            this,
                            PendingIntent.getActivity(
                                    this,
                                    0,
                                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                    0),
                            null,
                            null);
                }
            }
        }
    }

    /**
     * Keep screen on setting: never.
     */
    public void keepScreenAutoOff() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * Keep screen on setting: always.
     */
    public void keepScreenAutoOn() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /**
     * The method is called when the activity is created.
     *
     * @param savedInstanceState A mapping from String keys to various Parcelable values.
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order is required: the view model comes first because it supplies the configuration,
        // and the configuration comes before orientation because the orientation is read from it.
        // Listeners fire last, so getConfiguration already works inside them.
        initializeViewModel();
        initializeConfiguration();
        initializeDisplayOrientation();
        fireOnBeforeCreated(savedInstanceState);
        fireOnCreated(savedInstanceState);
    }

    /**
     * The method is called when the activity is destroyed.
     */
    @Override
    protected final void onDestroy() {
        // Fired while configuration and viewModel are still set.
        fireOnBeforeDestroyed();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }
        super.onDestroy();
        fireOnDestroyed();
        // Listeners are dropped and the fields nulled, so getConfiguration throws after destroy
        // and a recreated activity starts with no listeners.
        lifecycleListenerList.clear();
        configuration = null;
        viewModel = null;
    }

    /**
     * The activity is paused.
     */
    @Override
    protected final void onPause() {
        super.onPause();
        fireOnPaused();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
    }

    /**
     * The activity is restarted.
     */
    @Override
    protected final void onRestart() {
        super.onRestart();
        fireOnRestarted();
    }

    /**
     * The activity is resumed.
     */
    @Override
    protected final void onResume() {
        super.onResume();
        fireOnResumed();
    }

    /**
     * The method is called when the activity is started.
     */
    @Override
    protected final void onStart() {
        super.onStart();
        fireOnStarted();
    }

    /**
     * The activity is stopped.
     */
    @Override
    protected final void onStop() {
        // Listeners see the stop both before and after the framework handles it.
        fireOnBeforeStopped();
        super.onStop();
        fireOnStopped();
    }

    /**
     * Removes an activity lifecycle listener.
     *
     * @param activityLifecycleListener An activity lifecycle listener.
     */
    public void removeActivityLifecycleListener(ActivityLifecycleListener activityLifecycleListener) {
        lifecycleListenerList.remove(activityLifecycleListener);
    }

    /**
     * Starts a new activity.
     *
     * @param intent        The intent to start.
     * @param requestCode   If >= 0, this code will be returned in onActivityResult() when the activity exits.
     *                      See startActivityForResult of the Android Activity class for more information about
     *                      that mechanism.
     * @param configuration The configuration to use when starting the activity.
     */
    public void startActivityForResult(Intent intent, int requestCode, Configuration configuration) {
        // Stored before the start, so the started activity can load it from the intent.
        configuration.store(intent);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Shows a Fragment while adding the previous one to the back stack.
     *
     * @param id       The resource ID of the container ViewGroup.
     * @param fragment The new Fragment.
     */
    public void startFragment(int id, Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag is the fragment's class name, so the back stack holds at most one entry per
        // fragment class reached through here.
        String tag = fragment.getClass().getName();

        // If an entry with this tag exists, the stack is popped back to it and that entry stays on
        // top; the passed instance is then not used. Only when no entry is found is the fragment
        // added. Example: A, B, C started in order, then starting another A pops B and C and shows
        // the original A.
        if (!fragmentManager.popBackStackImmediate(tag, 0))
            fragmentManager.beginTransaction().replace(id, fragment).addToBackStack(tag).commit();
    }

    /**
     * One lifecycle callback applied to each listener by fireActivityLifecycleEvent.
     */
    private interface LifecycleEvent {
        void dispatch(ActivityLifecycleListener activityLifecycleListener);
    }
}
