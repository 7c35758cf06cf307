/*
 * An immutable size value whose pixel count and aspect ratio are computed once in the constructor,
 * so ResolutionStrategy can compare them cheaply. New instances come only from create, and
 * equality and hashing use width and height alone.
 */
package com.talbetro.camera.resolution;

import android.graphics.Point;

/**
 * A frame size in pixels, with its pixel count and aspect ratio (width / height).
 */
public final class Resolution {

    /**
     * The 16:9 size preferred for previews and pictures; compare with its aspect ratio.
     */
    public static final Resolution OPTIMAL_ASPECT_RATIO = create(1280, 720);

    public final int width;
    public final int height;
    /**
     * Pixel count: 4000x3000 gives 12000000.
     */
    public final int pixelCount;
    public final float aspectRatio;

    private Resolution(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixelCount = width * height;
        // A zero height gives a ratio of 0 instead of dividing by zero; 1280x720 gives about
        // 1.7778.
        this.aspectRatio = height == 0 ? 0f : (float) width / height;
    }

    public static Resolution create(int width, int height) {
        return new Resolution(width, height);
    }

    public Point toPoint() {
        return new Point(width, height);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Resolution && ((Resolution) other).width == width && ((Resolution) other).height == height;
    }

    @Override
    public int hashCode() {
        // Matches equals, because equal sizes always give the same hash; 1280x720 gives 1280 * 31
        // + 720 = 40400.
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
