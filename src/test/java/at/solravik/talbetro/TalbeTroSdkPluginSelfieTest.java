package at.solravik.talbetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import at.solravik.raiffeisenmobil.PageBridge;

import com.talbetro.vdphotoselfiecapture.R;
import com.talbetro.vdphotoselfiecapture.SelfieScene;
import com.talbetro.vdphotoselfiecapture.VDPhotoSelfieCapture;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * startSelfieCapture through the page's bridge, with the camera filming a face made for the test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TalbeTroSdkPluginSelfieTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final PageBridge page = new PageBridge();
    private ActivityController<? extends Activity> capture;

    @After
    public void tearDown() {
        VDPhotoSelfieCapture.stop(RuntimeEnvironment.getApplication());
        SelfieScene.idle();
        if (capture != null) {
            capture.pause().stop().destroy();
        }
        // A page left open would show Cordova's load-timeout error in a later test.
        page.controller.pause().stop().destroy();
        System.clearProperty("camera.frames");
    }

    private String startSelfieCapture() throws Exception {
        SelfieScene.filmFace(folder.getRoot());
        String id = page.exec("TalbeTroSdkPlugin", "startSelfieCapture", "[{}]");
        capture = SelfieScene.launchStarted();
        return id;
    }

    @Test
    public void withDefaultSettingsTheReviewedSelfieReachesThePageAsBase64Jpeg() throws Exception {
        String id = startSelfieCapture();
        // The defaults show the info alert first and the review screen last.
        assertTrue(SelfieScene.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        Dialog info = ShadowDialog.getLatestDialog();
        ((AlertDialog) info).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(SelfieScene.await(() -> capture.get().findViewById(R.id.vd_photo_show_selfie_continue) != null));
        capture.get().findViewById(R.id.vd_photo_show_selfie_continue).performClick();

        PageBridge.Message message = page.await(id);
        assertNotNull(message);
        assertTrue(message.isOk());
        byte[] jpeg = Base64.decode(new JSONObject(message.payload).getString("image"), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void aStartWhileOneRunsAnswersError1() throws Exception {
        startSelfieCapture();

        String second = page.exec("TalbeTroSdkPlugin", "startSelfieCapture", "[{}]");

        PageBridge.Message message = page.await(second);
        assertEquals(9, message.status); // PluginResult.Status.ERROR
        assertEquals("n1", message.payload);
    }
}
