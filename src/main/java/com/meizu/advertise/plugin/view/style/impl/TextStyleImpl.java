/*
 * Adds a max line count and a text-size unit to ColorStyleImpl. Both setters validate their input:
 * invalid values log a warning and keep the previous value. The initial maxLines of 0 means "not
 * set".
 */
package com.meizu.advertise.plugin.view.style.impl;

import android.util.TypedValue;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.view.style.ThemedTextStyle;

/**
 * maxLines stays 0 until set; unit starts as TypedValue.COMPLEX_UNIT_DIP.
 */
public class TextStyleImpl extends ColorStyleImpl implements ThemedTextStyle {
    private int maxLines = 0;
    private int unit = TypedValue.COMPLEX_UNIT_DIP;

    public int getMaxLines() {
        return maxLines;
    }

    /**
     * Only 1 or 2 are stored. Any other value, including 0, logs a warning and is ignored, so
     * maxLines cannot return to 0 once set.
     */
    public void setMaxLines(int maxLines) {
        if (maxLines <= 0 || maxLines > 2) {
            Logger.warn("Unsupported maxLines");
            return;
        }
        this.maxLines = maxLines;
    }

    @Override
    public int getUnit() {
        // StyleManager passes this unit, with the resource size, to TextView.setTextSize.
        return unit;
    }

    @Override
    public void setUnit(int unit) {
        // Only dip and sp are accepted; others keep the current unit.
        if (TypedValue.COMPLEX_UNIT_DIP != unit && TypedValue.COMPLEX_UNIT_SP != unit) {
            Logger.warn("Unsupported unit");
            return;
        }
        this.unit = unit;
    }
}
