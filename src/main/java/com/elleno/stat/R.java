package com.elleno.stat;

@SuppressWarnings("unused")
public final class R {
    private R() { }
}
