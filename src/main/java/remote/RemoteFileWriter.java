package remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the system option service that writes files for the app: open a file (a
 * handle above 0), write to the handle, close it.
 */
public interface RemoteFileWriter extends IInterface {
	int open(String path, boolean append) throws RemoteException;

	int write(int fd, byte[] data, int offset, int length) throws RemoteException;

	void close(int fd) throws RemoteException;

	default int openFile(String path, boolean append) throws RemoteException {
		return open(path, append);
	}

	default int writeFile(int fd, byte[] data, int offset, int length) throws RemoteException {
		return write(fd, data, offset, length);
	}

	default void closeFile(int fd) throws RemoteException {
		close(fd);
	}

	abstract class Stub extends Binder implements RemoteFileWriter {
		static final String DESCRIPTOR = "remote.RemoteFileWriter";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static RemoteFileWriter asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof RemoteFileWriter ? (RemoteFileWriter) local : new RemoteFileProxy(binder, DESCRIPTOR);
		}

		public static RemoteFileWriter fromBinder(IBinder binder) {
			return asInterface(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return RemoteFileProxy.dispatch(this, null, DESCRIPTOR, code, data, reply)
					|| super.onTransact(code, data, reply, flags);
		}
	}
}
