/*
 * Holds one initialization's settings and the data fetched from the server: auth info, three
 * age-bracket rules and an estimated server clock. Every data setter counts one arrival, and the
 * fourth arrival fires the ready callback. getUserAgeRange combines the auth birthday with the
 * server clock to pick one of the age constants.
 */
package com.lorlabex.userverify;

import android.os.SystemClock;

import com.lorlabex.tools.NumberUtil;
import com.lorlabex.userverify.user.AuthInfo;
import com.lorlabex.userverify.user.GameRule;
import com.lorlabex.userverify.user.UserInfo;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class KGConfig {
    /*18周岁以上 */
    public static final int AGE_18_UP = 0;
    /* 16 - 18周岁 */
    public static final int AGE_16_18 = 1;
    /* 8 - 16周岁 */
    public static final int AGE_8_16 = 2;
    /* 0 - 8周岁 */
    public static final int AGE_0_8 = 3;
    /* 无认证*/
    public static final int NO_AUTH = 4;


    public final String sdkVersion = "1.0";
    public final UserInfo userInfo = new UserInfo();
    public String baseUrl;

    /* 从服务器获取的实名信息*/
    private final AuthInfo authInfo = new AuthInfo();
    /* 从服务器获取的0-8周岁 防沉迷规则*/
    private final GameRule rule_0_8 = new GameRule();
    /* 从服务器获取的8-16周岁 防沉迷规则*/
    private final GameRule rule_8_16 = new GameRule();
    /* 从服务器获取的16-18周岁 防沉迷规则*/
    private final GameRule rule_16_18 = new GameRule();

    /**
     * timestamp is the estimated server time in ms at the elapsed-realtime instant timeReferTo;
     * both are 0 until setServerTime runs.
     */
    private long timeReferTo;
    private long timestamp;
    /**
     * Incremented once per data setter call: auth info plus three rule sets makes four.
     */
    private int mRequestApiCount;
    private OnApiReadyCallback mApiReadyCallback;

    public KGConfig() {}

    public void setAuthInfo(JSONObject obj) {
        authInfo.parseJsonObject(obj);
        checkApiIsReady();
    }
    public void setGameRule_0_8(JSONObject obj) throws Exception {
        rule_0_8.parseJsonObject(obj);
        checkApiIsReady();
    }
    public void setGameRule_8_16(JSONObject obj) throws Exception {
        rule_8_16.parseJsonObject(obj);
        checkApiIsReady();
    }
    public void setGameRule_16_18(JSONObject obj) throws Exception {
        rule_16_18.parseJsonObject(obj);
        checkApiIsReady();
    }

    public void setServerTime(long timestamp, long timeReferTo) {
        this.timeReferTo = timeReferTo;
        this.timestamp = timestamp;
    }

    /**
     * 获得服务器时间戳
     */
    public long currentTimestamp() {
        // The elapsed time since the reference is added to the server estimate. For example, with
        // 1,000,300 set at elapsed 5300, a call at elapsed 6300 returns 1,001,300.
        return timestamp + (SystemClock.elapsedRealtime() - timeReferTo);
    }

    public void setApiReadyCallback(OnApiReadyCallback callback) {
        this.mApiReadyCallback = callback;
    }

    /**
     * It fires only when the count equals exactly 4. A callback set after the fourth arrival, or
     * further calls past four, never trigger it.
     */
    private synchronized void checkApiIsReady() {
        mRequestApiCount++;
        if (null != mApiReadyCallback && mRequestApiCount == 4) {
            mApiReadyCallback.onReady();
        }
    }

    /**
     * The birthday is read as digits yyyyMMdd at offsets 0-4, 4-6 and 6-8 and compared with the
     * server-estimated date in the device's default time zone.
     */
    public int getUserAgeRange() {
        if (authInfo.isAuth()) {
            long currentTimestamp = currentTimestamp();

            Calendar instance = Calendar.getInstance();
            instance.setTime(new Date(currentTimestamp));
            int nYear = instance.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added to match the birthday's month.
            int nMonth = instance.get(Calendar.MONTH) + 1;
            int nDay = instance.get(Calendar.DAY_OF_MONTH);

            int year = NumberUtil.toInt(authInfo.birthday.substring(0, 4));
            int month = NumberUtil.toInt(authInfo.birthday.substring(4, 6));
            int day = NumberUtil.toInt(authInfo.birthday.substring(6, 8));

            if (isEnoughAge(18, nYear, nMonth, nDay, year, month, day)){
                return AGE_18_UP;
            } else if (isEnoughAge(16, nYear, nMonth, nDay, year, month, day)) {
                return AGE_16_18;
            } else if (isEnoughAge(8, nYear, nMonth, nDay, year, month, day)) {
                return AGE_8_16;
            }

            return AGE_0_8;
        }

        return NO_AUTH;
    }

    /**
     * A user is old enough only once the birthday in the target year has passed. Someone turning
     * 18 today gives age == 18 with equal month and day, so the check fails and the result falls
     * to AGE_16_18.
     */
    private boolean isEnoughAge(int enoughAge, int nYear, int nMonth, int nDay, int year, int month, int day) {
        int age = nYear - year;
        if (age > enoughAge) {
            return true;
        }
        return age == enoughAge && nMonth > month || age == enoughAge && nMonth == month && nDay > day;
    }

    public interface OnApiReadyCallback {
        void onReady();
    }
}
