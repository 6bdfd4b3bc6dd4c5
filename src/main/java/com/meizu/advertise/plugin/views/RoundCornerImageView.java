/*
 * Keeps two corner radii, zero at first. setRadius stores them and redraws, and onDraw clips the
 * canvas to a rounded rectangle the size of the view before ImageView draws the image inside it.
 */
package com.meizu.advertise.plugin.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view whose corners are rounded with its radius; a radius of 0 or less leaves them
 * square.
 */
public class RoundCornerImageView extends ImageView {
    private float radiusX;
    private float radiusY;
    /**
     * Reused on every draw rather than allocated in onDraw, and reset and refilled each time.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public RoundCornerImageView(Context context) {
        super(context);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getRadiusX() {
        return radiusX;
    }

    public float getRadiusY() {
        return radiusY;
    }

    public void setRadius(float radiusX, float radiusY) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both radii must be above 0; one positive radius with the other at 0 leaves the corners
        // square.
        if (radiusX > 0 && radiusY > 0) {
            clipPath.reset();
            bounds.set(0, 0, getWidth(), getHeight());
            clipPath.addRoundRect(bounds, radiusX, radiusY, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }
}
