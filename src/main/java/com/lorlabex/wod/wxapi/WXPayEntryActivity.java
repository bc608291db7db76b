package com.lorlabex.wod.wxapi;

import com.lorlabex.sdk.Social.KGWechatHelper;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Where the WeChat app returns its pay answer: handed on to KGWechatHelper, then closed.
 */
public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp resp) {
        KGWechatHelper.getInstance().onWechatPurchaseFinish(resp);
    }
}
