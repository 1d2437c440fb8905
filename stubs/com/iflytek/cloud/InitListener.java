// Stand-in for the iflytek speech SDK (com.iflytek.cloud.InitListener): told the result code of an engine's start.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
