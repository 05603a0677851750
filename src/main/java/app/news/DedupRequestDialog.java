/*
 * The 20-second timeout replaces the inherited default, and dismissing the dialog clears the
 * shared guard. Because PostTask dismisses the dialog when it finishes, the guard lasts only while
 * a request runs. For connection failures it checks connectivity first so the error text can
 * report a missing network.
 */
package app.news;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import util.Logger2;

/**
 * Ignores a second execute for the same URL while a request is running. The guard flags are
 * static and shared by all instances.
 */
public class DedupRequestDialog extends JsoupPostDialog implements DialogInterface.OnDismissListener {

    private final Context context;
    private static boolean requesting;
    private static String lastUrl;

    public DedupRequestDialog(Activity activity, String title, String content) {
      super(activity, title, content);
      this.context = activity;
      // Set after the super call so it overrides the inherited 10000 ms before any execute.
      timeout = 20000;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      Logger2.log("--------------request dialog onDismiss");
      // The flag is static, so dismissing any instance reopens the guard for every URL.
      requesting = false;
    }

    @Override
    public void execute(String url, ResponseCallback callback) {
      // Registered on every call so that dismissing this instance resets the static guard.
      setOnDismissListener(this);
      // A different URL proceeds even while another request is running and overwrites lastUrl. For
      // example, if A is running and execute(B) is called, B runs; a later execute(A) also runs,
      // because lastUrl is now B.
      if (requesting && url.equals(lastUrl)) {
        return;
      }
      requesting = true;
      lastUrl = url;
      super.execute(url, callback);
    }

    /**
     * True if the mobile or the wifi network info exists and isAvailable; no other network types
     * are checked.
     */
    private boolean isNetworkAvailable() {
      ConnectivityManager connectivity = (ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity == null) {
        return false;
      }
      NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if (mobile != null && mobile.isAvailable()) {
        return true;
      }
      NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      return wifi != null && wifi.isAvailable();
    }

    @Override
    public String getPostError(int result) {
      // Only code 1001 (connection failure or timeout) triggers the connectivity check; every
      // other code uses the parent's text.
      if (result == 1001) {
        if (!isNetworkAvailable()) {
          return "当前没有可用的网络，请检查网络连接后再试";
        }
      }
      return super.getPostError(result);
    }
}
