/*
 * Detects a single passport with a dedicated passport detector. detect checks that only one
 * passport-type document is given. Until isReady reports true, each frame runs
 * detectPassportRects, picks a rect and scores it in updateFromRect against the passport template.
 * After that, frames go to scanFrame, and onFound is called once done is set. With no network, a
 * selected rect is returned before any scoring.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Detector to be used when taking photos of passports.
 */

class PassportDetector extends DetectorBase {

    private ValiDasDocument passportDocument;

    PassportDetector(DetectorConfig config) {
        super(config);
    }

    @Override
    public Rect detect(List<ValiDasDocument> documents, byte[] data,
                       Map<String, VDDocumentDetectorBaseConfiguration> configs, int previewWidth, int previewHeight,
                       int rotation, boolean networkConnected, boolean fromGallery, boolean lockScanner) {

        Rect rect = null;
        List<Rect> rects = null;

        // An empty list passes this check but then fails at get(0) with an
        // IndexOutOfBoundsException.
        if (documents.size() > 1)
            throw new IllegalArgumentException("The passport detector does not accept more than one document.");

        passportDocument = documents.get(0);
        this.documents = Arrays.asList(passportDocument);

        if (!ValiDasDocument.isOfPassportType(passportDocument.getId())) {
            throw new IllegalArgumentException(String.format("The given document %s is not a passport type.",
                    passportDocument.getId()));
        }

        locked = lockScanner;

        if (!isReady()) {
            ++attempts;
            prepareFrame(networkConnected);
            templateRect = loadTemplate(passportDocument);
            rects = detectPassportRects(data, previewWidth, previewHeight, rotation);
            if (!rects.isEmpty()) {
                // A first rect whose four coordinates sum to zero is not used. Offline, it resets
                // progress and counts two lost frames; online, it only skips to the progress
                // update.
                if (rects.get(0).right + rects.get(0).left + rects.get(0).top + rects.get(0).bottom != 0) {
                    rect = selectRect(rects, previewWidth, previewHeight);
                    // Offline, the rect is returned at once, so the counters and the progress
                    // report below are skipped.
                    if (!networkConnected) {
                        return rect;
                    }
                    updateFromRect(rect, previewWidth, previewHeight);
                } else if (!networkConnected) {
                    resetProgress();
                    updateState();
                    countLostFrame();
                    countLostFrame();
                    return rect;
                }
            }
            updateProgress();
        } else {
            scanFrame(data, previewWidth, previewHeight, rotation);
            prepareFrame(networkConnected);
            if (done) onFound();
            updateProgress();
        }

        return rect;
    }


    /**
     * Each rect clears lostCount and raises confidence twice before it is judged. The size band is
     * 0.85 to 1.1 of the template, and centring requires offsets under 9% and 6% of config.x. For
     * example, with config.x 1000 and offsets of 50 and 40 px, the offsets are 5% and 4%, which
     * counts as centred. Too-close and too-far results are counted twice per frame, and other
     * results lower both counters by two, with a floor of 0.
     */
    protected void updateFromRect(Rect rect, int frameWidth, int frameHeight) {
        int width, height, templateWidth, templateHeight, deltaX, deltaY;
        int posHits, negHits;
        double deviationX, deviationY;

        if (rect == null)
            return;

        lostCount = 0;
        boostConfidence();
        boostConfidence();

        width = rect.width();
        height = rect.height();
        templateRect = loadTemplate(passportDocument);
        templateWidth = templateRect.width();
        templateHeight = templateRect.height();

        double widthRatio = (float) width / (float) templateWidth;
        double heightRatio = (float) height / (float) templateHeight;

        if (widthRatio <= 1.1 && heightRatio <= 1.1 && widthRatio >= 0.85 && heightRatio >= 0.85) {

            deltaX = Math.abs(templateRect.centerX() - rect.centerX());
            deltaY = Math.abs(templateRect.centerY() - rect.centerY());
            deviationX = (float) deltaX / config.x * 100F;
            deviationY = (float) deltaY / config.x * 100F;

            if (deviationX < 9.0 &&
                    deviationY < 6.0) {
                resetDistances();
                updateState();
            } else {
                resetProgress();
                posHits = tooFarCount - 2;
                negHits = tooCloseCount - 2;
                tooFarCount = posHits < 0 ? 0 : posHits;
                tooCloseCount = negHits < 0 ? 0 : negHits;
            }

        } else if (widthRatio > 1.1 && heightRatio > 1.1) {
            resetProgress();
            countTooClose();
            countTooClose();
            updateState();
        } else if (widthRatio < 0.85 && heightRatio < 0.85) {
            resetProgress();
            countTooFar();
            countTooFar();
            updateState();
        } else {
            resetProgress();
            posHits = tooFarCount - 2;
            negHits = tooCloseCount - 2;
            tooFarCount = posHits < 0 ? 0 : posHits;
            tooCloseCount = negHits < 0 ? 0 : negHits;
        }

    }

    /**
     * Creates the passport detector on first use and keeps it. Unlike the multi-mode detector, its
     * results are filtered without first being sorted by area.
     */
    List<Rect> detectPassportRects(byte[] data, int screenWidth, int screenHeight, int cameraRotation) {
        if (passportDetector == null) {
            passportDetector = new DNPassportDetector();
        }

        List<Rect> rects = passportDetector.a(data, screenWidth, screenHeight,
                cameraRotation, 1.1);

        return filterRects(rects);
    }

    @Override
    protected int getMaxRetries() {
        return 3;
    }

}
