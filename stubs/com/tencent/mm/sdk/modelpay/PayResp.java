/*
 * Reads the pay answer's fields from the extras, after the common ones.
 */
package com.tencent.mm.sdk.modelpay;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;

/** Stand-in for WeChat SDK's PayResp: the WeChat app's answer to a pay request. */
public class PayResp extends BaseResp {

    public String prepayId;
    public String returnKey;
    public String extData;

    public PayResp(Bundle bundle) {
        fromBundle(bundle);
    }

    @Override
    public int getType() {
        return PayReq.COMMAND_PAY_BY_WX;
    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        prepayId = bundle.getString("_wxapi_payresp_prepayid");
        returnKey = bundle.getString("_wxapi_payresp_returnkey");
        extData = bundle.getString("_wxapi_payresp_extdata");
    }
}
