package com.lorlabex.payment.webpay;

public final class R {

    private R() {
    }

}
