// Stand-in for ML Kit's FaceDetector, which is not served on Maven Central; only the called member, process().
// It reads a face from the frame in the plainest way, so that frames made for a run can drive the live photo:
// - the frame's luma plane (the first width x height bytes of NV21) is turned upright by the image's rotation;
// - skin is a pixel with luma 128 or more; darker pixels are background or facial features;
// - the face's bounding box is the box around all skin pixels;
// - a feature (eye, mouth) is a dark pixel lying, on its row, between the row's first and last skin pixel;
//   without any feature there is no face;
// - head angles come from where the box around the features sits in the face box: the offset of its centre
//   from the face box's centre, as a fraction of the face's half width (half height), times 90 degrees.
//   Features shifted right in the upright image give a positive Y angle (the person has turned to their left,
//   as a front camera sees it); features shifted up give a positive X angle (head up);
// - the mouth is the features in the lower half of the face box. The smiling probability maps the mouth's width,
//   as a fraction of the face's width, linearly from 0.2 (probability 0, a closed serious mouth) to 0.5
//   (probability 1, a broad smile), clamped to 0..1. It is set only with CLASSIFICATION_MODE_ALL.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {

    private static final int SKIN_LUMA = 128;

    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /** Finds the face in the frame; the task is already complete when returned. */
    public Task<List<Face>> process(InputImage image) {
        List<Face> faces = new ArrayList<>();
        // At most one face is found here, while the real detector returns every face it finds in
        // the frame.
        Face face = detect(image);
        if (face != null) {
            faces.add(face);
        }
        return Tasks.forResult(faces);
    }

    private Face detect(InputImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int rotation = ((image.getRotationDegrees() % 360) + 360) % 360;
        int uw = (rotation == 90 || rotation == 270) ? h : w;
        int uh = (rotation == 90 || rotation == 270) ? w : h;
        byte[] luma = image.getBytes();

        boolean[] skin = new boolean[uw * uh];
        int left = uw, top = uh, right = -1, bottom = -1;
        for (int v = 0; v < h; v++) {
            for (int u = 0; u < w; u++) {
                if ((luma[v * w + u] & 0xff) < SKIN_LUMA) {
                    continue;
                }
                int x = u, y = v;
                if (rotation == 90) {
                    x = h - 1 - v;
                    y = u;
                } else if (rotation == 180) {
                    x = w - 1 - u;
                    y = h - 1 - v;
                } else if (rotation == 270) {
                    x = v;
                    y = w - 1 - u;
                }
                skin[y * uw + x] = true;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (right < 0) {
            return null;
        }

        int featureLeft = uw, featureTop = uh, featureRight = -1, featureBottom = -1;
        int mouthLeft = uw, mouthRight = -1;
        float middle = (top + bottom) / 2f;
        for (int y = top; y <= bottom; y++) {
            int first = -1, last = -1;
            for (int x = left; x <= right; x++) {
                if (skin[y * uw + x]) {
                    if (first < 0) {
                        first = x;
                    }
                    last = x;
                }
            }
            for (int x = first + 1; x < last; x++) {
                if (skin[y * uw + x]) {
                    continue;
                }
                featureLeft = Math.min(featureLeft, x);
                featureRight = Math.max(featureRight, x);
                featureTop = Math.min(featureTop, y);
                featureBottom = Math.max(featureBottom, y);
                if (y > middle) {
                    mouthLeft = Math.min(mouthLeft, x);
                    mouthRight = Math.max(mouthRight, x);
                }
            }
        }
        if (featureRight < 0) {
            return null;
        }

        float faceWidth = right - left + 1;
        float faceHeight = bottom - top + 1;
        float angleY = 90f * ((featureLeft + featureRight) / 2f - (left + right) / 2f) / (faceWidth / 2f);
        float angleX = 90f * ((top + bottom) / 2f - (featureTop + featureBottom) / 2f) / (faceHeight / 2f);
        Float smile = null;
        if (options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL) {
            float mouthWidth = mouthRight < 0 ? 0 : mouthRight - mouthLeft + 1;
            smile = Math.max(0f, Math.min(1f, (mouthWidth / faceWidth - 0.2f) / 0.3f));
        }
        return new Face(new Rect(left, top, right + 1, bottom + 1), angleX, angleY, smile);
    }
}
