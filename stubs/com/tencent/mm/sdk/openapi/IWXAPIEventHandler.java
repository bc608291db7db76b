package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** Stand-in for WeChat SDK's IWXAPIEventHandler: takes the WeChat app's answers. */
public interface IWXAPIEventHandler {
    void onResp(BaseResp resp);
}
