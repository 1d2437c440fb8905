package com.elleno.rtc.third;

public final class R {
    private R() { }
}
