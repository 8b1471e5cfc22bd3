/*
 * Shows one activity page in a WebView and lets the page call back into the app to share or
 * reload. onCreate reads the page path, activity id and type from the launching intent and finds
 * the WebView. Once the base class calls onBridgeCreated, init builds the full address with user
 * and device query parameters, configures the WebView and loads the page. The page reaches
 * qinmiShare and qinmiReload through a JavaScript object named "qinmi". A successful share from
 * the dialog or from SocialShare calls the page's setShareCount script.
 */
package dorlavo.solomo.qinmi.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.share.ShareDialogForActivity;
import dorlavo.solomo.qinmi.share.SocialShare;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

public class ActivityDetailActivity extends CompatActivity{
	
	/**
	 * Holds a relative page path until init prefixes the activity base address and adds the query
	 * string; qinmiReload later reloads this full address.
	 */
	private String mActUrl;
	private int mActId;
	private int mActivityType;
	private ShareDialogForActivity mShareDialog;
	private SocialShare mSocialShare;
	private WebView mWebView;
	/**
	 * Read from the intent; when true, finish also starts ActivityActivity and passes the same
	 * flag on.
	 */
	private boolean startFromPush = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_detail;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");
		bindService();
		Intent intent = getIntent();
		mActUrl = intent.getStringExtra("acturl");
		mActId = intent.getIntExtra("activityid", 0);
		mActivityType = intent.getIntExtra("activitytype", 0);
		mLog.d("open url:"+mActUrl+" type:"+mActivityType);
		startFromPush = intent.getBooleanExtra("start_from_push", false);
		// An absent or empty path falls back to a fixed default address, which init still prefixes
		// with the activity base address.
		if(mActUrl == null || mActUrl.length() == 0) {
			mActUrl = "http://www.site.example/index.html";
		}
		mWebView= (WebView) findViewById(R.id.webview);
	}
	
	@Override
	public void onStop() {
		mLog.d("onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		mLog.d("onDestroy");
		// Detaching the share listener keeps later share results from reaching this screen's
		// dialog and WebView after it is destroyed.
		if(mSocialShare != null) {
			mSocialShare.setOnShareResultNotify(null);
		}
		super.onDestroy();
		// WebView teardown is wrapped so that any exception is only printed and does not break
		// destruction.
		try {
			mWebView.stopLoading();
			mWebView.clearCache(true);
			mWebView.clearHistory();
			mWebView.destroy();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		if(startFromPush) {
			Intent intent = new Intent();
			intent.putExtra("start_from_push", startFromPush);
			intent.setClass(this, ActivityActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onBridgeCreated() {
		mLog.v("onBridgeCreated");
		// The loading dialog stays up until the WebView client's onPageFinished hides it.
		showWaitingDialog(true, 0, R.string.msg_loading, 30);
		init();
		if(mSocialShare == null)
			mSocialShare = SocialShare.getInstance(this);
		// The page's share count is updated only when the share succeeded and the dialog reports a
		// Weixin share; an SMS share is handled by the dialog listener in showShareDialog.
		mSocialShare.setOnShareResultNotify(new SocialShare.OnShareResultNotify() {
			
			@Override
			public void onShareNotify(boolean issucc) {
				boolean isshareweixin = mShareDialog.isShareWeixin();
				mLog.e("onShareNotify issucc = " + issucc + " isshareweixin = " + isshareweixin);
				if(isshareweixin && issucc) {
					mWebView.loadUrl("javascript:setShareCount()");
				}
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled") @TargetApi(Build.VERSION_CODES.HONEYCOMB)
																	private void init() {
		//加载要显示的网页。
        User user = getHostUser();
        String systemInfo = Helper.getVersionAndDeviceInfo(ActivityDetailActivity.this);
        mLog.e("init systemInfo = "+systemInfo);
		// For example, path "a.html", id 7 and uid 5 become base +
		// "a.html?shareid=7&uid=5&name=…&appfrom=android&system=…", with the nickname and device
		// info URI-encoded.
		mActUrl = new StringBuilder().append(Api.activityHttp()).append(mActUrl).append("?").toString();
		mActUrl = new StringBuilder().append(mActUrl).append("shareid=").append(mActId).append("&uid=").append(user.getUid())
				.append("&name=").append(Uri.encode(user.getNickname())).append("&appfrom=android").append("&system=").append(Uri.encode(systemInfo))
				.toString();
		mLog.e("init mActUrl = "+mActUrl);
        mWebView.loadUrl(mActUrl);
        mWebView.setWebViewClient(new WebViewClient() {
             // Links under the activity base address load in this WebView, and any other link is
             // handed to an outside app with ACTION_VIEW. If no app can take it, the exception is
             // printed. Both branches return true, so the WebView never loads the link on its own.
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 //返回值是true的时候控制网页在WebView中去打开，如果为false调用系统浏览器或第三方浏览器去打开
                 if (isActivityPage(url)) {
                     view.loadUrl(url);
                     return true;
                 }
                 try {
                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
                 return true;
            }
             
             public void onPageFinished(WebView view, String url) {
            	 hideWaitingDialog();
             }
         });
        
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);//设置webview支持javascript脚本
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setDefaultTextEncodingName("utf-8");
        mWebView.setWebChromeClient(new WebChromeClient(){
        	 public void onProgressChanged(WebView view,int newProgress){
             }
        });
        // The page calls the methods of getHtmlObject as window.qinmi.
        mWebView.addJavascriptInterface(getHtmlObject(), "qinmi");
        // A down or up touch gives the WebView focus if it lacks it; returning false lets the
        // WebView still handle the touch itself.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {  
	            case MotionEvent.ACTION_DOWN:  
	            	mLog.e("onTouch ACTION_DOWN");
	            	// falls through: a touch down also takes the focus
	            case MotionEvent.ACTION_UP:  
	                if (!v.hasFocus()) {  
	                    v.requestFocus();
	                	mLog.e("onTouch ACTION_UP hasFocus no");
	                }  else {
	                	mLog.e("onTouch ACTION_UP hasFocus");
	                }
	                break;  
	            }  
				return false;
			}
		});
	}
	
	/**
	 * True only for a non-null URL that starts with a non-empty activity base address.
	 */
	private boolean isActivityPage(String url) {
		String base = String.valueOf(Api.activityHttp());
		return url != null && base.length() > 0 && url.startsWith(base);
	}
	
	private Object getHtmlObject() {
		Object insertObj = new Object() {
			 @JavascriptInterface
			// 定义JavaScript方法
			public void qinmiShare(String url, final String name, final String title, final String content) {
				 // The page passes a relative address, which gets the activity base address put in
				 // front of it.
				 final String newUrl = new StringBuilder().append(Api.activityHttp()).append(url).toString();
				 mLog.e("qinmiShare name = "+name + " newUrl = "+newUrl);
				 runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showShareDialog(name, newUrl, title, content);
					}
				});
			}
			 
			 @JavascriptInterface
			 public void qinmiReload() {
				 mLog.e("qinmiReload mActUrl = "+mActUrl);
				 runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Reloads the full address built in init, query string included, not the
						// bare path from the intent.
						mWebView.loadUrl(mActUrl);
					}
				});
			 }
		};
		return insertObj;
	}



	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back steps through the WebView history first; the default back handling runs only once
		 // there is no history left.
		 if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {   
			 mWebView.goBack(); 
			 return true;   
	    } 
		return super.onKeyDown(keyCode, event);
	}



	/**
	 * Polls once a second and logs whether the input method is shown for the WebView, until
	 * stopThread clears m_bRun or the thread is interrupted.
	 */
	public class InputCheckThread extends Thread {  
	        private boolean m_bRun = true;  
	  
	        public void stopThread() {  
	            m_bRun = false;  
	        }  
	  
	        public synchronized void run() {  
	        	
	            while (!Thread.currentThread().isInterrupted() && m_bRun) {  
	                if (isInputMethodShow(mWebView)) {  
	                    mLog.e("输入法打开");  
	                }  
	                else {  
	                	mLog.e("输入法关闭");
	                }  
	                try {  
	                    sleep(1000);  
	                } catch (InterruptedException e) {  
	                    e.printStackTrace();  
	                }  
	            }  
	            mLog.e("InputCheckThread 退出");  
	        }  
	    }
	  
			/**
			 * Does nothing while the screen is finishing or paused. The dialog is built once with
			 * the first URL and reused, and later calls only swap in the new URL. The share info
			 * is set on every call, and the dialog is shown unless it is already visible.
			 */
			public void showShareDialog(String name, final String url, String title, String content) {
				mLog.e("showShareDialog url = "+url);
				if(!isFinishing() && !mIsPause) {
					if(mShareDialog == null) {
						mShareDialog = new ShareDialogForActivity(this,
								new ShareDialogForActivity.DialogListener() {
									
									@Override
									public void getDialogData() {
										// A successful SMS share updates the page's share count
										// the same way as a Weixin share.
										boolean issharesms = mShareDialog.isShareSmsSuccess();
										mLog.e("getDialogData issharesms = "+issharesms);
										if(issharesms) {
											mWebView.loadUrl("javascript:setShareCount()");
										}
									}
								}, R.style.CustomDialog, url, true, false);
					} else {
						mShareDialog.setShareUrl(url);
					}
					mShareDialog.setShareInfo(name, title, content, mActivityType);
					if (!mShareDialog.isShowing()) {
							mShareDialog.show();
					}
				}
			}
}
