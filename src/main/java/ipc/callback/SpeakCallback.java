/*
 * Binder callback that another process uses to report the outcome of a speak request as a token
 * and a result code. Implementations extend Stub and override onFinished, and the stub unpacks
 * transaction 1 into that call.
 */
package ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SpeakCallback extends IInterface {
    void onFinished(int token, int result) throws RemoteException;

    abstract class SpeakCallbackStub extends Binder implements SpeakCallback {
        public SpeakCallbackStub() {
            this.attachInterface(this, "com.elvator.phoneapp.ISpeakCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.elvator.phoneapp.ISpeakCallback");
                    return true;
                case 1:
                    data.enforceInterface("com.elvator.phoneapp.ISpeakCallback");
                    // The arguments are read in order, token then result, so the sender must write
                    // them in that same order.
                    this.onFinished(data.readInt(), data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    abstract class Stub extends SpeakCallbackStub {
    }
}
