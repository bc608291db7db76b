/*
 * Holds the sdk config values, filled through setters and read back through getters. gcmSenderId
 * and vkAppId have setters only, so outside this class they show up only in toString. toString
 * prints the ids in full, but for the purchase key and the app secret it prints only whether each
 * is set.
 */
package com.lorlabex.sdk;

/**
 * The values of the config that Unity passes to initNativeSDK. The app secret is left out of
 * toString, which goes to the log.
 */
public class KGSDKConfig
{
    private String gcmSenderId;
    private String googleClientId;
    private String googlePlayIAPBase64Key;
    private String vkAppId;
    private String wechatAppId;
    private String wechatAppSecret;

    public void setGcmSenderId(String gcmSenderId)
    {
        this.gcmSenderId = gcmSenderId;
    }

    public String getGoogleClientId()
    {
        return googleClientId;
    }

    public void setGoogleClientId(String googleClientId)
    {
        this.googleClientId = googleClientId;
    }

    public String getGooglePlayIAPBase64Key()
    {
        return googlePlayIAPBase64Key;
    }

    public void setGooglePlayIAPBase64Key(String googlePlayIAPBase64Key)
    {
        this.googlePlayIAPBase64Key = googlePlayIAPBase64Key;
    }

    public void setVkAppId(String vkAppId)
    {
        this.vkAppId = vkAppId;
    }

    public String getWechatAppId()
    {
        return wechatAppId;
    }

    public void setWechatAppId(String wechatAppId)
    {
        this.wechatAppId = wechatAppId;
    }

    public String getWechatAppSecret()
    {
        return wechatAppSecret;
    }

    public void setWechatAppSecret(String wechatAppSecret)
    {
        this.wechatAppSecret = wechatAppSecret;
    }

    @Override
    public String toString()
    {
        // Each hidden value becomes a flag. For example, a secret of any value prints as
        // "wechatAppSecret set=true" and a null one as "false"; an empty string still counts as
        // set.
        return "KGSDKConfig{gcmSenderId=" + gcmSenderId + ", googleClientId=" + googleClientId
                + ", googlePlayIAPBase64Key set=" + (googlePlayIAPBase64Key != null) + ", vkAppId=" + vkAppId
                + ", wechatAppId=" + wechatAppId + ", wechatAppSecret set=" + (wechatAppSecret != null) + "}";
    }
}
