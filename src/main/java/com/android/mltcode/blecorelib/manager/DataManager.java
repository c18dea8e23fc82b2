/*
 * Builds the byte payloads for commands to a band device. Each static method turns its arguments
 * into one packet, or a list of packets, by calling the single shared BandD3Pack instance. Most
 * methods take an isV2 flag and pass it to the packer unchanged. Several setters check their input
 * first; on a bad value they log through DebugLogger and return null, so callers must handle a
 * null result. Enum arguments are mostly sent as ordinals, so reordering the constants of those
 * enums changes the bytes produced.
 */
package com.android.mltcode.blecorelib.manager;

import com.android.mltcode.blecorelib.bean.Alarm;
import com.android.mltcode.blecorelib.bean.ContactBean;
import com.android.mltcode.blecorelib.bean.DisplayItem;
import com.android.mltcode.blecorelib.bean.Longsit;
import com.android.mltcode.blecorelib.bean.MsgSwith;
import com.android.mltcode.blecorelib.bean.MusicInfo;
import com.android.mltcode.blecorelib.bean.NotRemind;
import com.android.mltcode.blecorelib.bean.Person;
import com.android.mltcode.blecorelib.bean.TimeStyleItem;
import com.android.mltcode.blecorelib.bean.WeatherBean;
import com.android.mltcode.blecorelib.bean.WeatherInfoBean;
import com.android.mltcode.blecorelib.encode.BandD3Pack;
import com.android.mltcode.blecorelib.mode.LanguageMode;
import com.android.mltcode.blecorelib.mode.MessageMode;
import com.android.mltcode.blecorelib.mode.NoticeLevelMode;
import com.android.mltcode.blecorelib.mode.ResetMode;
import com.android.mltcode.blecorelib.mode.ResultMode;
import com.android.mltcode.blecorelib.mode.SportsMode;
import com.android.mltcode.blecorelib.mode.SportsState;
import com.android.mltcode.blecorelib.mode.SwithMode;
import com.android.mltcode.blecorelib.mode.SyncDataMode;
import com.android.mltcode.blecorelib.mode.TakePhotoMode;
import com.android.mltcode.blecorelib.utils.ContextUtil;
import com.android.mltcode.blecorelib.utils.DebugLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class DataManager {

    /**
     * Created once when the class loads and used by every method below, so all calls go through
     * the same packer instance.
     */
    private static BandD3Pack packTool = new BandD3Pack();

    /*****************************基础数据实时数据同步********************************/

        public static byte[] getCombinationDataBytes(int type,boolean isV2){
            // The caller's type code is narrowed to a byte. Values above 127 wrap to negative, for
            // example 0x80 becomes -128, while keeping the same bit pattern.
            return packTool.packCmd41((byte)type,isV2);
        }

        /**
         * 获取01运动实时数据，02睡眠实时数据，07所有实时数据，04心率实时数据
         */
        public static byte[] getSportBytes(boolean isV2){
            // The fixed-type helpers below make the same packCmd41 call with preset codes 1, 2, 4,
            // 7 and 0x40. For example, getCombinationDataBytes(1, v) makes the same call as
            // getSportBytes(v).
            return packTool.packCmd41((byte)1,isV2);
        }
        public static byte[] getSleepBytes(boolean isV2){
            return packTool.packCmd41((byte)2,isV2);
        }
        public static byte[] getBatteryBytes(int type,boolean isV2){
            // Works exactly like getCombinationDataBytes: the caller chooses the type code, and
            // none is fixed here.
            return packTool.packCmd41((byte)type,isV2);
        }
        public static byte[] getHeartrateBytes(boolean isV2){
            return packTool.packCmd41((byte)4,isV2);
        }
        public static byte[] getAllDataBytes(boolean isV2){
            return packTool.packCmd41((byte)7,isV2);
        }
        public static byte[] getVersionBytes(boolean isV2){
            // 0x40 is 64, which fits in a signed byte, so the cast keeps the value.
            return packTool.packCmd41((byte) 0x40,isV2);
        }

    /******************************绑定设备*******************************/

    public static byte[] getBindDeviceBytes(String address, String devName, boolean isV2){
        // The address and device name are handed over unchanged, with no null or format check
        // here.
        return packTool.packDeviceAddress(address,devName,isV2);
    }

    /**
     * 解绑设备
     */
    public static byte[] getUnBindDeviceBytes(boolean clearData, boolean isV2){
        // clearData is forwarded as given, and the packer builds the packet from it together with
        // isV2.
        return packTool.packCmd98Or167(clearData,isV2);
    }


    /****************************Display**********************************/

    /**
     * 获取当前显示条目
     */
    public static byte[] getReadDisplayBytes(boolean isV2) {
        // Read counterpart of getDisplayBytes. It takes no argument besides isV2.
        return packTool.requestCmd12(isV2);
    }

    /**
     * 发送顺序 和是否使能
     */
    public static byte[] getDisplayBytes(List<DisplayItem> items, boolean isV2) {
        // 要把传进来的list排序一下
        Collections.sort(items, new Comparator<DisplayItem>() {
            @Override
            public int compare(DisplayItem one, DisplayItem two) {
                // Orders items by the declaration order of their display mode, so list position
                // follows mode order. The bit for each item below is its list position. That
                // position equals the mode's ordinal only if the list holds each mode once,
                // starting from the first. Sorting in place means the caller's list must be
                // mutable and is reordered.
                return one.getDisplayMode().ordinal() - two.getDisplayMode().ordinal();
            }
        });
        // 按显示模式顺序把每个条目的使能状态组成位掩码
        short enableMask = 0;
        // Bit i carries the enabled ordinal of the i-th item. For example, three items with
        // enabled ordinals 1, 0, 1 give 0b101 = 5. The compound OR narrows back to short, so only
        // the first 16 positions survive, and each item holds one bit only while its ordinal is 0
        // or 1.
        for (int shift = 0; shift < items.size(); shift++) {
            enableMask |= (items.get(shift).getEnabled().ordinal() & 0xff) << shift;
        }
        // The mask is built before filtering, so hidden items still contribute their enable bit.
        // Removing them afterwards drops them only from the layout list. Removal goes through the
        // iterator to avoid ConcurrentModificationException, and it shrinks the caller's list.
        Iterator<DisplayItem> iter = items.iterator();
        while (iter.hasNext()) {
            DisplayItem item = iter.next();
            if (!item.isDisplay()){
                iter.remove();
            }
        }
        // 要把传进来的list按前端排版排序一下
        Collections.sort(items, new Comparator<DisplayItem>() {
            @Override
            public int compare(DisplayItem one, DisplayItem two) {
                // Re-sorts the remaining items by ascending index to give the screen layout order.
                // Collections.sort is stable, so items with equal index keep their mode order from
                // the first sort.
                return one.getIndex() - two.getIndex();
            }
        });

        // The packer receives the mode-ordered enable mask and the display-only list in index
        // order.
        return packTool.packDisplayItems(enableMask, items, isV2);
    }

    /**
     * 获取亮屏开关
     */
    public static byte[] getReadBrightScreenSwithBytes(boolean isV2) {
        // Read counterpart of getBrightScreenSwithBytes, which writes the same setting through
        // packCmd16Value.
        return packTool.requestCmd16(isV2);
    }

    /*****************************消息推送************************************/

    public static byte[] getMessagePushSwitchBytes(List<MsgSwith> msgSwiths, boolean isV2) {

        // No checks are made here, and the switch list goes to the packer as given.
        return packTool.packMsgSwitches(msgSwiths,isV2);
    }

    /**
     * 获取消息推送开关状态
     */
    public static byte[] getMsgSwitchStateBytes(boolean isV2) {
        // Read counterpart of getMessagePushSwitchBytes.
        return packTool.requestCmd64(isV2);
    }

    /****************************时间格式设置*************************************/

    public static byte[] getHourFormatBytes(boolean formatH24, boolean isV2) {
        // formatH24 is forwarded as a plain boolean flag.
        return packTool.packCmd21Flag(formatH24,isV2);
    }

    /*************************切换蓝牙设置语言********************************/

    public static byte[] getLanguageBytes(LanguageMode languageMode, boolean isV2) {
        // The language's own code is sent, not its ordinal, narrowed to a byte.
        return packTool.packCmd22((byte)languageMode.getCode(),isV2);
    }

    /*************************时间显示********************************/

    /**
     * 设置时间样式
     */
    public static byte[] getTimePageBytes(List<TimeStyleItem> items, boolean isV2) {

        // The style list is forwarded unchanged, and the read side is getReadTimePageBytes.
        return packTool.packTimeStyles(items,isV2);
    }

    /**
     * 获取当前时间样式
     */
    public static byte[] getReadTimePageBytes(boolean isV2) {
        return packTool.requestCmd13(isV2);
    }

    /*************************心率********************************/

    /**
     * 设置心率报警
     */
    public static byte[] getHeartRateAlarmBytes(SwithMode mode, int bpm, boolean isV2) {

        // The switch goes as its ordinal together with the bpm value. bpm is not range-checked
        // here, unlike the all-day interval below.
        return packTool.packCmd10Pair(mode.ordinal(), bpm,isV2);
    }

    /**
     * 获取心率报警设置
     */
    public static byte[] getReadHeartRateAlarmBytes(boolean isV2) {
        // Read counterpart of getHeartRateAlarmBytes.
        return packTool.requestCmd10(isV2);
    }

    /**
     * 设置全天心率检测间隔，最大127
     */
    public static byte[] getHeartRateAllDayBytes(SwithMode mode, int delay, boolean isV2) {
        // Zero or negative intervals are rejected with a logged error and a null result.
        if (delay <= 0){
            DebugLogger.e("DataManager","value <= 0 ");
            return null;
        }
        // Values above 127 are clamped rather than rejected, for example 200 becomes 127, so any
        // accepted interval fits a signed byte.
        if (delay > Byte.MAX_VALUE){
            delay = Byte.MAX_VALUE;
        }
        return packTool.packCmd11Value(mode.ordinal(),delay,isV2);
    }

    /**
     * 获取心率检测时间与开关
     */
    public static byte[] getReadHeartRateAllDayBytes(boolean isV2) {
        // Read counterpart of getHeartRateAllDayBytes.
        return packTool.requestCmd11(isV2);
    }

    /**************************运动APP消息*******************************/

    /**
     * 发送运动数据给手环显示
     * @param mode 运动状态
     * @param step 步数
     * @param kcal 卡路里
     * @param distance 距离
     * @param avgHeartRate 心率
     */
    public static byte[] getSportProcessDataBytes(SwithMode mode, int step , int kcal , int distance , int avgHeartRate){
        // Unlike most builders this one takes no isV2 flag, and all four counters go to the packer
        // without validation.
        return packTool.packSwitchEmpty24(mode, step, kcal, distance, avgHeartRate);
    }

    /**
     * 设置运动状态
     */
    public static byte[] getWriteSportsStateBytes(SportsMode mode, SportsState state) {
        // Takes no isV2 flag. The mode and state enums are handed to the packer as objects, not
        // ordinals.
        return packTool.packSportsState(mode, state);
    }

    /*************************待机表盘****************************/

    public static byte[] getBrightScreenSwithBytes(SwithMode mode, boolean isV2) {
        // Only the switch ordinal is sent.
        return packTool.packCmd16Value(mode.ordinal(), isV2);
    }

    /*****************************时间同步**************************/

    /**
     * 写入系统时间
     */
    public static byte[] getWriteSysTimeBytes(boolean isV2) {
        // No time value is passed in, so the time written is whatever the packer supplies.
        return packTool.packCurrentTime(isV2);
    }

    /**
     * Overload of the SyncDataMode version below. Here the first value of the pair is fixed at 0
     * and seconds is the second.
     */
    public static byte[] getSyncRealdateBytes(int seconds, boolean isV2) {

        return packTool.packPairValue( 0, seconds,isV2);
    }

    /*******************************抬腕翻转*********************************/

    public static byte[] getWristBytes(SwithMode mode, SwithMode vip, boolean isV2) {
        // Both switches are sent as enum ordinals, mode first and then vip.
        return packTool.packToggleCmd8(mode.ordinal(), vip.ordinal(),isV2);
    }

    /**
     * 获取抬腕翻转开关
     */
    public static byte[] getReadWristBytes(boolean isV2) {
        // Read counterpart of getWristBytes.
        return packTool.requestCmd8(isV2);
    }

    /********************************目标提醒********************************/

    /**
     * 获取目标开关
     */
    public static byte[] getTargetSwitchBytes(boolean isV2) {
        // Read counterpart of setTargetSwitchBytes, which writes through packCmd85.
        return packTool.requestCmd85(isV2);
    }

    /*******************************设置目标开关********************************/

    /**
     * 设置目标开关
     */
    public static byte[] setTargetSwitchBytes(byte enable,boolean isV2) {
        // enable is forwarded as a raw byte, so its value is entirely up to the caller.
        return packTool.packCmd85(enable,isV2);
    }

    /*******************************设置运动目标********************************/

    /**
     * 发送运动步数目标
     */
    public static byte[] getWriteSportTargetBytes(int target, boolean isV2) {
        // Non-positive step targets are refused with null, and there is no upper bound here.
        if (target <= 0){
            DebugLogger.e("DataManager","target <= 0");
            return null;
        }

       return packTool.packCmd1Empty(target,isV2);
    }

    /**
     * 获取运动步数目标
     */
    public static byte[] getReadSportTargetBytes(boolean isV2) {
         // Read counterpart of getWriteSportTargetBytes.
         return packTool.requestCmd1(isV2);
    }


    /*******************************个人信息********************************/

    /**
     * 设置个人信息
     */
    public static byte[] getWritePersonInfoBytes(Person person , boolean isV2) {

        // Checks run in order (null, age, height, walk unit, weight) and stop at the first
        // failure, each logging and returning null. Sex is not range-checked.
        if(person == null){
            DebugLogger.e("DataManager","persion == null");
            return null;

        } else if (person.getAge() <= 0){
            DebugLogger.e("DataManager","age <= 0");
            return null;

        } else if(person.getHeight() <= 0){
            DebugLogger.e("DataManager","hegiht <= 0");
            return null;

        } else if(person.getWalkUnit() <= 0){
            DebugLogger.e("DataManager","walkUnit <= 0");
            return null;

        } else if(person.getWeight() <= 0){
            DebugLogger.e("DataManager","weight <= 0");
            return null;

        } else {
            // Arguments go in the order sex ordinal, age, walk unit, height, weight, which differs
            // from the order of the checks above.
            return packTool.packPersonInfo(person.getSex().ordinal(), person.getAge(), person.getWalkUnit(),
                    person.getHeight(), person.getWeight(),isV2);
        }

    }

    /**
     * 获取个人信息
     */
    public static byte[] getReadPersonInfoBytes(boolean isV2) {
        // Read counterpart of getWritePersonInfoBytes.
        return packTool.requestCmd0(isV2);
    }

    /**************************体检测量**********************************************/

    /**
     * 血压开关
     */
    public static byte[] getCheckBloodPressureBytes(SwithMode mode,boolean isV2) {
        // The device family picks the packet. When ContextUtil.isSectorS02() is true, the type
        // code goes to packSwitchMode45 as a byte; otherwise it goes to packSwitchMode42 as an
        // int. Blood pressure uses type 2 on both paths.
        if (ContextUtil.isSectorS02()){
            return packTool.packSwitchMode45((byte)2,mode,isV2);
        }else{
            return packTool.packSwitchMode42(2,mode,isV2);
        }
    }

    /**
     * 心率开关
     */
    public static byte[] getCheckHeartRateBytes(SwithMode mode,boolean isV2) {
        if (ContextUtil.isSectorS02()){
            // Heart rate uses type 1 on both paths.
            return packTool.packSwitchMode45((byte)1,mode,isV2);
        }else{
            return packTool.packSwitchMode42(1,mode,isV2);
        }

    }

    /**
     * 血氧开关
     */
    public static byte[] getCheckBloodOxygenBytes(SwithMode mode,boolean isV2) {
        if (ContextUtil.isSectorS02()){
            // Blood oxygen uses type 4 on both paths.
            return packTool.packSwitchMode45((byte)4,mode,isV2);
        }else{
            return packTool.packSwitchMode42(4,mode,isV2);
        }
    }

    /**************************饮水提醒*********************************************/

    /**
     * 设置饮水提醒
     */
    public static byte[] getDrinkWaterBytes(SwithMode mode,boolean isV2) {
        // Only the switch is sent, with no interval or time window.
        return packTool.packSwitchMode20(mode,isV2);
    }



    /*****************************找手环***************************************/

    /**
     * @Description 找手环
     */
    public static byte[] getFindDeviceBytes(boolean isV2) {
        // Takes no payload beyond isV2.
        return packTool.packCmd128(isV2);
    }

    /*****************************振动强度***************************************/

    /**
     * @Description 设置震动强度
     */
    public static byte[] getVibratLevelBytes(NoticeLevelMode mode, boolean isV2) {
        // The notice level is sent as its ordinal.
        return packTool.packCmd7Value(mode.ordinal(),isV2);
    }

    /**
     * @Description 获取震动强度
     */
    public static byte[] getReadVibratBytes(boolean isV2) {
        // Reads through requestCmd6, while the level itself is written through packCmd7Value.
        return packTool.requestCmd6(isV2);
    }

    /****************************振动开关*****************************/

    /**
     * @Description 振动开关设置指令
     */
    public static byte[] getVibratBytes(SwithMode first, SwithMode second, boolean isV2) {
        // Two independent switch ordinals, sent in argument order.
        return packTool.packToggleCmd6(first.ordinal(), second.ordinal(),isV2);
    }

    /**
     * @Description 读取闹钟信息（含震动设置）
     */
    public static byte[] getReadAlarmInfoSetVibrationBytes(boolean isV2) {
        // Read request with no payload besides isV2.
        return packTool.requestCmd15(isV2);
    }

    /****************************重置恢复*****************************/


        /**
         * 【重置恢复】
         */
        public static byte[] getResetFactoryBytes(ResetMode mode,boolean isV2) {
            // The reset mode's ordinal is the only value sent.
            return packTool.packCmd9Value(mode.ordinal(),isV2);
        }

        /*****************************OTA********************************/

        /**
         * 进入DFU模式
         */
        public static byte[] getDfuModeBytes(boolean isV2) {
            // Takes no payload beyond isV2.
            return packTool.requestCmdNeg64(isV2);
        }

        /**
         * 取消OTA升级
         */
        public static byte[] getCancelOtaBytes(boolean isV2) {
            // Takes no payload beyond isV2, so it can be sent at any point to stop an update.
            return packTool.requestCmdNeg60(isV2);
        }

    /****************************提醒*****************************/


        /**
         * 写入应答
         */
        public static byte[] getWriteResponseBytes(byte command, ResultMode mode) {
            // Always packed with a fixed false flag instead of a caller-supplied isV2. The result
            // ordinal is narrowed to a byte and paired with the command being answered.
            return packTool.packCmdFF(command,(byte)mode.ordinal(),false);
        }


        /**
         * 同步运动结果数据
         */
        public static byte[] getSyncSportResultDataBytes(int calorie,boolean isV2) {
            // The calorie value is forwarded without checks.
            return packTool.packCmd45Value(calorie,isV2);
        }

        /**
         * 获取运动结果数据
         */
        public static byte[] getSportResultDataBytes(int calorie) {
            // Takes no isV2 flag, and the calorie argument goes straight to the request.
            return packTool.requestCmd49(calorie);
        }

        /**
         * 设置日常数据同步
         */
        public static byte[] getSyncRealdateBytes(SyncDataMode mode, boolean isV2) {
            // Starts from the mode's ordinal and overrides two cases: ALL becomes 0xFF and
            // SPORT_DETAIL becomes 0x08. Every other mode is sent as its ordinal, so the third
            // constant sends 2.
            int dataType = mode.ordinal();
            if (mode == SyncDataMode.ALL){
                dataType = 0xFF ;
            }else if (mode == SyncDataMode.SPORT_DETAIL){
                dataType = 0x08 ;
            }
            return packTool.packCmd32Value(dataType,isV2);
        }

        /**
         * 获取血压开关
         */
        public static byte[] getReadBloodPressureAllDayBytes(boolean isV2) {
            // Read counterpart of getBloodPressureAllDayBytes.
            return packTool.requestCmd18(isV2);
        }

        /**
         * 设置间隔多久再次获取血压
         */
        public static byte[] getBloodPressureAllDayBytes(SwithMode mode, int delay, boolean isV2) {
            // Same non-positive guard as the heart-rate interval, but no upper clamp is applied,
            // so large delays pass through.
            if (delay <= 0){
                DebugLogger.e("DataManager","value <= 0 ");
                return null;
            }
            return  packTool.packCmd18Empty(mode.ordinal(),delay,isV2);
        }

        /**
         * 获取血氧
         */
        public static byte[] getReadBloodOxygenAllDayBytes(boolean isV2) {
            // Read counterpart of getBloodOxygenAllDayBytes.
            return packTool.requestCmd7(isV2);
        }

        /**
         * 设置间隔多久再次获取血氧
         */
        public static byte[] getBloodOxygenAllDayBytes(SwithMode mode, int delay, boolean isV2) {
            // Rejects zero or negative delays with null, and applies no upper clamp.
            if (delay <= 0){
                DebugLogger.e("DataManager","value <= 0 ");
                return null;
            }
            return packTool.packCmd7Empty(mode.ordinal(),delay,isV2);

        }

        public static byte[] getWatchfaceBytes(byte typeState, byte watchface, byte resolutionRatio, byte[] data) {
            // All four values go to the packer as given, with no check on the data array here.
            return packTool.packCmd25Bytes(typeState,watchface,resolutionRatio,data);
        }

        public static byte[] getBloodPressureAllDayBytesForS02(SwithMode mode, int delay, boolean isV2) {
            // S02 variant of the blood pressure interval, built with packCmd25Pair, with the same
            // non-positive guard.
            if (delay <= 0){
                DebugLogger.e("DataManager","value <= 0 ");
                return null;
            }
            return packTool.packCmd25Pair(mode.ordinal(),delay,isV2);

        }

        public static byte[] getReadBloodPressureAllDayBytesForS02(boolean isV2) {
            // Read counterpart of getBloodPressureAllDayBytesForS02.
            return packTool.requestCmd25(isV2);
        }

        public static byte[] setMotorFrequencyBytes(byte type, byte sendType, byte sendCount, boolean isV2) {
            // The three bytes are forwarded without range checks.
            return packTool.packCmd135Bytes(type,sendType,sendCount,isV2);
        }


        /********************************** 天气********************************/

        /**
         * 设置天气信息
         */
        public static ArrayList<byte[]> getWeatherBytes(boolean isC, List<WeatherInfoBean> weatherInfos, boolean isV2) {
            // Returns a list of packets rather than one array. isC is forwarded unchanged.
            return packTool.packWeatherInfo(isC,weatherInfos,isV2);
        }

        /**
         * 多天天气
         */
        public static ArrayList<byte[]> getWeatherBytesForSector(String location, int city, int updateTime, List<WeatherBean> weathers) {
            // Takes no isV2 flag. The location, city code and update time are forwarded along with
            // the forecast list.
            return packTool.packWeatherForecast(location,city,updateTime,weathers);
        }


        /**
         * 拍照
         */
        public static byte[] getWriteTakePhotoStateBytes(TakePhotoMode mode, boolean isV2) {
            // The photo mode ordinal is narrowed to a byte.
            return packTool.packCmd129((byte)mode.ordinal(),isV2);
        }


        /**
         * 获取长坐提醒
         */
        public static byte[] getReadLongsitBytes(boolean isV2) {
            // Read counterpart of getSettingLongsitBytes.
            return packTool.requestCmd4(isV2);
        }

        /**
         * 设置长坐提醒
         */
        public static byte[] getSettingLongsitBytes(Longsit longsit, boolean isV2) {

            // Validation order is null, start hour, end hour, start minute, end minute, duration,
            // then each repeat byte. Hours must be 0 to 23 and minutes 0 to 59, so a startHour of
            // 24 is rejected. No ordering between start and end is checked.
            if (longsit == null){
                DebugLogger.e("DataManager","longsit == null");
                return null;

            }else if(longsit.getStartHour() < 0 || longsit.getStartHour() > 23){
                DebugLogger.e("DataManager","startHour < 0 || startHour > 23 ");
                return null;

            }else if(longsit.getEndHour() < 0 || longsit.getEndHour() > 23){
                DebugLogger.e("DataManager","endHour < 0 || endHour > 23 ");
                return null;

            }else if(longsit.getStartMin() < 0 || longsit.getStartMin() > 59){
                DebugLogger.e("DataManager","startMinute < 0 || startMinute > 59 ");
                return null;

            }else if(longsit.getEndMin() < 0 || longsit.getEndMin() > 59){
                DebugLogger.e("DataManager","endMinute < 0 || endMinute > 59 ");
                return null;

            }else if(longsit.getDuration() <= 0){
                DebugLogger.e("DataManager","duration <= 0 ");
                return null;

            }else {
                // Every repeat entry must be exactly 0 or 1, and a single 2 rejects the whole
                // setting. An empty repeat array passes.
                for (byte b :longsit.getRepeat()) {
                    if (b != 0 &&  b!= 1){
                        DebugLogger.e("DataManager","repeat must be 0 or 1 ");
                        return null;
                    }
                }
                return packTool.packLongsit(longsit,isV2);
            }
        }

        /**
         * 免打扰
         */
        public static byte[] getReadNotremindBytes(boolean isV2) {
            // Read counterpart of getNotremindBytes.
            return packTool.requestCmd5(isV2);
        }

        /**
         * 设置免打扰
         */
        public static byte[] getNotremindBytes(NotRemind notRemind, boolean isV2) {
            // Same hour and minute range checks as the long-sit setter, but with no duration or
            // repeat checks.
            if(notRemind == null){
                DebugLogger.e("DataManager","NotRemind == null");
                return null;

            } else if(notRemind.getStartHour() < 0 || notRemind.getStartHour() > 23){
                DebugLogger.e("DataManager","startHour < 0 || startHour > 23 ");
                return null;

            }else if(notRemind.getEndHour() < 0 || notRemind.getEndHour() > 23){
                DebugLogger.e("DataManager","endHour < 0 || endHour > 23 ");
                return null;

            }else if(notRemind.getStartMin() < 0 || notRemind.getStartMin() > 59){
                DebugLogger.e("DataManager","startMinute < 0 || startMinute > 59 ");
                return null;

            }else if(notRemind.getEndMin() < 0 || notRemind.getEndMin() > 59){
                DebugLogger.e("DataManager","endMinute < 0 || endMinute > 59 ");
                return null;

            }

            // Reached only when all four time fields are in range.
            return packTool.packNotRemind(notRemind,isV2);


        }

        /*******************************闹钟提醒******************************************************/

        public static byte[] getReadAlarmInfoBytes(boolean isV2) {
            // Read counterpart of the alarm writers below.
            return packTool.requestCmd3(isV2);
        }

        /**
         * 闹钟开关
         */
        public static ArrayList<byte[]> getWriteAlarmInfoBytes(List<Alarm> alarms, boolean isV2) {
            // Unlike the vibration variant below, alarms are forwarded without any checks.
            return  packTool.packAlarms(alarms,isV2);
        }

        /**
         * 闹钟提醒(震动时间)
         */
        public static ArrayList<byte[]> getWriteAlarmInfoSetVibrationBytes(List<Alarm> alarms, boolean isV2) {
            // 震动时间限制 1~20

            if (alarms != null && alarms.size() > 0) {
                // Alarms are checked in turn, and the first invalid one makes the whole call
                // return null. Earlier alarms already clamped stay modified.
                for (Alarm alarm : alarms) {
                    if(alarm.getHour() < 0 || alarm.getHour() > 23){
                        DebugLogger.e("DataManager","hour < 0 || hour > 23 ");
                        return null;
                    }else if(alarm.getMunite() < 0 || alarm.getMunite() > 59){
                        DebugLogger.e("DataManager","minute < 0 || minute > 59 ");
                        return null;
                    }else if(alarm.getVibrationTime() <= 0 ){
                        DebugLogger.e("DataManager","vibrationTime <= 0");
                        return null;
                    }else {
                        // Vibration times above 20 are clamped in place on the caller's Alarm, so
                        // 30 becomes 20. Zero or less is rejected, so sent values fall in 1 to 20.
                        if(alarm.getVibrationTime() > 20){
                            alarm.setVibrationTime((byte)20);
                        }
                        for (byte b :alarm.getRepeat()) {
                            if (b != 0 &&  b!= 1){
                                DebugLogger.e("DataManager","repeat must be 0 or 1 ");
                                return null;
                            }
                        }

                    }
                }

            } else {
                // A null or empty list only logs an error and still falls through to packAlarmList
                // with that same list.
                DebugLogger.e("DataManager","List<Arlam> is empty");
            }

            // Reached only when every alarm passed its checks, or when the list was null or empty.
            return packTool.packAlarmList(alarms,isV2);
        }

    /*******************************消息提醒******************************************************/

    /**
     * 消息推送需要使用到MessageMode
     *
     */
    public static ArrayList<byte[]> getNotifycationBytes(MessageMode phoneType, byte length, byte shortNum, byte repeat, byte reject, byte vibrate, byte rhythm, String name, String description, String title, boolean isV2) {
        // Full notification builder: the message type goes in as its ordinal, followed by the
        // display and vibration bytes and the three text fields.
        return packTool.packAcked(phoneType.ordinal(),length,shortNum,repeat,reject,vibrate,rhythm,name,description,title,isV2);
    }

    /**
     * 制作手环提醒消息推送
     *
     */
    public static ArrayList<byte[]> getNotifycationBytes(MessageMode phoneType, String message, boolean isV2) {
        // This overload sends the MessageMode ordinal, while the byte overload below sends the
        // caller's raw type. Both go through packTextCmd65.
        return packTool.packTextCmd65(phoneType.ordinal(),message,isV2);
    }

    /**
     * 按类型制作手环提醒消息推送
     */
    public static ArrayList<byte[]> getNotifycationBytes(byte type, String message, boolean isV2) {
        return packTool.packTextCmd65(type,message,isV2);
    }

    /**
     * 制作消息推送数据
     */
    public static ArrayList<byte[]> getNotifycationByXYYBytes(int appType,byte reject, byte repeat, byte length, byte shortNum,byte vibrate,byte rhythm, String name, String description, String title,boolean isV2) {
        // Takes appType as an int and passes reject and repeat before length and shortNum. This
        // order differs from the first getNotifycationBytes overload, so callers must follow this
        // signature.
        return packTool.packUnacked(appType,reject,repeat,length,shortNum,vibrate,rhythm,name,description,title,isV2);
    }

    /**
     * 制作扩展消息推送数据
     */
    public static ArrayList<byte[]> getNotificationExpandBytes(String messageContent, boolean isV2) {
        // Extended text is always packed with type 0.
        return packTool.packTextCmd66(0,messageContent,isV2);
    }

    /*******************************测试指令******************************************************/

    /**
     * 测试指令
     */
    public static byte[] getTestCommandBytes(byte command, byte[] bytes) {
        // Wraps any command byte and body with a fixed false flag, giving a single packet.
        return packTool.packCmdRaw(command,bytes,false);
    }

    /**
     * 写入指令(返回多条数据)
     */
    public static ArrayList<byte[]> getWriteListBytes(byte command,byte[] bytes) {
        // Same inputs as getTestCommandBytes, but the result is a list of packets instead of one
        // array.
        return packTool.packAuto(command,bytes,false);
    }

    /*******************发送联系人**************************************************/


    /**
     * 发送联系人
     */
    public static List<List<byte[]>> getContactBytes(List<ContactBean> contacts) {
        // Returns a nested list of packets and takes no isV2 flag.
        return   packTool.packContacts(contacts);
    }

    /*****************************发送音乐信息********************************/

    /**
     * @Description 发送音乐信息
     */

    public static ArrayList<byte[]> getMusicBytes(MusicInfo musicInfo, boolean isV2) {
        // The music info object is forwarded unchanged, and the result is a list of packets.
        return  packTool.packMusicInfo(musicInfo,isV2);
    }

}
