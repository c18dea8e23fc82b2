package com.android.mltcode.blecorelib.mode;

/**
 * 设备下发的结果类型
 */
public enum CallbackMode {

    /**
     * Constants are grouped by blank lines: setting results first, then data query results, then
     * device events and sport-related replies.
     */
    PERSON,//个人信息设置结果返回
    CLOCK,//闹钟设置结果返回
    LONG_SIT,//久坐设置结果返回
    NOTICE_WAYS,//信息提醒方式设置结果返回
    NOTICE_LEVEL,//信息提醒等级设置结果返回
    GESTURE,//手势识别设置结果返回
    DISPLAY_ITEMS,//显示内容排列设置结果返回
    TIME_STYLE,//时间显示设置结果返回

    SPORTS_DATA,//运动数据设置
    SLEEP_DATA,//睡眠数据设置
    HEART_RATE,//心率数据获取结果
    BLOOD_PRESSURE,//血压数据获取结果
    BLOOD_OXYGEN,//血氧数据获取结果
    BATTERY,//电量数据获取结果

    BIND_RESULT,//绑定结果
    FIND_PHONE,//查找手机
    TAKE_PHOTO,//拍照数据
    OTA_UPDATE,//OTA升级
    STEP_TARGET,//步数目标设置
    NOT_REMIND,//勿扰模式设置
    HEART_RATE_ALARM,//心率预警
    ALL_DAY_HEART_RATE,//全天心率模式设置
    MSG_SWITCH,//消息提醒开关设置
    SYSNC_STATUS,//执行同步第一步返回
    RESPONSE,//响应结果
    VERSION,//设备版本
    LIGHT_SCREEN_SWITCH,//息屏是否亮屏开关设置

    ERROR,//错误信息
    SHUTDOWN,//设备关机
    SPORT_DETAIL,//query device sport detail or do sport cmd get data
    ALL_DAY_BLOOD_PRESSURE,//all day blood pressure mode
    SPORTS_RESULT_DATA,//运动单次运动结果
    SPORTS_TEMPERATURE,//室温获取
    SPORTS_COURSE_DATA,//手表运动过程轨迹数据
    SPORTS_SYNC_STATUS,//运动下发
    MUSIC_CONTROL,//音乐状态控制
    TARGET_REMINDER,//目标提醒开关
    SPORTS_MODE_STATUS,//运动模式状态

    SPORTS_PROCESS_DATA,//运动过程数据
    SPORTS_RESULT_DATA_S02,//S02运动结果数据
    /**
     * Catch-all for device replies that match none of the constants above.
     */
    OTHER;//设备返回其他错误

}
