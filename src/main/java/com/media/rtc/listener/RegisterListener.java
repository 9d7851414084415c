/*
 * Callback that receives a registration result code and a data string.
 */
package com.media.rtc.listener;

/**
 * 注册回调
 */
public interface RegisterListener {

    void onRegister(int code, String data);
}
