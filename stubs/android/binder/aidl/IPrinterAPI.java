/*
 * Declares a one-call binder interface: asInterface hands back the local object when the binder
 * lives in this process, else a Proxy that parcels the interface token and bytes as transaction 1,
 * which Stub.onTransact checks and unpacks.
 */
package android.binder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

// Stand-in for the Castles (CTOS) terminal's printer service interface (vendor AIDL, not served): the one call the project
// makes, sent over the service's binder as transaction 1 with the bitmap bytes.
public interface IPrinterAPI extends IInterface {
    String DESCRIPTOR = "android.binder.aidl.IPrinterAPI";

    void printLineEx(byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements IPrinterAPI {
        static final int TRANSACTION_printLineEx = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterAPI asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IPrinterAPI) {
                return (IPrinterAPI) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_printLineEx) {
                data.enforceInterface(DESCRIPTOR);
                printLineEx(data.createByteArray());
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static final class Proxy implements IPrinterAPI {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void printLineEx(byte[] bytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(bytes);
                    remote.transact(TRANSACTION_printLineEx, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
