/*
 * Static front of the image-processing library: all state lives in static fields, and the instance
 * from getInstance carries none. finish clears that state for the next session. Face calls go to
 * one lazily created FaceTracker. Document calls go to a detector chosen from the candidate
 * documents, rebuilt only when those documents or the upright frame size change. Detectors never
 * hold the delegate; they report to a single Forwarder, which passes each report to whatever
 * IValiDas is set at that moment, so the delegate can be replaced or cleared between frames.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.talbetro.display.DisplayOrientation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.document.bubble.ValiDasLogsDelegate;

/**
 * Entry of the image-processing library: face search for the selfie capture, document detection
 * for the document capture, the frame rate, and the document list. Results go to the
 * {@link IValiDas} delegate.
 */
public class ValiDas {

    /** Part of the display (and frame) the reference rectangle of a document takes. */
    private static final double RECTANGLE_SCALE = 0.8;
    /** Frames timed by calculateFps for one measurement. */
    private static final int FPS_FRAMES = 10;

    /**
     * Only marks that getInstance was called; no other method reads it.
     */
    private static ValiDas instance;
    private static ValiDasLogsDelegate logsDelegate;
    private static IValiDas delegate;
    private static DisplayOrientation displayOrientation = DisplayOrientation.PORTRAIT;
    /**
     * Created on the first face call with the application context and reused until finish releases
     * it.
     */
    private static FaceTracker faceTracker;
    /**
     * The current document detector, valid for detectorDocuments and detectorSize;
     * searchDocumentInImage rebuilds it when either no longer matches.
     */
    private static DetectorBase documentDetector;
    private static List<String> detectorDocuments;
    private static Point detectorSize;
    /**
     * Timestamps of the frames in the running frame-rate measurement; emptied when a measurement
     * completes or the session ends.
     */
    private static final List<Long> frameTimes = new ArrayList<>();
    /**
     * One forwarder for the whole process. Detectors and the face tracker keep it, so they need
     * not be rebuilt when the delegate changes.
     */
    private static final Forwarder forwarder = new Forwarder();

    private ValiDas() {
    }

    public static synchronized ValiDas getInstance(Context context) {
        if (instance == null) {
            instance = new ValiDas();
        }
        return instance;
    }

    /** Ends the session: releases the detectors and forgets the delegates and the frame rate. */
    public static synchronized void finish(Context context) {
        // The tracker is released before being dropped; the next face call builds a new one.
        if (faceTracker != null) {
            faceTracker.release();
            faceTracker = null;
        }
        // detectorSize is kept, but with documentDetector null the next document search rebuilds
        // the detector regardless.
        documentDetector = null;
        detectorDocuments = null;
        frameTimes.clear();
        CameraUtils.setCameraType(null);
        delegate = null;
        logsDelegate = null;
        // With the instance null, the next getInstance creates a fresh one; the display
        // orientation is not reset.
        instance = null;
    }

    public static void setLogsDelegate(ValiDasLogsDelegate logsDelegate) {
        ValiDas.logsDelegate = logsDelegate;
    }

    public static void delegateLog(String tag, String message) {
        // Reads the field once so that a concurrent setLogsDelegate(null) can't strike between the
        // null check and the call.
        ValiDasLogsDelegate logs = logsDelegate;
        if (logs != null) {
            logs.log(tag, message);
        }
    }

    public static void setDelegate(IValiDas delegate) {
        ValiDas.delegate = delegate;
    }

    /** The documents of the data file by country code; the same as VDDocumentsDB.getAllDocumentsByGroup. */
    public static Map<String, List<ValiDasDocument>> getCountryDocuments(Context context) {
        return VDDocumentsDB.getAllDocumentsByGroup(context);
    }

    public static void setDisplayOrientation(DisplayOrientation orientation) {
        displayOrientation = orientation;
    }

    public static DisplayOrientation getDisplayOrientation() {
        return displayOrientation;
    }

    /** Density-independent pixels to pixels. */
    public static int getSizeInPixels(Context context, float dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px, and 10 dp at 1.5 gives
        // 15.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static double getRectangleScale() {
        return RECTANGLE_SCALE;
    }

