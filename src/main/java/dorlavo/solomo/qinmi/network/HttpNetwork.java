/*
 * Performs one blocking HTTP request per callback on the background thread that Network supplies.
 * doIt builds a fresh client with connect and socket timeouts and turns the callback into a GET,
 * or a POST for a PostCallback. It adds the callback's headers, executes, and sends a 2xx response
 * to handle and anything else to onError. POST bodies are multipart when a ContentBody is
 * supplied, otherwise URL-encoded form fields.
 */
package dorlavo.solomo.qinmi.network;

import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class HttpNetwork extends Network {

	/**
	 * Milliseconds: 5 seconds to connect, 30 seconds of socket inactivity while waiting for data.
	 */
	final static int HANDLE_TIMEOUT = 30000;
	final static int CONNECTION_TIMEOUT = 5000;
	Logcat mLog = new Logcat(getClass().getSimpleName());

	@Override
	protected void doIt(HttpCallback callback) {
		mLog.v("doIt");
		// A new client per call, whose connection manager is shut down in finally, so no
		// connection is reused across requests.
		HttpClient httpclient = getHttpClient();
		try {
			HttpUriRequest request = getRequest(callback);
			// onCreateHeaders must return a list, possibly empty, since the loop iterates it
			// directly.
			List<BasicNameValuePair> headers = callback.onCreateHeaders();
			for (BasicNameValuePair h : headers) {
				request.addHeader(h.getName(), h.getValue());
			}
			HttpResponse response = httpclient.execute(request);
			int statuscode = response.getStatusLine().getStatusCode();
			if (isOK(statuscode)) {
				callback.handle(response);
			} else {
				callback.onError(statuscode);
			}
		} catch (URISyntaxException e) {
			mLog.d("doIt URISyntaxException "+e.toString());
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			mLog.d("doIt UnsupportedEncodingException "+e.toString());
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			mLog.d("doIt ClientProtocolException "+e.toString());
			e.printStackTrace();
			callback.onError((-1));
		} catch (IOException e) {
			mLog.d("doIt IOException "+e.toString());
			e.printStackTrace();
			callback.onError((-1));
		} finally {
			if (httpclient != null)
				httpclient.getConnectionManager().shutdown();
		}
	}

	private HttpUriRequest getRequest(HttpCallback callback)
			throws URISyntaxException, UnsupportedEncodingException {
		mLog.v("getRequest "+callback.getUrl());
		HttpUriRequest request;
		if (callback instanceof PostCallback) {
			request = getHttpPost((PostCallback) callback);
		} else {
			request = new HttpGet(new URI(callback.getUrl()));
		}
		return request;
	}

	private HttpPost getHttpPost(PostCallback callback)
			throws URISyntaxException, UnsupportedEncodingException {
		mLog.v("getHttpPost "+callback.getUrl());
		HttpPost httpPost = new HttpPost(new URI(callback.getUrl()));
		List<BasicNameValuePair> postFormParams = new ArrayList<BasicNameValuePair>();
		callback.onCreatePostForm(postFormParams);
		// With a ContentBody, each form field becomes a UTF-8 text part of a browser-compatible
		// multipart entity, and the body is added last under getBodyName. Without one, the fields
		// go out as a UTF-8 URL-encoded form.
		ContentBody body = callback.getBody();
		if (body != null) {
			MultipartEntity multipart = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
			for(BasicNameValuePair p : postFormParams){
				StringBody data = new StringBody(p.getValue(),
						Charset.forName("utf-8"));
				multipart.addPart(new FormBodyPart(p.getName(), data));
			}
			multipart.addPart(new FormBodyPart(callback.getBodyName(), body));
			httpPost.setEntity(multipart);
		} else {
			httpPost.setEntity(new UrlEncodedFormEntity(postFormParams, "UTF-8"));
		}
		if(body != null){
			mLog.v("getHttpPost ContentBody body = "+body.toString());
			mLog.v("getHttpPost ContentBody getMediaType = "+body.getMediaType());
			mLog.v("getHttpPost ContentBody getContentLength = "+body.getContentLength());
			mLog.v("getHttpPost ContentBody getFilename = "+body.getFilename());
			mLog.v("getHttpPost ContentBody getMimeType = "+body.getMimeType());
			mLog.v("getHttpPost ContentBody getSubType = "+body.getSubType());
			mLog.v("getHttpPost ContentBody getCharset = "+body.getCharset());
		}
		return httpPost;
	}

	private DefaultHttpClient getHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(httpParams, HANDLE_TIMEOUT);
		return new DefaultHttpClient(httpParams);
	}

	/**
	 * Any status from 200 to 299 counts as success; redirects and errors go to onError.
	 */
	private boolean isOK(int statuscode) {
		return (statuscode > 199 && statuscode < 300) ? true : false;
	}

}
