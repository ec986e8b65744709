/*
 * Defines a one-way Binder callback that lets a recording service push a state value and a
 * generation counter to a listener, which may be in the same process or another one. Stub is the
 * receiving side: it unpacks incoming transactions and calls onStateChanged. Proxy is the sending
 * side and packs the two values into a Parcel. asInterface chooses between a direct local object
 * and a Proxy, and Default is an inert implementation.
 */
package dev.beldevo.transcribe;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IForegroundRecordingObserver extends IInterface {
    String DESCRIPTOR = "dev.beldevo.transcribe.IForegroundRecordingObserver";

    public void onStateChanged(int state, long generation) throws RemoteException;

    public static abstract class Stub extends Binder implements IForegroundRecordingObserver {
        static final int TRANSACTION_onStateChanged = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /**
         * Returns the object itself when the binder lives in this process and was attached with
         * the same descriptor, so calls skip parceling. Any other binder is wrapped in a Proxy,
         * and a null binder yields null.
         */
        public static IForegroundRecordingObserver asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IForegroundRecordingObserver
                ? (IForegroundRecordingObserver) local : new Proxy(binder);
        }

        public IBinder asBinder() { return this; }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Reads the int and then the long, the same order Proxy writes them. No reply is
            // written because the call arrives one-way.
            if (code == TRANSACTION_onStateChanged) {
                onStateChanged(data.readInt(), data.readLong());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static class Proxy implements IForegroundRecordingObserver {
            private final IBinder remote;
            public Proxy(IBinder remote) { this.remote = remote; }
            public IBinder asBinder() { return remote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }
            public void onStateChanged(int state, long generation) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(state);
                    data.writeLong(generation);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so a
                    // null reply Parcel is passed and nothing comes back from onStateChanged.
                    remote.transact(TRANSACTION_onStateChanged, data, null, FLAG_ONEWAY);
                } finally { data.recycle(); }
            }
        }
    }

    public static class Default implements IForegroundRecordingObserver {
        public void onStateChanged(int state, long generation) {}
        public IBinder asBinder() { return null; }
    }
}
