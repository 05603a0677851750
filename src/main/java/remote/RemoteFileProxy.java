package remote;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The calling side of both file interfaces over a remote binder, and the matching dispatch for
 * their stubs.
 */
class RemoteFileProxy implements RemoteDownloadService {
	private static final int OPEN = IBinder.FIRST_CALL_TRANSACTION;
	private static final int WRITE = OPEN + 1;
	private static final int CLOSE = OPEN + 2;
	private static final int DELETE = OPEN + 3;
	private static final int MKDIRS = OPEN + 4;
	private static final int RENAME = OPEN + 5;

	private final IBinder remote;
	private final String descriptor;

	RemoteFileProxy(IBinder remote, String descriptor) {
		this.remote = remote;
		this.descriptor = descriptor;
	}

	@Override
	public IBinder asBinder() {
		return remote;
	}

	private Parcel call(int code, Parcel data) throws RemoteException {
		Parcel reply = Parcel.obtain();
		try {
			remote.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} catch (RemoteException | RuntimeException e) {
			reply.recycle();
			throw e;
		} finally {
			data.recycle();
		}
	}

	private Parcel start() {
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(descriptor);
		return data;
	}

	@Override
	public int open(String path, boolean append) throws RemoteException {
		Parcel data = start();
		data.writeString(path);
		data.writeInt(append ? 1 : 0);
		Parcel reply = call(OPEN, data);
		int fd = reply.readInt();
		reply.recycle();
		return fd;
	}

	@Override
	public int write(int fd, byte[] bytes, int offset, int length) throws RemoteException {
		Parcel data = start();
		data.writeInt(fd);
		data.writeByteArray(bytes, offset, length);
		Parcel reply = call(WRITE, data);
		int written = reply.readInt();
		reply.recycle();
		return written;
	}

	@Override
	public void close(int fd) throws RemoteException {
		Parcel data = start();
		data.writeInt(fd);
		call(CLOSE, data).recycle();
	}

	private boolean pathCall(int code, String path, String other) throws RemoteException {
		Parcel data = start();
		data.writeString(path);
		if (code == RENAME) data.writeString(other);
		Parcel reply = call(code, data);
		boolean ok = reply.readInt() != 0;
		reply.recycle();
		return ok;
	}

	@Override
	public boolean delete(String path) throws RemoteException {
		return pathCall(DELETE, path, null);
	}

	@Override
	public boolean mkdirs(String path) throws RemoteException {
		return pathCall(MKDIRS, path, null);
	}

	@Override
	public boolean rename(String path, String newName) throws RemoteException {
		return pathCall(RENAME, path, newName);
	}

	/**
	 * Runs a call on the service's implementation; ops is null for a RemoteFileWriter, which has
	 * no path calls. False for a code it does not know.
	 */
	static boolean dispatch(RemoteFileWriter writer, RemoteDownloadService ops, String descriptor, int code,
							Parcel data, Parcel reply) throws RemoteException {
		if (code < OPEN || code > RENAME || (ops == null && code > CLOSE)) return false;
		data.enforceInterface(descriptor);
		switch (code) {
			case OPEN: {
				int fd = writer.open(data.readString(), data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(fd);
				return true;
			}
			case WRITE: {
				int fd = data.readInt();
				byte[] bytes = data.createByteArray();
				int written = writer.write(fd, bytes, 0, bytes.length);
				reply.writeNoException();
				reply.writeInt(written);
				return true;
			}
			case CLOSE:
				writer.close(data.readInt());
				reply.writeNoException();
				return true;
			default: {
				String path = data.readString();
				boolean ok = code == DELETE ? ops.delete(path)
						: code == MKDIRS ? ops.mkdirs(path) : ops.rename(path, data.readString());
				reply.writeNoException();
				reply.writeInt(ok ? 1 : 0);
				return true;
			}
		}
	}
}
