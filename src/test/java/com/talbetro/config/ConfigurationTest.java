/*
 * Checks the capture configurations: each is built from the app's resources, so its defaults exist
 * before anything is loaded. A map or an Intent then overrides values, but only for keys the
 * configuration already knows. The typed getters turn the stored text into a boolean, number,
 * colour or orientation each time they are called. That is why bad values are accepted by load and
 * only fail when they are read.
 */
package com.talbetro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import com.talbetro.display.DisplayOrientation;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vdphotoselfiecapture.config.VDPhotoSelfieConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * Robolectric's application resources are the only thing the configuration constructors are
     * given in these tests.
     */
    private final Resources resources = RuntimeEnvironment.getApplication().getResources();

    @Test
    public void defaultsAreReadByType() throws Exception {
        // One configuration answers every typed getter, each parsing its own key: "showtutorial"
        // comes back as a boolean, "smiletimeoutseconds" as a long, "megapixels" as a double.
        VDPhotoSelfieConfiguration selfie = new VDPhotoSelfieConfiguration(resources);
        assertTrue(selfie.getBoolean("showtutorial"));
        assertFalse(selfie.getBoolean("livephoto"));
        assertEquals("front", selfie.getString("facing"));
        assertEquals("Continue", selfie.getString("positivebuttontext"));
        assertEquals(10L, selfie.getLong("smiletimeoutseconds"));
        // A delta of 0.0 makes this an exact match on the parsed double.
        assertEquals(2.4, selfie.getDouble("megapixels"), 0.0);
        assertEquals(6, selfie.getInteger("ngastimeout"));
        // Hex literals with the top byte set are negative Java ints, so these compare the full 32
        // bits, alpha byte included; 0xAA000000 is partly transparent black.
        assertEquals(0xFF3B9DD6, selfie.getColor("facedetectedokcolor"));
        assertEquals(0xAA000000, selfie.getColor("textbackgroundcolor"));
        assertEquals(DisplayOrientation.PORTRAIT, selfie.getDisplayOrientation("screenorientation"));

        // The document configuration has its own key set and defaults, separate from the selfie
        // one.
        VDDocumentConfiguration document = new VDDocumentConfiguration(resources);
        assertEquals(30, document.getInteger("secondswithoutpicture"));
        assertTrue(document.getBoolean("obverseflash"));
    }

    @Test
    public void aMapOverridesKnownKeysAndIgnoresOthers() throws Exception {
        VDPhotoSelfieConfiguration selfie = new VDPhotoSelfieConfiguration(resources);
        Map<String, String> values = new HashMap<>();
        // Booleans arrive in the map as "YES"/"NO" text; "NO" makes getBoolean return false.
        values.put("showtutorial", "NO");
        values.put("smiletimeoutseconds", "20");
        values.put("screenorientation", "landscape");
        // "imagequality" is not a selfie key, so load drops it: getString then throws and getKeys
        // does not list it.
        values.put("imagequality", "max");
        selfie.load(values);

        assertFalse(selfie.getBoolean("showtutorial"));
        assertEquals(20L, selfie.getLong("smiletimeoutseconds"));
        assertEquals(DisplayOrientation.LANDSCAPE, selfie.getDisplayOrientation("screenorientation"));
        assertThrows(PropertyNameNotFoundException.class, () -> selfie.getString("imagequality"));
        assertFalse(selfie.getKeys().contains("imagequality"));
        assertTrue(selfie.getKeys().contains("showtutorial"));
    }

    @Test
    public void badColoursAndOrientationsAreRejected() {
        VDPhotoSelfieConfiguration selfie = new VDPhotoSelfieConfiguration(resources);
        Map<String, String> values = new HashMap<>();
        // "#12345" has five hex digits and "green" is a name rather than a hex code; load still
        // accepts both, because validation happens only in the getters.
        values.put("tickcolor", "#12345");
        values.put("mobileovalcolor", "green");
        values.put("screenorientation", "upside-down");
        selfie.load(values);

        // The getters throw checked exceptions, so each one is wrapped in a lambda for
        // assertThrows.
        assertThrows(IllegalColorValueException.class, () -> selfie.getColor("tickcolor"));
        assertThrows(IllegalColorValueException.class, () -> selfie.getColor("mobileovalcolor"));
        assertThrows(InvalidDisplayOrientationException.class,
                () -> selfie.getDisplayOrientation("screenorientation"));
    }

    @Test
    public void theConfigurationTravelsThroughAnIntent() throws Exception {
        VDDocumentConfiguration sent = new VDDocumentConfiguration(resources);
        Map<String, String> values = new HashMap<>();
        values.put("onlyobverse", "YES");
        values.put("secondswithoutpicture", "12");
        values.put("shutterbuttonmessage", "Tap");
        sent.load(values);
        Intent intent = new Intent();
        // store writes the values into the Intent's extras, and load(intent) on a fresh
        // configuration reads them back; this is how settings cross from the caller to the capture
        // activities.
        sent.store(intent);

        VDDocumentConfiguration received = new VDDocumentConfiguration(resources);
        received.load(intent);

        assertTrue(received.getBoolean("onlyobverse"));
        assertEquals(12, received.getInteger("secondswithoutpicture"));
        assertEquals("Tap", received.getString("shutterbuttonmessage"));
        // "showtutorial" was never set here, so it keeps the document configuration's default,
        // false, unlike the selfie default of true.
        assertFalse(received.getBoolean("showtutorial"));
    }
}
