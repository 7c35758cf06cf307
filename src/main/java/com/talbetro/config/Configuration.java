/*
 * Stores every setting as a string in an insertion-ordered map. The keys are fixed by the
 * subclass's initialize, which the constructor calls, and load only overwrites keys that are
 * already present, so the key set never grows after construction. The typed getters parse the
 * stored string on every call, so a malformed value shows up only when it is read. store and
 * load(Intent) carry the whole map through a single Bundle extra, which lets one activity hand its
 * configuration to the next.
 */
package com.talbetro.config;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.talbetro.display.DisplayOrientation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Key-value settings of a capture. Values are kept as strings; a subclass registers every key
 * with its default in initialize(), and the typed getters read the value. Booleans are "YES" or
 * "NO", colours "#RRGGBB" or "#AARRGGBB", orientations "portrait" or "landscape".
 */
public abstract class Configuration {

    /**
     * The intent extra that carries the whole configuration to a started activity.
     */
    private static final String INTENT_EXTRA = "com.talbetro.config.Configuration";

    /**
     * A LinkedHashMap keeps the registration order that getKeys returns.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Keys for internal use: they can be set like any other, but getKeys() does not list them.
     */
    protected List<String> protectedProperties = new ArrayList<>();

    /**
     * initialize runs inside this constructor, before the subclass's own field initializers and
     * constructor body, so it can rely only on its argument and on this class's fields, such as
     * protectedProperties, which is already set.
     */
    public Configuration(Resources resources) {
        initialize(resources);
    }

    /**
     * Registers every key of the configuration with its default value.
     */
    protected abstract void initialize(Resources resources);

    /**
     * Every setDefault*Property method stores the string unchanged without validating it; the type
     * in its name only says which getter is meant to read it. Registering a key twice keeps the
     * last value in the first position.
     */
    protected void setDefaultBooleanProperty(String key, String value) {
        properties.put(key, value);
    }

    protected void setDefaultStringProperty(String key, String value) {
        properties.put(key, value);
    }

    protected void setDefaultIntegerProperty(String key, String value) {
        properties.put(key, value);
    }

    protected void setDefaultLongProperty(String key, String value) {
        properties.put(key, value);
    }

    protected void setDefaultDoubleProperty(String key, String value) {
        properties.put(key, value);
    }

    protected void setDefaultColorProperty(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Uses containsKey rather than a null check, so a key that was loaded with a null value
     * returns null instead of throwing.
     */
    private String getValue(String key) throws PropertyNameNotFoundException {
        if (!properties.containsKey(key)) {
            throw new PropertyNameNotFoundException("Property name not found: " + key);
        }
        return properties.get(key);
    }

    public String getString(String key) throws PropertyNameNotFoundException {
        return getValue(key);
    }

    public boolean getBoolean(String key) throws PropertyNameNotFoundException {
        // After trimming, any value other than YES in any letter case reads as false, including
        // NO, an empty string and typos.
        return "YES".equalsIgnoreCase(getValue(key).trim());
    }

    public int getInteger(String key) throws PropertyNameNotFoundException {
        // A non-numeric value throws the unchecked NumberFormatException; surrounding spaces are
        // trimmed first.
        return Integer.parseInt(getValue(key).trim());
    }

    public long getLong(String key) throws PropertyNameNotFoundException {
        return Long.parseLong(getValue(key).trim());
    }

    public double getDouble(String key) throws PropertyNameNotFoundException {
        return Double.parseDouble(getValue(key).trim());
    }

    /**
     * Returns the colour as an ARGB int; six digits are opaque.
     */
    public int getColor(String key) throws IllegalColorValueException, PropertyNameNotFoundException {
        String value = getValue(key).trim();
        // Eight digits are used as given, with alpha first. Six digits get full alpha ORed in, so
        // #FF0000 becomes 0xFFFF0000. Parsing as a long lets #FFFFFFFF fit before the cast back to
        // int.
        if (value.matches("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
            long color = Long.parseLong(value.substring(1), 16);
            if (value.length() == 7) {
                color |= 0xFF000000L;
            }
            return (int) color;
        }
        throw new IllegalColorValueException("Illegal colour value for " + key + ": " + value);
    }

    public DisplayOrientation getDisplayOrientation(String key)
            throws InvalidDisplayOrientationException, PropertyNameNotFoundException {
        String value = getValue(key).trim();
        for (DisplayOrientation orientation : DisplayOrientation.values()) {
            // Compares with the enum constant names ignoring case, so PORTRAIT, portrait and
            // Portrait all match.
            if (orientation.name().equalsIgnoreCase(value)) {
                return orientation;
            }
        }
        throw new InvalidDisplayOrientationException("Invalid display orientation for " + key + ": " + value);
    }

    /**
     * Overrides the values of the keys this configuration holds; other keys are ignored.
     */
    public void load(Map<String, String> values) {
        // Unknown keys are dropped, so passing a map with extra entries never adds keys.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (properties.containsKey(entry.getKey())) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Takes over the configuration an activity was started with (see store).
     */
    public void load(Intent intent) {
        // Without the extra, every value stays as it was; keys in the bundle that this
        // configuration didn't register are skipped.
        Bundle bundle = intent.getBundleExtra(INTENT_EXTRA);
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                if (properties.containsKey(key)) {
                    properties.put(key, bundle.getString(key));
                }
            }
        }
    }

    /**
     * Puts the whole configuration into the intent that starts an activity.
     */
    public void store(Intent intent) {
        // Protected keys are stored as well, because the whole map is copied.
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        intent.putExtra(INTENT_EXTRA, bundle);
    }

    /**
     * Returns the keys integrators can set, in the order they were registered.
     */
    public ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<>(properties.keySet());
        // Removing protected keys that were never registered has no effect.
        keys.removeAll(protectedProperties);
        return keys;
    }
}
