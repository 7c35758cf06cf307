/*
 * Immutable holder for a document id. The id is set once in the constructor and only read after
 * that.
 */
package com.talbetro.vddocumentcapture.other;

/**
 * A document the capture can look for, as handed to the caller.
 */
public class VDDocument {

    private final String id;

    public VDDocument(String id) {
        this.id = id;
    }

    /**
     * The document id, e.g. "AT_IDCard_2010".
     */
    public String getID() {
        return id;
    }
}
