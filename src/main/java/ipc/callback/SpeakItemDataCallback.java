/*
 * Binder callback that streams speech data from another process in chunks, followed by an end
 * signal. Implementations extend Stub and override both methods; the stub maps transaction 1 to
 * onSpeakData and transaction 2 to onSpeakEnd.
 */
package ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SpeakItemDataCallback extends IInterface {
    void onSpeakData(byte[] data, int offset, int length) throws RemoteException;

    void onSpeakEnd() throws RemoteException;

    abstract class SpeakItemDataCallbackStub extends Binder implements SpeakItemDataCallback {
        public SpeakItemDataCallbackStub() {
            this.attachInterface(this, "com.elvator.phoneapp.ISpeakItemDataCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.elvator.phoneapp.ISpeakItemDataCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.elvator.phoneapp.ISpeakItemDataCallback");
                    // The byte array, the offset and the length are read in that order, matching
                    // the order the sender writes them.
                    this.onSpeakData(data.createByteArray(), data.readInt(), data.readInt());
                    return true;
                case 2:
                    // Transaction 2 carries no arguments beyond the interface token.
                    data.enforceInterface("com.elvator.phoneapp.ISpeakItemDataCallback");
                    this.onSpeakEnd();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    abstract class Stub extends SpeakItemDataCallbackStub {
    }
}
