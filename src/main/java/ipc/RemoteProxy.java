package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for binder proxies that tag each request with an interface
 * descriptor.
 */
public class RemoteProxy implements IInterface {
  /** Backend binder. */
  private final IBinder binder;
  /** AIDL descriptor string. */
  private final String descriptor;

  protected RemoteProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  /** From IInterface. Exposes the wrapped backing IBinder. */
  @Override
  public final IBinder asBinder() {
    return binder;
  }

  /**
   * Calls {@code binder.transact}, then {@code readException} on the reply
   * {@code Parcel}, and recycles both {@code inputParcel} and the reply.
   */
  protected final void transactAndRead(int transactionCode, Parcel inputParcel) throws RemoteException {
    // The reply parcel is obtained here and always recycled in the finally block, even when
    // transact throws.
    Parcel outputParcel = Parcel.obtain();
    try {
      binder.transact(transactionCode, inputParcel, outputParcel, 0);
      // Turns an exception that the remote side wrote into the reply back into a local throw, so
      // it must run before the reply is recycled.
      outputParcel.readException();
    } finally {
      // The caller hands over ownership of inputParcel and must not touch it after this call
      // returns or throws.
      inputParcel.recycle();
      outputParcel.recycle();
    }
  }

  /**
   * Calls {@code binder.transact} with {@code IBinder.FLAG_ONEWAY} and recycles
   * {@code inputParcel}. The given transaction code is used; any exception is
   * rethrown unchanged.
   */
  protected final void transactOneway(int transactionCode, Parcel inputParcel) {
    try {
      binder.transact(transactionCode, inputParcel, null, IBinder.FLAG_ONEWAY);
    } catch (Throwable t) {
      // Declaring a RuntimeException return lets this be written as a throw, so checked exceptions
      // such as RemoteException pass through without being declared.
      throw rethrow(t); // Does not return.
    } finally {
      inputParcel.recycle();
    }
  }

  /** Returns {@code Parcel.obtain} with {@code descriptor} as its interface. */
  protected final Parcel newRequestParcel() {
    Parcel result = Parcel.obtain();
    // The token must be the first thing written, because the stub checks it before reading any
    // arguments.
    result.writeInterfaceToken(descriptor);
    return result;
  }

  /** Rethrows the given throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
