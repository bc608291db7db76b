package com.lorlabex.wod.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorlabex.sdk.Social.KGWechatHelper;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * Where the WeChat app returns its pay answer: handed on to KGWechatHelper, then closed.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (KGWechatHelper.getInstance().wxAPI != null) {
            KGWechatHelper.getInstance().wxAPI.handleIntent(intent, this);
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        KGWechatHelper.getInstance().onWechatPurchaseFinish(resp);
    }
}
