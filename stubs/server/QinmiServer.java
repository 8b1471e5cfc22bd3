// A replacement for the app's backend, not the real one: one process with a socket server that
// speaks the app's framed protobuf protocol (network/SimpleNioNetwork) and an HTTP server for every
// address that utils/Api names (API, forum, campaigns, update check, Qiniu upload and CDN, short
// links, geocoding). Its data lives in memory. start() runs it in this JVM and sets the system
// property qinmi.server, which points the app at it.
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QinmiServer {

	/** "host:socketPort:httpPort"; utils/Api reads it. */
	public static final String PROPERTY = "qinmi.server";
	static final String HOST = "127.0.0.1";
	/** Generic refusal code for requests the data does not allow. */
	static final int FAIL = 500;

	final Map<Long, Data.Account> accounts = new LinkedHashMap<Long, Data.Account>();
	final Map<String, Data.Watch> watches = new HashMap<String, Data.Watch>();
	final List<Data.Place> places = new ArrayList<Data.Place>();
	final List<Data.Stay> stays = new ArrayList<Data.Stay>();
	final List<Data.Fence> fences = new ArrayList<Data.Fence>();
	final List<Data.Chat> chats = new ArrayList<Data.Chat>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** Password reset and similar messages the server would send by SMS or mail, by account. */
	final Map<String, String> outbox = new HashMap<String, String>();
	/** The newest app release, as the update check returns it. */
	public final JSONObject version;
	/** FAQ entries {type (1 short list, 2 more), title, content} and campaigns as the events list gives them. */
	public final JSONArray faq = new JSONArray(), campaigns = new JSONArray();
	long nextUid = 10000, nextDuid = 2000000000L, nextId;
	int nextMsgid;
	final Sockets sockets;
	final Http http;

	private QinmiServer(int socketPort, int httpPort) throws IOException {
		InetAddress local = InetAddress.getByName(HOST);
		sockets = new Sockets(this, new ServerSocket(socketPort, 50, local));
		http = new Http(this, new InetSocketAddress(local, httpPort));
		version = new JSONObject(Map.of("version2", 1, "version", "1.0", "desc", "", "size", 0,
				"time", time(System.currentTimeMillis()), "path", "http://" + HOST + ":" + http.port() + "/android/qinmi.apk"));
	}

	/**
	 * Starts both servers on free ports of this machine, in this JVM, and sets the system
	 * property that points the app at them.
	 */
	public static QinmiServer start() throws IOException {
		return start(0, 0);
	}

	static QinmiServer start(int socketPort, int httpPort) throws IOException {
		QinmiServer s = new QinmiServer(socketPort, httpPort);
		s.sockets.start();
		s.http.start();
		System.setProperty(PROPERTY, HOST + ":" + s.sockets.port() + ":" + s.http.port());
		return s;
	}

	/** Runs the server on its own: arguments socket port and HTTP port, both optional. */
	public static void main(String[] args) throws IOException, InterruptedException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8081, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("-D" + PROPERTY + "=" + System.getProperty(PROPERTY));
		Thread.currentThread().join();
	}

	/**
	 * The record of the watch with this IMEI, made on first use. Its public fields are what the
	 * server answers the app's watch reads with; a test or the start sets them.
	 */
	public synchronized Data.Watch watch(String imei) {
		Data.Watch w = watches.get(imei);
		if (w == null) {
			w = new Data.Watch(++nextDuid, imei);
			watches.put(imei, w);
			accounts.put(w.uid, w);
		}
		return w;
	}

	/** A known place for the geocoding answers; city names may be empty. */
	public synchronized void place(String name, double lat, double lng, String province, String city, String district) {
		places.add(new Data.Place(0, name, lat, lng, province, city, district));
	}

	/** The last message sent to a phone number or mail address, or null. */
	public synchronized String sent(String account) {
		return outbox.get(account);
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	Data.Account find(int type, String account) {
		for (Data.Account a : accounts.values()) {
			if (!(a instanceof Data.Watch) && account.length() > 0 && account.equals(type == 1 ? a.phone : type == 2 ? a.mail : a.thirdkey)) {
				return a;
			}
		}
		return null;
	}

	Data.Account account(String uid) {
		try {
			return accounts.get(Long.parseLong(uid.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The members of a's group, a included; a alone when it has no group. */
	List<Data.Account> group(Data.Account a) {
		List<Data.Account> list = new ArrayList<Data.Account>();
		for (Data.Account m : accounts.values()) {
			if (m == a || (a.group != 0 && m.group == a.group)) {
				list.add(m);
			}
		}
		return list;
	}

	/** The known place nearest to a point, within 500 m, or null. */
	Data.Place nearest(double lat, double lng) {
		Data.Place best = null;
		double d = 500;
		for (Data.Place x : places) {
			double m = Data.metres(lat, lng, x.lat, x.lng);
			if (m <= d) {
				d = m;
				best = x;
			}
		}
		return best;
	}

	boolean together(Data.Account a, Data.Account b) {
		return a != null && b != null && (a == b || (a.group != 0 && a.group == b.group));
	}

	/**
	 * Queues a notice for a and pushes it when a is connected. Position and state notices are
	 * pushed only, with msgid 0, so they are neither kept nor acked.
	 */
	void notice(Data.Account a, int type, Object info) throws JSONException {
		if (a instanceof Data.Watch) {
			return;
		}
		JSONObject n = new JSONObject().put("type", type).put(type == 20 ? "i" : "info", info)
				.put("time", time(System.currentTimeMillis()));
		boolean kept = type != 12 && type != 13 && type != 22;
		n.put("msgid", kept ? ++nextMsgid : 0);
		if (kept) {
			a.notices.add(n);
		}
		sockets.push(a, List.of(n));
	}

	/** Notices every other member of a's group. */
	void noticeGroup(Data.Account a, int type, Object info) throws JSONException {
		for (Data.Account m : group(a)) {
			if (m != a) {
				notice(m, type, info);
			}
		}
	}
}
