/*
 * A constant holder; its private constructor keeps it from being instantiated.
 */
package app.document.classification;

/**
 * Constants of the document capture.
 */
public final class ValiDasConstants {

    /**
     * Tag of the capture's log lines.
     */
    public static final String LOG_TAG = "VDDocumentCapture";

    private ValiDasConstants() {
    }
}
