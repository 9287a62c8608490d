/*
 * Declares a binder interface through which one process calls another, with three operations: a
 * call that returns a string, a call tagged with a request id, and a notification. `Stub` is the
 * receiving side: it reads each transaction code and its string arguments from the `Parcel` and
 * dispatches to the abstract methods. `Proxy` is the sending side: it writes the descriptor token
 * and the arguments in order under the same codes 1, 2 and 3. `asInterface` picks between the two,
 * so both ends must agree on the descriptor, the codes and the argument order.
 */
package com.baidu.che.codriver.sdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceCallback extends IInterface {

    abstract class Stub extends Binder implements ServiceCallback {

        /**
         * `Proxy` writes this token at the head of every request and `Stub` checks it with
         * `enforceInterface`; `asInterface` also uses it to look up an in-process implementation.
         */
        private static final String DESCRIPTOR = "com.baidu.che.codriver.sdk.IServiceCallback";

        public Stub() {
            // Registering this object under the descriptor lets `queryLocalInterface` in the same
            // process return the stub itself instead of a proxy.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ServiceCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A non-null local object means the binder lives in this process, so calls go straight
            // to it with no parceling; any other binder gets wrapped in a `Proxy`.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ServiceCallback) {
                return (ServiceCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The descriptor query is answered without reading or checking a token from
                // `data`.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    // The strings are read in the order `Proxy` writes them, `func` then `params`;
                    // swapping the order on one side alone would swap the two values.
                    String result = onSynchronousCall(data.readString(), data.readString());
                    // The no-exception header goes first because `Proxy` calls `readException`
                    // before it reads the result string.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    onAsynchronousCall(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    onNotification(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes other than the ones handled here fall through to `Binder`, which
                    // reports them as not handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ServiceCallback {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Every operation goes through this helper with flags 0, so even the asynchronous call
             * and the notification block until the other side returns. Only code 1 reads a result;
             * for example, `transact(2, "id", "f", "p")` returns `null`.
             */
            private String transact(int code, String... values) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    for (String value : values) {
                        data.writeString(value);
                    }
                    remote.transact(code, data, reply, 0);
                    // Rethrows an exception that the remote side recorded in the reply header,
                    // before any result is read.
                    reply.readException();
                    return code == 1 ? reply.readString() : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String onSynchronousCall(String func, String params) throws RemoteException {
                return transact(1, func, params);
            }

            @Override
            public void onAsynchronousCall(String requestId, String func, String params) throws RemoteException {
                transact(2, requestId, func, params);
            }

            @Override
            public void onNotification(String func, String params) throws RemoteException {
                transact(3, func, params);
            }
        }
    }

    String onSynchronousCall(String func, String params) throws RemoteException;

    void onAsynchronousCall(String requestId, String func, String params) throws RemoteException;

    void onNotification(String func, String params) throws RemoteException;
}
