/*
 * Style for images that adds a single corner radius and a default drawable per theme.
 */
package com.meizu.advertise.plugin.view.style;

import android.graphics.drawable.Drawable;

public interface ThemedImageStyle extends ThemedStyle {

    float getRadius();

    void setRadius(float radius);

    Drawable getDefaultImage(boolean isNightTheme);

    void setDefaultImage(boolean isNightTheme, Drawable image);
}
