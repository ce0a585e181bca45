package com.braravio.audio;

public final class R {
    private R() {}
}
