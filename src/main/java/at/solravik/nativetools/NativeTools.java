/*
 * Serves JavaScript calls for device actions: a PNG screenshot as a data URL, opening a store
 * page, listening for shakes, opening the mail app, going to the home screen and reporting the
 * dark theme. Every action except the shake listener runs on the calling thread. The shake
 * listener keeps its callback open and answers on every shake. shakeDetector is changed only while
 * holding the lock on this instance, through replaceShakeDetector or the synchronized block in the
 * listen task, so listen, stop and onDestroy can't leave two detectors running.
 */
package at.solravik.nativetools;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.squareup.seismic.ShakeDetector;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class NativeTools extends CordovaPlugin implements ShakeDetector.Listener {

    private static final String TAG = "NativeTools";
    private static final String ACTION_CAPTURE_SCREENSHOT = "captureScreenshot";
    private static final String ACTION_OPEN_PLAY_STORE_URL = "openPlayStoreUrl";
    private static final String ACTION_LISTEN_FOR_SHAKE_GESTURE = "listenForShakeGesture";
    private static final String ACTION_STOP_LISTENING_FOR_SHAKE_GESTURE = "stopListeningForShakeGesture";
    private static final String ACTION_LAUNCH_MAIL_APP = "launchMailClient";
    private static final String ACTION_MINIMIZE_APP = "minimizeApp";
    private static final String ACTION_CHECK_DARK_THEME = "isSystemDarkThemeEnabled";

    /**
     * delegate is this same object, so synchronized (delegate) and the synchronized
     * replaceShakeDetector share one lock.
     */
    private final NativeTools delegate = this;

    /**
     * Set by each listen call; hearShake answers on it.
     */
    private CallbackContext shakeGestureCallbackContext;
    /**
     * The detector now installed, or null when not listening.
     */
    private ShakeDetector shakeDetector;
    /**
     * The application context, used to get the sensor service from the pool thread.
     */
    private Context applicationContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        applicationContext = cordova.getActivity().getApplicationContext();
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {

        switch (action) {

            case ACTION_STOP_LISTENING_FOR_SHAKE_GESTURE:
                // Without a listen before it, there is nothing to stop.
                replaceShakeDetector(null);
                return true;

            case ACTION_CAPTURE_SCREENSHOT:
                try {
                    // The decor view's root covers the whole window, including the web view.
                    View view = cordova.getActivity().getWindow().getDecorView().getRootView();
                    // getDrawingCache yields content only while the cache is enabled, so the
                    // bitmap is made between enabling and disabling it.
                    view.setDrawingCacheEnabled(true);
                    Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());
                    view.setDrawingCacheEnabled(false);

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 80 does not change the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 80, output);
                    byte[] byteArray = output.toByteArray();
                    // Base64.DEFAULT wraps the text with line breaks, and these stay in the data
                    // URL.
                    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

                    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "data:image/png;base64," + encoded));
                } catch (Exception e) {
                    Log.e("Could not capture screenshot " + e.getMessage(), TAG);
                    callbackContext.error(e.getMessage());
                }
                return true;

            case ACTION_OPEN_PLAY_STORE_URL:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.android.chrome"));
                // setPackage binds the view intent to that one package, so only it can handle the
                // link.
                intent.setPackage("com.android.vending");
                cordova.getActivity().startActivity(intent);

                // This action sends nothing through callbackContext.
                return true;

            case ACTION_LISTEN_FOR_SHAKE_GESTURE:
                // Every shake is answered on this callback. A second listen call replaces the
                // callback and the detector, and stops the old one.
                shakeGestureCallbackContext = callbackContext;
                // The detector is installed under the lock before the pool task runs, so a stop
                // arriving first finds and clears it.
                final ShakeDetector detector = replaceShakeDetector(new ShakeDetector(delegate));
                cordova.getThreadPool().execute(() -> {
                    SensorManager sensorManager = (SensorManager) applicationContext.getSystemService(Context.SENSOR_SERVICE);
                    synchronized (delegate) {
                        // A stop or another listen before this task ran leaves the detector off.
                        if (shakeDetector == detector) {
                            // Starting registers the detector with the sensor manager; each
                            // detected shake then calls hearShake.
                            detector.start(sensorManager);
                        }
                    }
                });
                return true;
            case ACTION_CHECK_DARK_THEME: {
                // Masking uiMode keeps only the night bits; UI_MODE_NIGHT_YES answers true.
                int mode = cordova.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (mode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, true));
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                    // An undefined night mode is reported as light, false.
                    case Configuration.UI_MODE_NIGHT_UNDEFINED:
                        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, false));
                        break;
                }
                return true;
            }
            case ACTION_MINIMIZE_APP: {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                // Opening the home screen puts the app in the background without finishing it.
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cordova.getActivity().startActivity(startMain);
                return true;
            }
            case ACTION_LAUNCH_MAIL_APP:
                // makeMainSelectorActivity builds a main intent whose selector picks the app in
                // the email category, so the mail app opens on its start screen.
                cordova.getActivity().startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            default:
                return false;
        }
    }

    /**
     * Stops the running detector, if any, and puts the given one, or null, in its place.
     */
    private synchronized ShakeDetector replaceShakeDetector(ShakeDetector next) {
        if (shakeDetector != null) {
            // Stopping before replacing means no two detectors are ever active together.
            shakeDetector.stop();
        }
        shakeDetector = next;
        // Returning next gives the caller the exact detector it installed, which the pool task
        // compares by identity.
        return next;
    }

    @Override
    public void onDestroy() {
        // Stops sensor listening when the plugin is destroyed.
        replaceShakeDetector(null);
    }

    @Override
    public void hearShake() {
        PluginResult shakepluginResult = new PluginResult(PluginResult.Status.OK, true);
        // Keeping the callback lets the same JavaScript callback receive every later shake, not
        // just the first.
        shakepluginResult.setKeepCallback(true);
        shakeGestureCallbackContext.sendPluginResult(shakepluginResult);
    }
}
