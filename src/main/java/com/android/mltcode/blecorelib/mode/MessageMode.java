package com.android.mltcode.blecorelib.mode;

/**
 * 消息推送类型; the ordinal is the type byte of a notification frame and the bit position of the
 * message switch mask (16 bits, so at most 16 types).
 */
public enum MessageMode {
    CALL,//来电
    SMS,//短信
    WECHAT,//微信
    QQ,//QQ
    FACEBOOK,
    TWITTER,
    WHATSAPP,
    LINE,
    SKYPE,
    INSTAGRAM,
    LINKEDIN,
    MESSENGER,
    EMAIL,//邮件
    OTHER//其他
}
