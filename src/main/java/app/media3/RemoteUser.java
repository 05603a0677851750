/*
 * Identifies a remote caller by package name, process id and user id, with equality that tolerates
 * an unknown pid.
 */
package app.media3;

import android.text.TextUtils;

import androidx.core.util.ObjectsCompat;

class RemoteUser implements RemoteIdentity {
    private int uid;
    private int pid;
    private String packageName;

    RemoteUser(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Any subclass, such as RemoteUserApi28, can equal a plain RemoteUser with the same
        // fields.
        if (!(object instanceof RemoteUser)) {
            return false;
        }
        RemoteUser other = (RemoteUser) object;
        // A negative pid is unknown, so only package name and uid are compared
        if (this.pid < 0 || other.pid < 0)
            return TextUtils.equals(this.packageName, other.packageName) && this.uid == other.uid;
        return TextUtils.equals(this.packageName, other.packageName) && this.pid == other.pid && this.uid == other.uid;
    }

    @Override
    public int hashCode() {
        // pid is left out because equals may ignore it; two users differing only in pid can be
        // equal and so must hash the same.
        return ObjectsCompat.hash(this.packageName, this.uid);
    }
}
