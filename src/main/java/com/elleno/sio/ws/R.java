package com.elleno.sio.ws;

public final class R {

    private R() {}
    
}
