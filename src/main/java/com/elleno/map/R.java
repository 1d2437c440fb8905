package com.elleno.map;

public final class R {

    /** prevent instantiate the clazz */
    private R() {}
}
