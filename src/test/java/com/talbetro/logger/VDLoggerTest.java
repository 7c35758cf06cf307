/*
 * Checks the session logger, which holds static state across calls. Between startSession and
 * endSession, a tagged message goes to logcat under "ANDROID_" plus the tag, and into one local
 * file as " -> METRICS_<tag>: message". endSession uploads that file into a storage folder and
 * deletes the local copy. The uploaded name ends in _OK or _KO according to the session's result.
 * A file left by an earlier session is uploaded at the next start. Because the upload is done
 * through the main looper, each test idles it before checking.
 */
package com.talbetro.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.talbetro.logger.firebase.FirebaseConfiguration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VDLoggerTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private File sessionFolder;
    private File uploadFolder;

    @Before
    public void setUp() {
        // Set before every test, so uploads land in this test's temporary folder under
        // bucket/document, the bucket and folder given at startSession.
        System.setProperty("firebase.storage.dir", storage.getRoot().getAbsolutePath());
        // The tests expect the open session's file in filesDir/document.
        sessionFolder = new File(context.getFilesDir(), "document");
        uploadFolder = new File(storage.getRoot(), "bucket" + File.separator + "document");
    }

    private void startSession() throws Exception {
        // Both loggers are registered before the session starts; the Android logger takes no
        // configuration.
        VDLogger.addLogger(VDLogger.ANDROID_LOGGER, null);
        // "u1" becomes the file-name prefix and the METRICS_USER_ID line, and "bucket"/"document"
        // form the upload path checked through uploadFolder.
        VDLogger.addLogger(VDLogger.FIREBASE_LOGGER, new FirebaseConfiguration("u1", "v1", "app", "project", "bucket", "document"));
        VDLogger.startSession(context);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private File onlyFile(File folder) {
        File[] files = folder.listFiles();
        // Fails unless there is exactly one file; a folder that was never created makes listFiles
        // return null, and the test then fails with a NullPointerException.
        assertEquals(1, files.length);
        return files[0];
    }

    private boolean logcatHas(String tag, String message) {
        // ShadowLog keeps every logcat call made under Robolectric; a message counts only on an
        // exact text match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aSessionLogsToLogcatAndUploadsItsFileAsOk() throws Exception {
        startSession();
        VDLogger.logTag("CAMERA", "opened");

        assertTrue(logcatHas("ANDROID_CAMERA", "opened"));
        File local = onlyFile(sessionFolder);

        VDLogger.endSession(true);
        // Idling the main looper runs the pending upload work, which the assertions below depend
        // on.
        shadowOf(Looper.getMainLooper()).idle();

        File uploaded = onlyFile(uploadFolder);
        assertTrue(uploaded.getName().matches("u1_\\d+_OK\\.txt"));
        // While the session is open the local file is named _KO, and a successful end uploads it
        // as _OK; a session that never ends therefore leaves a _KO file behind.
        assertEquals(local.getName().replace("_KO.txt", "_OK.txt"), uploaded.getName());
        assertTrue(read(uploaded).contains(" -> METRICS_USER_ID: u1"));
        assertTrue(read(uploaded).contains(" -> METRICS_CAMERA: opened"));
        assertFalse(local.exists());
    }

    @Test
    public void aFailedSessionIsUploadedAsKo() throws Exception {
        startSession();
        File local = onlyFile(sessionFolder);

        VDLogger.endSession(false);
        shadowOf(Looper.getMainLooper()).idle();

        // A failed session keeps its _KO name unchanged when uploaded.
        assertEquals(local.getName(), onlyFile(uploadFolder).getName());
        assertTrue(local.getName().endsWith("_KO.txt"));
        assertFalse(local.exists());
    }

    @Test
    public void aFileLeftByAnInterruptedSessionIsSentAtTheNextStart() throws Exception {
        // mkdirs returning true shows the folder did not exist yet, so the only file in it is the
        // one written below.
        assertTrue(sessionFolder.mkdirs());
        File leftOver = new File(sessionFolder, "u1_1700000000000_KO.txt");
        Files.write(leftOver.toPath(), "interrupted".getBytes(StandardCharsets.UTF_8));

        startSession();
        shadowOf(Looper.getMainLooper()).idle();

        // The leftover file is uploaded under its own name and with its content unchanged, then
        // removed locally.
        assertEquals("interrupted", read(new File(uploadFolder, "u1_1700000000000_KO.txt")));
        assertFalse(leftOver.exists());
        // Ends the static session this test opened, so the next test starts without one.
        VDLogger.endSession(true);
    }

    @Test
    public void nothingIsWrittenOutsideASession() throws Exception {
        // Sent before the session starts, so it must reach neither logcat nor the file.
        VDLogger.logTag("BEFORE", "start");
        startSession();
        VDLogger.endSession(true);
        shadowOf(Looper.getMainLooper()).idle();
        VDLogger.logTag("AFTER", "end");

        assertTrue(ShadowLog.getLogsForTag("ANDROID_BEFORE").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("ANDROID_AFTER").isEmpty());
        String uploaded = read(onlyFile(uploadFolder));
        assertFalse(uploaded.contains("METRICS_BEFORE"));
        assertFalse(uploaded.contains("METRICS_AFTER"));
        // The session folder exists after a session but is left empty once the upload has
        // succeeded.
        assertEquals(0, sessionFolder.listFiles().length);
    }

    @Test
    public void anUploadThatCannotBeStoredKeepsTheLocalFile() throws Exception {
        startSession();
        File local = onlyFile(sessionFolder);
        // A plain file where the bucket folder should be: the storage can't write.
        assertTrue(new File(storage.getRoot(), "bucket").createNewFile());

        VDLogger.endSession(true);
        shadowOf(Looper.getMainLooper()).idle();

        // The failed upload leaves the local file in place for a later retry at the next start.
        assertTrue(local.exists());
    }
}
