/*
 * Lays the ad's label and a close control side by side. bind fills in the label and shows the
 * close control only for a closable ad, and a tap on it calls whatever AdCloseListener is set at
 * that moment.
 */
package com.meizu.advertise.plugin.view.element;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.meizu.advertise.plugin.api.AdCloseListener;
import com.meizu.advertise.plugin.cache.AdData;

/**
 * Holds the ad's label and, for an ad that may be closed, the close control.
 */
public class AdLabelLayout extends LinearLayout {
    private final AdLabelView labelView;
    private final AdCloseView closeView;
    private AdCloseListener closeListener;

    public AdLabelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        labelView = new AdLabelView(context);
        closeView = new AdCloseView(context);
        // Hidden until bind says the ad may be closed.
        closeView.setVisibility(GONE);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at tap time, so it may be set before or after construction;
                // a tap with none set does nothing.
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
        addView(labelView);
        addView(closeView);
    }

    public void bind(AdData adData) {
        labelView.setText(adData.getLabel());
        closeView.setVisibility(adData.isClosable() ? VISIBLE : GONE);
    }

    public void setOnCloseListener(AdCloseListener listener) {
        closeListener = listener;
    }

    public AdLabelView getLabelView() {
        return labelView;
    }

    public AdCloseView getCloseView() {
        return closeView;
    }
}
