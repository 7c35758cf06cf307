/*
 * Immutable description of one capturable document: identity, country group, proportion, capture
 * rules, and the detector settings used when searching for it. Instances are built only inside the
 * package, from the data file or as the unknown fallback. Passport detection and ordering work
 * from the id string alone.
 */
package com.talbetro.vdlibraryimageprocessing;

import java.util.Comparator;

/**
 * A document the library can capture, as listed in the document data file (see {@link VDDocumentsDB}).
 */
public class ValiDasDocument {

    /**
     * Lookups compare it with equals, so ids match case-sensitively.
     */
    private final String id;
    private final String group;
    private final String legacyID;
    private final double proportion;
    private final boolean hasReverse;
    private final boolean mustBePassedAlone;
    private final boolean unknown;
    private final VDDocumentDetectorBaseConfiguration detectorConfiguration;

    ValiDasDocument(String id, String group, String legacyID, double proportion, boolean hasReverse,
                    boolean mustBePassedAlone, boolean unknown,
                    VDDocumentDetectorBaseConfiguration detectorConfiguration) {
        this.id = id;
        this.group = group;
        this.legacyID = legacyID;
        this.proportion = proportion;
        this.hasReverse = hasReverse;
        this.mustBePassedAlone = mustBePassedAlone;
        this.unknown = unknown;
        this.detectorConfiguration = detectorConfiguration;
    }

    /** Id such as "AT_IDCard_2010": country (or XX), type, year. */
    public String getId() {
        return id;
    }

    /** The country code the document belongs to, or XX. */
    String getGroup() {
        return group;
    }

    /** Numeric id of the document's VDEnums.VDDocumentType. */
    public String getLegacyID() {
        return legacyID;
    }

    /** Width divided by height. */
    public double getProportion() {
        return proportion;
    }

    public boolean hasReverse() {
        return hasReverse;
    }

    /** True for a document that can't be captured together with others. */
    public boolean getMustBePassedAlone() {
        return mustBePassedAlone;
    }

    /** True for a document the library does not know by its type. */
    public boolean isUnknown() {
        return unknown;
    }

    VDDocumentDetectorBaseConfiguration getDetectorConfiguration() {
        return detectorConfiguration;
    }

    /** True for a passport id, such as "XX_Passport_YYYY". */
    public static boolean isOfPassportType(String id) {
        // "ES_Passport_2010" splits into ES, Passport and 2010 and matches whatever the case. An
        // id without an underscore gives one part and is never a passport.
        String[] parts = id.split("_");
        return parts.length > 1 && parts[1].equalsIgnoreCase("Passport");
    }

    /** Orders documents by id. */
    public static class ValiDasDocumentComparator implements Comparator<ValiDasDocument> {

        @Override
        public int compare(ValiDasDocument a, ValiDasDocument b) {
            // Plain String order by character code, so ids with the same country prefix sort
            // together and uppercase letters come before lowercase.
            return a.getId().compareTo(b.getId());
        }
    }
}
