package remote;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * File operations offered by the system option app (com.elvator.dmoption): the writer's calls plus delete,
 * mkdirs and rename on absolute paths.
 */
public interface RemoteDownloadService extends RemoteFileWriter {
    boolean delete(String path) throws RemoteException;

    boolean mkdirs(String path) throws RemoteException;

    boolean rename(String path, String newPath) throws RemoteException;

    abstract class Stub extends RemoteFileWriter.Stub implements RemoteDownloadService {
        public static final String DESCRIPTOR = "remote.RemoteDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteDownloadService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RemoteDownloadService ? (RemoteDownloadService) local : null;
        }

        public static RemoteDownloadService fromBinder(IBinder binder) {
            return asInterface(binder);
        }
    }
}
