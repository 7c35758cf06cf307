package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;

import com.talbetro.log.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handles face detection and position validation with face tracking.
 *
 */

class FaceTracker extends FaceDetectorBase {
    /**
     * The tag is the single letter "k"; log filters must match it as it stands.
     */
    private static final String TAG = "k";

    private FaceListener listener;

    private DNXmlDetector xmlDetector = null;
    /**
     * Hits rise by 2 per confirmed frame, so the default of 20 needs ten well-placed frames. Both
     * limits are replaced by updateHitLimit and updateMissLimit on front-camera frames.
     */
    private int hitLimit = 20;
    private int missLimit = 20;
    private int hits = 0, misses = 0;
    private int farCount = 0;
    private int offCenterCount = 0;
    private double sizeThreshold = 7;
    private String cascadeFile;
    private String cascadePath;
    int lastHeight = 0;

    FaceTracker(Context context, FaceListener listener) {
        this.listener = listener;
        cascadePath = "haarcascade_frontalface_alt2.xml";
        cascadeFile = AssetUtils.copyAsset(context, cascadePath);
    }

    /**
     * Calculates the distance between two points as a percentage of the frame width.
     */
    private double centerOffsetPercent(Point rectCenter, Point frameCenter, int frameWidth) {
        // The distance is symmetric, so the swapped argument order used by trackFrame gives the
        // same result.
        double distance = Math.sqrt(
                Math.pow(rectCenter.x - frameCenter.x, 2.0) +
                        Math.pow(rectCenter.y - frameCenter.y, 2.0));
        // For example, an offset of (90, 120) is a distance of 150; in a 1000-wide frame that is
        // 15%, exactly the off-center threshold.
        return distance / (double) frameWidth * 100.0;
    }

    /**
     * Calculates the percentage of area of rect1 in rect2.
     */
    private float areaPercent(Rect rect1, Rect rect2) {
        // For example, a 300x400 face in a 1080x1920 frame is 120000 / 2073600, about 5.8%, which
        // is below the default size threshold of 7.
        int totalArea = rect2.width() * rect2.height();
        int rect1Area = rect1.width() * rect1.height();
        return 100F * rect1Area / (float) totalArea;
    }

    /**
     * Scales a Rect to its original size.
     * <p>
     * Rect r retrieved by the face detector is on image size from preview.
     * The rectangle is scaled to the size of the image, using the shorter preview side for x
     * and the longer preview side for y.
     */
    private Rect scaleRectToOriginal(Rect r, int previewWidth, int previewHeight) {
        if (r == null)
            return null;
        int imageLongSide = imageSize.x;
        int imageShortSide = imageSize.y;
        // After this swap, imageLongSide holds the larger image side.
        if (imageLongSide <= imageShortSide) {
            int t = imageLongSide;
            imageLongSide = imageShortSide;
            imageShortSide = t;
        }
        int previewShortSize = previewWidth;
        int previewLongSize = previewHeight;
        if (previewLongSize < previewShortSize) {
            int t = previewLongSize;
            previewLongSize = previewShortSize;
            previewShortSize = t;
        }
        // x is scaled by the ratio of the smaller sides and y by the ratio of the larger sides.
        // For a 1080x1920 image and a 640x480 preview, x scales by 1080/480 = 2.25 and y by
        // 1920/640 = 3.
        double shortSideScale = (double) imageShortSide / (double) previewShortSize;
        double longSideScale = (double) imageLongSide / (double) previewLongSize;
        int left = (int) (r.left * shortSideScale);
        int top = (int) (r.top * longSideScale);
        return new Rect(left, top, left + (int) (r.width() * shortSideScale), top + (int) (r.height() * longSideScale));
    }

    /**
     * Scales a Rect to a new Rect that represents the image displayed and cropped on the screen.
     * <p>
     * The Rect retrieved r by the face detector is on image size from preview.
     * The rectangle is scaled preserving the aspect ratio so that the preview fills the image size,
     * and shifted by half of the excess on each axis.
     */
    private Rect scaleRectToFill(Rect rect, int previewWidth, int previewHeight, int rotation) {
        if (rect == null)
            return null;
        int width, height;
        if (rotation == 90 || rotation == 270) {
            width = imageSize.y;
            height = imageSize.x;
        } else {
            width = imageSize.x;
            height = imageSize.y;
        }

        // The larger ratio makes the scaled preview cover the whole image, and the overflow is
        // split evenly. For a 1080x1920 target and a 640x480 preview, the ratio is max(1.69, 4) =
        // 4, the fitted size is 2560x1920, and widthPadding is (2560 - 1080) / 2 = 740.
        double ratioSimple = Math.max((double) width / previewWidth, (double) height / previewHeight);
        double fittedWidth = previewWidth * ratioSimple;
        double fittedHeight = previewHeight * ratioSimple;

        // The cast happens before the division, so the padding is an integer division of the
        // truncated excess.
        int widthPadding = (int) (fittedWidth - width) / 2;
        int heightPadding = (int) (fittedHeight - height) / 2;

        int left = (int) (rect.left * ratioSimple) - widthPadding;
        int top = (int) (rect.top * ratioSimple) - heightPadding;
        return new Rect(left, top, left + (int) (rect.width() * ratioSimple), top + (int) (rect.height() * ratioSimple));
    }

