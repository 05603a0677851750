/*
 * Android helpers for opening links, padding Hong Kong stock codes and showing a web page's text
 * inside the app. readForUrl extracts the text in an AsyncTaskDialog task and passes it to
 * ContentDetailEditor in onSuccess; onFail opens the link through openBrowser.
 */
package com.elvator.stock.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.elvator.common.DeviceInfo2;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.stock.net.OkHttpClientHelper;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;

import org.jsoup.Jsoup;

public class Utils {
    private static final String TAG = "Utils";

    public static void openBrowser(Context ctx, String link){
		// A null context does nothing. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start
		// the intent. If the checked package is installed, the intent targets it directly;
		// otherwise the user picks an app from a chooser. Errors, such as no app handling the
		// link, are logged rather than thrown.
		if(ctx == null) return;
		try{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			if(DeviceInfo2.isPackageInstalled(ctx, "com.elvator.browser")){
				intent.setPackage("com.elvator.browser");
				ctx.startActivity(intent);
			}
			else {
				ctx.startActivity(Intent.createChooser(intent, "请选择浏览应用"));
			}
			
		}catch(Exception ex){
			Log.e("openBrowser", "打开浏览器失败: " + ex.getMessage());					
		}
	}

    public static String padHKStockCode(String symbol) {
        // Null or empty input is returned unchanged. Otherwise non-digits are stripped before
        // padding, so "HK700" becomes "00700". Longer codes are kept in full, and input with no
        // digits becomes "00000".
        if (TextUtils.isEmpty(symbol)) return symbol;

        // 清理只保留数字
        symbol = symbol.replaceAll("[^0-9]", "");

        // 不足5位补0
        while (symbol.length() < 5) {
            symbol = "0" + symbol;
        }

        return symbol;
    }
    public static void readForUrl(Activity context, String url, String header, String xPath) {
        // 加载失败时改用浏览器打开
        AsyncTaskDialog.open(context, null, "加载" + header, new IAsyncTask() {
            // Written in doInBackground and read in onSuccess, which passes it to
            // ContentDetailEditor.
            private String plainText;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                // The url goes through OkHttpClientHelper.rewrite before Jsoup fetches it, and the
                // text of the XPath selection is kept. The method returns 200 only for non-empty
                // text; empty text or any exception gives -1.
                try {
                    plainText = Jsoup.connect(OkHttpClientHelper.rewrite(url)).get().selectXpath(xPath).text();
                    return TextUtils.isEmpty(plainText) ? -1 : 200;
                } catch (Exception e) {
                    Log.e(TAG, "获取研报详情异常: " + e.getMessage());
                    e.printStackTrace();
                }
                return -1;
            }
            @Override
            public void onCanceled() {

            }
            @Override
            public boolean onSuccess() {
                ContentDetailEditor.startWithContent(context, plainText, "");
                return true;
            }
            @Override
            public boolean onFail(int code) {
                // Opens the url as it was passed in, not the rewritten one, and returns false.
                openBrowser(context, url);
                return false;
            }
        });
    }

    public static void showContentDetail(Context context, String content) {
        ContentDetailEditor.startWithContent(context, content, "");
    }
}
