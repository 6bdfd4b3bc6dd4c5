/*
 * Wraps a bitmap so image caches can store it and hand it back.
 */
package com.meizu.advertise.plugin.image;

import android.graphics.Bitmap;

/**
 * <p>图片封装</p>
 */
public interface BitmapHolder {

    Bitmap getBitmap();
}
