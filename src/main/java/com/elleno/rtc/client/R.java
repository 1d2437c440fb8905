package com.elleno.rtc.client;

public final class R {
    private R() { }
}
