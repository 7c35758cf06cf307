/*
 * Replays a file of bridge calls against one app instance, one call at a time in file order, and
 * prints the traffic. For each call it waits in one-second slices through PageBridge, prints
 * everything new, and decides from keepCallback and the open screens when the call has finished.
 */
package at.solravik.raiffeisenmobil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Plays the page: starts the app, sends each call of the file named by -Dcalls (one JSON object a line:
 * {"service": ..., "action": ..., "args": [...]}) through the Cordova bridge and prints every message the page
 * receives. A call is done when its final message arrives, or when nothing came for it for five seconds once the
 * screens it opened have closed, or for sixty seconds while one of them stays open (e.g. waiting for a tap).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the selfie capture turns and crops its pictures
public class CallsRunner {

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        PageBridge page = new PageBridge();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            System.out.println("> " + line);
            int from = page.messages.size();
            // A call that has no args is sent with an empty array.
            String id = page.exec(call.getString("service"), call.getString("action"),
                    call.optJSONArray("args") == null ? "[]" : call.getJSONArray("args").toString());
            int printed = from;
            long lastMessage = System.currentTimeMillis();
            while (true) {
                // Waiting in one-second slices lets messages be printed as they arrive and the
                // quiet time be checked between slices.
                PageBridge.Message message = page.await(from, m -> m.callbackId.equals(id), 1_000);
                // Prints every new message, including messages for other callbacks, so nothing
                // that reaches the page goes unseen.
                for (; printed < page.messages.size(); printed++) {
                    System.out.println("< " + page.messages.get(printed));
                }
                if (message == null) {
                    long quiet = System.currentTimeMillis() - lastMessage;
                    // Quiet time counts from the exec or from the last kept-open answer. With no
                    // screen open, a call that has gone silent therefore ends after about six
                    // one-second slices.
                    if (quiet > 60_000 || (page.screens.isEmpty() && quiet > 5_000)) {
                        break;
                    }
                } else if (!message.keepCallback) {
                    break;
                } else {
                    // Later waits start after this answer so that it isn't matched again. indexOf
                    // finds this exact object, since Message keeps Object's equals.
                    from = page.messages.indexOf(message) + 1;
                    lastMessage = System.currentTimeMillis();
                }
            }
        }
    }
}
