/*
 * Bound service that sits between the host app and remote clients. onBind chooses a binder from
 * the intent extras: the in-process LocalBinder for the host's controller, or the remote stub for
 * a client whose version matches. Clients register a callback through connect. The host's outgoing
 * calls go through LocalBinder to the first registered callback, and client calls through the stub
 * go to the host listener via NaviControllerManager. The callback list is the state shared between
 * the two binders.
 */
package com.baidu.che.codriver.sdk.oem;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.baidu.che.codriver.sdk.ServiceBinder;
import com.baidu.che.codriver.sdk.ServiceCallback;

public class NaviControllerService extends Service {

    /**
     * Remote-facing binder. Its methods run on binder threads of this process and delegate to the
     * manager singleton.
     */
    private ServiceBinder.ServiceBinderStub serviceBinder = new ServiceBinder.ServiceBinderStub() {

        @Override
        public int connect(int versionCode, ServiceCallback callback) throws RemoteException {
            NaviControllerListener listener = NaviControllerManager.getInstance().getControllerListener();
            // Checked again here because connect carries its own version number. On a mismatch it
            // returns before registering the callback.
            if (versionCode != SDKConstants.VERSION_CODE) {
                if (listener != null) {
                    listener.onEvent(SDKConstants.EVENT_VERSION_NOT_MATCH, "version is nut match");
                }
                return SDKConstants.RETURN_VERSION_NOT_MATCH;
            }
            // RemoteCallbackList watches the callback's process, so the entry is dropped
            // automatically if the client dies.
            callbacks.register(callback);
            if (listener != null) {
                listener.onEvent(SDKConstants.EVENT_CLIENT_CONNECTED, "client is connected!");
            }
            return SDKConstants.RETURN_SUCCESS;
        }

        @Override
        public String callSynchronously(String func, String params) throws RemoteException {
            return NaviControllerManager.getInstance().onSynchronousCall(func, params);
        }

        @Override
        public void callAsynchronously(String requestId, String func, String params) throws RemoteException {
            NaviControllerManager.getInstance().onAsynchronousCall(requestId, func, params);
        }

        @Override
        public void sendNotification(String func, String params) throws RemoteException {
            NaviControllerManager.getInstance().onNotification(func, params);
        }
    };
    /**
     * onCallbackDied runs after a registered client's process dies, which lets the host learn of
     * the disconnect.
     */
    private RemoteCallbackList<ServiceCallback> callbacks = new RemoteCallbackList<ServiceCallback>() {
        @Override
        public void onCallbackDied(ServiceCallback callback) {
            NaviControllerListener listener = NaviControllerManager.getInstance().getControllerListener();
            if (listener != null) {
                listener.onEvent(SDKConstants.EVENT_CLIENT_DISCONNECTED, "client is disconnected!");
            }
        }
    };

    public NaviControllerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && intent.hasExtra("from")) {
            String from = intent.getStringExtra("from");
            if ("local".equals(from)) {
                return localBinder;
            }
        }
        if (intent != null && intent.hasExtra("version_code")) {
            // A missing extra reads as 0, which never equals VERSION_CODE 1.
            int version_code = intent.getIntExtra("version_code", 0);
            if (SDKConstants.VERSION_CODE == version_code) {
                return serviceBinder;
            }
        }
        return null;
    }

    /**
     * In-process binder used by NaviControllerImpl. It works on the callback list directly, so
     * only code in the same process can cast to it.
     */
    public class LocalBinder extends Binder {
        public String callSynchronously(String func, String params) throws RemoteException {
            // beginBroadcast takes a snapshot of the registered callbacks and must be paired with
            // finishBroadcast, which is why that call sits in finally. Only one broadcast may be
            // in progress at a time.
            int count = callbacks.beginBroadcast();
            String callResult = null;
            try {
                if (count > 0) {
                    // Only the first registered client is called, even when several are connected.
                    // A RemoteException from that client reaches the caller after the list is
                    // released.
                    callResult = callbacks.getBroadcastItem(0).onSynchronousCall(func, params);
                } else if (count == 0) {
                    NaviControllerManager.getInstance().getControllerListener().onEvent(SDKConstants.EVENT_CLIENT_NOT_CONNECTED, "client is NOT connected");
                }
            } finally {
                callbacks.finishBroadcast();
            }
            return callResult;
        }

        public void callAsynchronously(String requestId, String func, String params) throws RemoteException {
            int count = callbacks.beginBroadcast();
            try {
                if (count > 0) {
                    callbacks.getBroadcastItem(0).onAsynchronousCall(requestId, func, params);
                } else if (count == 0) {
                    NaviControllerManager.getInstance().getControllerListener().onEvent(SDKConstants.EVENT_CLIENT_NOT_CONNECTED, "client is NOT connected");
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }

        public void sendNotification(String func, String params) throws RemoteException {
            int count = callbacks.beginBroadcast();
            try {
                if (count > 0) {
                    callbacks.getBroadcastItem(0).onNotification(func, params);
                } else if (count == 0) {
                    NaviControllerManager.getInstance().getControllerListener().onEvent(SDKConstants.EVENT_CLIENT_NOT_CONNECTED, "client is NOT connected");
                }
            } finally {
                callbacks.finishBroadcast();
            }
        }

        /**
         * True when at least one client has registered through connect.
         */
        public boolean isServiceConnected() {
            boolean isConnected = false;
            int count = callbacks.getRegisteredCallbackCount();
            if (count > 0) {
                isConnected = true;
            }
            return isConnected;
        }
    }

    private LocalBinder localBinder = new LocalBinder();
}