    /**
     * Tracks the face through the preview frames. With frontCamera, a face that stays centred and
     * large enough on enough frames reports faceDetected; the delegate also gets faceLost and the
     * templateDistance hints.
     *
     * @param displaySize          the display size
     * @param correctedDisplaySize the visible display size the face is placed in
     * @param rotation             clockwise degrees that turn the frame upright
     * @param frontCamera          whether the frame comes from the front camera; only then are
     *                             frames counted towards faceDetected
     * @param faceTightness        "tight" asks for a larger face
     * @return the face rect in display coordinates, or null
     */
    public static synchronized Rect searchFaceInImage(Context context, Point displaySize, Point correctedDisplaySize,
                                                      byte[] nv21, int width, int height, int rotation,
                                                      boolean frontCamera, String faceTightness) {
        // Both face calls share one tracker. Before each call it gets the corrected display size
        // as the size its faces are scaled to.
        return faceTracker(context, correctedDisplaySize)
                .trackFrame(nv21, width, height, rotation, frontCamera, faceTightness);
    }

    /** The face in a still picture, in the bitmap's pixels, or null. */
    public static synchronized Rect analyzeFaceInImage(Context context, Point displaySize, Point correctedDisplaySize,
                                                       Bitmap bitmap) {
        return faceTracker(context, correctedDisplaySize).detectInBitmap(bitmap);
    }

    private static FaceTracker faceTracker(Context context, Point imageSize) {
        if (faceTracker == null) {
            faceTracker = new FaceTracker(context.getApplicationContext(), forwarder);
        }
        // A fresh Point on each call, so later changes to the caller's Point don't reach the
        // tracker.
        faceTracker.imageSize = new Point(imageSize);
        return faceTracker;
    }

    /**
     * Times the frames it is called on; after FPS_FRAMES of them it keeps the frame rate for the
     * face tracker and reports finishedFpsCalculation(fixedFps, fps), fixedFps being the rounded
     * rate the tracker uses.
     */
    public static synchronized void calculateFps(VDConstantDefinition.CameraType cameraType) {
        CameraUtils.setCameraType(cameraType);
        // Every call adds a time, so frames are counted across calls until the tenth arrives.
        frameTimes.add(System.nanoTime());
        if (frameTimes.size() == FPS_FRAMES) {
            double seconds = (frameTimes.get(FPS_FRAMES - 1) - frameTimes.get(0)) / 1e9;
            // Ten timestamps span nine intervals. If the first and tenth are 0.3 s apart, fps is 9
            // / 0.3 = 30. At 0.31 s it is about 29.03, and fixedFps is 29.
            double fps = (FPS_FRAMES - 1) / seconds;
            double fixedFps = Math.round(fps);
            // Clearing starts a new measurement, so calls after the tenth time the next ten
            // frames.
            frameTimes.clear();
            CameraUtils.setFps(fixedFps);
            forwarder.finishedFpsCalculation(fixedFps, fps);
        }
    }

