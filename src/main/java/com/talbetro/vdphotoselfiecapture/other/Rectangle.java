/*
 * Draws an oval around the detected face box: setRect places it, setRatio sets its width over
 * height, and setColor sets its colour. Each setter calls invalidate, so each belongs on the UI
 * thread.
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
 * The oval that follows the detected face: as wide as the face box, width/ratio tall and centred
 * on it. Nothing is drawn while the rect is null.
 */
public class Rectangle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float ratio = 1;
    private Rect rect;

    public Rectangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        invalidate();
    }

    /**
     * The Rect is kept, not copied, so changing it later moves the oval at the next draw.
     */
    public void setRect(Rect rect) {
        this.rect = rect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (rect == null || ratio <= 0) {
            return;
        }
        // Example: a 300 px wide box with ratio 0.75 gives a 400 px tall oval, reaching 200 px
        // above and below the box centre. A ratio of 0 or less draws nothing.
        float halfHeight = rect.width() / ratio / 2;
        canvas.drawOval(new RectF(rect.left, rect.exactCenterY() - halfHeight, rect.right,
                rect.exactCenterY() + halfHeight), paint);
    }
}
