package permission;

/**
 * The outcome of a PermissionRequest, on the UI thread.
 */
public interface PermissionCallback {
	void onAllowed();

	void onRefused(PermissionDenial denial);
}
