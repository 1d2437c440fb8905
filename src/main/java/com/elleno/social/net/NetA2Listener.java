/*
 * Sends a finished request to NetA2Mapper.retryIfFailed when the result code is 2 and returns its
 * verdict; any other result returns false.
 */
package com.elleno.social.net;

import com.elleno.net.NetBaseReq;
import com.elleno.net.NetListener;

public class NetA2Listener extends NetA2Result implements NetListener {
    public NetA2Listener(NetBaseReq http, int failCount) {
        super(http, failCount);
    }
    //完成回调
    @Override
    public boolean onComplete(int result) {
        if (result == 2) {
            return NetA2Mapper.retryIfFailed(this);
        }
        return false;
    }
}
