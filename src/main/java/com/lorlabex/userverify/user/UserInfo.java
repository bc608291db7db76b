/*
 * Plain holder of the player's game, account, server, language, payment and channel details, with
 * public fields and no logic beyond toString.
 */
package com.lorlabex.userverify.user;

/**
 * 基础用户信息
 * */
public class UserInfo {

    public boolean isCompleteGuide;
    public String gameId;
    public String fpid;
    public String serverId;
    public String gameUid;
    public String lang;
    public double monthPay;
    public String pkgChannel;

    // 快速获取设备信息
    public String deviceId;


    @Override
    public String toString() {
        // Lists every field except isCompleteGuide, so the guide flag never appears in this
        // string.
        return "UserInfo{" +
                "gameId='" + gameId + '\'' +
                ", fpid='" + fpid + '\'' +
                ", serverId='" + serverId + '\'' +
                ", gameUid='" + gameUid + '\'' +
                ", lang='" + lang + '\'' +
                ", monthPay=" + monthPay +
                ", pkgChannel='" + pkgChannel + '\'' +
                ", deviceId='" + deviceId + '\'' +
                '}';
    }
}
