package permission;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions: PermissionRequest.with(activity).permissions(...).request(code,
 * callback). Permissions already held are allowed at once; otherwise a headless fragment asks and
 * receives the answer, since the activities do not forward onRequestPermissionsResult.
 */
public class PermissionRequest {
	private static final String TAG = "permission.PermissionRequest";

	private final Activity activity;
	private String[] permissions = new String[0];

	private PermissionRequest(Activity activity) {
		this.activity = activity;
	}

	public static PermissionRequest with(Activity activity) {
		return new PermissionRequest(activity);
	}

	public static PermissionRequest from(Activity activity) {
		return with(activity);
	}

	public PermissionRequest permissions(String... permissions) {
		this.permissions = permissions;
		return this;
	}

	public void request(int requestCode, PermissionCallback callback) {
		List<String> missing = new ArrayList<>();
		for (String permission : permissions) {
			if (!isGranted(activity, permission)) missing.add(permission);
		}
		if (missing.isEmpty()) {
			callback.onAllowed();
			return;
		}
		RequestFragment fragment = new RequestFragment();
		fragment.callback = callback;
		fragment.requestCode = requestCode;
		fragment.permissions = missing.toArray(new String[0]);
		FragmentManager manager = activity.getFragmentManager();
		manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
	}

	public static boolean isGranted(Context context, String permission) {
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static boolean checkPermission(Context context, String permission) {
		return isGranted(context, permission);
	}

	public static class RequestFragment extends Fragment {
		PermissionCallback callback;
		int requestCode;
		String[] permissions;

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (permissions == null) {
				// Recreated by the system without a request; nothing to ask.
				getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
				return;
			}
			requestPermissions(permissions, requestCode);
		}

		@Override
		public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
			if (code != requestCode) return;
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			List<String> refused = new ArrayList<>();
			for (int i = 0; i < permissions.length; i++) {
				if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) refused.add(permissions[i]);
			}
			if (refused.isEmpty()) callback.onAllowed();
			else callback.onRefused(new PermissionDenial(refused));
		}
	}
}
