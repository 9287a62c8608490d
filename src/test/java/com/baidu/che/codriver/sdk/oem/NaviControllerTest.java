/*
 * Robolectric tests drive `NaviControllerManager` and `NaviControllerService` from both ends. On
 * one end the test is the host app, which binds the service through the shadow application and
 * receives callbacks on `listener`. On the other end it is the client app, which sends raw
 * transactions to the binder that the service hands out for a `version_code` intent and receives
 * calls on a `ServiceCallback` stub. Both roles append to one shared `log`, and each test asserts
 * on its entries. `setUp` clears the manager singleton and creates a fresh service, so no test
 * sees state left by another.
 */
package com.baidu.che.codriver.sdk.oem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.baidu.che.codriver.sdk.ServiceCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The test plays the Android host and the voice-assistant client app. */
@RunWith(RobolectricTestRunner.class)
public class NaviControllerTest {

    /**
     * Assertions only check that an entry is present, never the order or the count of entries.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Stands for the host app; its synchronous answer `"app f p"` for func `f` and params `p` is
     * what `clientCallsApp` expects back over the binder.
     */
    private final NaviControllerListener listener = new NaviControllerListener() {
        public void onEvent(int code, String msg) {
            log.add("event " + code);
        }

        public String onSynchronousCall(String func, String params) {
            return "app " + func + " " + params;
        }

        public void onAsynchronousCall(String requestId, String func, String params) {
            log.add("app async " + requestId + " " + func + " " + params);
        }

        public void onNotification(String func, String params) {
            log.add("app notification " + func + " " + params);
        }
    };

    /**
     * Stands for the client app in this process; being a `Stub`, it is attached under its
     * descriptor, so a lookup by that descriptor finds the object itself.
     */
    private final ServiceCallback.Stub client = new ServiceCallback.Stub() {
        public String onSynchronousCall(String func, String params) {
            return "client " + func + " " + params;
        }

        public void onAsynchronousCall(String requestId, String func, String params) {
            log.add("client async " + requestId + " " + func + " " + params);
        }

        public void onNotification(String func, String params) {
            log.add("client notification " + func + " " + params);
        }
    };

    private Application app;
    private NaviControllerService service;
    private NaviControllerManager manager;

    @Before
    public void setUp() throws Exception {
        // the singleton outlives a test in the same sandbox
        Field instance = NaviControllerManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Setting the static field with a `null` target clears it, so the next `getInstance`
        // builds a new manager.
        instance.set(null, null);
        manager = NaviControllerManager.getInstance();
        app = RuntimeEnvironment.getApplication();
        // The same service object backs both the host binding in `start` and the client binder in
        // `clientCall`.
        service = Robolectric.buildService(NaviControllerService.class).create().get();
    }

