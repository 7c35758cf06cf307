/*
 * Writes timestamped log lines to a per-session text file in app storage, and uploads that file to
 * Firebase Storage when the session ends. startSession first gets or creates a named Firebase app
 * and closes any writer left open by an unfinished session. It then uploads, as failed, each file
 * in the folder whose name contains the user id and is not already uploading. Finally it opens a
 * new file ending in "_KO.txt" and writes device and app details into it. The logging methods
 * append only while a session is started and a writer exists, and endSession closes the file and
 * uploads it under an OK or KO name. The writer, current file and storage reference are static, so
 * all instances share them.
 */
package com.talbetro.logger.firebase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.talbetro.logger.interfaces.Logger;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class FirebaseLogger implements Logger {

    /**
     * Inserted before the tag in every written line.
     */
    private static final String METRICS = "METRICS_";
    /**
     * Status for a successful session; the uploaded name gets its last "KO" replaced by this.
     */
    public static final String OK = "OK";
    public static final String KO = "KO";

    /**
     * Kept per instance, while the writer, file and storage reference below are shared by every
     * instance.
     */
    private boolean isSessionStarted = false;

    /**
     * Writer for the current session file; while it is null, every log call is a no-op.
     */
    private static FileWriter fileWriter;
    private static File logFile;
    /**
     * Bucket root set by startFirebase, which start calls before any upload, so send never runs
     * before it is assigned.
     */
    private static StorageReference storageReference;
    /**
     * The files whose upload is still running, so a new session doesn't send them again.
     */
    private static final Set<File> uploading = Collections.synchronizedSet(new HashSet<File>());

    private FirebaseConfiguration configuration;

    /**
     * A null configuration fails here with the given message rather than later inside start.
     */
    public FirebaseLogger(FirebaseConfiguration configuration) throws NullPointerException {
        Objects.requireNonNull(configuration, "Firebase configuration can not be null");
        this.configuration = configuration;
    }

    @Override
    public void startSession(Context context) {
        // The flag is set before start, so the header lines that start writes at its end pass the
        // check in log.
        isSessionStarted = true;
        start(context);
    }

    @Override
    public void log(String tag, String log) {
        // Line layout is time, " -> ", "METRICS_" plus the tag, ": ", then the message; tag
        // "USER_ID" with message "u1" gives "<time> -> METRICS_USER_ID: u1".
        if (isSessionStarted && fileWriter != null) {
            try {
                fileWriter.append(getDateTime() + " -> " + METRICS + tag + ": " + log);
                fileWriter.append(System.getProperty("line.separator"));
            } catch (IOException e) {
                // A write failure is only logged: that line is lost and the caller is not told.
                Log.e("ERROR", e.toString());
            }
        }
    }

    @Override
    public void logFormat(String tag, String format, Object... args) {
        log(tag, String.format(format, args));
    }

    @Override
    public void logTag(String tag, String log) {
        if (isSessionStarted && fileWriter != null) {
            try {
                fileWriter.append(getDateTime() + " -> " + METRICS + tag + ": " + log);
                fileWriter.append(System.getProperty("line.separator"));
            } catch (IOException e) {
                Log.e("ERROR", e.toString());
            }
        }
    }

    @Override
    public void logFormatTag(String tag, String format, Object... args) {
        logTag(tag, String.format(format, args));
    }

    @Override
    public void log(String tag, String log, Bundle values) {
        // Writes the same line as the two-argument log; the values Bundle is not recorded.
        if (isSessionStarted && fileWriter != null) {
            try {
                fileWriter.append(getDateTime() + " -> " + METRICS + tag + ": " + log);
                fileWriter.append(System.getProperty("line.separator"));
            } catch (IOException e) {
                Log.e("ERROR", e.toString());
            }
        }
    }

    @Override
    public void logFormat(String tag, Bundle values, String format, Object... args) {
        log(tag, String.format(format, args), values);
    }

    @Override
    public void endSession(boolean status) {
        // The guard means a second endSession, or one without a start, uploads nothing.
        if (isSessionStarted) {
            isSessionStarted = false;
            if (status) {
                send(OK);
            } else {
                send(KO);
            }
        }
    }

    private void start(Context context) {
        startFirebase(context);
        // The folder sits under the app's private files directory, named by configuration.folder,
        // and is created when missing.
        File folder = new File(context.getFilesDir() + File.separator + configuration.folder);
        if (!folder.exists()) {
            folder.mkdir();
        }

        // A session that was never ended is closed first, so its buffered lines reach its file,
        // which is then sent with the interrupted ones.
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                Log.e("ERROR", e.toString());
            }
        }

        // Send interrupted files
        File[] files = folder.listFiles();
        // The new session file is not created yet, so this loop only sees files left by earlier
        // sessions of this user. Those keep their KO name because they were never ended.
        for (File file : files) {
            if (file.getName().contains(configuration.userId) && !uploading.contains(file)) {
                send(KO, file);
            }
        }
        // With user id "u1" the name is "u1_<millis>_KO.txt". Starting as KO means that a file
        // found later after a crash already carries the failed status.
        logFile = new File(folder, configuration.userId + "_" + System.currentTimeMillis() + "_KO.txt");

        try {
            // If opening fails, the error is only logged and the session carries on.
            fileWriter = new FileWriter(logFile);
        } catch (IOException e) {
            Log.e("ERROR", e.toString());
        }

        PackageManager manager = context.getPackageManager();
        String appPackage = "No package available";
        String appVersion = "No version";
        try {
            // Flag 0 asks for basic package info only; if the lookup fails, the placeholder texts
            // above are written instead.
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            appPackage = packageInfo.packageName;
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ERROR", e.getMessage());
        }

        // Header lines go through log, so they get the same timestamp and prefix, and they need
        // the session flag set in startSession.
        log("START_SDK", "Start");
        log("USER_ID", configuration.userId);
        log("VERIFICATION_ID", configuration.verificationId);
        log(
                "DEVICE",
                "Brand: " + Build.BRAND + "; Model: " + Build.MODEL + "; Android version: " + Build.VERSION.RELEASE
        );
        log("SDK_VERSION", "Version: 1.1.2");
        log("APP_VERSION", "Version: " + appVersion);
        log("PACKAGE_NAME", "Package name: " + appPackage);
    }

    private void send(String status) {
        if (fileWriter != null) {
            try {
                // Flushing and closing before the upload puts every buffered line on disk before
                // the file is read.
                fileWriter.flush();
                fileWriter.close();
            } catch (IOException e) {
                Log.e("ERROR", e.toString());
            }
            send(status, logFile);
        }
    }

    /**
     * Uploads to "<folder>/<name>". For OK only the remote name changes, while the local file
     * keeps its KO name. The file is marked as uploading before the request, so a start that runs
     * meanwhile skips it. Success deletes the local copy, and failure keeps it so the next start
     * sends it again.
     */
    private void send(String status, final File file) {
        String logFileName = file.getName();
        if (status.equals(OK)) {
            logFileName = replaceKO(logFileName);
        }
        Uri fileUri = Uri.fromFile(file);
        uploading.add(file);
        storageReference
                .child(configuration.folder + File.separator + logFileName)
                .putFile(fileUri)
                .addOnSuccessListener(
                        new OnSuccessListener<UploadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                file.delete();
                                uploading.remove(file);
                            }
                        }
                )
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Log.e("ERROR", e.toString());
                                uploading.remove(file);
                            }
                        }
                );
    }

    private void startFirebase(Context context) {
        FirebaseApp firebaseApp = null;
        // Looks for an existing app with this name, ignoring case, so repeated sessions reuse one
        // instance instead of initialising the same name twice.
        if (FirebaseApp.getApps(context).size() > 0) {
            for (FirebaseApp app : FirebaseApp.getApps(context)) {
                if (app.getName().equalsIgnoreCase("VDDocumentMetrics")) {
                    firebaseApp = app;
                }
            }
        }

        if (firebaseApp == null) {
            FirebaseOptions opts = new FirebaseOptions.Builder()
                    .setApplicationId(configuration.appId)
                    .setProjectId(configuration.projectId)
                    .setStorageBucket(configuration.storageBucket)
                    .build();
            // A named app, separate from the host's default Firebase app, built from the
            // configured application id, project and bucket.
            firebaseApp = FirebaseApp.initializeApp(context, opts, "VDDocumentMetrics");
        }
        storageReference = FirebaseStorage.getInstance(firebaseApp).getReference();
    }

    /**
     * Only called with logFile, whose name always contains "KO". For "u1_123_KO.txt" the last "KO"
     * is at index 7, giving "u1_123_" + "OK" + ".txt".
     */
    private String replaceKO(String logFileName) {
        int index = logFileName.lastIndexOf("KO");
        return logFileName.substring(0, index) + "OK" + logFileName.substring(index + 2);
    }

    private String getDateTime() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe; Locale.US keeps the digits fixed.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }

}
