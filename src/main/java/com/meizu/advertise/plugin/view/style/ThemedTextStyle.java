/*
 * Text style adding a max line count and a text-size unit.
 */
package com.meizu.advertise.plugin.view.style;

public interface ThemedTextStyle extends ThemedColorStyle{

    int getMaxLines();

    void setMaxLines(int maxLines);

    int getUnit();

    void setUnit(int unit);
}
