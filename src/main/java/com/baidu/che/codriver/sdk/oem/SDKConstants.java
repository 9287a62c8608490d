/*
 * Shared protocol constants: the interface version both sides must match, the return codes of
 * connect, and the event codes passed to NaviControllerListener.onEvent. Return codes and event
 * codes are separate value spaces, so 1 means a version mismatch when returned by connect but
 * service-connected when sent as an event.
 */
package com.baidu.che.codriver.sdk.oem;

import com.baidu.che.codriver.util.INoProguard;

public class SDKConstants implements INoProguard {

    // 当前接口版本
    public static final int VERSION_CODE = 1;

    // 连接成功
    public static final int RETURN_SUCCESS = 0;
    // 版本号不匹配
    public static final int RETURN_VERSION_NOT_MATCH = 1;

    // 服务连接上回调
    public static final int EVENT_SERVICE_CONNECTED = 1;
    // 服务端中断
    public static final int EVENT_SERVICE_DISCONNECTED = 2;
    // 连接服务失败
    public static final int EVENT_SERVICE_CONNECT_FAIL = 3;
    // 没有初始化
    public static final int EVENT_ERROR_NOT_INITED = 4;
    // 版本号不匹配
    public static final int EVENT_VERSION_NOT_MATCH = 5;
    // 车服有客户端连接上
    public static final int EVENT_CLIENT_CONNECTED = 6;
    // 车服有客户端连接断开
    public static final int EVENT_CLIENT_DISCONNECTED = 7;
    // 车服客户端没有连接上
    public static final int EVENT_CLIENT_NOT_CONNECTED = 8;
    // 车服客户端远程调用异常
    public static final int EVENT_CLIENT_REMOTE_EXCEPTION = 9;
}
