package com.lorlabex.userverify;

public final class R {

    private R() { }
}
