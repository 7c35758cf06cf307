/*
 * Hosts the app in Cordova: on creation it loads the configured launch page into the web view and
 * exposes that web view to other code.
 */
package at.solravik.raiffeisenmobil;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

/**
 * The app's main activity: the Cordova host that loads the page named by config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is filled from the configuration during super.onCreate, so the page can only
        // be loaded after that call.
        loadUrl(launchUrl);
    }

    public CordovaWebView getCordovaWebView() {
        // appView is the web view the Cordova activity built in onCreate.
        return appView;
    }
}
