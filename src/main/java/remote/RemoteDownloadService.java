package remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the system option service: the file writing of RemoteFileWriter, and
 * deleting, making directories and renaming.
 */
public interface RemoteDownloadService extends RemoteFileWriter {
	boolean delete(String path) throws RemoteException;

	boolean mkdirs(String path) throws RemoteException;

	boolean rename(String path, String newName) throws RemoteException;

	abstract class Stub extends Binder implements RemoteDownloadService {
		static final String DESCRIPTOR = "remote.RemoteDownloadService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static RemoteDownloadService asInterface(IBinder binder) {
			if (binder == null) return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof RemoteDownloadService ? (RemoteDownloadService) local : new RemoteFileProxy(binder, DESCRIPTOR);
		}

		public static RemoteDownloadService fromBinder(IBinder binder) {
			return asInterface(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			return RemoteFileProxy.dispatch(this, this, DESCRIPTOR, code, data, reply)
					|| super.onTransact(code, data, reply, flags);
		}
	}
}
