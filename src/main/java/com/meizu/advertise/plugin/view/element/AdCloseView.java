package com.meizu.advertise.plugin.view.element;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * The control beside the label that closes the ad.
 */
public class AdCloseView extends TextView {

    public AdCloseView(Context context) {
        super(context);
        setTextSize(10);
        setTextColor(Color.BLACK);
        // The leading space keeps the mark apart from the label text before it. Text size is in
        // sp.
        setText(" ×");
    }
}
