package com.web.socket.message;

/**
 * These fields are public and not final, so any code can reassign them at runtime.
 */
public class MessageConstant {

    /**
     * Request messages are sent from client to server to initiate some action.
     */
    public static int MESSAGE_TYPE_REQUEST = 0;
    /**
     * Response messages are sent from client to server to answer a previous received request.
     */
    public static int MESSAGE_TYPE_RESPONSE = 1;
    /**
     * Notification messages are sent from server to client.
     */
    public static int MESSAGE_TYPE_NOTIFICATION = 2;

    /**
     * 请求成功
     */
    public static int RETURN_CPDE_SUCCESS = 200;
    /**
     * 请求被接受
     */
    public static int RETURN_CPDE_ACCEPTED = 202;

    /**
     * 请求错误
     */
    public static int RETURN_CODE_ERROR = 400;

    /**
     * 非鉴权
     */
    public static int RETURN_CPDE_NON_AUTH = 403;
    /**
     * 非法设备ID
     */
    public static int RETURN_CPDE_NON_EXIST = 404;
    /**
     * 请求超时
     */
    public static int RETURN_CPDE_TIME_OUT = 408;
    /**
     * 通信已有人
     */
    public static int RETURN_CODE_BUSY = 486;
    /**
     * 系统错误
     */
    public static int RETURN_CPDE_SYSTEM = 500;

    /**
     * 未连接
     */
    public static int RETURN_CPDE_NOT_CONNECTED = 701;

    /**
     * 关闭websocket客户端ID为空
     */
    public static int RETURN_CODE_CLOSE_NON_CLIENT_ID = 4000;

    /**
     * 关闭websocket设备ID为空
     */
    public static int RETURN_CODE_CLOSE_NON_DEVICE_ID = 4001;

    /**
     * 关闭websocket设备重复连接,设备已经被占用
     */
    public static int RETURN_CODE_CLOSE_DEVICE_EXIST = 4002;

    /**
     * 关闭websocket强制下线
     */
    public static int RETURN_CODE_CLOSE_FORCED_OFFLINE = 4003;

    /**
     * 关闭websocket未鉴权
     */
    public static int RETURN_CODE_CLOSE_UNAUTHORIZED = 4401;

    /**
     * 关闭websocket服务器异常
     */
    public static int RETURN_CODE_CLOSE_SYSTEM  = 4500;
}
