/*
 * Acts as the web page for the app's Cordova bridge in Robolectric tests. The constructor starts
 * MainActivity, reports the page as loaded and performs the prompt handshake that yields the
 * bridge secret. exec and poll then pass that secret to the exposed JS API, and collect decodes
 * every reply into the shared messages list. await polls again and again; each poll advances the
 * main looper, runs and reaps the app's own activities in screens, and gathers queued results.
 * messages only ever grows, so indexes into it stay valid.
 */
package at.solravik.raiffeisenmobil;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the page's part of the Cordova bridge: starts MainActivity, opens the bridge in polling mode the way
 * cordova.js does, sends exec calls and collects the messages the page would receive.
 */
public class PageBridge {

    /** One message for the page: callback id, PluginResult status ordinal, keepCallback and the encoded payload. */
    public static final class Message {
        public final String callbackId;
        /**
         * Ordinal of PluginResult.Status: the tests read 1 as OK and 9 as ERROR.
         */
        public final int status;
        public final boolean keepCallback;
        public final String payload;

        Message(String callbackId, int status, boolean keepCallback, String payload) {
            this.callbackId = callbackId;
            this.status = status;
            this.keepCallback = keepCallback;
            this.payload = payload;
        }

        public boolean isOk() {
            return status == 1;
        }

        @Override
        public String toString() {
            return callbackId + " status=" + status + " keepCallback=" + keepCallback + " " + payload;
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Every decoded S or F message in arrival order, for all callbacks. It is only appended to, so
     * an index taken earlier still points at the same message.
     */
    public final List<Message> messages = new ArrayList<>();
    /** The activities the app started (e.g. a capture's screens), in start order, while they run. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final ExposedJsApi js;
    /**
     * The secret from the gap_init handshake; exec and retrieveJsMessages must carry it on every
     * call.
     */
    private final int secret;
    /**
     * Callback ids are the service name plus a counter from 1000, such as NativeStorage1000 and
     * then NativeStorage1001, so they are unique within one PageBridge.
     */
    private int nextId = 1000;

    public PageBridge() {
        // Permission and camera feature are set before the activity is built, so the app sees them
        // from its first start.
        grantCamera();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView webView = (WebView) activity.getCordovaWebView().getView();
        ShadowWebView shadow = shadowOf(webView);
        // The page loads as a WebView reports it, so Cordova's load timeout doesn't fire in a later test.
        shadow.getWebViewClient().onPageStarted(webView, shadow.getLastLoadedUrl(), null);
        shadow.getWebViewClient().onPageFinished(webView, shadow.getLastLoadedUrl());
        String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> answer[0] = ((JsPromptResult) r).getStringResult());
        // The gap_init prompt is how cordova.js opens the bridge; the app answers it with the
        // secret instead of showing a prompt.
        shadow.getWebChromeClient().onJsPrompt(webView, "https://localhost/", "", "gap_init:0", result);
        secret = Integer.parseInt(answer[0]);
        js = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** Sends one exec call as the page's cordova.exec does and returns its callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + nextId++;
        try {
            // Results the plug-in returns at once come back in exec's reply and are collected
            // here; later results need poll.
            collect(js.exec(secret, service, action, callbackId, jsonArgs));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return callbackId;
    }

    /**
     * Runs the main looper and collects messages until one at index {@code from} or later matches, or the time runs
     * out; returns the match or null.
     */
    public Message await(int from, Predicate<Message> until, long millis) {
        // The deadline is checked only after a poll, so even with millis 0 there is one poll and
        // one scan.
        long end = System.currentTimeMillis() + millis;
        int seen = from;
        while (true) {
            poll();
            // seen only moves forward across polls, so each message is tested once, and messages
            // before from are never tested.
            for (; seen < messages.size(); seen++) {
                if (until.test(messages.get(seen))) {
                    return messages.get(seen);
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
        }
    }

    /** The first message for a callback id, waiting up to ten seconds. */
    public Message await(String callbackId) {
        // Searches from index 0, so this returns the earliest message for the id even if it was
        // seen before; later answers of a kept callback need the other overload.
        return await(0, m -> m.callbackId.equals(callbackId), 10_000);
    }

    /**
     * Idles the main looper for a short real and fake time, runs the activities the app started meanwhile, then reads
     * the queued messages.
     */
    public void poll() {
        // Idling advances the looper's clock by 20 ms and runs the tasks due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        runStartedActivities(screens);
        try {
            // The real sleep gives the plug-ins' background threads time to queue results before
            // they are fetched.
            Thread.sleep(20);
            // In polling mode, queued results reach the page only when it asks for them; false
            // marks the request as not coming from an online event.
            collect(js.retrieveJsMessages(secret, false));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device has a camera with autofocus, and the user allows the app to use it. */
    public static void grantCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
    }

    /**
     * Creates and resumes the app's own activities started since the last call (Robolectric only records the starts),
     * prints the intents for other apps, and destroys the activities that finished, keeping {@code running} up to date.
     */
    public static void runStartedActivities(List<ActivityController<? extends Activity>> running) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        // Intents are taken from the app's record one at a time until it is empty, so each start
        // is handled once.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents and intents for other packages are printed and dropped, since
            // nothing here would run them.
            if (started.getComponent() == null || !started.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("started " + started);
                continue;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
                // setup creates, starts and resumes the activity with the intent that started it.
                running.add(Robolectric.buildActivity(type, started).setup());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // A copy is iterated so finished controllers can be removed from running inside the loop.
        // An activity that finishes during its setup above is torn down in the same call.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    private void collect(String encoded) {
        // Each message is "LENGTH MESSAGE"; a trailing '*' says more are pending.
        int at = 0;
        // A null reply, the end of the string or a '*' ends the loop.
        while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            // Example: "25 S01 NativeStorage1000 sOK" gives length 25 and the message S01
            // NativeStorage1000 sOK, and the next message would start at index 28.
            int length = Integer.parseInt(encoded.substring(at, space));
            String message = encoded.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // Only S and F messages are callback results; any other message is skipped.
            if (message.charAt(0) == 'S' || message.charAt(0) == 'F') {
                // [S|F][keepCallback][status] callbackId payload
                int first = message.indexOf(' ');
                int second = message.indexOf(' ', first + 1);
                // For S01 NativeStorage1000 sOK, the '0' at index 1 makes keepCallback false, the
                // text from index 2 to the first space gives status 1 (OK), and the id and payload
                // follow.
                messages.add(new Message(message.substring(first + 1, second), Integer.parseInt(message.substring(2, first)),
                        message.charAt(1) == '1', message.substring(second + 1)));
            }
        }
    }
}
