package com.talbetro.vdlibraryimageprocessing;

// Stand-in for the native library's cascade detector configuration. Only the object size limits
// and the transformation factors are used by the stand-in detector. Not the real library.

class XmlDetectorConfiguration {

    double scale;
    int neighbours;
    int minHeight, minWidth, maxHeight, maxWidth;
    String cascadePath, cascadeFile;
    double xFactor, yFactor, widthFactor = 1, heightFactor = 1;

    void setScale(double scale) {
        this.scale = scale;
    }

    void setNeighbours(int neighbours) {
        this.neighbours = neighbours;
    }

    /** Minimum object height. */
    void c(int minHeight) {
        this.minHeight = minHeight;
    }

    /** Minimum object width. */
    void d(int minWidth) {
        this.minWidth = minWidth;
    }

    /** Maximum object height. */
    void a(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /** Maximum object width. */
    void b(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    void setCascadePath(String cascadePath) {
        this.cascadePath = cascadePath;
    }

    void setCascadeFile(String cascadeFile) {
        this.cascadeFile = cascadeFile;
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
