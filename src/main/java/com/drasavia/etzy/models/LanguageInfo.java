/*
 * Holds one language choice for a list: the name shown, the code stored in preferences and whether
 * it is the chosen row. Only the selected flag can change after construction.
 */
package com.drasavia.etzy.models;

/**
 * 语言选项：显示名称、保存的语言代码（"" 跟随系统）
 */
public class LanguageInfo {
    private String mName;
    private String mCode;
    private boolean mSelect;

    public LanguageInfo(String name, String code, boolean select) {
        mName = name;
        mCode = code;
        mSelect = select;
    }

    public String getName() {
        return mName;
    }

    public String getCode() {
        return mCode;
    }

    public boolean isSelect() {
        return mSelect;
    }

    public void setSelect(boolean select) {
        mSelect = select;
    }
}
