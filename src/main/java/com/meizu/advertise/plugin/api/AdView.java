package com.meizu.advertise.plugin.api;

import com.meizu.advertise.plugin.view.style.LayerFour;
import com.meizu.advertise.plugin.view.style.LayerOne;
import com.meizu.advertise.plugin.view.style.LayerThree;
import com.meizu.advertise.plugin.view.style.LayerTwo;

/**
 * 广告类型View，可获取各层样式
 */

public interface AdView extends AdViewLifecycle {

    /**
     * Applies the styles from the four layer accessors below.
     */
    void show();

    /**
     * Style layers that callers can customise before or after showing.
     */
    LayerOne getLayerOne();

    LayerTwo getLayerTwo();

    LayerThree getLayerThree();

    LayerFour getLayerFour();

}
