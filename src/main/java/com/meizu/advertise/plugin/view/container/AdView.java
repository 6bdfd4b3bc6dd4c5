/*
 * Contract for an ad view container that attaches to a parent ViewGroup, binds AdData, takes a
 * close listener, and exposes its label and close elements.
 */
package com.meizu.advertise.plugin.view.container;

import android.content.Context;
import android.view.ViewGroup;

import com.meizu.advertise.plugin.api.AdCloseListener;
import com.meizu.advertise.plugin.cache.AdData;
import com.meizu.advertise.plugin.view.element.AdCloseView;
import com.meizu.advertise.plugin.view.element.AdLabelView;

public interface AdView {

    void attachTo(Context context, ViewGroup container);

    void bindData(AdData adData);

    void setListener(AdCloseListener listener);

    AdLabelView getLabelView();

    AdCloseView getCloseView();

}
