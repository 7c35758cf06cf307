/*
 * Loads the document list from an asset JSON file on first use and answers lookups on it. Every
 * public method goes through load, which parses the whole file once under a lock and keeps the
 * result in a static list for all later calls. A file that can't be read or parsed surfaces as
 * IllegalStateException. Each entry's detector object becomes a configuration by laying its keys
 * over a default instance.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The documents the library knows, read once from the asset documents.json: an array of objects
 * with id, group (country code), legacyId, proportion (width / height), hasReverse,
 * mustBePassedAlone, unknown and detector (settings of {@link VDDocumentDetectorBaseConfiguration}
 * by property name; missing ones keep their defaults).
 */
public final class VDDocumentsDB {

    private static final String FILE = "documents.json";

    /**
     * Shared cache of the parsed file, filled once by load and never cleared; every caller gets
     * this same list.
     */
    private static List<ValiDasDocument> documents;

    private VDDocumentsDB() {
    }

    /** Documents by group (country code), in file order. */
    public static Map<String, List<ValiDasDocument>> getAllDocumentsByGroup(Context context) {
        // LinkedHashMap keeps groups in the order their first document appears, and each group
        // keeps file order. For example, ES, AT, ES in the file give ES with two documents, then
        // AT.
        Map<String, List<ValiDasDocument>> groups = new LinkedHashMap<>();
        for (ValiDasDocument document : load(context)) {
            if (!groups.containsKey(document.getGroup())) {
                groups.put(document.getGroup(), new ArrayList<ValiDasDocument>());
            }
            groups.get(document.getGroup()).add(document);
        }
        return groups;
    }

    /** The document with this id; for an id not in the file, an unknown document under that id. */
    public static ValiDasDocument getDocumentWithId(Context context, String id) {
        // Linear scan in file order; the first exact, case-sensitive id match wins.
        for (ValiDasDocument document : load(context)) {
            if (document.getId().equals(id)) return document;
        }
        // Shaped like an ID-1 card (85.6 x 54 mm).
        return new ValiDasDocument(id, "XX", "-1", 1.586, false, false, true,
                new VDDocumentDetectorBaseConfiguration());
    }

    /** The first document with this legacy id, or null. */
    public static ValiDasDocument getDocumentWithLegacyID(Context context, String legacyID) {
        // Same scan by legacy id; when several documents share a legacy id, only the first in file
        // order is returned.
        for (ValiDasDocument document : load(context)) {
            if (document.getLegacyID().equals(legacyID)) return document;
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls read and parse the file only once; after that it
     * just returns the cached list.
     */
    private static synchronized List<ValiDasDocument> load(Context context) {
        if (documents == null) {
            try (InputStream in = context.getAssets().open(FILE)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) bytes.write(buffer, 0, n);
                JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                List<ValiDasDocument> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // getString, getDouble and getBoolean throw JSONException when a key is
                    // missing or can't be converted, so one bad entry fails the whole load.
                    String id = o.getString("id");
                    list.add(new ValiDasDocument(id, o.getString("group"), o.getString("legacyId"),
                            o.getDouble("proportion"), o.getBoolean("hasReverse"), o.getBoolean("mustBePassedAlone"),
                            o.getBoolean("unknown"), configuration(id, o.optJSONObject("detector"))));
                }
                // Assigned only after every entry has parsed, so a failed read caches nothing and
                // the next call reads the file again.
                documents = list;
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("The document data file " + FILE + " can't be read", e);
            }
        }
        return documents;
    }

    private static VDDocumentDetectorBaseConfiguration configuration(String id, JSONObject o) {
        // d gives the default for every key the file omits and is the instance copy() is called
        // on. The four template transformation factors are always taken from it, never from the
        // file.
        VDDocumentDetectorBaseConfiguration d = new VDDocumentDetectorBaseConfiguration();
        // A document with no detector object gets an empty one, so every setting keeps its
        // default.
        if (o == null) o = new JSONObject();
        // copy() runs the configuration's checks on the values from the file.
        return d.copy(id, null, o.optString("cascadeFile", null), o.optString("cascadePath", null),
                o.optDouble("scale", d.getScale()), o.optDouble("divisorHeight", d.getDivisorHeight()),
                o.optDouble("divisorWidth", d.getDivisorWidth()), o.optInt("neighbours", d.getNeighbours()),
                o.optDouble("minScore", d.getMinScore()), o.optInt("pyramidRange", d.getPyramidRange()),
                o.optDouble("pyramidFactor", d.getPyramidFactor()), o.optBoolean("isGray", d.isGray()),
                o.optDouble("roiFactor", d.getRoiFactor()), o.optDouble("minimumFactor", d.getMinimumFactor()),
                o.optInt("thresholdArea", d.getThresholdArea()), o.optInt("previousMargin", d.getPreviousMargin()),
                d.getHeightTemplateTransformationFactor(), d.getXTemplateTransformationFactor(),
                d.getYTemplateTransformationFactor(), d.getWidthTemplateTransformationFactor(),
                o.optBoolean("rectangles", d.getRectangles()));
    }
}
