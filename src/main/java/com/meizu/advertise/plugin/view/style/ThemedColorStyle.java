/*
 * Style with separate day and night text colors, on top of ThemedStyle.
 */
package com.meizu.advertise.plugin.view.style;

public interface ThemedColorStyle extends ThemedStyle {
    int getColor(boolean isNightTheme);

    void setColor(boolean isNightTheme, int color);
}
