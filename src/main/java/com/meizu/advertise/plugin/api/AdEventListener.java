/*
 * Extends the shown callback with playback-style hooks: start, stop, pause, resume, duration and
 * title.
 */
package com.meizu.advertise.plugin.api;

/**
 * 广告的生命周期侦听接口
 */
public interface AdEventListener extends AdShowListener {

    void start();

    void stop();

    void setDuration(long duration);

    void setTitle(String title);

    void pause();

    void resume();


}
