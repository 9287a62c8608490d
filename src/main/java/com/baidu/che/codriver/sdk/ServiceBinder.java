/*
 * Defines the binder contract a remote client uses to reach the service: a connect call that
 * registers a callback after a version check, plus synchronous, asynchronous and notification
 * calls that each carry a function name and a parameter string. The abstract stub unpacks incoming
 * transactions by code, hands them to the four abstract methods that a concrete subclass
 * implements, and writes the reply. Both sides must agree on the descriptor string, on codes one
 * to four, and on the argument order within each code.
 */
package com.baidu.che.codriver.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceBinder extends IInterface {

    /**
     * Server-side base. Registering itself under the descriptor lets a caller in the same process
     * get this object back directly instead of a proxy.
     */
    abstract class ServiceBinderStub extends Binder implements ServiceBinder {

        public ServiceBinderStub() {
            this.attachInterface(this, "com.baidu.che.codriver.sdk.IServiceBinder");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so a proxy can confirm it is talking to
                // this interface.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.baidu.che.codriver.sdk.IServiceBinder");
                    return true;
                }
                case 1: {
                    // Rejects a parcel written for another descriptor before any argument is read.
                    // Arguments must then be read in the same order the caller wrote them.
                    data.enforceInterface("com.baidu.che.codriver.sdk.IServiceBinder");
                    int versionCode = data.readInt();
                    // Wraps the caller's binder as a callback that the implementation can keep and
                    // invoke later.
                    ServiceCallback callback = ServiceCallback.Stub.asInterface(data.readStrongBinder());
                    int result = connect(versionCode, callback);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.baidu.che.codriver.sdk.IServiceBinder");
                    String func = data.readString();
                    String params = data.readString();
                    String result = callSynchronously(func, params);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.baidu.che.codriver.sdk.IServiceBinder");
                    String requestId = data.readString();
                    String func = data.readString();
                    String params = data.readString();
                    // Nothing is written back, so the caller only learns that the call was
                    // dispatched. Any result has to arrive later, matched by requestId.
                    callAsynchronously(requestId, func, params);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.baidu.che.codriver.sdk.IServiceBinder");
                    String func = data.readString();
                    String params = data.readString();
                    sendNotification(func, params);
                    reply.writeNoException();
                    return true;
                }
                // Codes not handled here go to the base Binder handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    int connect(int versionCode, ServiceCallback callback) throws RemoteException;

    String callSynchronously(String func, String params) throws RemoteException;

    void callAsynchronously(String requestId, String func, String params) throws RemoteException;

    void sendNotification(String func, String params) throws RemoteException;
}
