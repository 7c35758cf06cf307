/*
 * Turns a compact JWS string into the challenge it carries. getTokenFromJWS splits the string,
 * base64url-decodes the middle part and parses it as JSON, and the challenge object inside becomes
 * a Challenge with its actions. A Token only wraps that challenge for the view model and the
 * caption encoder.
 */
package com.talbetro.vdphotoselfiecapture.api.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A liveness challenge token, read from the payload of a JWS. The payload is JSON holding the challenge:
 * {"challenge": {"actions": [{"parameters": {"direction": "left"}}, ...]}}. The signature is not checked here.
 */
public class Token {

    private final Challenge challenge;

    private Token(Challenge challenge) {
        this.challenge = challenge;
    }

    /**
     * Decodes a JWS in compact form (header.payload.signature, each part base64url).
     *
     * @throws IllegalArgumentException when the text is not three parts or the payload is not base64url.
     * @throws JSONException            when the payload is not JSON holding a challenge with actions.
     */
    public static Token getTokenFromJWS(String jws) throws JSONException {
        // The -1 limit keeps empty trailing parts, so "a.b." counts as three parts with an empty
        // signature, not two.
        String[] parts = jws.split("\\.", -1);
        if (parts.length != 3) {
            throw new IllegalArgumentException("A JWS has three parts, found " + parts.length);
        }
        // The URL decoder takes the base64url alphabet with or without padding; any character
        // outside that alphabet throws IllegalArgumentException.
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        return new Token(Challenge.fromJson(new JSONObject(payload).getJSONObject("challenge")));
    }

    public Challenge getChallenge() {
        return challenge;
    }
}
