/*
 * Forwards register results to XGEvent; handleRegisterResult never reads its context, so null is
 * passed.
 */
package com.elleno.onetalk.util;

import com.elleno.push.XGToOppo;

public class XGToOpPush extends XGToOppo {
    @Override
    public void toRegisterResult(int code, Object token){
        XGEvent.handleRegisterResult(null, code, token);
    }
}
