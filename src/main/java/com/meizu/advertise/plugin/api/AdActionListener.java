/*
 * Callbacks for an ad's onClick2 event and for the ad being dismissed.
 */
package com.meizu.advertise.plugin.api;

public interface AdActionListener {

    void onClick2();
    /**
     * 广告进入消失状态
     */
    void onDismiss();
}
