/*
 * Holds two enums whose constant order is part of their contract. VDDocumentType turns legacy ids
 * into types and back by position, and VDCaptureType's ordinals go to the page. Reordering or
 * inserting constants changes the ids on both sides.
 */
package com.talbetro.vddocumentcapture.other;

/**
 * Enumerations shared by the document capture and its callers.
 */
public final class VDEnums {

    private VDEnums() {
    }

    /**
     * Document types by legacy id: a type's position is the legacy id that the document data
     * file gives the document (VD_PASSPORT is 0). VD_ERROR_DOCUMENT stands for every other id.
     */
    public enum VDDocumentType {
        VD_PASSPORT,
        VD_ID_CARD,
        VD_DRIVERS_LICENSE,
        VD_OLD_DRIVERS_LICENSE,
        VD_OTHER,
        VD_RESIDENCE_PERMIT,
        VD_ERROR_DOCUMENT;

        /**
         * The legacy id of this type.
         */
        public int getOrdinal() {
            // The ordinal serves as the legacy id, so moving a constant changes its id.
            return ordinal();
        }

        /**
         * The type with the given legacy id, or VD_ERROR_DOCUMENT for an id no type has.
         */
        public static VDDocumentType fromInt(int legacyId) {
            final VDDocumentType[] types = values();
            // Example: 3 gives VD_OLD_DRIVERS_LICENSE, while -1 and 7 give VD_ERROR_DOCUMENT. 6
            // also gives VD_ERROR_DOCUMENT, since that is its own position.
            return legacyId >= 0 && legacyId < types.length ? types[legacyId] : VD_ERROR_DOCUMENT;
        }
    }

    /**
     * The face and lighting of one captured image. The ordinal is what the plug-in sends to the
     * page, so the order stays as it is.
     */
    public enum VDCaptureType {
        VD_OBVERSE_WITHOUT_FLASH,
        VD_OBVERSE_WITH_FLASH,
        VD_REVERSE_WITHOUT_FLASH,
        VD_REVERSE_WITH_FLASH,
        /**
         * This constant has ordinal 4. A new type has to go after it, so that the existing numbers
         * keep their meaning.
         */
        VD_OBVERSE_PASSPORT_WITHOUT_FLASH
    }
}
