/*
 * Holds a challenge's actions in order, along with the timing they share. Token builds it from the
 * challenge JSON, and each Action keeps a reference back to it. The caller then sets the timeouts
 * and calls resetStartDetectionTime before feeding frames to the actions, which read these values
 * on every frame.
 */
package com.talbetro.vdphotoselfiecapture.api.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The head movements asked in turn, and the timing they share: when detection started (the face was first
 * seen and recording began) and how long the first movement and each later one may take.
 */
public class Challenge {

    private final Action[] actions;
    /**
     * Stays 0 until resetStartDetectionTime is called; until then the first Action falls back to
     * its own first frame.
     */
    private long startDetectionTime;
    private int firstMovementTimeoutSeconds;
    private int actionTimeoutSeconds;

    /**
     * An empty actions array gives an empty challenge. An entry without parameters.direction
     * throws JSONException, and no challenge is made.
     */
    private Challenge(JSONArray actionsJson) throws JSONException {
        actions = new Action[actionsJson.length()];
        for (int i = 0; i < actions.length; i++) {
            actions[i] = new Action(this, actionsJson.getJSONObject(i));
        }
    }

    static Challenge fromJson(JSONObject json) throws JSONException {
        return new Challenge(json.getJSONArray("actions"));
    }

    public Action[] getActions() {
        // Returns the field itself, not a copy; Action compares its own reference against element
        // 0 to know whether it is first.
        return actions;
    }

    /** Detection of the challenge starts now; the first movement's timeout counts from here. */
    public void resetStartDetectionTime() {
        startDetectionTime = System.currentTimeMillis();
    }

    public long getStartDetectionTime() {
        return startDetectionTime;
    }

    public void setTimeoutSeconds(int firstMovementTimeoutSeconds, int actionTimeoutSeconds) {
        this.firstMovementTimeoutSeconds = firstMovementTimeoutSeconds;
        this.actionTimeoutSeconds = actionTimeoutSeconds;
    }

    int getFirstMovementTimeoutSeconds() {
        return firstMovementTimeoutSeconds;
    }

    int getActionTimeoutSeconds() {
        return actionTimeoutSeconds;
    }
}
