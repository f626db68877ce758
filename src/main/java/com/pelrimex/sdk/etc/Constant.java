/*
 * Holds status codes for a card application flow: integer states for review and activation, and
 * three-character flag strings for missing upload items.
 */
package com.pelrimex.sdk.etc;

public class Constant {
    public static final int STATE_LOCK = -1;
    public static final int STATE_ASSESSING = 0;//办卡审核人脸中
    public static final int STATE_ASSESS_FAIL = 333;//审核失败
    public static final int STATE_ASSESS_SUCCESS = 666;//审核成功
    public static final int STATE_ACTIVE_SUCCESS = 999;//激活成功
    /**
     * Each digit of these strings is a flag, in the order in-car photo, out-of-car photo, vehicle
     * video, where 1 means missing, so "110" lacks both photos but has the video.
     */
    public static final String STATE_LACK_ALL_DATA= "111";//车内照片，出车照片，车辆录像,
    public static final String STATE_LACK_TWO_DATA1= "110";//缺失车内照片、出车照片
    public static final String STATE_LACK_TWO_DATA2= "011";//缺失出车照片、车辆录像,
    public static final String STATE_LACK_TWO_DATA3= "101";//缺失车内照片、车辆录像
    public static final String STATE_LACK_OUT_CAR_VIDEO= "001";//缺失车辆录像
    public static final String STATE_LACK_IN_CAR_PICTURE= "100";//缺失车内照片
    public static final String STATE_LACK_OUT_CAR_PICTURE= "010";//缺失出车照片
    public static final int STATE_LACK_DATA= 11;//信息缺失
    /**
     * A two-character string, while the neighbouring states are ints, so comparisons must use the
     * matching type.
     */
    public static final String STATE_SUBMIT= "04";//已提交待审核
    public static final int STATE_NO_SUBMIT= 5;//未申请办理

}
