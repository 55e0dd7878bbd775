package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder stubs that check the interface descriptor of each
 * incoming call transaction.
 */
public class RemoteStub extends Binder implements IInterface {

  protected RemoteStub(String descriptor) {
    // Registers this object under the descriptor so a caller in the same process can get it back
    // as a local interface.
    attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes above the call range are system transactions and carry no interface token, so no token
    // check is done for them.
    if (code > IBinder.LAST_CALL_TRANSACTION) {
      // System transactions go to Binder first; unhandled ones fall through.
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      // Rejects a request whose leading token differs from this stub's descriptor before any
      // arguments are read.
      data.enforceInterface(getInterfaceDescriptor());
    }
    // System codes that Binder did not handle also reach here.
    return handleTransaction(code, data, reply, flags);
  }

  /**
   * Handles the API-specific transaction. Implement this method in your API
   * class to multiplex your transactions.
   */
  protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) { throw null; }
}