    /**
     * Uses the face detector and returns the detected face with the smallest area on the current frame.
     */
    private Rect detectFace(Object data, int width, int height, int rotation) {

        ensureDetector(width, height);

        // The list is sorted in place, so after sorting, index 0 is the smallest face found.
        List<Rect> rects = xmlDetector.a(data, width, height, rotation, 1.1);

        if (rects == null || rects.isEmpty()) {
            return null;
        } else {
            rects = sortByArea(rects);
            return rects.get(0);
        }
    }

    /**
     * Configures parameters to initialize and configure the face detector.
     *
     * @param screenWidth  screen width
     * @param screenHeight screen height
     */
    private XmlDetectorConfiguration createXmlConfiguration(int screenWidth, int screenHeight) {
        XmlDetectorConfiguration config = new XmlDetectorConfiguration();
        try {
            config.setScale(1.1);
            config.setNeighbours(2);
            // All four values are derived from the frame size. For 640x480 (width x height) they
            // are 96, 128, 320 and 426.
            config.c(screenHeight / 5);
            config.d(screenWidth / 5);
            config.a((int) (screenHeight / 1.5));
            config.b((int) (screenWidth / 1.5));
            config.setCascadeFile(cascadeFile);
            config.setCascadePath(cascadePath);
            config.setXTransformationFactor(0.0);
            config.setYTransformationFactor(0.0);
            config.setWidthTransformationFactor(1.0);
            config.setHeightTransformationFactor(1.0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return config;
    }

    /**
     * Sorts a list of Rect by area in ascending order.
     */
    private List<Rect> sortByArea(List<Rect> rects) {
        Collections.sort(rects, new AreaComparator());
        return rects;
    }

    /**
     * Scales the Rect given by the face detector to the view size.
     * <p>
     * Unlike {@link #scaleRectToFill}, each axis is scaled independently and the Rect
     * is not shifted to compensate for the preview being cropped.
     */
    private Rect scaleRectToView(Rect rect, int previewWidth, int previewHeight, int rotation) {
        if (rect == null)
            return null;
        int width, height;
        if (rotation == 90 || rotation == 270) {
            width = imageSize.y;
            height = imageSize.x;
        } else {
            width = imageSize.x;
            height = imageSize.y;
        }
        double widthScaleFactor = (double) width / (double) previewWidth;
        double heightScaleFactor = (double) height / (double) previewHeight;
        int left = (int) (rect.left * widthScaleFactor);
        int top = (int) (rect.top * heightScaleFactor);
        return new Rect(left, top, left + (int) (rect.width() * widthScaleFactor), top + (int) (rect.height() * heightScaleFactor));
    }

    /**
     * Creates the face detector, or recreates it when the frame height changes.
     */
    private void ensureDetector(int screenWidth, int screenHeight) {
        // Building a new detector clears hits, so any caller that forces a rebuild also loses hit
        // progress.
        if(xmlDetector == null) {
            hits = 0;
            xmlDetector = new DNXmlDetector(createXmlConfiguration(screenWidth, screenHeight));
        }
        else if(lastHeight != screenHeight) {
            lastHeight = screenHeight;
            xmlDetector.a();
            xmlDetector = new DNXmlDetector(createXmlConfiguration(screenWidth, screenHeight));
        }
    }


    /**
     * Adds two hits; once the hit limit is reached, the face is considered found.
     */
    private void confirmHit() {
        // The step of 2 matches decrementHits, so hits stays even and a miss cancels exactly one
        // hit.
        hits = hits + 2;
        if (hits >= hitLimit) {
            // All counters are cleared before notifying, so the next detection starts from zero.
            hits = 0;
            offCenterCount = 0;
            farCount = 0;
            listener.faceDetected();
        }
    }


    /**
     * Adds a miss; once the miss limit is reached, the face is considered lost.
     */
    private void confirmMiss() {
        misses = misses + 1;
        if (misses >= missLimit) {
            misses = 0;
            listener.faceLost();
        }
    }

    private void updateHitLimit() {
        // The cast binds to getScale() before the multiplication. A scale of 2.7 gives 2 * 5 = 10.
        hitLimit = (int) CameraUtils.getScale() * 5;
    }

    private void updateMissLimit() {
        // Here the cast applies to the product. A scale of 2.7 gives 4.725, which truncates to 4
        // and is then raised to 5.
        missLimit = (int) (1.75 * CameraUtils.getScale());
        // Keep a minimum miss limit.
        if (missLimit < 5) {
            missLimit = 5;
        }
    }

    /**
     * Reports the template proximity according to the hit, far and off-center counters.
     */
    private void reportProximity() {
        VDConstantDefinition.TemplateProximity proximity;
        // Hits are checked first, so EXTREMELY_FAR and NOT_CENTERED are reported only when hits
        // are at or below 2% of the limit. With a limit of 20: 14 or more hits is VERY_CLOSE, 7 to
        // 13 is MIDDLE_DISTANCE, and 1 to 6 is FAR.
        if (hits > hitLimit * 0.66) {
            proximity = VDConstantDefinition.TemplateProximity.VERY_CLOSE;
        } else if (hits > hitLimit * 0.33) {
            proximity = VDConstantDefinition.TemplateProximity.MIDDLE_DISTANCE;
        } else if (hits > hitLimit * 0.02) {
            proximity = VDConstantDefinition.TemplateProximity.FAR;
        } else if (farCount > hitLimit * 0.3) {
            proximity = VDConstantDefinition.TemplateProximity.EXTREMELY_FAR;
        } else if (offCenterCount > hitLimit * 0.3) {
            proximity = VDConstantDefinition.TemplateProximity.NOT_CENTERED;
        } else {
            proximity = VDConstantDefinition.TemplateProximity.NOT_FOUND;
        }
        listener.templateDistance(proximity);
    }

    private void releaseDetector() {
        if(xmlDetector != null) {
            // The reference is nulled so a repeated call does nothing and the next detection
            // builds a new detector.
            xmlDetector.a();
            xmlDetector = null;
        }
    }

    /**
     * Reduces the number of hits by 2.
     */
    private void decrementHits() {
        --hits;
        // Only the second decrement is clamped, so a count of 1 or 0 ends at 0.
        if (--hits < 0) {
            hits = 0;
        }
    }

    /**
     * Reduces the number of misses by 1.
     */
    private void decrementMisses() {
        if (--misses < 0) {
            misses = 0;
        }
    }

    /**
     * Tries to find a face in the given Bitmap.
     *
     * @return Enclosing rect of the face found.
     */
    Rect detectInBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Releasing before and after sizes the detector to this bitmap and keeps it from being
        // reused for tracking. The rebuild also sets hits to 0.
        releaseDetector();
        Rect faceRect = detectFace(bitmap, width, height, 0);

        releaseDetector();
        return faceRect;
    }

    /**
     * Tries to find a face in a single given camera frame.
     * <p>
     * For tracking a face through different frames, see {@link #trackFrame(byte[], int, int, int, Boolean, String)}.
     *
     * @param frontCamera if the frame is from the front camera.
     * @return The rect around the face found, scaled to fill the displayed image.
     */
    Rect detectFrame(Object data, int previewWidth, int previewHeight, int rotation, Boolean frontCamera) {
        if (frontCamera) {
            CameraUtils.setCameraType(VDConstantDefinition.CameraType.FRONT_CAMERA);
            updateMissLimit();
        }
        Rect faceRect = detectFace(data, previewWidth, previewHeight, rotation);
        Rect correctScaleRect = null;

        // The rotation is cleared after detection but before scaling, so int[] frames are scaled
        // without the 90/270 axis swap.
        if (data instanceof int[]) rotation = 0;

        if (faceRect != null) {
            correctScaleRect = scaleRectToFill(faceRect, previewWidth, previewHeight, rotation);

            if (correctScaleRect != null) {
                // Misses are counted only for the front camera, and a found face works one miss
                // back off.
                if (frontCamera)
                    decrementMisses();
                return correctScaleRect;
            } else if (frontCamera) {
                // If there's no scaled rect, count as a miss.
                confirmMiss();
            }
        } else if (frontCamera) {
            // If there's no faceRect, count as a miss.
            confirmMiss();
        }
        return correctScaleRect;
    }

    /**
     * Tries to find and track a face through different frames.
     *
     * @param frontCamera if the frame is from the front camera.
     * @return The rect around the face found in the preview size coordinates.
     */
    Rect trackFrame(byte[] data, int previewWidth, int previewHeight, int rotation, Boolean frontCamera, String faceTightness) {

        int frameWidth, frameHeight;
        Rect faceRect;

        Rect scaledFaceRect;
        float areaPercentage;
        double centerDifference;

        // A null frontCamera throws when unboxed. On the front camera, the hit limit is recomputed
        // on every frame.
        if (frontCamera) {
            CameraUtils.setCameraType(VDConstantDefinition.CameraType.FRONT_CAMERA);
            updateHitLimit();
        }
        if (data == null) {
            // A null frame resets the far and off-center counts and costs one hit, but no
            // proximity is reported.
            if (frontCamera) {
                farCount = 0;
                offCenterCount = 0;
                decrementHits();
            }
            return null;
        }

        faceRect = detectFace(data, previewWidth, previewHeight, rotation);
        if (faceRect != null) {
            scaledFaceRect = scaleRectToOriginal(faceRect, previewWidth, previewHeight);

            // The found face rect must also be approximately in the center and big enough
            if (frontCamera) {
                frameWidth = imageSize.x;
                frameHeight = imageSize.y;
                Point facePos = new Point(scaledFaceRect.centerX(), scaledFaceRect.centerY());
                Point frameCenter = new Point(frameWidth / 2, frameHeight / 2);

                areaPercentage = areaPercent(scaledFaceRect, new Rect(0, 0, frameWidth, frameHeight));
                centerDifference = centerOffsetPercent(frameCenter, facePos, frameWidth);
                // faceTightness must be non-null here. The "tight" template needs a bigger face.
                sizeThreshold = faceTightness.equalsIgnoreCase("tight") ? 11.5 : 7;
                // The center check runs before the size check, so a face that is both off-center
                // and small counts only as off-center. Both counters are kept within 0..hitLimit.
                if (centerDifference > 15.0) {
                    offCenterCount++;
                    // The off center count is limited to the hit limit
                    offCenterCount = offCenterCount > hitLimit ? hitLimit : offCenterCount;
                    farCount--;
                    farCount = farCount < 0 ? 0 : farCount;
                    decrementHits();
                } else if (areaPercentage < sizeThreshold) {
                    farCount++;
                    farCount = farCount > hitLimit ? hitLimit : farCount;
                    offCenterCount--;
                    offCenterCount = offCenterCount < 0 ? 0 : offCenterCount;
                    decrementHits();
                } else {
                    // Reduce far count and off center count before confirming the hit.
                    farCount--;
                    offCenterCount--;
                    farCount = farCount < 0 ? 0 : farCount;
                    offCenterCount = offCenterCount < 0 ? 0 : offCenterCount;

                    confirmHit();
                }
            }
        } else if (frontCamera) {
            // If there's no faceRect, reduce the hits and reduce far count and off center count by 2.
            decrementHits();
            farCount--;
            farCount--;
            offCenterCount--;
            offCenterCount--;
            farCount = farCount < 0 ? 0 : farCount;
            offCenterCount = offCenterCount < 0 ? 0 : offCenterCount;
        }
        // A null faceRect yields null here. Proximity is reported on every non-null frame,
        // including back-camera ones.
        Rect correctScaleRect = scaleRectToView(faceRect, previewWidth, previewHeight, rotation);
        reportProximity();
        return correctScaleRect;
    }

    void release() {
        if (listener != null) {
            listener = null;
        }
        releaseDetector();
    }

    public interface FaceListener {

        void faceDetected();

        void faceLost();

        void templateDistance(VDConstantDefinition.TemplateProximity templateProximity);
    }

    /**
     * Only the counters are cleared; the limits, sizeThreshold and the detector are kept.
     */
    public void reset() {
        hits = 0;
        misses = 0;
        farCount = 0;
        offCenterCount = 0;
    }

    private static class AreaComparator implements Comparator<Rect> {

        @Override
        public int compare(Rect rect1, Rect rect2) {
            // Integer.compare is only available from API 19, so older devices compare boxed values
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return Integer.compare(rect1.width() * rect1.height(), rect2.width() * rect2.height());
            } else {
                return ((Integer) (rect1.width() * rect1.height())).compareTo(rect2.width() * rect2.height());
            }
        }
    }


}
