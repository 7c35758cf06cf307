/*
 * Holds the codes read during a capture in one list that grows for the life of the detector.
 */
package app.document.controller;

import java.util.ArrayList;
import java.util.List;

/**
 * The codes (e.g. the machine-readable zone or barcodes) read on the document during the capture,
 * written into the images' metadata.
 */
public class CodeDetector {

    private final List<String> foundCodes = new ArrayList<>();

    /**
     * Returns the list itself, not a copy, so codes added through it stay in this detector.
     */
    public List<String> getFoundCodes() {
        return foundCodes;
    }
}
