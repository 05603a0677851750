/*
 * Binder callback by which another process signals a speak-service event that carries no
 * arguments. Implementations extend Stub and override onServiceEvent, and the stub turns
 * transaction 1 into that call.
 */
package ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SpeakServiceCallback extends IInterface {
    void onServiceEvent() throws RemoteException;

    abstract class SpeakServiceCallbackStub extends Binder implements SpeakServiceCallback {
        public SpeakServiceCallbackStub() {
            this.attachInterface(this, "com.elvator.phoneapp.ISpeakServiceCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.elvator.phoneapp.ISpeakServiceCallback");
                    return true;
                case 1:
                    // Checking the token rejects parcels that were written for a different
                    // interface descriptor.
                    data.enforceInterface("com.elvator.phoneapp.ISpeakServiceCallback");
                    this.onServiceEvent();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    abstract class Stub extends SpeakServiceCallbackStub {
    }
}
