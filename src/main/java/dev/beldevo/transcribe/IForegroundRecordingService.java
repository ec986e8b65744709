/*
 * Defines the Binder contract for a recording service. Callers read its state and generation,
 * check whether a token, generation and nonce match its current session, request an action tied to
 * a generation, and register or remove observers that receive IForegroundRecordingObserver
 * callbacks. Proxy serializes each call into a Parcel and blocks for the reply. Stub.onTransact
 * decodes the Parcel in the same field order, calls the concrete implementation and writes the
 * result back. Both sides identify methods by the TRANSACTION_ codes, so Stub and Proxy must agree
 * on numbering and argument order.
 */
package dev.beldevo.transcribe;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IForegroundRecordingService extends IInterface {
    String DESCRIPTOR = "dev.beldevo.transcribe.IForegroundRecordingService";

    public int getState() throws RemoteException;
    public long getGeneration() throws RemoteException;
    public boolean matchesSession(String token, long generation, String nonce)
    throws RemoteException;
    public boolean performAction(int action, long generation) throws RemoteException;
    public void registerObserver(IForegroundRecordingObserver observer)
    throws RemoteException;
    public void unregisterObserver(IForegroundRecordingObserver observer)
    throws RemoteException;

    public static abstract class Stub extends Binder implements IForegroundRecordingService {
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION in declaration order. Renumbering only one
         * side would route calls to the wrong method.
         */
        static final int TRANSACTION_getState = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getGeneration = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_matchesSession = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_performAction = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_registerObserver = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_unregisterObserver = IBinder.FIRST_CALL_TRANSACTION + 5;

        public Stub() { attachInterface(this, DESCRIPTOR); }

        /**
         * Same-process callers get the implementation directly and avoid parceling. Any other
         * binder is wrapped in a Proxy, and null stays null.
         */
        public static IForegroundRecordingService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IForegroundRecordingService
                ? (IForegroundRecordingService) local : new Proxy(binder);
        }

        public IBinder asBinder() { return this; }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
            // Only method-call codes carry an interface token, and enforceInterface throws when
            // that token differs from DESCRIPTOR, so a Parcel built for another interface is
            // rejected before any argument is read. INTERFACE_TRANSACTION lies outside this range
            // and is answered below without a token.
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_getState:
                    int state = getState();
                    // writeNoException comes before the result because Proxy calls readException
                    // first and reads the value only after it.
                    reply.writeNoException();
                    reply.writeInt(state);
                    return true;
                case TRANSACTION_getGeneration:
                    long generation = getGeneration();
                    reply.writeNoException();
                    reply.writeLong(generation);
                    return true;
                case TRANSACTION_matchesSession:
                    // Arguments are read in the order Proxy writes them: token, generation, nonce.
                    boolean matches = matchesSession(
                        data.readString(), data.readLong(), data.readString());
                    reply.writeNoException();
                    // Booleans travel as an int of 1 or 0, and Proxy treats any nonzero value as
                    // true.
                    reply.writeInt(matches ? 1 : 0);
                    return true;
                case TRANSACTION_performAction:
                    boolean accepted = performAction(data.readInt(), data.readLong());
                    reply.writeNoException();
                    reply.writeInt(accepted ? 1 : 0);
                    return true;
                case TRANSACTION_registerObserver:
                    // The observer arrives as a raw binder and asInterface turns it back into an
                    // interface. An observer from this process becomes the original object, a
                    // remote one becomes a Proxy, and a null binder is passed on as null.
                    registerObserver(IForegroundRecordingObserver.Stub.asInterface(
                        data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterObserver:
                    unregisterObserver(IForegroundRecordingObserver.Stub.asInterface(
                        data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements IForegroundRecordingService {
            private final IBinder remote;
            public Proxy(IBinder remote) { this.remote = remote; }
            public IBinder asBinder() { return remote; }
            public String getInterfaceDescriptor() { return DESCRIPTOR; }

            /**
             * Every Proxy call follows one pattern. It obtains data and reply Parcels, writes the
             * interface token and the arguments, and transacts with flags 0 so the thread blocks
             * until the service answers. It then rethrows any remote exception through
             * readException, reads the result, and recycles both Parcels in finally even when an
             * exception occurred.
             */
            public int getState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getState, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public long getGeneration() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getGeneration, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean matchesSession(
                String token, long generation, String nonce
            ) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Token, generation and nonce are written in this order because Stub reads
                    // them in this order.
                    data.writeString(token);
                    data.writeLong(generation);
                    data.writeString(nonce);
                    remote.transact(TRANSACTION_matchesSession, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean performAction(int action, long generation) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(action);
                    data.writeLong(generation);
                    remote.transact(TRANSACTION_performAction, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerObserver(IForegroundRecordingObserver observer)
            throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface sends the observer's binder, so the service receives a
                    // handle through which it can call back into this process.
                    data.writeStrongInterface(observer);
                    remote.transact(TRANSACTION_registerObserver, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterObserver(IForegroundRecordingObserver observer)
            throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongInterface(observer);
                    remote.transact(TRANSACTION_unregisterObserver, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Inert implementation: state and generation read as 0, no session matches, every action is
     * refused and observer calls do nothing. asBinder returns null because no Binder backs this
     * object.
     */
    public static class Default implements IForegroundRecordingService {
        public int getState() { return 0; }
        public long getGeneration() { return 0; }
        public boolean matchesSession(String token, long generation, String nonce) {
            return false;
        }
        public boolean performAction(int action, long generation) { return false; }
        public void registerObserver(IForegroundRecordingObserver observer) {}
        public void unregisterObserver(IForegroundRecordingObserver observer) {}
        public IBinder asBinder() { return null; }
    }
}
