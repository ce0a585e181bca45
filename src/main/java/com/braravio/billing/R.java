package com.braravio.billing;

public final class R {
    private R() {}
}
