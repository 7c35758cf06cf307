/*
 * Shades the whole view except a window, using one even-odd path: the view's bounds plus an oval
 * or rectangle at the reference rect. setReferenceRect and setIsFaceShapeOval only store their
 * values and invalidate; onDraw rebuilds the path from them each time, so the two may be set in
 * either order.
 */
package com.talbetro.vdphotoselfiecapture.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The shade over a capture preview, with a clear window at the reference rectangle: an oval for a face, a rectangle
 * otherwise. Without a reference rectangle the whole preview is shaded. Serves the selfie and the document capture.
 */
public class TranslucentLayer extends View {

    private static final int SHADE_COLOR = 0x99000000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Rect referenceRect;
    private boolean faceShapeOval;

    public TranslucentLayer(Context context) {
        this(context, null);
    }

    public TranslucentLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(SHADE_COLOR);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param rect The window in this view's coordinates, or null for none.
     */
    public void setReferenceRect(Rect rect) {
        // Copied, so later changes to the caller's Rect do not move the window until the next
        // call.
        referenceRect = rect == null ? null : new Rect(rect);
        invalidate();
    }

    public void setIsFaceShapeOval(boolean oval) {
        faceShapeOval = oval;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is reused across draws, so it is reset each time; otherwise old shapes would
        // pile up and flip the even-odd fill.
        path.reset();
        // Even-odd filling leaves the window inside the full rectangle unpainted.
        path.setFillType(Path.FillType.EVEN_ODD);
        // With no window only this rectangle is added, and the whole view is shaded.
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (referenceRect != null) {
            if (faceShapeOval) {
                // The oval window keeps the rect's bounds, so the rect's corners stay shaded.
                path.addOval(new RectF(referenceRect), Path.Direction.CW);
            } else {
                path.addRect(new RectF(referenceRect), Path.Direction.CW);
            }
        }
        canvas.drawPath(path, paint);
    }
}
