/*
 * Stores day and night alpha and background values, each in its own field selected by the
 * isNightTheme flag. Alpha and background color use -1 as unset, and the drawable uses
 * emptyDrawable. For each theme, a background is either a color or a drawable: setting one resets
 * the other to its unset value. StyleManager relies on this when it decides which one to apply to
 * the label.
 */
package com.meizu.advertise.plugin.view.style.impl;

import android.graphics.drawable.Drawable;

import com.meizu.advertise.plugin.view.style.ThemedStyle;

public class DefaultStyle implements ThemedStyle {
    // -1: not set
    private float dayAlpha = -1.0f;
    private float nightAlpha = -1.0f;

    // -1: not set
    private int dayBackgroundColor = -1;
    private int nightBackgroundColor = -1;

    private Drawable dayBackground = ThemedStyle.emptyDrawable;
    private Drawable nightBackground = ThemedStyle.emptyDrawable;

    public float getAlpha(boolean isNightTheme) {
        if (isNightTheme)
            return nightAlpha;
        else
            return dayAlpha;
    }

    public void setAlpha(boolean isNightTheme, float alpha) {
        if (isNightTheme)
            this.nightAlpha = alpha;
        else
            this.dayAlpha = alpha;
    }

    public int getBackgroundColor(boolean isNightTheme) {
        if (isNightTheme)
            return nightBackgroundColor;
        else
            return dayBackgroundColor;
    }

    /**
     * Clears the same theme's drawable, so a later getBackground returns emptyDrawable and the
     * color alone describes the background.
     */
    public void setBackgroundColor(boolean isNightTheme, int color) {
        if (isNightTheme) {
            this.nightBackgroundColor = color;
            nightBackground = ThemedStyle.emptyDrawable;
        } else {
            this.dayBackgroundColor = color;
            dayBackground = ThemedStyle.emptyDrawable;
        }
    }

    public Drawable getBackground(boolean isNightTheme) {
        if (isNightTheme)
            return nightBackground;
        else
            return dayBackground;
    }

    /**
     * Resets the same theme's color to -1, so StyleManager's color-first check falls through to
     * this drawable.
     */
    public void setBackground(boolean isNightTheme, Drawable background) {
        if (isNightTheme) {
            this.nightBackground = background;
            nightBackgroundColor = -1;
        } else {
            this.dayBackground = background;
            dayBackgroundColor = -1;
        }
    }
}
