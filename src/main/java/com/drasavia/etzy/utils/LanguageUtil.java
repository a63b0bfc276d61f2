/*
 * Reads the saved language code and applies the matching Locale to the Resources configuration of
 * the given context. An unknown or empty code falls back to the system locale, read from
 * Resources.getSystem, so an earlier change to the app's resources does not feed back into it.
 */
package com.drasavia.etzy.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.drasavia.etzy.constant.IConstant;

import java.util.Locale;

/**
 * 应用内语言切换，须在 setContentView 之前调用
 */
public class LanguageUtil {

    /**
     * 按保存的语言（"" 跟随系统，"CN" 简体中文，"TW" 繁体中文，"EN" 英文）设置 context 的资源语言
     */
    public static void initLanguage(Context context) {
        String language = SharedPrefUtil.instance(context).getString(IConstant.SP_LANGUAGE, "");
        Locale locale;
        switch (language) {
            case "CN":
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "TW":
                locale = Locale.TAIWAN;
                break;
            case "EN":
                locale = Locale.ENGLISH;
                break;
            default:
                // 跟随系统
                locale = Resources.getSystem().getConfiguration().locale;
                break;
        }
        // updateConfiguration changes this context's Resources in place. Views that are already
        // inflated keep their old text.
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
