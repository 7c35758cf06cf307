/*
 * Finds a document in camera frames by rotating through up to three detector kinds (rectangle,
 * cascade XML and template) for the current candidate document, then moving on to the next
 * candidate. For each frame, detect looks up the current document's configuration, lets
 * resolveMode pick the next mode while nothing has been found, and runs that mode through
 * runDetector. On a hit, updateFromRect compares the chosen rect with the document's template and
 * drives the distance counters and progress. On a miss, attemptCount counts up, and after as many
 * misses as the configuration has detector types, nextDocument advances documentIndex and frees
 * the per-document detectors.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

import com.talbetro.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Document detector with multiple detection modes.
 */

class MultiModeDocumentDetector extends DetectorBase {

    private static final String TAG = "l";

    private DNTemplateDetector templateDetector;
    private DNRectangleDetector rectangleDetector;
    private DNXmlDetector xmlDetector;
    /**
     * Although this starts as RECTANGLE, detect calls resolveMode before the first run, so the
     * first frame already uses XML or TEMPLATE when the configuration provides them.
     */
    private VDConstantDefinition.DetectionMode detectionMode = VDConstantDefinition.DetectionMode.RECTANGLE;
    private int documentIndex = 0;

    /**
     * Misses seen for the current document since the last switch; detect compares it with
     * countDetectorTypes to decide when to move to the next document.
     */
    private int attemptCount = 1;
    /**
     * Set after a frame that yields rects and cleared after a miss; while it is true, detect keeps
     * detectionMode fixed so that the mode that worked is reused on the next frame.
     */
    private boolean found = false;

    MultiModeDocumentDetector(DetectorConfig config) {
        super(config);
    }

    /**
     * The rectangle detector is always counted, plus one for a cascade path and one for a template
     * image, so the result is 1 to 3.
     */
    private int countDetectorTypes(VDDocumentDetectorBaseConfiguration config) {
        int num = 1;
        if (config.getCascadePath() != null)
            num++;
        if (config.getTemplateImage() != null)
            num++;
        return num;
    }

