package permission;

import java.util.List;

/**
 * The permissions the user refused.
 */
public class PermissionDenial {
	public final List<String> permissions;

	public PermissionDenial(List<String> permissions) {
		this.permissions = permissions;
	}
}