    /** The host binds init's intent to the real service. */
    private void start() {
        // The shadow resolves this intent to the service's own binder, so `init`'s `bindService`
        // connects without a separate process.
        Intent local = new Intent(app, NaviControllerService.class).putExtra("from", "local");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(local,
                new ComponentName(app, NaviControllerService.class), service.onBind(local));
        assertTrue(manager.init(app, listener));
        // Running the queued main-looper tasks delivers the connection callback; without this the
        // connected event is not yet in the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The client app's transaction on the binder that it gets for version_code. */
    private Parcel clientCall(int code, Object... values) throws RemoteException {
        // The service returns a binder only for a matching version code;
        // `versionMismatchIsRefused` shows that a wrong code yields `null`.
        IBinder binder = service.onBind(new Intent().putExtra("version_code", SDKConstants.VERSION_CODE));
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The token comes first, followed by the arguments in the order given.
        data.writeInterfaceToken("com.baidu.che.codriver.sdk.IServiceBinder");
        // Integers are written as ints and binders as strong binders; anything else is cast to
        // `String`, so a `null` value is written as a null string.
        for (Object value : values) {
            if (value instanceof Integer) {
                data.writeInt((Integer) value);
            } else if (value instanceof IBinder) {
                data.writeStrongBinder((IBinder) value);
            } else {
                data.writeString((String) value);
            }
        }
        // `transact` returns false for a code the service does not handle, so this assertion
        // catches an unknown code.
        assertTrue(binder.transact(code, data, reply, 0));
        // Rethrows an exception that the service reported, and leaves the reply positioned at the
        // result.
        reply.readException();
        return reply;
    }

    private int connect(int versionCode, IBinder callback) throws RemoteException {
        // Transaction code 1 carries the version code and the callback binder, and answers with an
        // int status.
        return clientCall(1, versionCode, callback).readInt();
    }

    @Test
    public void initBindsTheService() {
        start();
        assertTrue(log.contains("event " + SDKConstants.EVENT_SERVICE_CONNECTED));
        assertTrue(manager.isServiceConnected());
    }

    @Test
    public void clientConnects() throws RemoteException {
        start();
        assertEquals(SDKConstants.RETURN_SUCCESS, connect(SDKConstants.VERSION_CODE, client));
        assertTrue(log.contains("event " + SDKConstants.EVENT_CLIENT_CONNECTED));
        assertTrue(manager.isNaviConnected());
    }

    @Test
    public void clientConnectsBeforeInit() throws RemoteException {
        // A client can connect before the host calls `init`: the wrong version is refused, the
        // right one is accepted, and after `start` the manager reports the client as connected.
        assertEquals(SDKConstants.RETURN_VERSION_NOT_MATCH, connect(SDKConstants.VERSION_CODE + 1, client));
        assertEquals(SDKConstants.RETURN_SUCCESS, connect(SDKConstants.VERSION_CODE, client));
        start();
        assertTrue(manager.isNaviConnected());
    }

    @Test
    public void appCallsClientAndWaits() throws RemoteException {
        start();
        connect(SDKConstants.VERSION_CODE, client);
        // Travels from the manager to the client stub, which formats `"client f p"`.
        assertEquals("client f p", manager.callSynchronously("f", "p"));
    }

    @Test
    public void failingClientAndStatusCheckDuringCallLeaveLaterCallsWorking() throws RemoteException {
        start();
        // The synchronous call throws `DeadObjectException`, and the notification callback queries
        // the manager while that call is still in progress.
        connect(SDKConstants.VERSION_CODE, new ServiceCallback.Stub() {
            public String onSynchronousCall(String func, String params) throws RemoteException {
                throw new DeadObjectException();
            }

            public void onAsynchronousCall(String requestId, String func, String params) {
            }

            public void onNotification(String func, String params) {
                // the app checks the status while this call is under way
                log.add("connected " + manager.isNaviConnected());
            }
        });
        // The failure surfaces as a `null` result plus a remote-exception event; the later
        // `notify` still reaches the same client, which shows the client was not dropped and that
        // the status query from inside the call returned.
        assertNull(manager.callSynchronously("f", "p"));
        assertTrue(log.contains("event " + SDKConstants.EVENT_CLIENT_REMOTE_EXCEPTION));
        manager.notify("f", "p");
        assertTrue(log.contains("connected true"));
    }

    @Test
    public void appCallsClientWithoutWaiting() throws RemoteException {
        start();
        connect(SDKConstants.VERSION_CODE, client);
        String requestId = manager.getRequestId();
        // The expected id is the package name's hash code, an underscore, then digits; for
        // example, a hash of 12345 gives `"12345_"` followed by digits.
        assertTrue(requestId.matches(app.getPackageName().hashCode() + "_\\d+"));
        manager.callAsynchronously(requestId, "f", "p");
        assertTrue(log.contains("client async " + requestId + " f p"));
    }

    @Test
    public void appNotifiesClient() throws RemoteException {
        start();
        connect(SDKConstants.VERSION_CODE, client);
        manager.notify("f", "p");
        assertTrue(log.contains("client notification f p"));
    }

    @Test
    public void clientCallsApp() throws RemoteException {
        start();
        connect(SDKConstants.VERSION_CODE, client);
        // Codes 2, 3 and 4 are the client's synchronous call, asynchronous call and notification,
        // in the same order as `ServiceCallback` but one higher, because code 1 is `connect`.
        assertEquals("app f p", clientCall(2, "f", "p").readString());
        clientCall(3, "id", "f", "p");
        clientCall(4, "f", "p");
        assertTrue(log.contains("app async id f p"));
        assertTrue(log.contains("app notification f p"));
    }

    @Test
    public void startNaviAppStartsActivity() {
        // Needs no `init`; the activity is started on the context that is passed in.
        manager.startNaviAPP(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.baidu.navi.action.START", intent.getAction());
        assertEquals("codriver://", intent.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        Bundle bundle = intent.getBundleExtra("codriver");
        assertEquals(3, bundle.getInt("voiceRegMode"));
        assertEquals(399, bundle.getInt("actionType"));
        assertEquals(app.getPackageName(), bundle.getString("strData"));
    }

    @Test
    public void initRejectsNullArguments() {
        assertFalse(manager.init(null, listener));
        assertFalse(manager.init(app, null));
    }

    @Test
    public void callsWithoutClientReturnNull() {
        start();
        // After `start` with no `connect`, no client is registered.
        assertFalse(manager.isNaviConnected());
        assertNull(manager.callSynchronously("f", "p"));
        assertTrue(log.contains("event " + SDKConstants.EVENT_CLIENT_NOT_CONNECTED));
    }

    @Test
    public void serviceDisconnects() throws RemoteException {
        start();
        connect(SDKConstants.VERSION_CODE, client);
        // Simulates the host losing the service by firing the disconnect callback on the first
        // recorded connection; the component passed in is `null`.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertTrue(log.contains("event " + SDKConstants.EVENT_SERVICE_DISCONNECTED));
        assertFalse(manager.isServiceConnected());
        assertNull(manager.callSynchronously("f", "p"));
        // After the disconnect, the call reports not-inited rather than client-not-connected, even
        // though a client had connected earlier.
        assertTrue(log.contains("event " + SDKConstants.EVENT_ERROR_NOT_INITED));
    }

    @Test
    public void versionMismatchIsRefused() throws RemoteException {
        start();
        assertEquals(SDKConstants.RETURN_VERSION_NOT_MATCH, connect(SDKConstants.VERSION_CODE + 1, client));
        assertTrue(log.contains("event " + SDKConstants.EVENT_VERSION_NOT_MATCH));
        assertFalse(manager.isNaviConnected());
        // For a mismatched version the service hands out no binder at all, not just a refusal from
        // `connect`.
        assertNull(service.onBind(new Intent().putExtra("version_code", SDKConstants.VERSION_CODE + 1)));
    }

    @Test
    public void remoteClientIsCalledThroughProxy() throws RemoteException {
        start();
        // A plain `Binder` with no attached interface, so a lookup by descriptor finds nothing
        // locally and the manager's calls pass through parcels; its `onTransact` forwards to
        // `client`, so the same log entries appear.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return client.onTransact(code, data, reply, flags);
            }
        };
        connect(SDKConstants.VERSION_CODE, remote);
        assertEquals("client f p", manager.callSynchronously("f", "p"));
        manager.callAsynchronously("id", "f", "p");
        manager.notify("f", "p");
        assertTrue(log.contains("client async id f p"));
        assertTrue(log.contains("client notification f p"));
    }
}
