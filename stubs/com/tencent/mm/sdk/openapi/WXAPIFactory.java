package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

/**
 * Stand-in for WeChat SDK's WXAPIFactory and its IWXAPI. It asks the package manager for the
 * WeChat app (com.tencent.mm) and its API level (meta-data com.tencent.mm.BuildInfo.OPEN_SDK_VERSION),
 * sends requests to it as intent extras, and reads its answers from the intent that it starts in
 * the app's wxapi activities.
 */
public final class WXAPIFactory {

    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(final Context context, final String appId) {
        // Unlike the SDK, which also offers createWXAPI with a checkSignature flag, this stub has
        // only this form and checks no signature.
        return new IWXAPI() {
            private String registeredAppId = appId;

            @Override
            public boolean registerApp(String id) {
                registeredAppId = id;
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public int getWXAppSupportAPI() {
                try {
                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(WECHAT_PACKAGE, PackageManager.GET_META_DATA);
                    return info.metaData == null ? 0 : info.metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION");
                } catch (PackageManager.NameNotFoundException e) {
                    return 0;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Bundle extras = new Bundle();
                req.toBundle(extras);
                extras.putString("_mmessage_appPackage", context.getPackageName());
                extras.putString("_wxapi_appid", registeredAppId);
                context.startActivity(new Intent().setClassName(WECHAT_PACKAGE, WECHAT_PACKAGE + ".plugin.base.stub.WXEntryActivity")
                        .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null) {
                    return false;
                }
                switch (extras.getInt("_wxapi_command_type")) {
                    case SendAuth.COMMAND_SENDAUTH:
                        handler.onResp(new SendAuth.Resp(extras));
                        return true;
                    case PayReq.COMMAND_PAY_BY_WX:
                        handler.onResp(new PayResp(extras));
                        return true;
                    default:
                        return false;
                }
            }
        };
    }
}
