/*
 * Client-side controller that binds to NaviControllerService in the same process and keeps the
 * LocalBinder it returns. Outgoing calls and notifications go through that binder to the first
 * connected remote client. Incoming client calls arrive through the service and are passed to the
 * registered listener, and the results of synchronous calls are returned. init must run first:
 * until the connection callback delivers the binder, every outgoing call reports a not-initialised
 * event and returns nothing. The listener, the binder, the bound flag and the request-id counter
 * are shared by all of these methods.
 */
package com.baidu.che.codriver.sdk.oem;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

class NaviControllerImpl {

    private NaviControllerListener controllerListener;
    /**
     * Set only when onServiceConnected receives the service's LocalBinder, and cleared on
     * disconnect. Every outgoing call checks that it is present.
     */
    private NaviControllerService.LocalBinder localBinder;

    /**
     * Hash of the host package name, used as the prefix of request ids. It stays 0 until init
     * runs.
     */
    private int packageHash = 0;
    /**
     * Last time value handed out by getRequestId, kept so that ids never repeat.
     */
    private long lastRequestTime = 0;

    public boolean init(Context context, NaviControllerListener listener) {
        // Null arguments fail with no side effects. Otherwise the listener is replaced even when
        // already bound, so a second init only swaps the listener.
        if (context == null || listener == null) return false;
        controllerListener = listener;
        if (bound) return true;
        Intent i = new Intent();
        i.setClass(context, NaviControllerService.class);
        i.putExtra("from", "local");
        // Binding is asynchronous: this returns once the request is accepted, and localBinder
        // stays null until the connection callback arrives. The "local" extra makes the service
        // hand back its LocalBinder rather than the remote stub.
        bound = context.bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
        packageHash = context.getPackageName().hashCode();
        // Returns true even if bindService refused the binding; callers learn the outcome through
        // connection events.
        return true;
    }

    public boolean isServiceConnected() {
        return localBinder != null;
    }

    public boolean isNaviConnected() {
        return localBinder != null && localBinder.isServiceConnected();
    }

    /**
     * Launches the navigation app through an implicit action with a custom-scheme URI, passing
     * this package's name in a bundle. Throws ActivityNotFoundException when nothing handles the
     * action.
     */
    public void startNaviApp(Context context) throws ActivityNotFoundException {
        if (context == null) return;
        // 拉起导航APP
        Uri uri = Uri.parse("codriver://");
        Intent intent = new Intent("com.baidu.navi.action.START", uri);
        Bundle bundle = new Bundle();
        bundle.putInt("voiceRegMode", 3);
        bundle.putInt("actionType", 399);
        bundle.putString("strData", context.getPackageName());
        intent.putExtra("codriver", bundle);
        // Required because the given context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the first connected client's answer. Returns null when not bound, when no client is
     * connected, or when the call throws; failures are reported to the listener rather than
     * thrown.
     */
    public String callSynchronously(String func, String params) {
        if (localBinder != null) {
            try {
                return localBinder.callSynchronously(func, params);
            } catch (RemoteException e) {
                if (controllerListener != null) {
                    controllerListener.onEvent(SDKConstants.EVENT_CLIENT_REMOTE_EXCEPTION, "" + e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        } else {
            if (controllerListener != null) {
                controllerListener.onEvent(SDKConstants.EVENT_ERROR_NOT_INITED, "please call init(Context context) first");
            }
        }
        return null;
    }

    public void callAsynchronously(String requestId, String func, String params) {
        if (localBinder != null) {
            try {
                localBinder.callAsynchronously(requestId, func, params);
            } catch (RemoteException e) {
                if (controllerListener != null) {
                    controllerListener.onEvent(SDKConstants.EVENT_CLIENT_REMOTE_EXCEPTION, "" + e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        } else {
            if (controllerListener != null) {
                controllerListener.onEvent(SDKConstants.EVENT_ERROR_NOT_INITED, "please call init(Context context) first");
            }
        }
    }

    public void sendNotification(String func, String params) {
        if (localBinder != null) {
            try {
                localBinder.sendNotification(func, params);
            } catch (RemoteException e) {
                if (controllerListener != null) {
                    controllerListener.onEvent(SDKConstants.EVENT_CLIENT_REMOTE_EXCEPTION, "" + e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        } else {
            if (controllerListener != null) {
                controllerListener.onEvent(SDKConstants.EVENT_ERROR_NOT_INITED, "please call init(Context context) first");
            }
        }
    }

    /**
     * Called by the service when a remote client calls in. Returns null if no listener has been
     * set.
     */
    public String onSynchronousCall(String func, String params) {
        String result = null;
        if (controllerListener != null) {
            result = controllerListener.onSynchronousCall(func, params);
        }
        return result;
    }

    public void onAsynchronousCall(String requestId, String func, String params) {
        if (controllerListener != null) {
            controllerListener.onAsynchronousCall(requestId, func, params);
        }
    }

    public void onNotification(String func, String params) {
        if (controllerListener != null) {
            controllerListener.onNotification(func, params);
        }
    }

    /**
     * Moves bind results into the shared state: on connect it stores the binder, and on disconnect
     * it clears the binder and resets bound so that a later init can bind again.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            localBinder = null;
            if (controllerListener != null) {
                controllerListener.onEvent(SDKConstants.EVENT_SERVICE_DISCONNECTED, "service disconnected");
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bound = true;
            try {
                // The cast holds only for the LocalBinder returned within the same process. If it
                // fails, localBinder stays null.
                localBinder = (NaviControllerService.LocalBinder) service;
            } catch (Exception e) {
                if (controllerListener != null) {
                    controllerListener.onEvent(SDKConstants.EVENT_SERVICE_CONNECT_FAIL, "service connect fail");
                }
            }
            if (controllerListener != null) {
                controllerListener.onEvent(SDKConstants.EVENT_SERVICE_CONNECTED, "service connected");
            }
        }
    };
    /**
     * Keeps init from binding twice. It is set by init from bindService's result and updated by
     * the connection callbacks.
     */
    private boolean bound = false;

    /**
     * 获取请求Id
     */
    public synchronized String getRequestId() {
        // Takes the later of the clock and the previous value plus one, so ids always increase.
        // Two calls within millisecond 1000 give 1000 and then 1001, and a clock set back still
        // yields a larger value. The method is synchronized so concurrent callers cannot get the
        // same number.
        lastRequestTime = Math.max(System.currentTimeMillis(), lastRequestTime + 1);
        // For example, a hash of -123 and a time of 1001 give "-123_1001".
        return packageHash + "_" + lastRequestTime;
    }

    public NaviControllerListener getControllerListener() {
        return controllerListener;
    }
}
