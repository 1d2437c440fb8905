package com.branonex.biscuit;

public final class R {
    private R() {
    }
}
