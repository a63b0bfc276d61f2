package com.drasavia.etzy.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;

import org.xutils.x;

/**
 * 图片工具：读取图片、座椅头像文件
 */
public class ImageUtil {

    public static Bitmap getBitmapFromPath(String path) {
        // Returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * 座椅头像文件，与 MainActivity 的 getDevicePhoto 相同：外部缓存目录下 "地址去掉冒号.jpg"；
     * 外部存储不可用时返回 null
     */
    public static File getAvatarPath(String bleAddress) {
        // 没有 Context 传入，用 MyApplication 交给 xUtils 的 Application
        File cacheDir = x.app().getExternalCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // "AA:BB:CC:DD:EE:FF" gives "AABBCCDDEEFF.jpg". A null or empty address gives
        // "empty_address.jpg", shared by all such seats.
        String name = TextUtils.isEmpty(bleAddress) ? "empty_address" : bleAddress.replaceAll(":", "");
        return new File(cacheDir, name + ".jpg");
    }
}
