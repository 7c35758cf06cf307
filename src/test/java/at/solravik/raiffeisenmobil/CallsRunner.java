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
 * receives. A call is done when its final message arrives or when nothing came for five seconds.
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
            String id = page.exec(call.getString("service"), call.getString("action"),
                    call.optJSONArray("args") == null ? "[]" : call.getJSONArray("args").toString());
            int printed = from;
            PageBridge.Message message;
            do {
                message = page.await(from, m -> m.callbackId.equals(id), 5_000);
                for (; printed < page.messages.size(); printed++) {
                    System.out.println("< " + page.messages.get(printed));
                }
                from = page.messages.indexOf(message) + 1;
            } while (message != null && message.keepCallback);
        }
    }
}
