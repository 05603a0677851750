package com.elvator.support.auth.syncv1;

import android.app.Activity;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.support.Fusion;
import com.elvator.support.SecretUtil;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backup upload, backup list and download on the cloud sync server.
 */
public class Sync {
	static final String SYNC_URL = "http://cloud.example:8080/sync/api/cloud/";

	/** Restores the downloaded zip; returns true when the restore failed (the failure is already spoken). */
	public interface IOnRestoreHandler {
		boolean run(File zip);
	}

	private static HttpRequest post(Context context, String action, String token, SyncType type) {
		Map<String, String> headers = new HashMap<>();
		headers.put("token", token);
		headers.put("type", type.name());
		headers.put("temp", String.valueOf(System.currentTimeMillis()));
		headers.put("secret_key", SecretUtil.getSecrectKey(context, headers));
		return HttpRequest.post(SYNC_URL + action).connectTimeout(15000).readTimeout(60000).headers(headers);
	}

	static List<SyncFile> query(Context context, String token, SyncType type) throws IOException {
		JSONObject reply = JSON.parseObject(post(context, "querysynclist.do", token, type).body());
		if (reply.getIntValue("code") != 200) {
			throw new IOException(reply.getString("result"));
		}
		return JSON.parseArray(reply.getString("items"), SyncFile.class);
	}

	/**
	 * Uploads the zip as a new backup of this type; with deleteAfter the local zip is removed
	 * afterwards. An open SyncFragment lists the new backup.
	 */
	public static void upload(final Activity activity, final String token, final SyncType type, final File zip, final boolean deleteAfter) {
		final String[] result = new String[1];
		AsyncTaskDialog.open(activity, null, "备份到云端", new IAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					JSONObject reply = JSON.parseObject(post(activity, "upload.do", token, type).part("file", zip.getName(), zip).body());
					result[0] = reply.getString("result");
					return reply.getIntValue("code");
				} catch (Exception e) {
					e.printStackTrace();
					return -3;
				} finally {
					if (deleteAfter) {
						zip.delete();
					}
				}
			}

			@Override
			public boolean onSuccess() {
				Fusion.syncForceTTS("备份成功");
				if (activity instanceof CommonListActivity
						&& ((CommonListActivity) activity).getCurrentFragment() instanceof SyncFragment) {
					((SyncFragment) ((CommonListActivity) activity).getCurrentFragment()).reload();
				}
				return true;
			}

			@Override
			public boolean onFail(int code) {
				Fusion.syncForceTTS(code == -3 ? "备份失败,无法连接云服务" : "备份失败," + result[0]);
				return true;
			}

			@Override
			public void onCanceled() {
			}
		});
	}

	/**
	 * Downloads backup id, then hands the zip to the handler on the UI thread.
	 */
	public static void restore(final Activity activity, final String token, final SyncType type, final int id, final IOnRestoreHandler handler) {
		final File zip = new File(activity.getCacheDir(), "sync_" + type.name() + ".zip");
		AsyncTaskDialog.open(activity, null, "下载云端备份", new IAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					HttpRequest request = post(activity, "download.do", token, type).form("id", id);
					if (!request.ok()) {
						return request.code();
					}
					request.receive(zip);
					return 200;
				} catch (Exception e) {
					e.printStackTrace();
					return -3;
				}
			}

			@Override
			public boolean onSuccess() {
				boolean failed = handler.run(zip);
				zip.delete();
				if (!failed) {
					Fusion.syncForceTTS("恢复数据成功");
				}
				return true;
			}

			@Override
			public boolean onFail(int code) {
				Fusion.syncForceTTS(code == -3 ? "恢复失败,无法连接云服务" : "恢复失败,云端备份下载出错");
				return true;
			}

			@Override
			public void onCanceled() {
			}
		});
	}
}
