/*
 * Runs startDocumentCapture through a fresh PageBridge, with CaptureScreens stepping the capture's
 * screens, and checks the callback's messages. A success sends one result per captured side with
 * keepCallback set, and each failing case sends a single error. Each test builds its page in
 * start, and the session is stopped after every test so that no capture outlives its test.
 */
package at.solravik.talbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import at.solravik.raiffeisenmobil.PageBridge;

import com.talbetro.vddocumentcapture.CaptureScreens;
import com.talbetro.vddocumentcapture.VDDocumentCapture;
import com.talbetro.vddocumentcapture.activities.PortraitDocumentClassificationActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * startDocumentCapture through the page's bridge, with the camera filming a card made for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class TalbeTroSdkPluginDocumentTest {

    private PageBridge page;
    private CaptureScreens screens;

    @After
    public void endSession() {
        // Stopping the session ends any capture a test left running, as the last test does on
        // purpose.
        VDDocumentCapture.stop(RuntimeEnvironment.getApplication());
        screens.close();
    }

    private String start(double card, String args) throws Exception {
        page = new PageBridge();
        // A card value of 0 also passes false as the second argument.
        screens = new CaptureScreens(card, card > 0, page);
        return page.exec("TalbeTroSdkPlugin", "startDocumentCapture", "[" + args + "]");
    }

    /** Runs the screens and the bridge until the callback has the given number of messages or time is up. */
    private List<PageBridge.Message> messages(String callbackId, int count, long millis) {
        List<PageBridge.Message> found = new ArrayList<>();
        // millis is spent in steps of 20, so 30_000 allows at most 1501 steps; the loop ends early
        // once count messages are present.
        for (long t = 0; t <= millis && found.size() < count; t += 20) {
            screens.step();
            // The list is rebuilt from all of page.messages after every step, so it holds every
            // message for the id since the page started.
            found.clear();
            for (PageBridge.Message message : page.messages) {
                if (message.callbackId.equals(callbackId)) {
                    found.add(message);
                }
            }
        }
        return found;
    }

    private static Bitmap image(JSONObject result) throws Exception {
        byte[] jpeg = Base64.decode(result.getString("image"), Base64.DEFAULT);
        // 0xFF 0xD8 is the JPEG start-of-image marker, and it is checked before decoding.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void idCardOfAustriaSendsObverseFlashAndReverseImages() throws Exception {
        String id = start(1.586, "{\"document\": 1, \"country\": \"AT\"}");
        List<PageBridge.Message> results = messages(id, 3, 30_000);

        assertEquals(3, results.size());
        // the plug-in encodes each image on its thread pool, so they may arrive in any order
        Set<Integer> types = new HashSet<>();
        for (PageBridge.Message message : results) {
            assertTrue(message.isOk());
            assertTrue(message.keepCallback);
            JSONObject result = new JSONObject(message.payload);
            types.add(result.getInt("captureType"));
            assertNotNull(image(result));
            // the country's documents, without the old identity card and the residence permits
            assertEquals(new JSONArray("[\"AT_IDCard_2010\", \"AT_DrivingLicense_2013\", \"AT_DrivingLicense_2004\"]").toString(),
                    result.getJSONArray("documentType").toString());
        }
        // Between them, the three messages must carry capture types 0, 1 and 2 once each.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), types);
        // a successful end sends nothing more
        assertEquals(3, messages(id, 4, 1_000).size());
        // The session has already ended by itself after the last result.
        assertFalse(VDDocumentCapture.isStarted());
    }

    @Test
    public void passportInOnePictureFitsTheCompressionLimits() throws Exception {
        // With both compression and resizing enabled, the image must fit within 800 by 600 pixels.
        String id = start(1.42, "{\"document\": 0, \"compressionConfig\": {\"enableCompression\": true, "
                + "\"enableResizing\": true, \"maxWidthInPx\": 800, \"maxHeightInPx\": 600}}");
        List<PageBridge.Message> results = messages(id, 1, 30_000);

        assertEquals(1, results.size());
        JSONObject result = new JSONObject(results.get(0).payload);
        // a passport comes as an obverse without flash
        assertEquals(0, result.getInt("captureType"));
        assertEquals("[\"XX_Passport_YYYY\"]", result.getJSONArray("documentType").toString());
        Bitmap image = image(result);
        assertTrue(image.getWidth() <= 800 && image.getHeight() <= 600);
        // A passport ends after its one message, so a second of waiting finds no other.
        assertEquals(1, messages(id, 2, 1_000).size());
    }

    @Test
    public void backEndsWithError0AStartWhileOneRunsGetsError1AndAnUnknownCountryError3() throws Exception {
        // The unknown country fails before any screen opens, and the session never starts.
        String unknown = start(0, "{\"document\": 1, \"country\": \"ZZ\"}");
        PageBridge.Message noCountry = messages(unknown, 1, 1_000).get(0);
        assertEquals(9, noCountry.status);
        assertEquals("n3", noCountry.payload);
        assertFalse(VDDocumentCapture.isStarted());

        // The following starts reuse the same page and screens.
        String first = page.exec("TalbeTroSdkPlugin", "startDocumentCapture", "[{\"document\": 1}]");
        assertTrue(screens.runUntil(() -> screens.current() instanceof PortraitDocumentClassificationActivity, 2_000));
        // Backing out of the classification screen ends the capture with error 0.
        screens.current().onBackPressed();
        PageBridge.Message aborted = messages(first, 1, 2_000).get(0);
        assertEquals(9, aborted.status);
        assertEquals("n0", aborted.payload);

        // This capture is left running so that the next start finds the session busy; endSession
        // stops it.
        page.exec("TalbeTroSdkPlugin", "startDocumentCapture", "[{\"document\": 3}]");
        assertTrue(screens.runUntil(() -> screens.current() instanceof PortraitDocumentClassificationActivity, 2_000));
        String second = page.exec("TalbeTroSdkPlugin", "startDocumentCapture", "[{\"document\": 3}]");
        // The second start answers error 1 within its one-second budget.
        PageBridge.Message busy = messages(second, 1, 1_000).get(0);
        assertEquals(9, busy.status);
        assertEquals("n1", busy.payload);
    }
}
