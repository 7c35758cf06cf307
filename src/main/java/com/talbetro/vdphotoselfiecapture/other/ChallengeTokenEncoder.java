/*
 * Builds the WebVTT caption text for a challenge video from the times each Action records during
 * detection.
 */
package com.talbetro.vdphotoselfiecapture.other;

import com.talbetro.vdphotoselfiecapture.api.model.Action;
import com.talbetro.vdphotoselfiecapture.api.model.Challenge;
import com.talbetro.vdphotoselfiecapture.api.model.Token;

import java.util.Locale;

/**
 * Encodes a challenge's accomplished actions as WebVTT captions for its video: one cue per action, from the
 * start of its detection to its return to the centre, timed from the challenge's start, with the direction as
 * text.
 */
public class ChallengeTokenEncoder {

    private ChallengeTokenEncoder() {
    }

    public static String encode(Token token) {
        Challenge challenge = token.getChallenge();
        StringBuilder vtt = new StringBuilder("WEBVTT\n");
        int cue = 0;
        for (Action action : challenge.getActions()) {
            // Actions never accomplished (time 0) are skipped, and cue numbers count only the cues
            // written, so they run 1, 2, 3 without gaps.
            if (action.getAccomplishedTime() == 0) {
                continue;
            }
            // Times are relative to the challenge's start detection time, so the challenge must
            // still hold the start that was used while recording.
            vtt.append('\n').append(++cue).append('\n')
                    .append(time(action.getChallengeStartDetectionTime() - challenge.getStartDetectionTime()))
                    .append(" --> ")
                    .append(time(action.getAccomplishedTime() - challenge.getStartDetectionTime()))
                    .append('\n').append(action.getParameters().getDirection()).append('\n');
        }
        return vtt.toString();
    }

    /** hh:mm:ss.ttt */
    private static String time(long millis) {
        // Example: 65432 ms gives 00:01:05.432 (0 h, 1 min, 5 s, 432 ms). Locale.US keeps ASCII
        // digits whatever the device's locale.
        return String.format(Locale.US, "%02d:%02d:%02d.%03d",
                millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
    }
}
