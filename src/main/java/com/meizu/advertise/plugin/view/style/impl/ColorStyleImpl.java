/*
 * Adds day and night colors to DefaultStyle's alpha and background settings. An unset color reads
 * as -1, which StyleManager checks before filling in label defaults.
 */
package com.meizu.advertise.plugin.view.style.impl;

import com.meizu.advertise.plugin.view.style.ThemedColorStyle;

public class ColorStyleImpl extends DefaultStyle implements ThemedColorStyle {
    // -1: not set
    private int dayColor = -1;
    private int nightColor = -1;

    /**
     * Returns the night or the day slot, chosen by the flag.
     */
    public int getColor(boolean isNightTheme) {
        if (isNightTheme)
            return nightColor;
        else
            return dayColor;
    }

    public void setColor(boolean isNightTheme, int color) {
        if (isNightTheme)
            this.nightColor = color;
        else
            this.dayColor = color;
    }

}
