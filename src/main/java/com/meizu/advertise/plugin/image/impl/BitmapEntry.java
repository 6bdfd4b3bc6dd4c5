/*
 * Stores a bitmap together with a timestamp as the holder the image cache keeps; only the bitmap
 * is read back, through getBitmap.
 */
package com.meizu.advertise.plugin.image.impl;

import android.graphics.Bitmap;

import com.meizu.advertise.plugin.image.BitmapHolder;

/**
 * <p>Bitmap 实体类</p>
 */
public class BitmapEntry implements BitmapHolder {

    private Bitmap bitmap;
    private long timestamp;

    public BitmapEntry(Bitmap bitmap, long timestamp) {
        this.bitmap = bitmap;
        this.timestamp = timestamp;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }
}
