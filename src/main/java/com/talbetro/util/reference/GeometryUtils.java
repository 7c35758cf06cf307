/*
 * Static rectangle arithmetic on android.graphics types. Each result is rounded to whole pixels,
 * and the caller's Rect is never changed.
 */
package com.talbetro.util.reference;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Rectangle helpers for the reference region.
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    /**
     * Grows (positive) or shrinks (negative) a rectangle by a percentage of its size, keeping its
     * centre: -20.0 gives a rectangle 80% as wide and high.
     */
    public static Rect resizeRect(Rect rect, double percentage) {
        // Example: a rect of (0,0,100,50) with -20 gives factor 0.8, half sizes 40 and 20 and
        // centre (50,25), so the result is (10,5,90,45).
        double factor = 1.0 + percentage / 100.0;
        double halfWidth = rect.width() * factor / 2.0;
        double halfHeight = rect.height() * factor / 2.0;
        double centerX = (rect.left + rect.right) / 2.0;
        double centerY = (rect.top + rect.bottom) / 2.0;
        return new Rect((int) Math.round(centerX - halfWidth), (int) Math.round(centerY - halfHeight),
                (int) Math.round(centerX + halfWidth), (int) Math.round(centerY + halfHeight));
    }

    /**
     * Maps a rectangle from a space of size from to a space of size to, scaling x and y apart.
     */
    public static Rect rescaleRect(Rect rect, Point from, Point to) {
        // Example: mapping from 640x480 to 1280x720 gives scaleX 2.0 and scaleY 1.5, so
        // (10,10,20,20) becomes (20,15,40,30).
        double scaleX = (double) to.x / from.x;
        double scaleY = (double) to.y / from.y;
        return new Rect((int) Math.round(rect.left * scaleX), (int) Math.round(rect.top * scaleY),
                (int) Math.round(rect.right * scaleX), (int) Math.round(rect.bottom * scaleY));
    }
}
