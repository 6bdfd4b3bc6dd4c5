/*
 * Contract for an ad view with custom styles: it adds show() and four layered style getters to the
 * view lifecycle. SingleAdView returns its title text, icon, image and label colour styles for
 * layers one to four, and applies them in show().
 */
package com.meizu.advertise.plugin.api;

import com.meizu.advertise.plugin.view.style.ThemedColorStyle;
import com.meizu.advertise.plugin.view.style.ThemedTextStyle;
import com.meizu.advertise.plugin.view.style.ThemedImageStyle;
import com.meizu.advertise.plugin.view.style.ThemedIconStyle;

/**
 * 广告类型View，可获取各层样式
 */

public interface AdView extends AdViewLifecycle {

    void show();

    ThemedTextStyle getLayerOne();

    ThemedIconStyle getLayerTwo();

    ThemedImageStyle getLayerThree();

    ThemedColorStyle getLayerFour();

}
