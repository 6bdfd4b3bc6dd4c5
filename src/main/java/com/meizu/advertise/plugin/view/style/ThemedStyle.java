/*
 * Base style contract with day and night alpha and a background held as either a color or a
 * drawable. The null emptyDrawable marks an unset drawable.
 */
package com.meizu.advertise.plugin.view.style;

import android.graphics.drawable.Drawable;

public interface ThemedStyle {
    Drawable emptyDrawable = null;

    float getAlpha(boolean isNightTheme);

    void setAlpha(boolean isNightTheme, float alpha);

    int getBackgroundColor(boolean isNightTheme);

    void setBackgroundColor(boolean isNightTheme, int color);

    Drawable getBackground(boolean isNightTheme);

    void setBackground(boolean isNightTheme, Drawable background);
}
