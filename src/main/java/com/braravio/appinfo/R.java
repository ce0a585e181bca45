package com.braravio.appinfo;

public final class R {
    private R() {}
}
