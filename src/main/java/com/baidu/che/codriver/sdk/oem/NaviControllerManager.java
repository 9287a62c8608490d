/*
 * Process-wide entry point that wraps a single NaviControllerImpl, so the host app and
 * NaviControllerService share the same listener, binder and request-id state. The public methods
 * forward outgoing operations. The package-private ones let the service deliver incoming client
 * calls to that same listener.
 */
package com.baidu.che.codriver.sdk.oem;

import android.content.Context;

import com.baidu.che.codriver.util.INoProguard;

public class NaviControllerManager implements INoProguard {

    private NaviControllerImpl mControllerImpl;

    private NaviControllerManager() {
        mControllerImpl = new NaviControllerImpl();
    }

    private static NaviControllerManager sInstance;

    /**
     * Created lazily on first use. The lock is taken only while the instance is still null.
     */
    public static NaviControllerManager getInstance() {
        if (sInstance == null) {
            synchronized (NaviControllerManager.class) {
                if (sInstance == null) {
                    sInstance = new NaviControllerManager();
                }
            }
        }
        return sInstance;
    }

    public boolean init(Context context, NaviControllerListener listener) {
        return mControllerImpl.init(context, listener);
    }

    public void startNaviAPP(Context context) {
        mControllerImpl.startNaviApp(context);
    }

    public boolean isServiceConnected() {
        return mControllerImpl.isServiceConnected();
    }

    public boolean isNaviConnected() {
        return mControllerImpl.isNaviConnected();
    }

    public String callSynchronously(String func, String params) {
        return mControllerImpl.callSynchronously(func, params);
    }

    public void callAsynchronously(String requestId, String func, String params) {
        mControllerImpl.callAsynchronously(requestId, func, params);
    }

    /**
     * Fire-and-forget: forwards to sendNotification and returns no result.
     */
    public void notify(String func, String params) {
        mControllerImpl.sendNotification(func, params);
    }

    /**
     * Package-private entry point used by the service's remote stub to reach the host listener.
     */
    String onSynchronousCall(String func, String params) {
        return mControllerImpl.onSynchronousCall(func, params);
    }

    void onAsynchronousCall(String requestId, String func, String params) {
        mControllerImpl.onAsynchronousCall(requestId, func, params);
    }

    void onNotification(String func, String params) {
        mControllerImpl.onNotification(func, params);
    }

    NaviControllerListener getControllerListener() {
        return mControllerImpl.getControllerListener();
    }

    /**
     * 获取请求Id
     */
    public String getRequestId() {
        // Delegates to the synchronized counter, so ids stay unique across all callers of this
        // singleton.
        return mControllerImpl.getRequestId();
    }
}
