/*
 * Drives the NativeStorage plug-in through PageBridge and checks its answers and the
 * shared-preferences file behind them. Payloads keep the bridge's type prefix: s for a string, n
 * for a number, and nothing for JSON.
 */
package at.solravik.nativestorage;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import at.solravik.raiffeisenmobil.PageBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeStorageTest {

    private final PageBridge page = new PageBridge();

    /**
     * Sends one action and waits up to ten seconds for the first message to its callback; every
     * action here answers exactly once.
     */
    private PageBridge.Message call(String action, String args) {
        return page.await(page.exec("NativeStorage", action, args));
    }

    @Test
    public void setGetAndRemoveUseThePreferencesFileNamedInConfig() {
        assertEquals("sOK", call("set", "[\"pin\", 1234]").payload);
        // The number 1234 is stored as text, so it comes back as the string 1234, and the raw
        // preferences value below is that string too.
        assertEquals("s1234", call("get", "[\"pin\"]").payload);
        assertEquals("1234", page.activity.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).getString("pin", null));
        assertEquals("sOK", call("remove", "[\"pin\"]").payload);
        PageBridge.Message missing = call("get", "[\"pin\"]");
        // Once the key is removed, get answers the error status 9 with the number 2 as payload.
        assertEquals(9, missing.status);
        assertEquals("n2", missing.payload);
    }

    @Test
    public void keysListsTheStoredKeysAndClearEmptiesTheFile() {
        call("set", "[\"a\", \"1\"]");
        call("set", "[\"b\", \"2\"]");
        String keys = call("keys", "[]").payload;
        // Stored keys come back in no fixed order, so either JSON array passes.
        assertEquals(true, keys.equals("[\"a\",\"b\"]") || keys.equals("[\"b\",\"a\"]"));
        assertEquals("sOK", call("clear", "[]").payload);
        assertEquals("[]", call("keys", "[]").payload);
    }
}
