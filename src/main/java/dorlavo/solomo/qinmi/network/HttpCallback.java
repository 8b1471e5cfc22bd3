/*
 * Describes one HTTP request for Network: URL, extra headers, a handler for 2xx responses and an
 * error hook given the status, or -1 on transport failure.
 */
package dorlavo.solomo.qinmi.network;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;

public interface HttpCallback extends NetworkCallback{

	String getUrl();

	List<BasicNameValuePair> onCreateHeaders();

	void handle(HttpResponse response);

	void onError(int statuscode);
}
