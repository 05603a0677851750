/*
 * Loads the page named by the WebAddress intent extra in a WebView and pulls its visible text
 * through a JavaScript bridge. It returns that text to the caller as the PageContent extra with
 * result 0, or result -1 on a load error, a back press or a left swipe. contentFetcher runs on
 * handler and injects script that calls HtmlViewerInterface.getWebContent. That method either
 * finishes with the text or reposts contentFetcher 1.5 s later. The static flags
 * needsExpandArticle and needsSinaContent are set from the URL and pick the script for the next
 * run. loadProgress and fetchAttempts decide when the text is accepted.
 */
package com.elvator.news;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvator.common.CommonUtils;
import com.elvator.common.Config;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchFormActivity;

import java.net.URI;


@SuppressLint({ "HandlerLeak", "SdCardPath","SimpleDateFormat" }) 
public class WebReaderActivity extends TouchFormActivity {	
	private WebView webView = null;
	public Handler handler = new Handler();
	
	public static String currentUrl;
	
	private static int docidCount = 0;
	private static boolean needsExpandArticle = false;
	private static boolean needsSinaContent = false;
	private static WebReaderActivity instance;
	
	private float touchDownX;
	private float touchDownY = 0;
	private long touchDownTime = 0;
	
	private int fetchAttempts = 0;
	// Each run counts one attempt. The first run after a flag is set uses that site-specific
	// script and clears the flag, so later retries read document.body.innerText instead.
	Runnable contentFetcher = new Runnable() {	
		@Override
		public void run() {
			fetchAttempts++;
			if(needsExpandArticle) {
				// The script clicks the first js-showallarticle element, if there is one, then
				// joins the text of all article_word elements.
				webView.loadUrl("javascript:" +
						"var dom_showall = document.getElementsByClassName('js-showallarticle');"+
						" if(dom_showall.length > 0){ dom_showall[0].click(); } "+
						"var datas = document.getElementsByClassName('article_word'); "+ 
						"var contentData = ''; for (var i=0; i<datas.length; i++) { contentData += datas[i].innerText; } "+			
						"window.HtmlViewer.getWebContent(contentData)");
				needsExpandArticle = false;
			}
			else if(needsSinaContent) {
				// The script joins the text of every art_t element before passing it to the
				// bridge.
				webView.loadUrl("javascript:" +
						"var domData = ''; "+
						"var dom_content = document.getElementsByClassName('art_t'); "+
						"for(var i=0; i<dom_content.length; i++){ domData += dom_content[i].innerText; } " +
						"window.HtmlViewer.getWebContent(domData);");
				needsSinaContent = false;
			}
			else {
				webView.loadUrl(
						"javascript:window.HtmlViewer.getWebContent(document.body.innerText);");
			} 
		}
	};
	
    class HtmlViewerInterface {
    	@JavascriptInterface
    	public void getWebContent(String content) {
    		// Text is accepted once the page is at least 85% loaded and the text is longer than 20
    		// characters, or unconditionally after more than 5 attempts. For example, after the
    		// sixth run it finishes even with null content. Otherwise the retry is posted through
    		// handler.
    		if((loadProgress >= 85 && content!=null && content.length() > 20) || fetchAttempts > 5) {
    			Intent result = new Intent();
    			result.putExtra("PageContent", content);
    			WebReaderActivity.this.setResult(0, result);
    			WebReaderActivity.this.finish(); 
    		}
    		else { 
    			handler.postDelayed(contentFetcher, 1500);
    		}
    	}
    }
	
