/*
 * Declares the contract for one served ad: identifiers, creative material and its sizes, tracking
 * and notice URLs, and callbacks that report user events such as click, exposure, close, download
 * start and finish, and install. Callers read the material to render the ad, then invoke the event
 * methods as the user acts on it. isExpired lets a cache discard stale entries, and toJson gives
 * the string form used for storage.
 */
package com.meizu.advertise.plugin.cache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 广告数据
 */
public interface AdData extends Serializable {
    /**
     * 获取mzid
     */
    String getMzid();

    /**
     * 获取请求id
     */
    String getRequestId();

    /**
     * 获取广告位id
     */
    String getSlotId();

    /**
     * 获取adKey
     */
    String getAdKey();

    /**
     * 获取circleBuff
     */
    String getCricleBuff();

    /**
     * 获取标题
     */
    String getTitle();

    /**
     * 获取图标url
     */
    List<String> getIconSrcs();

    /**
     * 获取大图url
     */
    List<String> getImageSrcs();

    /**
     * 获取广告标识
     */
    String getLabel();

    /**
     * 点击处理
     */
    void handleClick();

    /**
     * 是否曝光
     */
    boolean isExposed();

    /**
     * 曝光时调用
     */
    void onExposed();

    /**
     * 手动关闭时调用
     */
    void onClose();

    /**
     * 获取下载包名
     */
    String getAppPackageName();

    /**
     * 是否是首次下载
     */
    boolean isFirstDownload();

    /**
     * 下载开始时调用
     */
    void onDownloadStart();

    /**
     * 下载完成时调用
     */
    void onDownloadCompleted();

    /**
     * 安装完成时调用
     */
    void onInstallCompleted();

    /**
     * 获取图标宽
     */
    int getIconWidth();

    /**
     * 获取图标高
     */
    int getIconHeight();

    /**
     * 获取大图宽
     */
    int getImageWidth();

    /**
     * 获取大图高
     */
    int getImageHeight();

    /**
     * 获取展示通知url
     */
    Map<String, Integer> getWinNoticeUrls();

    /**
     * 获取点击url
     */
    String getClickUrl();

    /**
     * 获取点击通知url
     */
    Map<String, Integer> getClickNoticeUrls();

    /**
     * 获取图文样式
     */
    int getStyleType();

    /**
     * 是否是插屏样式
     */
    boolean isInterstitialStyle();

    /**
     * 是否是Banner样式
     */
    boolean isBannerStyle();

    /**
     * 交互形式，2 表示下载应用
     */
    int getInteractionType();

    /**
     * 广告是否已经过期
     *
     * @return 如果是返回true，否则返回false
     */
    boolean isExpired();

    /**
     * Reports whether the user may dismiss the ad by hand; onClose is the callback for that
     * dismissal.
     */
    boolean isClosable();

    /**
     * Returns the ad as a JSON string, or null in the shown implementation when serialization
     * fails; DiskAdCache stores the string only when it is not null.
     */
    String toJson();
}
