/*
 * Draws the outline of the region the face is to fill, as an oval or as a rounded rectangle.
 * updateShape sets the colour, stroke and place together. Both setters use postInvalidate, so they
 * may be called from threads other than the UI thread.
 */
package com.talbetro.vdphotoselfiecapture.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Outline of the place the face must fill: an oval, or a rounded rectangle when the oval shape is
 * off. Nothing is drawn while the rect is null.
 */
public class FaceShape extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean oval = true;
    private Rect rect;

    public FaceShape(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke only, so the area inside the outline is not filled.
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setIsFaceShapeOval(boolean isOval) {
        oval = isOval;
        postInvalidate();
    }

    /**
     * Sets the outline colour and place. The stroke is 1/90 of the display length (the display
     * width in portrait, the height in landscape), at least 1 px.
     */
    public void updateShape(int color, Rect faceRect, int displayLength) {
        paint.setColor(color);
        // Example: a display length of 1080 px gives a 12 px stroke, and any length under 90 px
        // gives 1 px.
        paint.setStrokeWidth(Math.max(1, displayLength / 90f));
        // A copy is kept, so later changes to the caller's Rect do not move the outline.
        rect = faceRect == null ? null : new Rect(faceRect);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rect == null) {
            return;
        }
        RectF bounds = new RectF(rect);
        if (oval) {
            canvas.drawOval(bounds, paint);
        } else {
            // The corner radius is a quarter of the width on both axes, so a 160 px wide rect gets
            // 40 px corners.
            float corner = bounds.width() / 4;
            canvas.drawRoundRect(bounds, corner, corner, paint);
        }
    }
}
