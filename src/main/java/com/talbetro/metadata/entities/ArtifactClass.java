/*
 * Each constant carries a fixed lowercase string, for example DOCUMENT_REVERSE gives
 * "document_reverse", which ExifMetadataIO writes as the image description.
 */
package com.talbetro.metadata.entities;

/**
 * What a captured image shows; its class name goes into the image's metadata and integrity hash.
 */
public enum ArtifactClass {
    SELFIE("selfie"),
    DOCUMENT_OBVERSE("document_obverse"),
    DOCUMENT_REVERSE("document_reverse");

    private final String className;

    ArtifactClass(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
