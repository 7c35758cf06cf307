package com.talbetro.vdlibraryimageprocessing

import android.graphics.Bitmap

/**
 * An Intelligent Detector configuration class which extends a descriptor of a region inside an image.
 *
 * The detection region's width, height, x and y coordinates are left at their default values.
 *
 * @see DetectionRegion
 */
data class VDDocumentDetectorBaseConfiguration(

    /**
     * Exclusive name of the document type.
     */
    var documentId: String? = null,

    /**
     * Pre-loaded bitmap representing the template to be searched in the image.
     *
     * @see [documentId]
     */
    var templateImage: Bitmap? = null,

    /**
     * Pre-loaded string content of the cascade file used to configure the supported document.
     *
     * @see [documentId]
     */
    var cascadeFile: String? = null,

    /**
     * Path of the cascade file.
     *
     * @see[documentId]
     */
    var cascadePath: String? = null,

    /**
     * Scale factor used to resample the canonical position of the template image to be searched inside the current frame.
     * The scale value must be greater than one.
     *
     */
    var scale: Double = 1.05,

    /**
     * Scale factor used to resample the detection region's 'height' to be searched inside the current frame.
     * The divisor value must be greater than one.
     *
     * @see [divisorWidth]
     */
    var divisorHeight: Double = 3.5,

    /**
     * Scale factor used to resample the detection region's 'width' coordinates to be searched inside the current frame.
     * The divisor value must be greater than one.
     *
     * @see [divisorHeight]
     */
    var divisorWidth: Double = 3.5,

    /**
     * The minimum number of neighbours must be greater than zero.
     */
    var neighbours: Int = 4,

    /**
     * The minimum score must be greater than zero.
     */
    var minScore: Double = 0.43,

    /**
     * Number of pyramid levels.
     */
    var pyramidRange: Int = 12,

    /**
     * The Pyramid resample factor to be used between pyramid levels.
     */
    var pyramidFactor: Double = 0.95,

    /**
     * Indicates if the frames should be handled in grey.
     */
    var isGray: Boolean = false,

    /**
     * Indicates the expanding factor of the ROI.
     */
    var roiFactor: Double = 0.15,

    /**
     * Minimum factor used by the detector.
     */
    var minimumFactor: Double = 2.0,

    /**
     * Threshold area used by the detector.
     */
    var thresholdArea: Int = 35,

    /**
     * Margin kept from the previous detection.
     */
    var previousMargin: Int = 2,

    /**
     * Factor applied to the template image Height.
     */
    var heightTemplateTransformationFactor: Double = 1.0,

    /**
     * Factor applied to the template image X coordinate.
     */
    var xTemplateTransformationFactor: Double = 0.0,

    /**
     * Factor applied to the template image Y coordinate.
     */
    var yTemplateTransformationFactor: Double = 0.0,


    /**
     * Factor applied to the template image Width.
     */
    var widthTemplateTransformationFactor: Double = 1.0,

    /**
     * Flag to use the rectangle detection instead of the Intelligent Detectors.
     */
    var rectangles: Boolean = true

) : DetectionRegion() {

    /**
     * Require statements on the most important parameter values.
     */
    init {
        // These checks run only when an instance is constructed, including through copy(). Later
        // assignments to the var properties are not checked. A failing check throws
        // IllegalArgumentException. Scale must be strictly above 1.0, so 1.0 itself and NaN are
        // rejected, while the default 1.05 passes.
        require(scale > 1.0) {
            "The scale must not be lower than: 1.0"
        }

        // The comparison is strict, so a divisor of exactly 1 or NaN throws. The default 3.5
        // passes.
        require(divisorHeight > 1) {
            "The divisor must not be lower than: + 1"
        }

        // This follows the same rule as divisorHeight but is checked on its own, so each dimension
        // may use a different divisor.
        require(divisorWidth > 1) {
            "The divisor must not be lower than: + 1"
        }

        // Zero is rejected along with negatives, so the smallest accepted value is 1.
        require(neighbours > 0) {
            "The number of neighbours must not be lower than: 0"
        }

        // Zero and NaN are rejected, and any positive score passes. No upper bound is enforced.
        require(minScore > 0) {
            "The minimum score must not be lower than: 0"
        }
    }

    /**
     * This is a "get property" to indicate that Intelligent Detection is used
     */
    val isIntelligent: Boolean
        get() = !rectangles

}
