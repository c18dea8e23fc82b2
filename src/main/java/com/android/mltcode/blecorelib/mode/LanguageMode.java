/*
 * Lists the languages, each with an integer code and a Chinese display name, read back through two
 * getters. The codes run from 0 to 26 in declaration order, so each constant's code equals its
 * ordinal.
 */
package com.android.mltcode.blecorelib.mode;

/**
 * 语言类型
 */
public enum LanguageMode {

    CH(0, "中文"),
    EN(1, "英文"),
    TW_HK(2, "繁体"),
    JP(3, "日文"),
    KO(4, "韩文"),
    TH(5, "泰文"),
    FR(6, "法文"),
    DE(7, "德文"),
    RU(8, "俄文"),
    AR(9, "阿拉伯文"),
    IT(10, "意大利文"),
    PO(11, "波兰文"),
    EL(12, "希腊文"),
    PT(13, "葡萄牙文"),
    TR(14, "土耳其文"),
    NL(15, "荷兰文"),
    PE(16, "波斯文"),
    IW(17, "希伯来文"),
    SPA(18, "西班牙文"),
    IN(19, "印地文"),
    VI(20, "越南文"),
    MA(21, "马来西亚文"),
    CZ(22, "捷克文"),
    SL(23, "斯洛伐克文"),
    IND(24, "印尼文"),
    MY(25, "缅甸文"),
    BU(26, "保加利亚文");

    /**
     * The integer code for a language, for example 1 for EN. Nothing in this enum maps a code back
     * to a constant.
     */
    private int code;
    private String message;

    LanguageMode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

}