    /**
     * Returns null when the cascade path or file is missing, or when building the configuration or
     * detector throws; runDetector then treats the frame as empty. The value for c is the frame
     * height divided by getDivisorHeight, for example 720 / 4.0 = 180, and d gets the width
     * divided the same way; a and b get the full height and width.
     */
    private DNXmlDetector createXmlDetector(VDDocumentDetectorBaseConfiguration config, int width, int height) {
        String cascadePath = config.getCascadePath();
        String cascadeFile = config.getCascadeFile();
        if (cascadePath == null || cascadeFile == null)
            return null;

        XmlDetectorConfiguration cfg = new XmlDetectorConfiguration();
        try {
            cfg.setScale(config.getScale());
            cfg.setNeighbours(config.getNeighbours());
            cfg.c((int) (height / config.getDivisorHeight()));
            cfg.d((int) (width / config.getDivisorWidth()));
            cfg.a(height);
            cfg.b(width);
            cfg.setCascadePath(cascadePath);
            cfg.setCascadeFile(cascadeFile);
            cfg.setXTransformationFactor(config.getXTransformationFactor());
            cfg.setYTransformationFactor(config.getYTransformationFactor());
            cfg.setWidthTransformationFactor(config.getWidthTransformationFactor());
            cfg.setHeightTransformationFactor(config.getHeightTransformationFactor());
            return new DNXmlDetector(cfg);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Steps through the modes in a fixed cycle, skipping those the configuration lacks. With both
     * a cascade path and a template image, the order is RECTANGLE → XML → TEMPLATE → RECTANGLE.
     * With neither, every call returns RECTANGLE. TEMPLATE and any other mode fall through to
     * RECTANGLE.
     */
    private VDConstantDefinition.DetectionMode resolveMode(VDDocumentDetectorBaseConfiguration config, VDConstantDefinition.DetectionMode current) {
        VDConstantDefinition.DetectionMode next = VDConstantDefinition.DetectionMode.RECTANGLE;
        switch (current) {
            case RECTANGLE:
                if (config.getCascadePath() != null) {
                    next = VDConstantDefinition.DetectionMode.XML;
                } else if (config.getTemplateImage() != null) {
                    next = VDConstantDefinition.DetectionMode.TEMPLATE;
                }
                break;
            case XML:
                if (config.getTemplateImage() != null) {
                    next = VDConstantDefinition.DetectionMode.TEMPLATE;
                }
                break;
        }
        return next;
    }

    /**
     * Sizes the rect against the template as width and height ratios. Both ratios must lie in 0.7
     * to 1.1, and the centre offsets, each taken as a percentage of screenWidth, must be under 8.5
     * and 5.5 for CENTERED. For example, a template of 500x300 and a rect of 450x280 give ratios
     * of 0.9 and 0.93. With centres 30 and 10 px apart and a screenWidth of 1000, the offsets are
     * 3% and 1%, which gives CENTERED.
     */
    private VDConstantDefinition.TemplateProximity classifyProximity(Rect r, int screenWidth, Rect templateRect) {
        if (r == null)
            return VDConstantDefinition.TemplateProximity.NOT_FOUND;

        VDConstantDefinition.TemplateProximity proximity;

        int width = r.width();
        int height = r.height();
        int templateWidth = templateRect.width();
        int templateHeight = templateRect.height();
        double widthRatio = (float) width / templateWidth;
        double heightRatio = (float) height / templateHeight;
        if (widthRatio <= 1.1 && heightRatio <= 1.1 && widthRatio >= 0.7 && heightRatio >= 0.7) {
            int deltaX = Math.abs(templateRect.centerX() - r.centerX());
            int deltaY = Math.abs(templateRect.centerY() - r.centerY());
            float offCenterX = (float) deltaX / screenWidth * 100F;
            float offCenterY = (float) deltaY / screenWidth * 100F;

            if (offCenterX < 8.5 && offCenterY < 5.5) {
                proximity = VDConstantDefinition.TemplateProximity.CENTERED;
            } else if (widthRatio >= 1.1 && heightRatio >= 1.1) {
                proximity = VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE;
            } else if (widthRatio <= 0.7 && heightRatio <= 0.7) {
                proximity = VDConstantDefinition.TemplateProximity.EXTREMELY_FAR;
            } else {
                proximity = VDConstantDefinition.TemplateProximity.ERROR;
            }
        } else if (widthRatio >= 1.1 && heightRatio >= 1.1) {
            proximity = VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE;
        } else if (widthRatio <= 0.7 && heightRatio <= 0.7) {
            proximity = VDConstantDefinition.TemplateProximity.EXTREMELY_FAR;
        } else {
            proximity = VDConstantDefinition.TemplateProximity.ERROR;
        }

        return proximity;
    }

    /**
     * Detectors are built lazily on first use and kept across frames. nextDocument drops the XML
     * and template detectors, but the rectangle detector is never released here. Results are
     * sorted by ascending area before filterRects.
     */
    private List<Rect> runDetector(Object data, VDDocumentDetectorBaseConfiguration config,
                           int width, int height, int rotation, double scale, VDConstantDefinition.DetectionMode mode) {
        List<Rect> resultRects = null;

        // Frames passed as int[] are treated as already upright, so the detectors always receive
        // rotation 0 for them.
        if (data instanceof int[]) rotation = 0;

        if (mode == VDConstantDefinition.DetectionMode.XML) {
            if (xmlDetector == null) {
                xmlDetector = createXmlDetector(config, width, height);
            }
            // Without a cascade detector (no cascade file, or a failed set-up) the frame finds
            // nothing, and the next mode is tried.
            resultRects = xmlDetector != null ? xmlDetector.a(data, width, height, rotation, scale) : new ArrayList<Rect>();
        } else if (mode == VDConstantDefinition.DetectionMode.TEMPLATE) {
            if (templateDetector == null) {
                templateDetector = createTemplateDetector(config);
            }
            resultRects = templateDetector.a(data, width, height, rotation, scale);
        } else {
            if (rectangleDetector == null) {
                rectangleDetector = new DNRectangleDetector();
            }
            resultRects = rectangleDetector.a(data, width, height, rotation, scale);
        }

        return filterRects(sortByArea(resultRects));
    }

    /**
     * If setting any value throws, the error is logged and the detector is still built with the
     * values set before the failure. getMinScore is passed as the threshold maximum value.
     */
    private DNTemplateDetector createTemplateDetector(VDDocumentDetectorBaseConfiguration config) {
        DNTemplateDetectorConfiguration cfg = new DNTemplateDetectorConfiguration();

        try {
            cfg.setPyramidRange(config.getPyramidRange());
            cfg.setPyramidFactor(config.getPyramidFactor());
            cfg.setGray(config.isGray());
            cfg.setRoiFactor(config.getRoiFactor());
            cfg.setMinimumFactor(config.getMinimumFactor());
            cfg.setThresholdMaximumValue(config.getMinScore());
            cfg.setThresholdArea(config.getThresholdArea());
            cfg.setPreviousMargin(config.getPreviousMargin());
            cfg.setXTransformationFactor(config.getXTemplateTransformationFactor());
            cfg.setYTransformationFactor(config.getYTemplateTransformationFactor());
            cfg.setWidthTransformationFactor(config.getWidthTemplateTransformationFactor());
            cfg.setHeightTransformationFactor(config.getHeightTemplateTransformationFactor());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return new DNTemplateDetector(cfg, config.getTemplateImage());
    }

    /**
     * Releases the XML and template detectors because both were built from the previous document's
     * configuration. The rectangle detector takes no configuration and is kept.
     */
    private void nextDocument() {
        ++documentIndex;

        if(templateDetector != null) {
            templateDetector.a();
            templateDetector = null;
        }
        if(xmlDetector != null) {
            xmlDetector.a();
            xmlDetector = null;
        }

        // Wraps back to the first document after the last one, so the candidates are tried in a
        // loop.
        if (documentIndex == documents.size())
            documentIndex = 0;
    }

    /**
     * The documents list is copied on every call, and the configuration is looked up by the
     * current document's id. If no configuration exists for that id, requireNonNull throws a
     * NullPointerException.
     */
    @Override
    public Rect detect(List<ValiDasDocument> documents, byte[] data, Map<String, VDDocumentDetectorBaseConfiguration> configs,
                       int previewWidth, int previewHeight, int rotation, boolean networkConnected, boolean fromGallery, boolean lockScanner) {

        this.documents = new ArrayList<>(documents);

        Rect rect = null;
        List<Rect> rects = null;
        VDDocumentDetectorBaseConfiguration config = configs.get(this.documents.get(documentIndex).getId());
        Objects.requireNonNull(config);

        if (!found) {
            detectionMode = resolveMode(config, detectionMode);
        }

        prepareFrame(networkConnected);
        ValiDas.delegateLog("DETECTION_MODE", detectionMode.name());

        rects = runDetector(data, config, previewWidth, previewHeight, rotation,
                1.1, detectionMode);

        boolean isFound = rects != null && !rects.isEmpty();

        if (isFound) {
            found = true;
            rect = selectRect(rects, previewWidth, previewHeight);
            updateFromRect(rect, previewWidth, previewHeight);

            updateProgress();

            // In intelligent mode, the document type is reported once progress passes 20% of
            // totalProgress. For example, with totalProgress 50, the report starts when progress
            // reaches 11.
            if (config.isIntelligent() &&
                    progress > totalProgress * 0.2) {
                listener.documentTypeFound(java.util.Collections.singletonList(this.documents.get(documentIndex).getId()));
            }

        } else {
            // With three detector types, the first two misses raise attemptCount to 2 and then 3,
            // and the third miss switches documents. Because found is false after each miss, every
            // one of those frames also advances the mode.
            if (attemptCount == countDetectorTypes(config)) {
                nextDocument();
                attemptCount = 1;
            } else {
                ++attemptCount;
            }
            found = false;
            resetProgress();
            updateState();
            updateProgress();
        }

        return rect;
    }


    /**
     * Reloads the template for the current document on every call. A CENTERED result raises
     * confidence and finishes detection. For ERROR and other results, tooFarCount and
     * tooCloseCount each drop by one, with a floor of 0, and progress is reset.
     */
    protected void updateFromRect(Rect rect, int frameWidth, int frameHeight) {
        templateRect = loadTemplate(documents.get(documentIndex));
        // config.x (the frame width the detector was made for) is used, not the frameWidth parameter.
        VDConstantDefinition.TemplateProximity proximity = classifyProximity(rect, config.x, templateRect);
        int posHits, negHits;

        switch (proximity) {
            case CENTERED:
                boostConfidence();
                resetDistances();
                updateState();
                finishDetection();
                break;

            case EXTREMELY_CLOSE:
                ++closeCount;
                countTooClose();
                resetProgress();
                updateState();
                break;

            case EXTREMELY_FAR:
                countTooFar();
                updateState();
                resetProgress();
                break;

            default:
                posHits = tooFarCount - 1;
                negHits = tooCloseCount - 1;
                tooFarCount = posHits < 0 ? 0 : posHits;
                tooCloseCount = negHits < 0 ? 0 : negHits;
                resetProgress();
        }
    }


    /**
     * Reports the percentage on every call. NOT_FOUND is sent only while the percentage is under
     * 25, detection is not done, and neither distance counter exceeds 20% of totalProgress.
     * Progress is clamped to totalProgress when it reaches it.
     */
    @Override
    protected void updateProgress() {
        int percentage = getProgressPercent();
        listener.documentDetectionProgressPercentage(percentage);
        if (percentage < 25 &&
                !done && tooFarCount <= totalProgress * 0.2 &&
                tooCloseCount <= totalProgress * 0.2) {

            listener.templateDistance(VDConstantDefinition.TemplateProximity.NOT_FOUND);
        }

        if (progress >= totalProgress) {
            progress = totalProgress;
            clearCache();
        }
    }

}
