/*
 * Attach, detach, resume and pause hooks, plus the width and height of the ad view.
 */
package com.meizu.advertise.plugin.api;

/**
 * 定义View的生命周期
 */

public interface AdViewLifecycle {

    void onAttach();

    void onDetach();

    void onResume();

    void onPause();

    int getWidth();

    int getHeight();

}
