/*
 * Names the two document faces, obverse and reverse.
 */
package com.talbetro.vddocumentcapture.document;

/**
 * The side of a document being captured.
 */
public enum DocumentFace {
    OBVERSE,
    REVERSE
}
