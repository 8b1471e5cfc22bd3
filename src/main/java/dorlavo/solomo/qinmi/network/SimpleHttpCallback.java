/*
 * Base HTTP callback holding the Android context, an optional Handler and the request URL, with
 * defaults for headers and errors. Every constructor funnels into the three-argument one, which
 * rejects a null context. When push is true, that constructor appends a seconds timestamp and a
 * token computed from it to the URL. A missing network is reported through onError with -1, so an
 * overriding onError sees it the same way as any other failure.
 */
package dorlavo.solomo.qinmi.network;

import android.content.Context;
import android.os.Handler;

import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.Collections;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public abstract class SimpleHttpCallback implements HttpCallback {
	protected Handler mHandler;
	protected Context mContext;
	private String url;
	protected Logcat mLog = new Logcat(getClass().getSimpleName());
	public SimpleHttpCallback(Context context, String url){
		this(context,url,false);
	}
	public SimpleHttpCallback(Context context, String url, boolean push) {
		if (context == null)
			throw new IllegalArgumentException("context is must non-null");
		this.mContext = context;
		if(push){
			// appendToken reads mContext, so this step must come after the field is set above.
			this.url = appendToken(url);
		}else{
			this.url = url;
		}
		mLog.e("SimpleHttpCallback this.url = " + this.url);
	}
	
	public SimpleHttpCallback(Context context, String url, Handler handler) {
		this(context,url,handler,false);
	}
	public SimpleHttpCallback(Context context, String url, Handler handler,boolean push) {
		this(context,url,push);
		this.mHandler = handler;
	}
	
	private String appendToken(String url){
		long stamp = System.currentTimeMillis()/1000;
		// The parameters start with '&', so the given URL is expected to carry a query string
		// already.
		return new StringBuilder(String.valueOf(url)).append("&stamptime=").append(stamp)
				.append("&token=").append(AppUtils.getHttpToken(mContext, stamp)).toString();
	}
	@Override
	public List<BasicNameValuePair> onCreateHeaders() {
		return Collections.emptyList();
	}
	@Override
	public final Context getContext() {
		return mContext;
	}
	@Override
	public final void whenNetworkUnavailable() {
		onError(-1);
	}
	@Override
	public String getUrl() {
		return url;
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	@Override
	public void onError(int error) {
		mLog.e("onError code = " + error);
	}
	

}
