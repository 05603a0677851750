/*
 * Adds a platform RemoteUserInfo to RemoteUser's package, pid and uid, either built from the same
 * three values or wrapped from an existing one, for API 28 and above; equality still uses only the
 * inherited fields.
 */
package app.media3;

import android.media.session.MediaSessionManager.RemoteUserInfo;

import androidx.annotation.RequiresApi;

@RequiresApi(28)
final class RemoteUserApi28 extends RemoteUser {
    final RemoteUserInfo userInfo;

    RemoteUserApi28(String packageName, int pid, int uid) {
        super(packageName, pid, uid);
        this.userInfo = new RemoteUserInfo(packageName, pid, uid);
    }

    RemoteUserApi28(RemoteUserInfo remoteUserInfo) {
        super(remoteUserInfo.getPackageName(), remoteUserInfo.getPid(), remoteUserInfo.getUid());
        this.userInfo = remoteUserInfo;
    }

    static String packageNameOf(RemoteUserInfo remoteUserInfo) {
        return remoteUserInfo.getPackageName();
    }
}
