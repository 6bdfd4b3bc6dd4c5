/*
 * A 10 sp black TextView whose text AdLabelLayout.bind sets from the ad's label.
 */
package com.meizu.advertise.plugin.view.element;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * The ad's label, such as "广告".
 */
public class AdLabelView extends TextView {

    public AdLabelView(Context context) {
        super(context);
        setTextSize(10);
        setTextColor(Color.BLACK);
    }
}
