/*
 * Holds play-time, charge and allowed-play-window values parsed from a JSON object; isInit marks a
 * complete parse.
 */
package com.lorlabex.userverify.user;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRule {

    public boolean isInit = false;
    public String desc;
    public String[] canplayTime;

    public long dayPlayedTime;
    public long holidayPlayedTime;

    public long monthChargedAmount;
    public long singleChargedAmount;


    /**
     * Any missing or non-numeric key throws to the caller, and fields read before it stay
     * overwritten while isInit keeps its old value.
     */
    public void parseJsonObject(JSONObject data) throws Exception {

        dayPlayedTime = data.getLong("day_played_time");
        holidayPlayedTime = data.getLong("holiday_played_time");
        singleChargedAmount = data.getLong("single_charged_amount");
        monthChargedAmount = data.getLong("month_charged_amount");
        JSONArray canPlayArray = data.getJSONArray("canplay_time");
        // Only the first two canplay_time entries are kept; an array with fewer than two throws.
        canplayTime = new String[2];
        canplayTime[0] = canPlayArray.getString(0);
        canplayTime[1] = canPlayArray.getString(1);
        isInit = true;
    }

}
