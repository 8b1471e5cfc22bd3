/*
 * Marks an HttpCallback as a POST that fills form fields and may add a named body part, making it
 * multipart.
 */
package dorlavo.solomo.qinmi.network;

import java.util.List;

import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.message.BasicNameValuePair;

public interface PostCallback extends HttpCallback {

	void onCreatePostForm(List<BasicNameValuePair> postForm);

	ContentBody getBody();

	String getBodyName();
}
