/*
 * No-op RequestCallback: it lets every request start, passes string bodies on to JSON parsing,
 * counts any download or code-200 JSON as success, and ignores the final result.
 */
package app.remote.dialog;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

public class DefaultRequestCallback implements RequestCallback {
    @Override
    public boolean prepare(RequestProgressDialog dialog) {
        return true;
    }

    @Override
    public boolean handleStringResponse(String response) {
        return false;
    }

    @Override
    public boolean handleResponse(JSONObject response) {
        return true;
    }

    @Override
    public boolean handleDownload(File downloadedFile) {
        return true;
    }

    @Override
    public void handleResult(boolean result) {
    }
}
