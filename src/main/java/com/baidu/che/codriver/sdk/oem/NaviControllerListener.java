/*
 * Host callbacks: onEvent receives SDKConstants status codes, and the other three receive calls
 * from a connected remote client.
 */
package com.baidu.che.codriver.sdk.oem;

import com.baidu.che.codriver.util.INoProguard;

public interface NaviControllerListener extends INoProguard {
    void onEvent(int code, String msg);

    String onSynchronousCall(String func, String params);

    void onAsynchronousCall(String requestId, String func, String params);

    void onNotification(String func, String params);

}
