/*
 * setImageSize stores the image size and asks for a new layout. onMeasure keeps the measured width
 * and, when both sizes are positive, sets the height from it.
 */
package com.meizu.advertise.plugin.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Once told the image's size, takes its height from its width in the image's ratio.
 */
public class RatioRoundCornerImageView extends RoundCornerImageView {
    private int imageWidth;
    private int imageHeight;

    public RatioRoundCornerImageView(Context context) {
        super(context);
    }

    public RatioRoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (imageWidth > 0 && imageHeight > 0) {
            int width = getMeasuredWidth();
            // Width 300 for a 640 by 360 image gives 300 * 360 / 640 = 168, truncated; the long
            // product keeps a large width times height from overflowing int.
            setMeasuredDimension(width, (int) ((long) width * imageHeight / imageWidth));
        }
    }
}
