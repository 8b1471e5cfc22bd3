package server;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.network.SocketCallback;
import dorlavo.solomo.qinmi.network.Socketable;

import java.lang.reflect.Proxy;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QinmiServerTest {

	private static final String PHONE = "13800000001", PASSWORD = "secret";
	private final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
	private final IAccount account = new IAccount();

	/** A SocketCallback that records each call and keeps the account as the service does on registration. */
	private SocketCallback recorder() {
		return (SocketCallback) Proxy.newProxyInstance(SocketCallback.class.getClassLoader(), new Class<?>[] { SocketCallback.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getContext":
							return RuntimeEnvironment.getApplication();
						case "getAccount":
							return account;
						case "isRunOnForground":
							return true;
						case "dispatchRunnable":
							((Runnable) args[0]).run();
							return null;
						case "onRegistered":
							account.onUserRegistered((Long) args[1], MsgBody.ACCOUNT_PHONE, PHONE, PASSWORD, "Ann");
							break;
						default:
							break;
					}
					calls.add(new Object[] { method.getName(), args });
					return null;
				});
	}

	private Object[] await(String name) throws InterruptedException {
		for (Object[] call; (call = calls.poll(20, TimeUnit.SECONDS)) != null;) {
			if (call[0].equals(name)) {
				return (Object[]) call[1];
			}
		}
		throw new AssertionError("no " + name);
	}

	@Test
	public void registersLogsInAndReadsTheGroup() throws Exception {
		QinmiServer server = QinmiServer.running();
		Socketable socket = Socketable.Creator.newWorkspace(recorder());
		socket.verify(new MsgBody(MsgBody.ACCOUNT_PHONE, PHONE, PASSWORD, "Ann"));
		long uid = (Long) await("onRegistered")[1];
		Object[] login = await("onLogined");
		assertEquals(200, login[0]);
		assertEquals(uid, login[1]);

		Socketable other = Socketable.Creator.newWorkspace(recorder());
		other.verify(new MsgBody(MsgBody.ACCOUNT_PHONE, PHONE, "wrong"));
		assertEquals(2031, await("onLogined")[0]);

		server.watch("860000000000001");
		socket.post(new MsgBody(Cmd.CMD_WatchBind, "860000000000001"));
		assertEquals(200, await("onWatchBind")[0]);
		socket.pullGroupMembers(account);
		JSONArray members = (JSONArray) await("onPutGroupMembers")[1];
		assertEquals(2, members.length());
		JSONObject host = members.getJSONObject(0), watch = members.getJSONObject(1);
		assertEquals(uid, host.getLong("b"));
		assertEquals("Ann", host.getString("c"));
		assertEquals(server.watch("860000000000001").uid, watch.getLong("b"));
		assertEquals(1, watch.getInt("belongs"));
		socket.close();
		other.close();
	}
}
