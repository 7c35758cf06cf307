/*
 * Checks Token.getTokenFromJWS on JWS strings from LiveFrames. A well-formed token yields its
 * challenge's actions in order, and no directions give an empty array. A token with a missing part
 * or a payload that can't be decoded throws IllegalArgumentException, and a payload that decodes
 * but isn't the expected JSON throws JSONException.
 */
package com.talbetro.vdphotoselfiecapture.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.talbetro.vdphotoselfiecapture.LiveFrames;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TokenTest {

    @Test
    public void decodesTheActionsFromTheJwsPayload() throws Exception {
        Action[] actions = Token.getTokenFromJWS(LiveFrames.jws("left", "right", "top")).getChallenge().getActions();
        assertEquals(3, actions.length);
        assertEquals("left", actions[0].getParameters().getDirection());
        assertEquals("top", actions[2].getParameters().getDirection());
        assertEquals(0, Token.getTokenFromJWS(LiveFrames.jws()).getChallenge().getActions().length);
    }

    @Test
    public void badTokensThrow() {
        String good = LiveFrames.jws("left");
        // Splits on the literal dot into header, payload and signature.
        String[] parts = good.split("\\.");
        // Only two parts, with no signature.
        assertThrows(IllegalArgumentException.class, () -> Token.getTokenFromJWS(parts[0] + "." + parts[1]));
        // '%' is outside the base64url alphabet, so the payload can't be decoded.
        assertThrows(IllegalArgumentException.class, () -> Token.getTokenFromJWS(parts[0] + ".%%%." + parts[2]));
        // base64url of "not json" and of a payload without a challenge
        assertThrows(JSONException.class, () -> Token.getTokenFromJWS(parts[0] + ".bm90IGpzb24." + parts[2]));
        assertThrows(JSONException.class, () -> Token.getTokenFromJWS(parts[0] + ".eyJzdWIiOiIxIn0." + parts[2]));
    }
}
