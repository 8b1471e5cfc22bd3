/*
 * POST variant of SimpleHttpCallback that defaults to no body part and no body name; these
 * constructors never pass push, so the URL is used unchanged.
 */
package dorlavo.solomo.qinmi.network;

import android.content.Context;
import android.os.Handler;

import dorlavo.solomo.qinmi.utils.AppUtils;

import java.util.List;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * 只封装好HttpPost(与token),未封装Response与ContentType,端需要自己实现Response
 * @see PostCallback
 */
public abstract class SimpleHttpPostCallback extends SimpleHttpCallback implements PostCallback{
	public SimpleHttpPostCallback(Context context, String url) {
		super(context, url);
	}
	public SimpleHttpPostCallback(Context context, String url, Handler handler) {
		super(context, url,handler);
	}
	@Override
	public ContentBody getBody() {
		return null;
	}
	@Override
	public String getBodyName() {
		return null;
	}
	
	/**
	 * Appends "token" then "stamptime", both from one stamp so the pair matches; the caller's list
	 * must accept additions.
	 */
	public void addToken(List<BasicNameValuePair> list){
		long stamp = System.currentTimeMillis()/1000;
		String token = AppUtils.getHttpToken(mContext, stamp);
		list.add(new BasicNameValuePair("token",token));
		list.add(new BasicNameValuePair("stamptime",String.valueOf(stamp)));
	}
	
}
