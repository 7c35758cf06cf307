/*
 * Checks Action's per-frame state machine against faces that ML Kit finds in NV21 frames built by
 * LiveFrames. A challenge is decoded from a generated JWS, its timers are reset and every action's
 * thresholds are set from 15 fps. Each check then feeds one face and compares the returned status.
 * A movement must be held for several consecutive frames, is reported once as RETURNING_TO_CENTER,
 * and then needs the face centred again; a different held movement gives WRONG_MOVEMENT, and the
 * time limits give TIMEOUT.
 */
package com.talbetro.vdphotoselfiecapture.api.model;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.talbetro.vdphotoselfiecapture.LiveFrames;
import com.talbetro.vdphotoselfiecapture.R;
import com.talbetro.vdphotoselfiecapture.api.model.Action.AccomplishStatus;
import com.talbetro.vdphotoselfiecapture.config.VDPhotoSelfieConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {

    /**
     * A turn large enough to count as a movement; 0.1 is treated as in between.
     */
    private static final double TURN = 0.33;

    private static Face face(double turnX, double turnY) {
        InputImage image = InputImage.fromByteArray(LiveFrames.face(turnX, turnY, 0.22),
                LiveFrames.WIDTH, LiveFrames.HEIGHT, 0, InputImage.IMAGE_FORMAT_NV21);
        // Takes the first face found; each frame is built to hold a single face.
        return FaceDetection.getClient(new FaceDetectorOptions.Builder().build()).process(image).getResult().get(0);
    }

    private static Challenge started(String... directions) throws Exception {
        Challenge challenge = Token.getTokenFromJWS(LiveFrames.jws(directions)).getChallenge();
        // Restarts the challenge clock so the limits count from now.
        challenge.resetStartDetectionTime();
        // Going by the timeout test below, the first value limits the first action from the
        // challenge start, and the second limits each later action from its own start.
        challenge.setTimeoutSeconds(10, 6);
        for (Action action : challenge.getActions()) {
            action.setValidationActionThresholdFromCameraFPS(15); // 3 frames to hold, 7 to fail
        }
        return challenge;
    }

    private static AccomplishStatus check(Action action, Face face) {
        // The fragment and the four nulls fill the other arguments; only the returned status is
        // checked.
        return action.checkFaceAction(new Fragment(), face, null, null, null, null);
    }

    @Test
    public void movementHeldThenCentreAccomplishesTheAction() throws Exception {
        Action action = started("left").getActions()[0];
        VDPhotoSelfieConfiguration configuration =
                new VDPhotoSelfieConfiguration(RuntimeEnvironment.getApplication().getResources());
        assertEquals(configuration.getString("challengelefttext"), action.getHelpText(null, configuration));
        assertEquals(R.raw.vd_photo_help_left_livephoto, action.getHelpAnimation());

        assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(0, 0)));
        assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(TURN, 0)));
        assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(0.1, 0))); // in between: the count restarts
        assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(TURN, 0)));
        assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(TURN, 0)));
        // The frame at 403 starts a count, 404 resets it, and 405, 406 and 407 make the three held
        // frames, so the third reports the movement.
        assertEquals(AccomplishStatus.RETURNING_TO_CENTER, check(action, face(TURN, 0)));
        assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(TURN, 0))); // reported once
        // Once the movement is accepted, the help text and animation switch to the centre prompt.
        assertEquals(configuration.getString("challengecentertext"), action.getHelpText(null, configuration));
        assertEquals(R.raw.vd_photo_help_center_livephoto, action.getHelpAnimation());

        assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(0, 0)));
        assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(0, 0)));
        // The accomplished time stays 0 until the third centred frame completes the action.
        assertEquals(0, action.getAccomplishedTime());
        assertEquals(AccomplishStatus.ACCOMPLISHED, check(action, face(0, 0)));

        // A reset clears the accomplished time and returns the action to its movement prompt.
        action.resetParameters();
        assertEquals(0, action.getAccomplishedTime());
        assertEquals(configuration.getString("challengelefttext"), action.getHelpText(null, configuration));
    }

    @Test
    public void anotherMovementHeldIsWrong() throws Exception {
        Action action = started("top").getActions()[0];
        // A left turn held against a "top" action is in progress for six frames and fails on the
        // seventh.
        for (int i = 0; i < 6; i++) {
            assertEquals(AccomplishStatus.IN_PROGRESS, check(action, face(-TURN, 0)));
        }
        assertEquals(AccomplishStatus.WRONG_MOVEMENT, check(action, face(-TURN, 0)));
    }

    @Test
    public void actionsTimeOutFirstFromTheChallengeStartThenFromTheirOwnStart() throws Exception {
        Challenge challenge = started("left", "bottom");
        // With a limit of 0 for the first action, any check after the sleep times out.
        challenge.setTimeoutSeconds(0, 1);
        Thread.sleep(5);
        assertEquals(AccomplishStatus.TIMEOUT, check(challenge.getActions()[0], face(0, 0)));

        Action second = challenge.getActions()[1];
        // The second action's one-second limit counts from its own start, so it is still in
        // progress although the challenge limit of 0 has passed.
        assertEquals(AccomplishStatus.IN_PROGRESS, check(second, face(0, 0)));
        assertEquals(AccomplishStatus.IN_PROGRESS, check(second, face(0, -TURN)));
        Thread.sleep(1005);
        // After 1005 ms the second action times out even while the movement is held.
        assertEquals(AccomplishStatus.TIMEOUT, check(second, face(0, -TURN)));
    }
}
