/*
 * Static, non-instantiable geometry for placing the document region on screen.
 */
package com.talbetro.display;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Display geometry helpers.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Returns the region where the document is expected on screen: a rectangle with the document's
     * proportion (width / height), as large as the scale of the display allows on both sides, and
     * centred in the corrected (visible) display area.
     *
     * @param display          The display size.
     * @param correctedDisplay The visible display size the region is centred in.
     * @param proportion       The document's width divided by its height.
     * @param scale            The part of the display the region may take, e.g. 0.8.
     * @return The reference region in display pixels.
     */
    public static Rect getReferenceImageRegion(Point display, Point correctedDisplay, double proportion, double scale) {
        // Width is tried first at scale times the display width. If the matching height would
        // exceed scale times the display height, the height is capped there and the width
        // recomputed. For display 1080x1920, proportion 1.5 and scale 0.8, the width is 864 and
        // the height 576, which fits.
        double width = display.x * scale;
        double height = width / proportion;
        if (height > display.y * scale) {
            height = display.y * scale;
            width = height * proportion;
        }
        // Centring uses the corrected size, so when the preview is larger than the display the
        // region sits at the preview's centre, and left or top can come out negative.
        int left = (int) Math.round((correctedDisplay.x - width) / 2.0);
        int top = (int) Math.round((correctedDisplay.y - height) / 2.0);
        return new Rect(left, top, left + (int) Math.round(width), top + (int) Math.round(height));
    }
}