	private final WebViewClient pageClient = new WebViewClient() {		
		@SuppressLint("SetJavaScriptEnabled") @Override
		public void onPageFinished(WebView view, String url) {
			// about:blank finishes are ignored.
			if (url.equals("about:blank")) return;
			if(url.indexOf("3g.163.com") != -1) {
				// On that host, only finishes whose URL contains ?docid count. The static
				// docidCount toggles 0→1→0, so every second such finish schedules the expand
				// script.
				if(url.indexOf("?docid") != -1) {
					if(docidCount > 0) { 
						needsExpandArticle = true;
						// Pending callbacks are removed before posting, so a delayed retry and the
						// new run are not both queued.
						handler.removeCallbacks(contentFetcher);
						handler.post(contentFetcher);
						docidCount = 0;	
					} 
					else {
						docidCount ++;
					}
				}
			}
			else if(url.indexOf("sina") != -1) {
				needsSinaContent = true;
				handler.removeCallbacks(contentFetcher);
				handler.post(contentFetcher);
			}
			else {
				needsExpandArticle = false;
				needsSinaContent = false;
				handler.removeCallbacks(contentFetcher);
				handler.post(contentFetcher);
			}
		}
		@Override
		public void onLoadResource(WebView view, String url) {}
		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {}
		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			// Returning true makes the host handle key events, so the WebView does not receive
			// them.
			return true;
		}
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			handler.cancel();
		}

		@Override
		public void onTooManyRedirects(WebView view, Message cancelMsg,
				Message continueMsg) {}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load each navigation itself.
			return false;
		}
		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favicon) {	
			// Each page start resets the attempt budget that getWebContent checks.
			fetchAttempts = 0;
			
			if(webView != null) {
				webView.setContentDescription(null);
			}
			SpeechManager.getInstance().speak("加载中,请稍候");
			WebReaderActivity.currentUrl = url;
			// the parse only checks the URL; its result is not used
			try { new URI(url);} catch (Exception e) {}
			super.onPageStarted(view, url, favicon);
		}	
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// Any load error ends the activity with result -1 and no content.
			WebReaderActivity.this.setResult(-1);
			WebReaderActivity.this.finish();
		}	
	}; 
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void loadFromIntent(Intent i) {
		CommonUtils.init(this);
		CommonUtils.prepare(this);
		
		Config.setConfigFilePath(getFilesDir().getAbsolutePath()+"/config.data");
		
		SpeechManager.getInstance().init(this);
		
    	// The static instance is cleared in onDestroy only while it still points to this activity.
    	instance = this;
    	// The caller must supply WebAddress, because url is dereferenced below without a null
    	// check.
    	url = i.getStringExtra("WebAddress");	    	
		setContentView(R.layout.newbrowser);
		webView = (WebView) findViewById(R.id.webview);
		webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		
		// The name HtmlViewer must match window.HtmlViewer in the injected scripts.
		webView.addJavascriptInterface(new HtmlViewerInterface(), "HtmlViewer");
		
		WebSettings websettings = webView.getSettings();	
		websettings.setSupportMultipleWindows(true);
		websettings.setJavaScriptEnabled(true);
		websettings.setSaveFormData(true);
		websettings.setSavePassword(false);
		websettings.setSupportZoom(true);
		websettings.setAppCacheEnabled(true);
		websettings.setDatabaseEnabled(true);
		websettings.setDomStorageEnabled(true);
		websettings.setLoadWithOverviewMode(true);  
		websettings.setUseWideViewPort(true);	
		webView.setWebViewClient(pageClient);
			websettings.setLoadsImagesAutomatically(false);
			websettings.setBlockNetworkImage(true);
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// getWebContent reads this value to judge whether the page is loaded far enough.
				loadProgress = newProgress;
			}
		});
		
		CookieSyncManager.createInstance(WebReaderActivity.this);		
		CookieManager cookieManager = CookieManager.getInstance();  
		String cookie = cookieManager.getCookie("mil.sina.cn");
		// The cookie is written only when none exists yet for that domain.
		if(cookie == null || cookie.length()==0) {
			cookieManager.setCookie("mil.sina.cn", "wapparam=web2wap; Domain=.sina.cn; Path=/; Expires=2020-11-16T02:28:47.340Z");
			CookieSyncManager.getInstance().sync();
		}
	
	
		webView.setOnTouchListener(new View.OnTouchListener() {	
					
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDownX = event.getX();
					touchDownY = event.getY();
					touchDownTime = System.currentTimeMillis();
				}
				else if(event.getAction() == MotionEvent.ACTION_UP) {
					// A touch shorter than 1.7 s counts as a back swipe if it moves left by more
					// than a third of the screen width and stays within a tenth of its height. On
					// a 1080x1920 screen, that means more than 360 px left with less than 192 px
					// vertical drift.
					if((System.currentTimeMillis() - touchDownTime) < 1700) {
						float curX = event.getX();
						float curY = event.getY();
						
						float xThres = getResources().getDisplayMetrics().widthPixels / 3;
						float yThres = getResources().getDisplayMetrics().heightPixels / 10;
						
						// a quick horizontal swipe to the left closes the reader
						if(touchDownX - curX > xThres) {
							if(Math.abs(curY-touchDownY) < yThres) {
								SpeechManager.getInstance().speak("返回");
								WebReaderActivity.this.setResult(-1);
								WebReaderActivity.this.finish();
								return true;
							}
						}
					}
					
					// Any other release repeats the loading prompt. Because the listener returns
					// true, the page itself never receives touches.
					SpeechManager.getInstance().speak("加载中,请稍候");
				}
				return true;
			}
			
		});
		
		// These URL checks set the flags before the first fetch, in the same way onPageFinished
		// does.
		if(url.indexOf("3g.163.com") != -1) {
			needsExpandArticle = true;
		}
		else if(url.indexOf("sina") != -1) {
			needsSinaContent = true;
		} 
		else {
			needsExpandArticle = false;
			needsSinaContent = false;
		}
		
		handler.removeCallbacks(contentFetcher);
		// The first fetch is scheduled 1.5 s after loading starts; onPageFinished may run it
		// sooner.
		handler.postDelayed(contentFetcher, 1500);
		webView.loadUrl(url);		
	}
	
	private String url = null;
	
	private int loadProgress = 0;
	
	@Override	
	public void onBackPressed() {
		this.setResult(-1);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		if(i != null) {
			loadFromIntent(i);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending fetch keeps it from running after the WebView is destroyed below.
		handler.removeCallbacks(contentFetcher);
		if(instance == this) {
			instance = null;
		}
		if(webView != null) {
			webView.onPause();	
			webView.destroy();
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		if(i != null) {
			// A new intent reruns the whole setup, including setContentView and a fresh WebView
			// lookup.
			loadFromIntent(i);
		}
	}
 }
