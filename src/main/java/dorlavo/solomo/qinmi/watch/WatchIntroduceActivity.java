/*
 * Fetches a page address from a server API and shows that page in a WebView. onCreate configures
 * the WebView, shows a waiting dialog and starts an HttpNetwork request; its
 * WatchIntroduceCallback reads "url" from the JSON reply and loads it on the UI thread. Links
 * tapped in the page open in the same WebView, and the back key steps back through its history
 * before it leaves the activity.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class WatchIntroduceActivity extends CompatActivity {
	private WebView mWebView;
	private String mUrl;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_introduce;
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mWebView = (WebView) findViewById(R.id.webview_ad);
		// The client keeps link navigation inside this WebView instead of passing it to another
		// app.
		mWebView.setWebViewClient(new AdvertisingWebViewClien());
		init();
		showWaitingDialog(true, R.string.msg_loading);
		new HttpNetwork().execute(new HttpCallback[] { new WatchIntroduceCallback(getApplicationContext(),
				Api.getWatchIntroduce()) });
		Log.v("WatchIntroduceActivity", "oncreate");

	}

	@Override
	protected void onStop() {
		Log.v("WelcomeAdvertisingActivity", "onStop");
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns to the previous page while history exists; only when none remains does the
		// normal back handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		
		Log.v("WelcomeAdvertisingActivity", "onDestory");
		super.onDestroy();
		// Exceptions from WebView teardown are caught so destruction goes on without them.
		try{
		mWebView.stopLoading();
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.destroy();
		}catch(Exception e){
			
		}
		
		
	}
	
	private void init(){
		
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowContentAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setUseWideViewPort(true);
		// LOAD_CACHE_ELSE_NETWORK uses a cached copy when one exists, even a stale one, and goes
		// to the network only otherwise.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setDefaultTextEncodingName("utf-8");
	
	}
	private class AdvertisingWebViewClien extends WebViewClient{
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true tells the WebView the app handled the URL, so the loadUrl call above
			// is what loads it.
			return true;
		}
	}

	final class WatchIntroduceCallback extends SimpleHttpCallback {
		public WatchIntroduceCallback(Context context, String url) {
			super(context, url);
		}

		@Override
		public void handle(HttpResponse response) {
			// The dialog is hidden first, so every branch below, including the error path, leaves
			// it closed.
			hideWaitingDialog();
			Log.v("WatchIntroduceActivity", "onHandle");
			JSONObject jsonObject = Helper
					.convertJSONObject(response);
			if (jsonObject == null) {
				// An unparseable reply goes through onError with code 0.
				onError(0);
			} else {
				mUrl = jsonObject.optString("url");
				Log.v("WatchIntroduceActivity",mUrl+"返回的url");
				// optString returns an empty string, never null, when "url" is absent, so an
				// empty value shows the load failure instead.
				if (mUrl != null && mUrl.length() > 0) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mWebView.loadUrl(mUrl);
							
						}
					});
					Log.v("WatchIntroduceActivity",mUrl+"跳转到页面");
				} else {
					asyncShowToast(R.string.msg_load_fail);
				}
			}

		}

		@Override
		public void onError(int code) {
			super.onError(code);
			hideWaitingDialog();
		}
	}
}
