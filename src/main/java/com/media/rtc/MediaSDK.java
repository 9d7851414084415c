/*
 * Static entry point over the call modules. init hooks the register manager's socket callbacks,
 * then hands the application context to the P2P, group, room and door modules. register forwards
 * the config to the signaling client, and the listener methods delegate to the register manager.
 * The accessors return each module's instance(). init should run before the modules are used,
 * because the door module builds its sessions with the context stored there.
 */
package com.media.rtc;

import android.content.Context;

import app.rtc.RtcRegisterManager;
import app.signal.SignalingClient;

import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.door.DoorCall;
import com.media.rtc.media.group.GroupCall;
import com.media.rtc.media.p2p.P2PCall;
import com.media.rtc.media.room.RoomCall;
import com.media.rtc.webrtc.capturer.HandleCMCapturer;
import com.web.socket.RegisterConfig;

/**
 * 统一 SDK 入口。
 *
 * <p>上层通过 {@link #init}、{@link #register}、{@link #addRegisterListener} 完成初始化和注册，
 * 再通过 {@link #p2p()}、{@link #group()}、{@link #room()}、{@link #door()} 拿到对应业务 API。
 */
public class MediaSDK {

    /**
     * SDK 初始化，把应用上下文交给各通话模块。
     *
     * @param application 当前应用上下文
     */
    public static void init(Context application) {
        // Runs before the modules' init calls, and the door module's init adds its own register
        // listener to this same manager.
        RtcRegisterManager.getInstance().registerSocketCallbacks();
        P2PCall.instance().init(application);
        GroupCall.instance().init(application);
        RoomCall.instance().init(application);
        DoorCall.instance().init(application);
    }

    /**
     * 注册当前客户端到信令服务器。
     */
    public static void register(RegisterConfig registerConfig) {
        SignalingClient.getInstance().register(registerConfig);
    }

    public static void addRegisterListener(RegisterListener listener) {
        RtcRegisterManager.getInstance().addListener(listener);
    }

    public static void removeRegisterListener(RegisterListener listener) {
        RtcRegisterManager.getInstance().removeListener(listener);
    }

    public static P2PCall p2p() {
        return P2PCall.instance();
    }

    public static GroupCall group() {
        return GroupCall.instance();
    }

    public static RoomCall room() {
        return RoomCall.instance();
    }

    public static DoorCall door() {
        return DoorCall.instance();
    }

    public static HandleCMCapturer capturer() {
        return HandleCMCapturer.instance();
    }
}
