/*
 * Static entry point that runs one document-capture session at a time. startWithDocumentIDs
 * records the delegate, loads the configuration, starts the loggers and the image-processing
 * library, filters the requested document IDs, registers a broadcast receiver, and opens either a
 * tutorial or the classification screen. After that, control comes back only through broadcasts:
 * the receiver launches classification after the tutorial, forwards captured images and
 * time-without-capture events to the delegate, and ends the session. The AtomicBoolean started
 * lets only one session run, and finishSdk is the single place that clears it, unregisters the
 * receiver, ends the logger session and reports the result. The enum-based start methods map types
 * to IDs and then call startWithDocumentIDs.
 */
package com.talbetro.vddocumentcapture;

import app.document.classification.DocumentClassificationBaseActivity;
import app.document.classification.ValiDasConstants;
import app.document.bubble.DocumentConverter;
import app.document.bubble.ValiDasLogsDelegate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talbetro.activity.DasActivity;
import com.talbetro.config.Configuration;
import com.talbetro.config.InvalidDisplayOrientationException;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.display.DisplayOrientation;
import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.log.Log;
import com.talbetro.logger.VDLogger;
import com.talbetro.logger.exception.VDLoggerException;
import com.talbetro.logger.firebase.FirebaseConfiguration;
import com.talbetro.util.Util;
import com.talbetro.vddocumentcapture.activities.LandscapeDocumentCaptureTutorialActivity;
import com.talbetro.vddocumentcapture.activities.PortraitDocumentCaptureTutorialActivity;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VDDocumentCapture {

    /**
     * Action to force the finish of the SDK
     */
    public static final String FORCE_STOP = "com.veridas.documentCapture.stopSdk";

    public static final int CLOSE_SDK_DELAY_MILLIS = 200;

    private static final String TAG = "VDDocumentCapture";

    /**
     * Replaced on every start call, even while a session runs, so callbacks go to the most recent
     * delegate without restarting the session.
     */
    private static IVDDocumentCapture mDelegate = null;
    /**
     * IDs left after filtering; classification gets this list both at start and after the
     * tutorial.
     */
    private static List<String> mDocuments;

    /**
     * True from a start until finishSdk. Using getAndSet in both places makes each of them act
     * once, even when called twice.
     */
    private static final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Created for each session and kept so that finishSdk can unregister it.
     */
    private static BroadcastReceiver receiver = null;

    /**
     * Actions the receiver is registered for; each one has a matching case in onReceive.
     */
    private static final List<String> RECEIVER_LIST = Arrays.asList(
            "com.veridas.documentCapture.documentClassificationActivity.finishSdk",
            "com.veridas.documentCapture.documentTutorialFragment.tutorialFinished",
            "com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture",
            "com.veridas.documentCapture.documentClassificationActivity.imageCapture"
    );

    /**
     * Maps each enum type to a document ID through the database's legacy ID, then starts like
     * startWithDocumentIDs with the given properties. The list must be non-null, and each lookup
     * result has its id read.
     */
    @Deprecated
    public static void start(
            IVDDocumentCapture delegate,
            Context context,
            List<VDEnums.VDDocumentType> documentsList,
            Map<String, String> properties
    ) {
        try {
            // Called before the database lookups; an IllegalArgumentException is only logged, and
            // the mapping still goes ahead.
            ValiDas.getCountryDocuments(context);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        startWithDocumentIDs(delegate, context, parseEnumToIDlist(context, documentsList), properties);
    }

    /**
     * Same as the four-argument start, with null properties so the configuration keeps its
     * resource defaults.
     */
    @Deprecated
    public static void start(
            IVDDocumentCapture delegate,
            Context context,
            List<VDEnums.VDDocumentType> documentsList
    ) {
        try {
            ValiDas.getCountryDocuments(context);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        startWithDocumentIDs(delegate, context, parseEnumToIDlist(context, documentsList), null);
    }

    /**
     * Builds a map from each database group to its converted documents. A document whose numeric
     * legacy ID maps to VD_ERROR_DOCUMENT is logged and left out, and a group left with no
     * documents is omitted entirely. For example, a group holding one known and one unmapped
     * document yields a one-element list.
     */
    public static Map<String, List<VDDocument>> getCountryDocuments(
            Context context
    ) {
        try {
            ValiDas.getCountryDocuments(context);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        Map<String, List<VDDocument>> vdDocuments = new HashMap<>();

        Map<String, List<ValiDasDocument>> vdDocumentsDB = VDDocumentsDB.getAllDocumentsByGroup(context);

        for (Map.Entry<String, List<ValiDasDocument>> grouped : vdDocumentsDB.entrySet()) {
            List<VDDocument> vdDocumentList = new ArrayList<>();
            for (ValiDasDocument vdDocument : grouped.getValue()) {
                VDEnums.VDDocumentType vdDocumentType = VDEnums.VDDocumentType.fromInt(Integer.parseInt(vdDocument.getLegacyID()));
                if (vdDocumentType != VDEnums.VDDocumentType.VD_ERROR_DOCUMENT) {
                    vdDocumentList.add(
                            DocumentConverter.convert(context, vdDocument)
                    );
                } else {
                    Log.i("VDDocumentDB", "Document " + vdDocument.getId() + " is not in VDEnums and it will not be included");
                }
            }
            if (!vdDocumentList.isEmpty()) {
                vdDocuments.put(grouped.getKey(), vdDocumentList);
            }
        }
        return vdDocuments;
    }

    /**
     * Null delegate or context throws at once. The delegate is stored even when a session is
     * already running, but the rest runs only when started was false; otherwise the call returns
     * without opening anything.
     */
    public static void startWithDocumentIDs(
            IVDDocumentCapture delegate,
            Context context,
            List<String> idList,
            Map<String, String> properties
    ) {
        Objects.requireNonNull(delegate, "Delegate must not be null");
        Objects.requireNonNull(context, "Context must not be null");

        mDelegate = delegate;

        if (!started.getAndSet(true)) {
            // Registration, logging and screen launches use the application context instead of the
            // caller's context.
            final Context appContext = context.getApplicationContext();

            // Defaults come from resources, and any given properties then override them.
            Configuration configuration = new VDDocumentConfiguration(appContext.getResources());
            if (properties != null) {
                configuration.load(properties);
            }

            ValiDasLogsDelegate logsDelegate = new ValiDasLogsDelegate();

            // The logger session starts before any screen opens, so the FINISH_SDK line that
            // finishSdk logs falls inside it.
            startLogger(appContext, configuration);
            ValiDas.getInstance(appContext);
            ValiDas.setLogsDelegate(logsDelegate);
            // The filter also drops unknown documents when more than one ID is given.
            mDocuments = filterDocumentsThatMustBePassedAlone(appContext, idList);

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    switch (intent.getAction()) {
                        case "com.veridas.documentCapture.documentTutorialFragment.tutorialFinished":
                            // A missing extra counts as finished, so the tutorial then leads to
                            // classification; false ends the session as failed. The isStarted
                            // check stops classification from opening after a stop during the
                            // tutorial.
                            if (intent.getBooleanExtra("com.veridas.documentCapture.documentTutorialFragment.tutorialFinished", true)) {
                                if (isStarted()) {
                                    DocumentClassificationBaseActivity.launch(context, configuration, mDocuments);
                                }
                            } else {
                                finishSdk(context,false);
                            }
                            break;
                        case "com.veridas.documentCapture.documentClassificationActivity.finishSdk":
                            // The capture result comes from the extra, which defaults to false,
                            // meaning unsuccessful.
                            finishSdk(
                                    context,
                                    intent.getBooleanExtra("com.veridas.documentCapture.documentClassificationActivity.finishSdk", false)
                            );
                            break;
                        case "com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture":
                            // Seconds default to 0 when absent; they are forwarded with the
                            // capture type.
                            int seconds = intent.getIntExtra("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.seconds", 0);
                            VDEnums.VDCaptureType captureType = (VDEnums.VDCaptureType) intent.getSerializableExtra("com.veridas.documentCapture.documentClassificationActivity.timeWithoutCapture.type");
                            mDelegate.VDTimeWithoutPhotoTaken(seconds, captureType);
                            break;
                        case "com.veridas.documentCapture.documentClassificationActivity.imageCapture":
                            String imagePath = intent.getStringExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture");
                            VDEnums.VDCaptureType type = (VDEnums.VDCaptureType) intent.getSerializableExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.type");
                            // The same IDs are converted twice: to legacy enums for the deprecated
                            // callbacks, and to VDDocument objects for the current ones.
                            ArrayList<String> documentIds = intent.getStringArrayListExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents");

                            List<VDEnums.VDDocumentType> docList = parseIDToEnumList(context, documentIds);
                            List<VDDocument> vdDocuments = parseIDToVDDocumentList(context, documentIds);

                            // The cut flag picks the cut callbacks or the plain ones. Each branch
                            // calls both overloads, stream first, and the stream wraps the same
                            // array.
                            boolean isCut = intent.getBooleanExtra("com.veridas.documentCapture.documentClassificationActivity.imageCapture.cut", false);
                            File imageFile = new File(imagePath);
                            try {
                                // With no file at the path, no callback is made. The delegate gets
                                // the bytes in memory, and the finally block deletes the file in
                                // every case, including after a read error.
                                if (imageFile.exists()) {
                                    byte[] byteArray = Util.fileToByteArray(imageFile);
                                    ByteArrayInputStream is = new ByteArrayInputStream(byteArray);
                                    if (isCut) {
                                        mDelegate.VDDocumentCutCaptured(
                                                is,
                                                type,
                                                docList
                                        );
                                        mDelegate.VDDocumentCutCaptured(
                                                byteArray,
                                                type,
                                                vdDocuments
                                        );
                                    } else {
                                        mDelegate.VDDocumentCaptured(
                                                is,
                                                type,
                                                docList
                                        );
                                        mDelegate.VDDocumentCaptured(
                                                byteArray,
                                                type,
                                                vdDocuments
                                        );
                                    }
                                }
                            } catch (IOException e) {
                                Log.e(TAG, e.getMessage(), e);
                            } finally {
                                Util.deleteRecursive(imageFile);
                            }
                            break;
                    }
                }
            };

            // The receiver is registered before the first screen opens, so broadcasts from that
            // screen are caught.
            registerReceivers(appContext);

            try {
                // A missing showtutorial key is caught by the outer handler, which ends the
                // session as failed.
                if (configuration.getBoolean("showtutorial")) {
                    try {
                        // A PORTRAIT orientation opens the portrait tutorial, and any other value
                        // opens the landscape one. An invalid orientation is logged and the
                        // capture ends unsuccessfully.
                        DasActivity.startActivity(
                                appContext,
                                configuration.getDisplayOrientation("tutorialscreenorientation") == DisplayOrientation.PORTRAIT ?
                                        PortraitDocumentCaptureTutorialActivity.class :
                                        LandscapeDocumentCaptureTutorialActivity.class,
                                configuration
                        );
                    } catch (InvalidDisplayOrientationException | PropertyNameNotFoundException e) {
                        Log.e(ValiDasConstants.LOG_TAG, e.getMessage(), e);
                        finishSdk(appContext, false);
                    }
                } else {
                    // Without a tutorial, classification opens at once with the filtered IDs.
                    DocumentClassificationBaseActivity.launch(appContext, configuration, mDocuments);
                }
            } catch (PropertyNameNotFoundException e) {
                Log.e(TAG, e.getMessage(), e);
                finishSdk(appContext, false);
            }
        }
    }

    /**
     * This function returns a list of configuration keys
     */
    public static ArrayList<String> getConfigurationKeys(Context context) {
        // Keys come from a new configuration built from resources, not from a running session's
        // properties.
        return new VDDocumentConfiguration(context.getResources()).getKeys();
    }

    /**
     * This function returns the SDK version
     */
    public static String getVersion() {
        return "4.8.3";
    }

    /**
     * This function tells if SDK is already running
     */
    public static boolean isStarted() {
        return started.get();
    }

    /**
     * Does nothing when no session runs. Otherwise it broadcasts FORCE_STOP for the open screens,
     * then ends the session as failed, so the delegate gets VDDocumentCaptureFinished(false).
     */
    public static void stop(Context context) {
        if (isStarted()) {
            Intent intent = new Intent(FORCE_STOP);
            VeridasPackageBroadcastHelper.INSTANCE.send(context, intent);
            finishSdk(context, false);
        }
    }

    /**
     * Only static members are used, so no instance is created.
     */
    private VDDocumentCapture() {
    }

    /**
     * Reads properties in order, so a missing one leaves it and every later value at its default.
     * For example, when applicationid is missing, firebase stays false and only the Android logger
     * is added. The Android logger is always added and the Firebase one only when enabled, then
     * one session starts for them; logger errors are only logged.
     */
    private static void startLogger(Context context, Configuration configuration) {
        String applicationId = "";
        String projectId = "";
        String storageBucket = "";
        String userIdentifier = "";
        boolean firebaseEnabled = false;

        try {
            applicationId = configuration.getString("applicationid");
            firebaseEnabled = configuration.getBoolean("firebase");
            projectId = configuration.getString("projectid");
            storageBucket = configuration.getString("storagebucket");
            userIdentifier = configuration.getString("userid");
        } catch (PropertyNameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // A user id with exactly one underscore is split into user and verification id, so
        // "abc_123" gives "abc" and "123". Values like "abc" or "a_b_c" are kept whole, with an
        // empty verification id.
        String[] userId = userIdentifier.split("_");

        String userVerificationId = "";

        if (userId.length == 2) {
            userIdentifier = userId[0];
            userVerificationId = userId[1];
        }

        FirebaseConfiguration firebaseConfiguration = new FirebaseConfiguration(
                userIdentifier,
                userVerificationId,
                applicationId,
                projectId,
                storageBucket,
                "document"
        );

        try {
            VDLogger.addLogger(VDLogger.ANDROID_LOGGER, null);
            if (firebaseEnabled) {
                VDLogger.addLogger(VDLogger.FIREBASE_LOGGER, firebaseConfiguration);
            }
            VDLogger.startSession(context);
        } catch (VDLoggerException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The enum ordinal, as a string, is the legacy ID looked up; ordinal 3 looks up "3". The order
     * of the input list is kept.
     */
    private static List<String> parseEnumToIDlist(Context context, List<VDEnums.VDDocumentType> vdDocumentTypeList) {
        List<String> idList = new ArrayList<>();
        for (VDEnums.VDDocumentType type : vdDocumentTypeList) {
            ValiDasDocument document = VDDocumentsDB.getDocumentWithLegacyID(context, String.valueOf(type.getOrdinal()));
            idList.add(document.getId());
        }
        return idList;
    }

    /**
     * Reverse of parseEnumToIDlist: each ID's legacy ID is parsed as an int and turned into its
     * enum.
     */
    private static List<VDEnums.VDDocumentType> parseIDToEnumList(Context context, List<String> documentIdList) {
        List<VDEnums.VDDocumentType> vdDocumentTypeList = new ArrayList<>();
        for (String id : documentIdList) {
            ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, id);
            VDEnums.VDDocumentType vdDocumentType = VDEnums.VDDocumentType.fromInt(Integer.parseInt(document.getLegacyID()));
            vdDocumentTypeList.add(vdDocumentType);
        }
        return vdDocumentTypeList;
    }

    /**
     * Converts each ID's database document into the public VDDocument form, in list order.
     */
    private static List<VDDocument> parseIDToVDDocumentList(Context context, List<String> documentIdList) {
        List<VDDocument> vdDocumentList = new ArrayList<>();
        for (String id : documentIdList) {
            ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, id);
            vdDocumentList.add(DocumentConverter.convert(context, document));
        }
        return vdDocumentList;
    }

    /**
     * Only the first call after a start gets past getAndSet. The receiver is unregistered first so
     * that no further broadcasts arrive. FINISH_SDK is logged before endSession so it lands in the
     * log file before the upload. The delegate is told last, once the library has finished.
     */
    private static void finishSdk(Context context, boolean captureFinished) {
        if (started.getAndSet(false)) {
            if (receiver != null) {
                VeridasPackageBroadcastHelper.INSTANCE.unregister(context, receiver);
            }
            VDLogger.logTag("FINISH_SDK", "Successfully: " + captureFinished);
            VDLogger.endSession(captureFinished);
            ValiDas.finish(context);
            mDelegate.VDDocumentCaptureFinished(captureFinished);
        }
    }

    /**
     * One or zero IDs are returned unchanged, with no checks. With more, documents marked
     * must-be-passed-alone are logged and removed, and unknown ones are dropped silently. For
     * example, ["A","B"] with A marked alone becomes ["B"], and the result can be empty.
     */
    private static List<String> filterDocumentsThatMustBePassedAlone(Context context, List<String> idList) {
        if (idList.size() > 1) {
            List<String> filteredList = new ArrayList<>();
            for (String id : idList) {
                ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, id);
                if (!document.getMustBePassedAlone()) {
                    if (!document.isUnknown()) {
                        filteredList.add(id);
                    }
                } else {
                    Log.e(TAG, "Document %s must be passed alone and it will be removed", id);
                }
            }
            return filteredList;
        } else {
            return idList;
        }
    }

    /**
     * Registers for every action in RECEIVER_LIST; receiver must already be assigned, as
     * startWithDocumentIDs does just before this.
     */
    private static void registerReceivers(Context context) {
        VeridasPackageBroadcastHelper.INSTANCE.register(context, receiver, RECEIVER_LIST);
    }

    /**
     * Callbacks raised by the document capture
     */
    public interface IVDDocumentCapture {
        /**
         * Raise when capture finished.
         *
         * @param vdDocumentCaptureFinished True, when capture process has finished successfully.
         */
        void VDDocumentCaptureFinished(boolean vdDocumentCaptureFinished);

        /**
         * Raised when capture finishes and provide image captured through
         * inputStream with {@link ByteArrayInputStream} and document type.
         *
         * @param is     A InputStream with image captured
         * @param type   Type of capture
         * @param docIds List of document IDs which are going to be detected
         */
        @Deprecated
        void VDDocumentCutCaptured(ByteArrayInputStream is, VDEnums.VDCaptureType type, List<VDEnums.VDDocumentType> docIds);

        /**
         * Raised when capture finishes and provide image captured through
         * inputStream with {@link ByteArrayInputStream} and document type.
         *
         * @param array An array with image captured
         * @param type  Type of capture
         * @param docs  List of document IDs which are going to be detected
         */
        @Deprecated
        void VDDocumentCutCaptured(byte[] array, VDEnums.VDCaptureType type, List<VDDocument> docs);

        /**
         * Raised when capture finishes and provide image captured through
         * inputStream with {@link ByteArrayInputStream} and document type.
         *
         * @param is     A InputStream with image captured
         * @param type   Type of capture
         * @param docIds List of document IDs which are going to be detected
         * @deprecated use {@link #VDDocumentCaptured(byte[], VDEnums.VDCaptureType, List)} from now on
         */
        @Deprecated
        void VDDocumentCaptured(ByteArrayInputStream is, VDEnums.VDCaptureType type, List<VDEnums.VDDocumentType> docIds);

        /**
         * Raised when capture finishes and provide image captured through
         * inputStream with {@link ByteArrayInputStream} and document type.
         *
         * @param array An array with image captured
         * @param type  Type of capture
         * @param docs  List of document IDs which are going to be detected
         */
        void VDDocumentCaptured(byte[] array, VDEnums.VDCaptureType type, List<VDDocument> docs);

        /**
         * Raised when time has elapsed but still no document has been detected.
         *
         * @param seconds  Time elapsed since current capture started
         * @param captured Document which has not been detected during the seconds parameter
         */
        void VDTimeWithoutPhotoTaken(int seconds, VDEnums.VDCaptureType captured);
    }
}
