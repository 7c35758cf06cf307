package com.talbetro.vdlibraryimageprocessing;

// Stand-in for the native library's template detector configuration. Only the transformation
// factors are used by the stand-in detector. Not the real library.

class DNTemplateDetectorConfiguration {

    int pyramidRange, thresholdArea, previousMargin;
    double pyramidFactor, roiFactor, minimumFactor, thresholdMaximumValue;
    boolean gray;
    double xFactor, yFactor, widthFactor = 1, heightFactor = 1;

    void setPyramidRange(int pyramidRange) {
        this.pyramidRange = pyramidRange;
    }

    void setPyramidFactor(double pyramidFactor) {
        this.pyramidFactor = pyramidFactor;
    }

    void setGray(boolean gray) {
        this.gray = gray;
    }

    void setRoiFactor(double roiFactor) {
        this.roiFactor = roiFactor;
    }

    void setMinimumFactor(double minimumFactor) {
        this.minimumFactor = minimumFactor;
    }

    void setThresholdMaximumValue(double thresholdMaximumValue) {
        this.thresholdMaximumValue = thresholdMaximumValue;
    }

    void setThresholdArea(int thresholdArea) {
        this.thresholdArea = thresholdArea;
    }

    void setPreviousMargin(int previousMargin) {
        this.previousMargin = previousMargin;
    }

    void setXTransformationFactor(double factor) {
        xFactor = factor;
    }

    void setYTransformationFactor(double factor) {
        yFactor = factor;
    }

    void setWidthTransformationFactor(double factor) {
        widthFactor = factor;
    }

    void setHeightTransformationFactor(double factor) {
        heightFactor = factor;
    }
}
