package app.media3;

/** The identity of a remote media controller (package name, pid, uid). */
interface RemoteIdentity {
}
