/*
 * Checks the NativeTools plug-in's actions as the page calls them through PageBridge. Actions that
 * answer are awaited as messages, and actions that only start another app are checked on the
 * intent the activity recorded. The shake test also feeds events to the sensor manager's listeners
 * and follows one callback that stays open across several answers.
 */
package at.solravik.nativetools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.Base64;

import at.solravik.raiffeisenmobil.PageBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class NativeToolsTest {

    private PageBridge page = new PageBridge();

    /**
     * Sends an action with no arguments and returns the callback id without polling, so an intent
     * the plug-in starts is still on record for the test to read.
     */
    private String exec(String action) {
        return page.exec("NativeTools", action, "[]");
    }

    @Test
    public void captureScreenshotAnswersADataUrlOfAPngOfTheWindow() {
        String payload = page.await(exec("captureScreenshot")).payload;
        // The payload is the s string tag followed by a data URL, and the base64 after the prefix
        // must decode to PNG bytes, which start with 0x89 and then 'P'.
        assertTrue(payload.startsWith("sdata:image/png;base64,"));
        byte[] png = Base64.decode(payload.substring("sdata:image/png;base64,".length()), Base64.DEFAULT);
        assertEquals((byte) 0x89, png[0]);
        assertEquals('P', png[1]);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The bitmap has the decor view's full width, so the whole window is captured rather than
        // a part of it.
        assertEquals(page.activity.getWindow().getDecorView().getWidth(), bitmap.getWidth());
    }

    @Test
    public void isSystemDarkThemeEnabledAnswersFalseInDayMode() {
        // Booleans come back as t or f with no other payload.
        assertEquals("f", page.await(exec("isSystemDarkThemeEnabled")).payload);
    }

    @Test
    @Config(qualifiers = "night")
    public void isSystemDarkThemeEnabledAnswersTrueInNightMode() {
        assertEquals("t", page.await(exec("isSystemDarkThemeEnabled")).payload);
    }

    @Test
    public void minimizeAppStartsHome() {
        exec("minimizeApp");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void launchMailClientStartsTheMailSelector() {
        exec("launchMailClient");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        // The mail app is chosen through the intent's selector, so the email category sits on the
        // selector and not on the started intent.
        assertTrue(started.getSelector().hasCategory(Intent.CATEGORY_APP_EMAIL));
    }

    @Test
    public void openPlayStoreUrlStartsTheStore() {
        exec("openPlayStoreUrl");
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("com.android.vending", started.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.android.chrome", started.getDataString());
    }

    @Test
    public void shakeIsAnsweredUntilListeningStops() throws Exception {
        SensorManager sensors = (SensorManager) page.activity.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The accelerometer is added before listening starts, so the plug-in finds one to register
        // with.
        shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        String id = exec("listenForShakeGesture");
        long deadline = System.currentTimeMillis() + 5_000;
        // The listener isn't necessarily registered when exec returns, so up to five seconds of
        // real time pass until the sensor manager has one; events sent before that would reach
        // nobody.
        while (shadowSensors.getListeners().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        shake(shadowSensors, 0);
        PageBridge.Message first = page.await(id);
        assertEquals("t", first.payload);
        // keepCallback stays true, so the same callback remains open for further shakes.
        assertTrue(first.keepCallback);
        // A second burst two seconds later in sensor time must bring another message for the same
        // callback, searched for only after the first one.
        shake(shadowSensors, 2_000_000_000L);
        assertNotNull(page.await(page.messages.indexOf(first) + 1, m -> m.callbackId.equals(id), 5_000));

        exec("stopListeningForShakeGesture");
        // Stopping unregisters the listener at once, before any poll.
        assertTrue(shadowSensors.getListeners().isEmpty());
    }

    private static void shake(ShadowSensorManager sensors, long startNanos) {
        // Ten accelerometer events 50 ms apart (timestamps are in nanoseconds), each with 20 on
        // every axis: a magnitude of about 34.6 m/s², against gravity's 9.81.
        for (int i = 0; i < 10; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setTimestamp(startNanos + i * 50_000_000L)
                    .setValues(new float[] {20f, 20f, 20f})
                    .build());
        }
    }
}
