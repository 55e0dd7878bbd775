/*
 * Pairs a stub and a proxy built on the base binder classes within one process, so a proxy call
 * reaches handleTransaction directly through the stub's binder. The stub records the last
 * transaction code and string it received. The tests compare these after two-way calls, a one-way
 * call, and a call under the wrong interface descriptor.
 */
package ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A proxy's call reaches the stub's handleTransaction, token checked, exceptions carried back. */
@RunWith(RobolectricTestRunner.class)
public class BinderBaseTest {
    private static final String DESCRIPTOR = "net.ralnelix.rajaongkir.IGreeter";

    static class GreeterStub extends RemoteStub {
        String received;
        int code;

        GreeterStub() {
            super(DESCRIPTOR);
        }

        /**
         * Returns true for every code, meaning handled. An exception written to the reply is
         * rethrown on the proxy side, as the first test asserts.
         */
        @Override
        protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            received = data.readString();
            // The reply is written only when one is supplied, so a call without a reply parcel
            // still records its name.
            if (reply != null) {
                // An empty name is answered with an exception instead of the normal no-exception
                // header.
                if (received.isEmpty()) {
                    reply.writeException(new IllegalArgumentException("empty name"));
                } else {
                    reply.writeNoException();
                }
            }
            return true;
        }
    }

    static class GreeterProxy extends RemoteProxy {
        GreeterProxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        void greet(String name) throws RemoteException {
            Parcel data = newRequestParcel();
            data.writeString(name);
            // Codes are offsets from FIRST_CALL_TRANSACTION, the first code free for user calls.
            // The stub stores whichever one arrives.
            transactAndRead(IBinder.FIRST_CALL_TRANSACTION + 1, data);
        }

        void notifyOneway(String name) {
            Parcel data = newRequestParcel();
            data.writeString(name);
            transactOneway(IBinder.FIRST_CALL_TRANSACTION + 5, data);
        }
    }

    @Test
    public void callReachesStubAndRemoteExceptionComesBack() throws RemoteException {
        GreeterStub stub = new GreeterStub();
        GreeterProxy proxy = new GreeterProxy(stub.asBinder(), DESCRIPTOR);

        proxy.greet("Ani");
        assertEquals("Ani", stub.received);
        assertEquals(IBinder.FIRST_CALL_TRANSACTION + 1, stub.code);

        // The exception the stub wrote arrives at the caller with the same type and its message
        // kept.
        IllegalArgumentException remote = assertThrows(IllegalArgumentException.class, () -> proxy.greet(""));
        assertEquals("empty name", remote.getMessage());

        // Stub and proxy share a process, so the one-way send has already reached the stub when
        // this returns, and its fields can be read at once.
        proxy.notifyOneway("Budi");
        assertEquals("Budi", stub.received);
        assertEquals(IBinder.FIRST_CALL_TRANSACTION + 5, stub.code);
    }

    @Test
    public void wrongInterfaceTokenIsRejected() {
        GreeterStub stub = new GreeterStub();
        // Passes the stub itself as the binder, with a descriptor that differs from the stub's, so
        // the token written by the proxy no longer matches.
        GreeterProxy stranger = new GreeterProxy(stub, "net.ralnelix.rajaongkir.IOther");

        assertThrows(SecurityException.class, () -> stranger.greet("Ani"));
        // A null field shows the token check rejected the call before handleTransaction ran.
        assertEquals(null, stub.received);
    }
}
