/*
 * Holds the shared state of one selfie capture in a view model. ShowSelfieFragment gets it scoped
 * to the activity, so it reads the values the capture steps stored. The state is the file paths of
 * the saved frame picture, the full picture, their cropped versions and the challenge video, plus
 * the parsed challenge token and its JWS text. The review screen reads the full picture path first
 * and falls back to the frame path.
 */
package com.talbetro.vdphotoselfiecapture.model;

import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.vdphotoselfiecapture.api.model.Token;
import com.talbetro.vdphotoselfiecapture.config.VDPhotoSelfieConfiguration;

/**
 * State shared by the selfie activity and its fragments: the paths of the saved images and of the
 * challenge video, and the challenge token.
 */
public class VDPhotoSelfieViewModel extends DasViewModel<VDPhotoSelfieConfiguration> {

    /**
     * Every field starts null and stays null until a capture step sets it, so readers must handle
     * null, as ShowSelfieFragment does for the image paths.
     */
    private String challengeVideoPath;
    /**
     * The parsed token holds the Challenge whose actions record their times during detection, so
     * reading it back gives those recorded times.
     */
    private Token challengeToken;
    private String challengeJWSToken;
    private String frameImagePath;
    private String croppedFrameImagePath;
    private String fullImagePath;
    private String croppedFullImagePath;

    public String getChallengeVideoPath() {
        return challengeVideoPath;
    }

    public void setChallengeVideoPath(String challengeVideoPath) {
        this.challengeVideoPath = challengeVideoPath;
    }

    public Token getChallengeToken() {
        return challengeToken;
    }

    public void setChallengeToken(Token challengeToken) {
        this.challengeToken = challengeToken;
    }

    public void setChallengeJWSToken(String challengeJWSToken) {
        this.challengeJWSToken = challengeJWSToken;
    }

    public String getFrameImagePath() {
        return frameImagePath;
    }

    public void setFrameImagePath(String frameImagePath) {
        this.frameImagePath = frameImagePath;
    }

    public String getCroppedFrameImagePath() {
        return croppedFrameImagePath;
    }

    public void setCroppedFrameImagePath(String croppedFrameImagePath) {
        this.croppedFrameImagePath = croppedFrameImagePath;
    }

    public String getFullImagePath() {
        return fullImagePath;
    }

    public void setFullImagePath(String fullImagePath) {
        this.fullImagePath = fullImagePath;
    }

    public String getCroppedFullImagePath() {
        return croppedFullImagePath;
    }

    public void setCroppedFullImagePath(String croppedFullImagePath) {
        this.croppedFullImagePath = croppedFullImagePath;
    }
}
