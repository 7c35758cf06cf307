/*
 * Plain state holder for one capture session. The capture and preview screens both read and write
 * it, with no logic of its own. Every field changes only through its setter and no setter checks
 * its value. The face, the capture type and the image paths are therefore kept consistent only by
 * the callers. Each captured face can hold up to four image paths: cut or uncut, each with or
 * without flash.
 */
package com.talbetro.vddocumentcapture.model;

import com.talbetro.lifecycle.DasViewModel;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.document.DocumentFace;
import com.talbetro.vddocumentcapture.other.VDEnums;

import java.util.List;

/**
 * State of one document capture session, kept across the classification activity's capture and
 * preview screens: the candidate documents, the face being captured, the last capture and the
 * files of the images taken so far.
 */
public class DocumentClassificationViewModel extends DasViewModel<VDDocumentConfiguration> {

    /**
     * Null until setDocuments is called. The list is stored and returned as the same object, so a
     * caller's later change to it shows here too.
     */
    private List<String> documents;
    /**
     * Starts at OBVERSE, matching the default captureType below. The two are separate fields,
     * though, and each setter changes only its own.
     */
    private DocumentFace documentFace = DocumentFace.OBVERSE;
    private boolean alreadyFlipped;
    private int screenOrientation;
    private boolean blurry;
    private boolean hasBrights;
    /**
     * Starts as the obverse without flash, the first constant of VDCaptureType.
     */
    private VDEnums.VDCaptureType captureType = VDEnums.VDCaptureType.VD_OBVERSE_WITHOUT_FLASH;
    /**
     * Null until a capture sets it. The preview reads whichever face was set last, not a fixed
     * face.
     */
    private String checkImagePath;
    /**
     * Each image path stays null until its image is saved. A null therefore marks an image not
     * taken, or not yet taken, in this session.
     */
    private String cutObversePath;
    private String obversePath;
    private String cutObverseFlashPath;
    private String obverseFlashPath;
    private String cutReversePath;
    private String reversePath;
    private String cutReverseFlashPath;
    private String reverseFlashPath;

    public List<String> getDocuments() {
        return documents;
    }

    public void setDocuments(List<String> documents) {
        this.documents = documents;
    }

    public DocumentFace getDocumentFace() {
        return documentFace;
    }

    public void setDocumentFace(DocumentFace documentFace) {
        this.documentFace = documentFace;
    }

    public boolean getAlreadyFlipped() {
        return alreadyFlipped;
    }

    public void setAlreadyFlipped(boolean alreadyFlipped) {
        this.alreadyFlipped = alreadyFlipped;
    }

    public void setScreenOrientation(int screenOrientation) {
        this.screenOrientation = screenOrientation;
    }

    public void setBlurry(boolean blurry) {
        this.blurry = blurry;
    }

    public void setHasBrights(boolean hasBrights) {
        this.hasBrights = hasBrights;
    }

    public VDEnums.VDCaptureType getCaptureType() {
        return captureType;
    }

    public void setCaptureType(VDEnums.VDCaptureType captureType) {
        this.captureType = captureType;
    }

    /**
     * The uncut image without flash of the face last captured, shown by the preview.
     */
    public String getCheckImagePath() {
        return checkImagePath;
    }

    public void setCheckImagePath(String checkImagePath) {
        this.checkImagePath = checkImagePath;
    }

    public String getCutObversePath() {
        return cutObversePath;
    }

    public void setCutObversePath(String cutObversePath) {
        this.cutObversePath = cutObversePath;
    }

    public String getObversePath() {
        return obversePath;
    }

    public void setObversePath(String obversePath) {
        this.obversePath = obversePath;
    }

    public String getCutObverseFlashPath() {
        return cutObverseFlashPath;
    }

    public void setCutObverseFlashPath(String cutObverseFlashPath) {
        this.cutObverseFlashPath = cutObverseFlashPath;
    }

    public String getObverseFlashPath() {
        return obverseFlashPath;
    }

    public void setObverseFlashPath(String obverseFlashPath) {
        this.obverseFlashPath = obverseFlashPath;
    }

    public String getCutReversePath() {
        return cutReversePath;
    }

    public void setCutReversePath(String cutReversePath) {
        this.cutReversePath = cutReversePath;
    }

    public String getReversePath() {
        return reversePath;
    }

    public void setReversePath(String reversePath) {
        this.reversePath = reversePath;
    }

    public void setCutReverseFlashPath(String cutReverseFlashPath) {
        this.cutReverseFlashPath = cutReverseFlashPath;
    }

    public void setReverseFlashPath(String reverseFlashPath) {
        this.reverseFlashPath = reverseFlashPath;
    }
}
