/*
 * Request dialog for the music screens. It adds a network-availability error message and drops a
 * repeat request for the same URL while one is running. The busy flag and the last URL are static,
 * so every instance shares them. request sets the flag, and dismissing any dialog clears it again.
 */
package com.elvator.music.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;

public class MusicAsyncPostDialog extends AsyncPostDialog implements DialogInterface.OnDismissListener {
    /**
     * This flag is static, so a request in flight on one dialog also blocks a same-URL request
     * made through another instance.
     */
    private static boolean isPosting = false;
    private final Context context;
    /**
     * This holds the URL of the most recent request that was not ignored. It is compared against
     * in request.
     */
    private static String LAST_REQUEST_URL;

    public MusicAsyncPostDialog(Activity context, String title, String content) {
        super(context, title, content);

        this.context = context;
        // This sets the inherited timeout value to 20000.
        requestTimeOut = 20 * 1000;
    }

    /**
     * Mobile data is checked first and Wi-Fi second. A missing connectivity service counts as no
     * network.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo mMobileNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null && mMobileNetworkInfo.isAvailable()) return true;
            NetworkInfo mWiFiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return mWiFiNetworkInfo != null && mWiFiNetworkInfo.isAvailable();
        }
    }


    @Override
    public String getPostError(int errId) {
        // Only error 1001 is reworded, and only when neither mobile data nor Wi-Fi is available.
        // Every other case keeps the base-class message.
        if (errId == 1001 && !isNetworkAvailable()) {
            return "当前没有可用的网络，请检查网络连接后再试";
        } else {
            return super.getPostError(errId);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d("--------------request dialog onDismiss");
        // Clearing the flag on dismissal lets the next request for the same URL go through.
        isPosting = false;
    }

    @Override
    public void request(String url, AsyncPostDialog.IAsyncPostTask asyncPostTask) {
        // The listener is registered on every call, so the flag is cleared whenever this dialog
        // closes.
        setOnDismissListener(this);
        // ignore a repeated request for the same url while one is running
        if (isPosting && url.equals(LAST_REQUEST_URL)) {
            return;
        }
        // A different URL passes even while posting, and it replaces LAST_REQUEST_URL.
        isPosting = true;
        LAST_REQUEST_URL = url;
        super.request(url, asyncPostTask);
    }

    /**
     * This clears the busy flag without a dismissal, so the next same-URL request is not ignored.
     */
    public void resetNet() {
        isPosting = false;
    }
}
