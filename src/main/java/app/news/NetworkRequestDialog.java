/*
 * Wraps AsyncPostDialog with a 20-second timeout and a connectivity-aware message for code 1001.
 * It also drops a request that repeats the URL still in flight. The guard flags are static, so
 * they span all instances of this class but are separate from DedupRequestDialog's, and dismissing
 * any instance clears them.
 */
package app.news;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import util.Logger2;

import com.elvator.support.app.AsyncPostDialog;

public class NetworkRequestDialog extends AsyncPostDialog implements DialogInterface.OnDismissListener {

  private final Context context;
  private static boolean requesting;
  private static String lastUrl;

  public NetworkRequestDialog(Activity context, String title, String desc) {
    super(context, title, desc);
    this.context = context;
    // requestTimeOut is inherited; setting it after super overrides the parent's value.
    requestTimeOut = 20000;
  }

  /**
   * True if the mobile or the wifi network info exists and isAvailable.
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
    // Only code 1001 checks connectivity; other codes use the parent's message.
    if (result == 1001) {
      if (!isNetworkAvailable()) {
        return "当前没有可用的网络，请检查网络连接后再试";
      }
    }
    return super.getPostError(result);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    Logger2.log("--------------request dialog onDismiss");
    requesting = false;
  }

  @Override
  public void request(String url, AsyncPostDialog.IAsyncPostTask callback) {
    // Set on every call so that dismissing this dialog resets the static guard.
    setOnDismissListener(this);
    // Only an identical URL is dropped; a different URL proceeds and becomes the new lastUrl.
    if (requesting && url.equals(lastUrl)) {
      return;
    }
    requesting = true;
    lastUrl = url;
    super.request(url, callback);
  }
}
