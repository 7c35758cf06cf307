/*
 * Enums shared by the detectors, ValiDas and its delegate: proximity hints, detector modes,
 * detection results and the camera type. They carry only constant names, with no values or
 * behaviour.
 */
package com.talbetro.vdlibraryimageprocessing;

/**
 * Constants shared by the detectors and their listeners.
 */
public class VDConstantDefinition {

    /** How the document or face found in a frame stands against the expected one. */
    public enum TemplateProximity {
        NOT_FOUND, CENTERED, EXTREMELY_CLOSE, EXTREMELY_FAR, ERROR, VERY_CLOSE, MIDDLE_DISTANCE, FAR, NOT_CENTERED, CLOSE
    }

    /** The detector MultiModeDocumentDetector runs on a frame. */
    public enum DetectionMode {
        RECTANGLE, XML, TEMPLATE
    }

    /** What a document detection found. */
    public enum AnalysisType {
        RECTANGLE_BOX_OBVERSE
    }

    /**
     * Passed to ValiDas.calculateFps, which hands it on to CameraUtils.
     */
    public enum CameraType {
        FRONT_CAMERA
    }
}
