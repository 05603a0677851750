/*
 * Binder callback through which another process reports that an action, identified by an integer
 * type, has finished. Implementations extend Stub and override onActionFinished. The stub
 * registers itself under the interface descriptor and turns transaction 1 into that call.
 */
package ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ActionFinishedCallback extends IInterface {
    void onActionFinished(int actionType) throws RemoteException;

    abstract class ActionFinishedCallbackStub extends Binder implements ActionFinishedCallback {
        public ActionFinishedCallbackStub() {
            this.attachInterface(this, "com.elvator.phoneapp.IActionFinishedCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.elvator.phoneapp.IActionFinishedCallback");
                    return true;
                // Transaction 1 checks the caller's interface token, reads one int as the action
                // type and writes nothing to reply.
                case 1:
                    data.enforceInterface("com.elvator.phoneapp.IActionFinishedCallback");
                    this.onActionFinished(data.readInt());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    abstract class Stub extends ActionFinishedCallbackStub {
    }
}
