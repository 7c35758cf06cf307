/*
 * Feeds a serious face, an empty frame and a smiling face to ActionFrameAnalyzer and records what
 * onSmileFrame receives. A frame comes back with its size and a smile score only when a face is
 * found, so the empty frame produces no call.
 */
package com.talbetro.vdphotoselfiecapture.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.mlkit.vision.face.Face;
import com.talbetro.vdphotoselfiecapture.LiveFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActionFrameAnalyzerTest {

    @Test
    public void handsBackTheSameFrameWithASmileScoreOnEitherSideOfTheSmileThresholds() {
        List<byte[]> frames = new ArrayList<>();
        List<Float> smiles = new ArrayList<>();
        // The listener records each frame and score and checks the size passed along; face results
        // are ignored.
        ActionFrameAnalyzer analyzer = new ActionFrameAnalyzer(new SelfieFrameListener() {
            @Override
            public void onFaceAnalyzed(Face face) {
            }

            @Override
            public void onSmileFrame(byte[] data, int width, int height, int rotation, float smile) {
                frames.add(data);
                smiles.add(smile);
                assertEquals(LiveFrames.WIDTH, width);
                assertEquals(LiveFrames.HEIGHT, height);
            }
        });
        byte[] serious = LiveFrames.serious();
        analyzer.analyzeFrame(serious, LiveFrames.WIDTH, LiveFrames.HEIGHT, 0);
        analyzer.analyzeFrame(LiveFrames.empty(), LiveFrames.WIDTH, LiveFrames.HEIGHT, 0);
        analyzer.analyzeFrame(LiveFrames.smiling(), LiveFrames.WIDTH, LiveFrames.HEIGHT, 0);

        assertEquals(2, frames.size()); // no face, no score
        // The very array passed in comes back, not a copy.
        assertSame(serious, frames.get(0));
        // serious: positive (counted) but under 0.2, so a smile is asked; smiling: over 0.6; the swing over 0.28
        assertTrue(smiles.toString(), smiles.get(0) > 0 && smiles.get(0) < 0.2);
        assertTrue(smiles.toString(), smiles.get(1) > 0.6);
    }
}
