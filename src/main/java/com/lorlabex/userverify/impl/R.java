package com.lorlabex.userverify.impl;

public final class R {
    private R() {
    }
}
