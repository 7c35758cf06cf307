/*
 * Accomplishes two of a challenge's three actions with faces from ChallengeFrameAnalyzer, then
 * checks the WebVTT text from ChallengeTokenEncoder.encode. Each accomplished action becomes a
 * numbered cue timed as an offset from the challenge start, holding its direction. Actions not
 * accomplished produce no cue.
 */
package com.talbetro.vdphotoselfiecapture.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.face.Face;
import com.talbetro.vdphotoselfiecapture.LiveFrames;
import com.talbetro.vdphotoselfiecapture.api.model.Action;
import com.talbetro.vdphotoselfiecapture.api.model.Token;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTokenEncoderTest {

    /** Faces found by the challenge analyser in frames turned the given way. */
    private static Face face(double turnX) {
        List<Face> faces = new ArrayList<>();
        // The analyser passes each face it finds to onFaceAnalyzed, which collects it; smile
        // frames are ignored.
        new ChallengeFrameAnalyzer(new SelfieFrameListener() {
            @Override
            public void onFaceAnalyzed(Face face) {
                faces.add(face);
            }

            @Override
            public void onSmileFrame(byte[] data, int width, int height, int rotation, float smile) {
            }
        }).analyzeFrame(LiveFrames.face(turnX, 0, 0.22), LiveFrames.WIDTH, LiveFrames.HEIGHT, 0);
        return faces.get(0);
    }

    private static void accomplish(Action action, double turnX) {
        // A threshold of 1 lets one turned frame and then one centred frame accomplish the action.
        action.setValidationActionThreshold(1);
        action.checkFaceAction(new Fragment(), face(turnX), null, null, null, null);
        assertEquals(Action.AccomplishStatus.ACCOMPLISHED,
                action.checkFaceAction(new Fragment(), face(0), null, null, null, null));
    }

    @Test
    public void encodesTheAccomplishedActionsAsCuesTimedFromTheChallengeStart() throws Exception {
        Token token = Token.getTokenFromJWS(LiveFrames.jws("left", "right", "top"));
        token.getChallenge().resetStartDetectionTime();
        token.getChallenge().setTimeoutSeconds(10, 6);
        Action[] actions = token.getChallenge().getActions();
        accomplish(actions[0], 0.33);
        // The pause puts the second action's cue at least 20 ms after the challenge start.
        Thread.sleep(20);
        accomplish(actions[1], -0.33);

        String vtt = ChallengeTokenEncoder.encode(token);
        String[] lines = vtt.split("\n");
        assertEquals("WEBVTT", lines[0]);
        assertEquals("1", lines[2]);
        // The first cue falls within the first 100 ms.
        assertTrue(lines[3], lines[3].matches("00:00:00\\.0\\d\\d --> 00:00:00\\.0\\d\\d"));
        assertEquals("left", lines[4]);
        assertEquals("2", lines[6]);
        // The second cue falls between 20 and 99 ms, after the pause.
        assertTrue(lines[7], lines[7].matches("00:00:00\\.0[2-9]\\d --> 00:00:00\\.0[2-9]\\d"));
        assertEquals("right", lines[8]);
        assertEquals(9, lines.length); // the top action was not made: no cue
    }
}