    /**
     * Runs one preview frame through the document detection for the candidate documents. The
     * delegate gets documentDetectionProgressPercentage, templateDistance (EXTREMELY_FAR or
     * EXTREMELY_CLOSE against the reference rectangle: the document's proportion at
     * getRectangleScale() of the frame, centred), documentTypeFound, and documentDetected once the
     * document has stayed centred in it for enough frames.
     *
     * @param documentIds candidate document ids (VDDocumentsDB), in the order the capture offers them
     * @param nv21        the preview frame
     * @param rotation    clockwise degrees that turn the frame upright
     * @return the document's rect in the upright frame, or null
     */
    public static synchronized Rect searchDocumentInImage(Context context, List<String> documentIds, byte[] nv21,
                                                          int width, int height, int rotation) {
        // A frame turned by 90 or 270 degrees swaps its sides: a 1280 x 720 frame at 90 becomes
        // 720 x 1280 upright, while 0 and 180 keep them.
        boolean turned = rotation % 180 != 0;
        Point size = new Point(turned ? height : width, turned ? width : height);
        List<ValiDasDocument> documents = new ArrayList<>();
        Map<String, VDDocumentDetectorBaseConfiguration> configs = new HashMap<>();
        // Ids not in the data file still yield a document, the unknown fallback of
        // getDocumentWithId, so documents stays in step with documentIds. configs is keyed by id,
        // so a repeated id adds the document twice but only one configuration.
        for (String id : documentIds) {
            ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, id);
            documents.add(document);
            configs.put(id, document.getDetectorConfiguration());
        }
        // List equality depends on order, so the same documents in another order also build a new
        // detector. So does a rotation change that swaps the upright size.
        if (documentDetector == null || !documentIds.equals(detectorDocuments) || !size.equals(detectorSize)) {
            DetectorBase.DetectorConfig config = new DetectorBase.DetectorConfig(size.x, size.y, forwarder);
            // Only the first id and its settings are inspected; the other candidates matter only
            // through their count.
            VDDocumentDetectorBaseConfiguration first = configs.get(documentIds.get(0));
            // One passport: PassportDetector. One other document with plain rectangle settings:
            // TemplateProximityDetector, which classifies the frame directly against that
            // document's reference rectangle. Several documents, or cascade, template or
            // intelligent settings: MultiModeDocumentDetector, which cycles through the documents
            // and their detection modes.
            if (documents.size() == 1 && ValiDasDocument.isOfPassportType(documentIds.get(0))) {
                documentDetector = new PassportDetector(config);
            } else if (documents.size() == 1 && !first.isIntelligent() && first.getCascadePath() == null
                    && first.getTemplateImage() == null) {
                documentDetector = new TemplateProximityDetector(config);
            } else {
                documentDetector = new MultiModeDocumentDetector(config);
            }
            // Copied so that later changes to the caller's list can't make the next comparison
            // pass falsely.
            detectorDocuments = new ArrayList<>(documentIds);
            detectorSize = size;
        }
        // Width, height and rotation are passed as received; the detector gets the upright size
        // only through its config.
        return documentDetector.detect(documents, nv21, configs, width, height, rotation, true, false, false);
    }

    /**
     * Receives the detectors' reports and hands them to the delegate set at the time.
     */
    private static class Forwarder implements IValiDas, FaceTracker.FaceListener {

        /**
         * Each method copies delegate into a local first, so clearing it from another thread
         * between the check and the call can't cause a NullPointerException. A report made while
         * no delegate is set is dropped.
         */
        @Override
        public void brightDetected(List<Rect> glarePos) {
            IValiDas d = delegate;
            if (d != null) d.brightDetected(glarePos);
        }

        @Override
        public void documentDetected(VDConstantDefinition.AnalysisType type) {
            IValiDas d = delegate;
            if (d != null) d.documentDetected(type);
        }

        @Override
        public void documentDetectionProgressPercentage(int percentage) {
            IValiDas d = delegate;
            if (d != null) d.documentDetectionProgressPercentage(percentage);
        }

        @Override
        public void documentTypeFound(List<String> possibleDocumentTypes) {
            IValiDas d = delegate;
            if (d != null) d.documentTypeFound(possibleDocumentTypes);
        }

        @Override
        public void faceDetected() {
            IValiDas d = delegate;
            if (d != null) d.faceDetected();
        }

        @Override
        public void faceLost() {
            IValiDas d = delegate;
            if (d != null) d.faceLost();
        }

        @Override
        public void finishedFpsCalculation(double fixedFps, double fps) {
            IValiDas d = delegate;
            if (d != null) d.finishedFpsCalculation(fixedFps, fps);
        }

        @Override
        public void templateDistance(VDConstantDefinition.TemplateProximity templateProximity) {
            IValiDas d = delegate;
            if (d != null) d.templateDistance(templateProximity);
        }
    }

    /**
     * Receives the results of the face and document detection.
     */
    public interface IValiDas {

        void brightDetected(List<Rect> glarePos);

        void documentDetected(VDConstantDefinition.AnalysisType type);

        void documentDetectionProgressPercentage(int percentage);

        void documentTypeFound(List<String> possibleDocumentTypes);

        void faceDetected();

        void faceLost();

        void finishedFpsCalculation(double fixedFps, double fps);

        void templateDistance(VDConstantDefinition.TemplateProximity templateProximity);
    }
}
