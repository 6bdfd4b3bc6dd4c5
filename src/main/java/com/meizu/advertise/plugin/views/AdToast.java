/*
 * Builds a Toast with a custom view: a LinearLayout, horizontal by default, holding the icon and
 * then white text on a translucent black background. The Toast is returned unshown, so the caller
 * calls show().
 */
package com.meizu.advertise.plugin.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast that shows an icon before its text.
 */
public class AdToast {

    public static Toast makeText(Context context, CharSequence text, Drawable icon, int duration) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // ARGB: alpha 0xCC, about 80 percent opaque, over black.
        layout.setBackgroundColor(0xCC000000);
        ImageView iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        layout.addView(iconView);
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        layout.addView(textView);

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(duration);
        return toast;
    }
}
