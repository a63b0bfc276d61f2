/*
 * Two small converters: one turns hex text into a byte array, and one parses an int with a
 * fallback.
 */
package com.drasavia.etzy.utils;

import android.util.Log;

/**
 * 字符串解析
 */
public class ParseUtil {

    //将String转换成16进制byte数组
    public static byte[] getHexBytes(String message) {
        // Takes two characters per byte and ignores a trailing odd character. "0AFF" gives {10,
        // -1}, because 0xFF becomes -1 as a byte. A non-hex pair throws NumberFormatException.
        int len = message.length() / 2;
        char[] chars = message.toCharArray();
        String[] hexStr = new String[len];
        byte[] bytes = new byte[len];
        for (int i = 0, j = 0; j < len; i += 2, j++) {
            hexStr[j] = "" + chars[i] + chars[i + 1];
            bytes[j] = (byte) Integer.parseInt(hexStr[j], 16);
        }
        Log.i("发送的蓝牙指令16进制", "" + bytes);
        return bytes;
    }

    /**
     * 解析整数，不是数字（包括空串）时返回 def
     */
    public static int parseInt(String value, int def) {
        try {
            // A null value also falls to the default, because Integer.parseInt throws
            // NumberFormatException for null.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
