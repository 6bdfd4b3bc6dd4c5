/*
 * Adds a single corner radius, shared by both themes, and a default drawable for each theme to
 * DefaultStyle. StyleManager fills these from resources and shows the default drawable when an ad
 * has no image or icon of its own.
 */
package com.meizu.advertise.plugin.view.style.impl;

import android.graphics.drawable.Drawable;

import com.meizu.advertise.plugin.view.style.ThemedImageStyle;
import com.meizu.advertise.plugin.view.style.ThemedStyle;

public class ImageStyleImpl extends DefaultStyle implements ThemedImageStyle {

    /**
     * -1 until set; StyleManager's setCornerRadius passes whatever value is stored here.
     */
    private float radius = -1;
    private Drawable dayDefaultImage = ThemedStyle.emptyDrawable;
    private Drawable nightDefaultImage = ThemedStyle.emptyDrawable;


    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public Drawable getDefaultImage(boolean isNightTheme) {
        if (isNightTheme) {
            return nightDefaultImage;
        } else {
            return dayDefaultImage;
        }
    }

    @Override
    public void setDefaultImage(boolean isNightTheme, Drawable image) {
        if (isNightTheme) {
            this.nightDefaultImage = image;
        } else {
            this.dayDefaultImage = image;
        }
    }

}
