/*
 * Tracks one head movement of a challenge across analysed frames. The Challenge builds each Action
 * from its JSON entry and passes itself in, so checkFaceAction can tell whether this action is the
 * first one and can read the shared start time and timeouts. poseOf reduces each frame's face to a
 * pose name. The counters validFrames and invalidFrames turn runs of poses into status steps, and
 * movementDone splits the movement phase from the return to the centre. The help text and the help
 * animation follow the same phase, and resetParameters clears every counter and time so the action
 * can be tried again.
 */
package com.talbetro.vdphotoselfiecapture.api.model;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.google.mlkit.vision.face.Face;
import com.talbetro.config.Configuration;
import com.talbetro.config.PropertyNameNotFoundException;
import com.talbetro.vdphotoselfiecapture.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One head movement of a challenge: turn the head the asked way ("left", "right", "top", "bottom"), hold it
 * there, then come back to the centre. Head poses are judged frame by frame; a pose counts once it has held
 * for a number of consecutive frames (the thresholds, set from the camera's frame rate).
 */
public class Action {

    /**
     * checkFaceAction returns one of these for each frame; TIMEOUT is checked before the pose, so
     * it wins over any other result.
     */
    public enum AccomplishStatus {
        /** Neither done nor failed yet. */
        IN_PROGRESS,
        /** The movement was made; the head is now to come back to the centre. Reported once. */
        RETURNING_TO_CENTER,
        /** The movement was made and the head is back at the centre. */
        ACCOMPLISHED,
        /** The head held a movement other than the asked one. */
        WRONG_MOVEMENT,
        /** The movement was not completed in time. */
        TIMEOUT
    }

    /** A head angle of at least this many degrees counts as a movement. */
    static final float MOVEMENT_ANGLE = 20f;
    /** Head angles all under this many degrees count as the centre. */
    static final float CENTER_ANGLE = 10f;
    /** Frame rate assumed until the camera's is measured. */
    private static final int DEFAULT_FPS = 15;

    /**
     * Holds the asked direction as read from the token JSON. It is not checked against the four
     * known names, so an unknown name never matches a pose, gets no help animation and gets no
     * arrow.
     */
    public static class Parameters {
        private final String direction;

        Parameters(String direction) {
            this.direction = direction;
        }

        public String getDirection() {
            return direction;
        }
    }

    private final Challenge challenge;
    private final Parameters parameters;
    /**
     * The number of frames in a row needed to accept a pose, and the number of wrong-pose frames
     * that fail the action; the constructor derives both from DEFAULT_FPS.
     */
    private int validationActionThreshold;
    private int invalidationActionThreshold;

    /**
     * Lengths of the current run of matching poses and of wrong poses; each counted frame of one
     * run zeroes the other, so neither keeps an older, broken run.
     */
    private int validFrames;
    private int invalidFrames;
    /**
     * False while the asked movement is awaited; true once it has held long enough and the head
     * must return to the centre.
     */
    private boolean movementDone;
    /**
     * Both are System.currentTimeMillis values, and 0 means not set yet.
     */
    private long challengeStartDetectionTime;
    private long accomplishedTime;

    Action(Challenge challenge, JSONObject json) throws JSONException {
        this.challenge = challenge;
        this.parameters = new Parameters(json.getJSONObject("parameters").getString("direction"));
        // At the default 15 fps the thresholds are 3 and 7 frames (15 / 5 and 15 / 2 in integer
        // division).
        setValidationActionThresholdFromCameraFPS(DEFAULT_FPS);
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * A movement must hold for a fifth of a second, and a wrong one fails the action after half a second,
     * each at least one frame.
     */
    public void setValidationActionThresholdFromCameraFPS(int fps) {
        // Integer division: 30 fps gives 6 and 15 frames; 4 fps gives 0 and 2, and the max raises
        // the 0 to 1.
        validationActionThreshold = Math.max(1, fps / 5);
        invalidationActionThreshold = Math.max(1, fps / 2);
    }

    public int getValidationActionThreshold() {
        return validationActionThreshold;
    }

    /**
     * Replaces the value derived from fps. Nothing here keeps it at 1 or more, and a value of 0 or
     * less is met by the first counted frame.
     */
    public void setValidationActionThreshold(int validationActionThreshold) {
        this.validationActionThreshold = validationActionThreshold;
    }

    public int getInvalidationActionThreshold() {
        return invalidationActionThreshold;
    }

    public void setInvalidationActionThreshold(int invalidationActionThreshold) {
        this.invalidationActionThreshold = invalidationActionThreshold;
    }

    /** When detection of this action started: the challenge's start for the first action, else its first frame. */
    public long getChallengeStartDetectionTime() {
        return challengeStartDetectionTime;
    }

    /** When the head came back to the centre after the movement; 0 while not accomplished. */
    public long getAccomplishedTime() {
        return accomplishedTime;
    }

    /** Clears the progress, so the action can be made again. */
    public void resetParameters() {
        validFrames = 0;
        invalidFrames = 0;
        movementDone = false;
        // A zero here makes the next checkFaceAction take a new detection start, so the timeout
        // restarts.
        challengeStartDetectionTime = 0;
        accomplishedTime = 0;
    }

    /** The instruction for the current step: the movement's text, then the text asking back to the centre. */
    public String getHelpText(Context context, Configuration configuration) {
        // The key is built from the direction, so "left" gives "challengelefttext". A missing key
        // yields an empty string instead of an exception.
        String key = movementDone ? "challengecentertext" : "challenge" + parameters.getDirection() + "text";
        try {
            return configuration.getString(key);
        } catch (PropertyNameNotFoundException exception) {
            return "";
        }
    }

    /** The help animation for the current step (a GIF resource), or 0 for none. */
    public int getHelpAnimation() {
        if (movementDone) {
            return R.raw.vd_photo_help_center_livephoto;
        }
        switch (parameters.getDirection()) {
            case "left":
                return R.raw.vd_photo_help_left_livephoto;
            case "right":
                return R.raw.vd_photo_help_right_livephoto;
            case "top":
                return R.raw.vd_photo_help_top_livephoto;
            case "bottom":
                return R.raw.vd_photo_help_bottom_livephoto;
            default:
                return 0;
        }
    }

    /**
     * Judges one analysed frame. The first action may take the challenge's first-movement timeout from the
     * challenge's start, each later one the action timeout from its first frame. Once accomplished, the
     * asked way's arrow (when given) loses its tint on the UI thread.
     */
    public AccomplishStatus checkFaceAction(Fragment fragment, Face face, ImageView arrowLeft, ImageView arrowRight,
                                            ImageView arrowTop, ImageView arrowBottom) {
        long now = System.currentTimeMillis();
        // This compares object identity, not equality: only the object at index 0 of the challenge
        // counts as first.
        boolean first = challenge.getActions()[0] == this;
        if (challengeStartDetectionTime == 0) {
            // Set once per attempt. When resetStartDetectionTime has been called, the first action
            // uses the challenge's start, so its timeout also covers the wait before the first
            // frame. Otherwise the start is this frame.
            challengeStartDetectionTime = first && challenge.getStartDetectionTime() != 0
                    ? challenge.getStartDetectionTime() : now;
        }
        int timeoutSeconds = first ? challenge.getFirstMovementTimeoutSeconds() : challenge.getActionTimeoutSeconds();
        // setTimeoutSeconds must be called first, because with the default 0 any frame a
        // millisecond after the start times out. Example: 5 s allows 5000 ms, and 5001 ms elapsed
        // returns TIMEOUT even with the head at the centre.
        if (now - challengeStartDetectionTime > timeoutSeconds * 1000L) {
            return AccomplishStatus.TIMEOUT;
        }

        String pose = poseOf(face);
        if (!movementDone) {
            // The asked pose. With a threshold of 3, three such frames in a row give
            // RETURNING_TO_CENTER, and validFrames is zeroed so the centre is counted from
            // scratch.
            if (parameters.getDirection().equals(pose)) {
                invalidFrames = 0;
                if (++validFrames >= validationActionThreshold) {
                    movementDone = true;
                    validFrames = 0;
                    return AccomplishStatus.RETURNING_TO_CENTER;
                }
            } else if (pose != null && !pose.equals("center")) {
                validFrames = 0;
                if (++invalidFrames >= invalidationActionThreshold) {
                    return AccomplishStatus.WRONG_MOVEMENT;
                }
            } else {
                // The centre or an in-between pose breaks both runs.
                validFrames = 0;
                invalidFrames = 0;
            }
            return AccomplishStatus.IN_PROGRESS;
        }

        // Return phase: any non-centre pose, null included, restarts the count of centre frames.
        if (!"center".equals(pose)) {
            validFrames = 0;
            return AccomplishStatus.IN_PROGRESS;
        }
        if (++validFrames < validationActionThreshold) {
            return AccomplishStatus.IN_PROGRESS;
        }
        // Reached after validationActionThreshold centre frames in a row. This time ends the
        // action's caption cue in ChallengeTokenEncoder.
        accomplishedTime = now;
        final ImageView arrow = arrowFor(arrowLeft, arrowRight, arrowTop, arrowBottom);
        Activity activity = fragment.getActivity();
        if (arrow != null && activity != null) {
            // Views may only be changed on the UI thread. A fragment detached from its activity
            // skips the tint change but still reports ACCOMPLISHED.
            activity.runOnUiThread(arrow::clearColorFilter);
        }
        return AccomplishStatus.ACCOMPLISHED;
    }

    /** "center", a direction when its angle passes MOVEMENT_ANGLE (the larger angle wins), or null in between. */
    private static String poseOf(Face face) {
        // The code reads positive X as up and positive Y as left, both in degrees.
        float up = face.getHeadEulerAngleX();
        float left = face.getHeadEulerAngleY();
        if (Math.abs(up) < CENTER_ANGLE && Math.abs(left) < CENTER_ANGLE) {
            return "center";
        }
        // Example: X = 12, Y = 25 picks the yaw axis and gives "left"; X = 15, Y = 5 picks the
        // pitch axis, which is under 20, so null. A tie goes to the yaw axis.
        if (Math.abs(left) >= Math.abs(up)) {
            return left >= MOVEMENT_ANGLE ? "left" : left <= -MOVEMENT_ANGLE ? "right" : null;
        }
        return up >= MOVEMENT_ANGLE ? "top" : up <= -MOVEMENT_ANGLE ? "bottom" : null;
    }

    private ImageView arrowFor(ImageView left, ImageView right, ImageView top, ImageView bottom) {
        switch (parameters.getDirection()) {
            case "left":
                return left;
            case "right":
                return right;
            case "top":
                return top;
            case "bottom":
                return bottom;
            default:
                return null;
        }
    }
}
