package remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * File writing offered by the system option app (com.elvator.dmoption) for places the app itself may not
 * write. open returns a handle (at most 0 on failure) that write and close take.
 */
public interface RemoteFileWriter extends IInterface {
    int open(String path, boolean append) throws RemoteException;

    int write(int fd, byte[] data, int offset, int length) throws RemoteException;

    int close(int fd) throws RemoteException;

    default int openFile(String path, boolean append) throws RemoteException {
        return open(path, append);
    }

    default int writeFile(int fd, byte[] data, int offset, int length) throws RemoteException {
        return write(fd, data, offset, length);
    }

    default int closeFile(int fd) throws RemoteException {
        return close(fd);
    }

    abstract class Stub extends Binder implements RemoteFileWriter {
        public static final String DESCRIPTOR = "remote.RemoteFileWriter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service object behind a binder of this process; null for none. */
        public static RemoteFileWriter asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RemoteFileWriter ? (RemoteFileWriter) local : null;
        }

        public static RemoteFileWriter fromBinder(IBinder binder) {
            return asInterface(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
