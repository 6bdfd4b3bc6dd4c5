package com.meizu.advertise.plugin.view.style.impl;

import com.meizu.advertise.log.Logger;
import com.meizu.advertise.plugin.view.style.ThemedTextStyle;

/**
 * maxLines stays 0 until set; unit starts at 1, which TypedValue defines as COMPLEX_UNIT_DIP.
 */
public class TextStyleImpl extends ColorStyleImpl implements ThemedTextStyle {
    private int maxLines = 0;
    private int unit = 1;

    public int getMaxLines() {
        return maxLines;
    }

    public void setMaxLines(int maxLines) {
        // Only 1 or 2 lines are accepted; other values are logged and ignored.
        if (maxLines <= 0 || maxLines > 2) {
            Logger.warn("Unsupported maxLines");
            return;
        }
        this.maxLines = maxLines;
    }

    @Override
    public int getUnit() {
        return unit;
    }

    @Override
    public void setUnit(int unit) {
        // Only units 1 (dip) and 2 (sp) are accepted; others keep the current unit.
        if (1 != unit && 2 != unit) {
            Logger.warn("Unsupported unit");
            return;
        }
        this.unit = unit;
    }
}
