/*
 * Each instance() call opens the app's single private SharedPreferences file, "etzy", and each
 * method reads or writes one key in it.
 */
package com.drasavia.etzy.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的配置存储，所有键保存在同一个 SharedPreferences 文件中
 */
public class SharedPrefUtil {
    private static final String PREF_NAME = "etzy";

    private SharedPreferences mPreferences;

    private SharedPrefUtil(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPrefUtil instance(Context context) {
        return new SharedPrefUtil(context);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // apply saves to disk asynchronously, but the next get sees the new value at once.
        mPreferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
