/*
 * Hooks that RequestProgressDialog calls around a request; their boolean results decide whether it
 * proceeds and whether it succeeded.
 */
package app.remote.dialog;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

public interface RequestCallback {
	boolean prepare(RequestProgressDialog dialog);
	boolean handleStringResponse(String response);
	boolean handleResponse(JSONObject response);
	boolean handleDownload(File downloadedFile);
	void handleResult(boolean result);
}
