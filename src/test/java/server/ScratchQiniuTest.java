package server;

import static org.junit.Assert.*;
import android.app.Application;
import com.qiniu.android.storage.UploadManager;
import dorlavo.solomo.qinmi.utils.Api;
import java.net.*;
import java.util.concurrent.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchQiniuTest {
	static String get(String u) throws Exception { return new String(new URL(u).openStream().readAllBytes()); }
	@Test
	public void upload() throws Exception {
		QinmiServer s = QinmiServer.start();
		System.out.println("http " + Api.http() + " bbs " + Api.bbsHttp() + " host " + Api.socketHost() + ":" + Api.port());
		synchronized (s) { s.accounts.put(5L, new Data.Account(5)); }
		String token = new JSONObject(get(Api.getQiniuToken(5, 0))).getJSONObject("info").getJSONObject("data").getString("uptoken");
		BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
		new UploadManager(Api.uploadConfig()).put("hello".getBytes(), "bbs/post/5_1", token, (key, info, resp) -> q.add(new Object[]{key, info, resp}), null);
		Object[] r = q.poll(30, TimeUnit.SECONDS);
		System.out.println("complete " + r[0] + " " + r[1] + " " + r[2]);
		assertTrue(((com.qiniu.android.http.ResponseInfo) r[1]).isOK());
		System.out.println("cdn " + Api.getQiniuImage("bbs/post/5_1", 10, 10) + " = " + get(Api.getQiniuImage("bbs/post/5_1", 10, 10)));
		new UploadManager(Api.uploadConfig()).put("x".getBytes(), "k", "qinmi:bad:eyJzY29wZSI6InFpbm1pIiwiZGVhZGxpbmUiOjE3OTc0MDg4ODB9", (key, info, resp) -> q.add(new Object[]{key, info, resp}), null);
		r = q.poll(30, TimeUnit.SECONDS);
		System.out.println("bad " + r[1]);
		assertFalse(((com.qiniu.android.http.ResponseInfo) r[1]).isOK());
	}
}
