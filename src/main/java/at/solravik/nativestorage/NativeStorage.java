/*
 * Stores string values under string keys in one private SharedPreferences file for the JavaScript
 * side of a Cordova app, through five actions: set, get, remove, keys and clear. initialize opens
 * the file and must run before execute, because every action reads sharedPref. execute hands each
 * known action to Cordova's thread pool and returns true at once; the result arrives later through
 * the CallbackContext. Failures answer with error code 1 for a failed set, code 2 for a missing
 * key on get, or a message string otherwise.
 */
package at.solravik.nativestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class NativeStorage extends CordovaPlugin {

    private static final String TAG = "NativeStorage";

    private static final String ACTION_SET_VALUE = "set";
    private static final String ACTION_GET_VALUE = "get";
    private static final String ACTION_REMOVE_VALUE = "remove";
    private static final String ACTION_GET_ALL_KEYS = "keys";
    private static final String ACTION_CLEAR_ALL_VALUES = "clear";

    /**
     * Each set, remove or clear on the pool takes an editor of its own, so actions running at the
     * same time don't commit each other's edits.
     */
    private SharedPreferences sharedPref;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.v(TAG, "Initializing shared preferences");

        // preferences holds the plugin's config settings; without a
        // NativeStorageSharedPreferencesName entry the file is named NativeStorage, and changing
        // the name points every action at a different, separate store.
        String preferencesIdentifier = preferences.getString("NativeStorageSharedPreferencesName", "NativeStorage");
        // MODE_PRIVATE limits the file to this app.
        sharedPref = cordova.getActivity().getSharedPreferences(preferencesIdentifier, Context.MODE_PRIVATE);
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        switch (action) {
            case ACTION_SET_VALUE:
                cordova.getThreadPool().execute(() -> {
                    try {
                        // JSONArray.getString throws when the index is missing and coerces
                        // non-string values to text, so a stored number comes back as a string;
                        // exceptions end up in the catch below.
                        String reference = args.getString(0);
                        String value = args.getString(1);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString(reference, value);
                        // commit writes before returning and reports whether the write succeeded.
                        if (editor.commit()) {
                            callbackContext.success();
                        } else {
                            // Error setting value
                            callbackContext.error(1);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "set :", e);
                        callbackContext.error(e.getMessage());
                    }
                });
                return true;

            case ACTION_GET_VALUE:
                cordova.getThreadPool().execute(() -> {
                    try {
                        String reference = args.getString(0);
                        // The null default tells an absent key apart from a stored value; only
                        // strings are written here, so getString finds a String for any key that
                        // exists.
                        String value = sharedPref.getString(reference, null);
                        if (value == null) {
                            // Code 2 lets the caller tell a missing key from a failed write, which
                            // answers with code 1.
                            callbackContext.error(2);
                        } else {
                            callbackContext.success(value);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "get:", e);
                        callbackContext.error(e.getMessage());
                    }
                });
                return true;

            case ACTION_REMOVE_VALUE:
                cordova.getThreadPool().execute(() -> {
                    try {
                        final String reference = args.getString(0);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Removing a key that is not present still commits and reports success.
                        editor.remove(reference);

                        if (editor.commit()) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("Removing item failed, reference: " + reference);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "remove:", e);
                        callbackContext.error(e.getMessage());
                    }
                });
                return true;

            case ACTION_GET_ALL_KEYS:
                cordova.getThreadPool().execute(() -> {
                    try {
                        // getAll returns a map of every entry, but only its keys are sent, as a
                        // JSON array; an empty store answers [].
                        Map<String, ?> sharedPreferencesKeys = sharedPref.getAll();
                        callbackContext.success(new JSONArray(sharedPreferencesKeys.keySet()));
                    } catch (Exception e) {
                        Log.e(TAG, "keys:", e);
                        callbackContext.error(e.getMessage());
                    }
                });
                return true;

            case ACTION_CLEAR_ALL_VALUES:
                cordova.getThreadPool().execute(() -> {
                    try {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // clear removes every key in this one preferences file only.
                        editor.clear();
                        if (editor.commit()) {
                            callbackContext.success();
                        } else {
                            callbackContext.error("Clearing preferences failed");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "clear:", e);
                        callbackContext.error(e.getMessage());
                    }
                });
                return true;
        }

        // Returning false tells Cordova the action name is unknown, and the bridge reports an
        // invalid action to the caller.
        return false;
    }
}
