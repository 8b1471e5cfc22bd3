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
	/** Set JVM-wide once running() serves the tests, unlike a server given with -Dqinmi.server. */
	public static final String RUNNING = "qinmi.server.running";
	static final String HOST = "127.0.0.1";
	/** Generic refusal code for requests the data does not allow. */
	static final int FAIL = 500;
	private static QinmiServer running;

	final Map<Long, Data.Account> accounts = new LinkedHashMap<Long, Data.Account>();
	final Map<String, Data.Watch> watches = new HashMap<String, Data.Watch>();
	final List<Data.Place> places = new ArrayList<Data.Place>();
	final List<Data.Stay> stays = new ArrayList<Data.Stay>();
	final List<Data.Fence> fences = new ArrayList<Data.Fence>();
	final List<Data.Chat> chats = new ArrayList<Data.Chat>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** The splash advert {img, url, overtime}; empty for none. */
	JSONObject advert = new JSONObject();
	/** Password reset and similar messages the server would send by SMS or mail, by account. */
	final Map<String, String> outbox = new HashMap<String, String>();
	/** The newest app release, as the update check returns it. */
	public final JSONObject version;
	/** FAQ entries {type (1 short list, 2 more), title, content} and campaigns as the events list gives them. */
	public final JSONArray faq = new JSONArray(), campaigns = new JSONArray();
	/** Watch reminders offered for download {type (0 timed, 1 warm), id (above the app's own), title}. */
	public final JSONArray reminds = new JSONArray();
	long nextUid = 10000, nextDuid = 2000000000L, nextId;
	int nextMsgid;
	final Sockets sockets;
	final Http http;

	private QinmiServer(int socketPort, int httpPort) throws IOException {
		InetAddress local = InetAddress.getByName(HOST);
		sockets = new Sockets(this, new ServerSocket(socketPort, 50, local));
		http = new Http(this, new InetSocketAddress(local, httpPort));
		version = new JSONObject(Map.of("version2", 11, "version", "1.0", "desc", "", "size", 0,
				"time", time(System.currentTimeMillis()), "path", "http://" + HOST + ":" + http.port() + "/android/qinmi.apk"));
	}

	/**
	 * Starts both servers on free ports of this machine, in this JVM, and sets the system
	 * property that points the app at them.
	 */
	public static QinmiServer start() throws IOException {
		return start(0, 0);
	}

	/**
	 * The server of this class loader (a Robolectric sandbox has its own), started on free ports
	 * at the first call; points the app at it, since another sandbox's may have been pointed at since.
	 */
	public static synchronized QinmiServer running() throws IOException {
		if (running == null) {
			running = start();
		}
		System.setProperty(PROPERTY, HOST + ":" + running.sockets.port() + ":" + running.http.port());
		System.setProperty(RUNNING, "true");
		return running;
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

	/** A known place, named in the geocoding answers. */
	public synchronized void place(String name, double lat, double lng) {
		places.add(new Data.Place(0, name, lat, lng));
	}

	/** The last message sent to a phone number or mail address, or null. */
	public synchronized String sent(String account) {
		return outbox.get(account);
	}

	/** The points of the account with this uid, as the server counts them. */
	public synchronized int points(long uid) {
		return accounts.get(uid).integral;
	}

	/**
	 * Support answers the feedback of the account with this uid: the reply reaches it as a
	 * feedback-reply notice. False when no feedback came from it.
	 */
	public synchronized boolean answer(long uid, String text) throws JSONException {
		for (JSONObject f : http.feedback) {
			if (f.optLong("uid") == uid) {
				notice(accounts.get(uid), 24, new JSONObject().put("content_id", http.feedback.indexOf(f) + 1)
						.put("time", time(System.currentTimeMillis())).put("content", text));
				return true;
			}
		}
		return false;
	}

	/**
	 * The watch with this IMEI sends a voice clip of so many seconds to the members of its group,
	 * as its talk button does: the clip is kept as an upload and the chat pushed to those online.
	 */
	public synchronized void talk(String imei, byte[] clip, int seconds) throws JSONException {
		Data.Watch w = watches.get(imei);
		String key = "api/voice/" + (++nextId);
		files.put(key, clip);
		for (Data.Account m : group(w)) {
			if (!(m instanceof Data.Watch)) {
				Data.Chat c = new Data.Chat();
				c.from = w.uid;
				c.to = m.uid;
				c.type = 2;
				c.msg = "http://" + HOST + ":" + http.port() + "/" + key;
				c.len = seconds;
				c.lat = w.lat;
				c.lng = w.lng;
				c.timestamp = System.currentTimeMillis();
				c.num = c.from + "_" + c.to + "_" + c.timestamp + "_2";
				chats.add(c);
				sockets.deliver(m, List.of(c), 1);
			}
		}
	}

	/**
	 * The watch with this IMEI reports a position, as the device does; the members who set a fence
	 * on it hear when it enters or leaves one.
	 */
	public synchronized void report(String imei, double lat, double lng) throws JSONException {
		Data.Watch w = watch(imei);
		w.at(lat, lng);
		crossed(w);
	}

	/**
	 * The watch with this IMEI raises an alarm, as the device does: type 0 or 1 too cold, 2 too
	 * hot, 3 SOS, 4 not moving, 5 a fall, value its reading. The members of its group get the notice.
	 */
	public synchronized void alarm(String imei, int type, int value) throws JSONException {
		Data.Watch w = watch(imei);
		String[] what = { " is too cold", " is too cold", " is too hot", " asks for help", " has not moved", " has fallen" };
		noticeGroup(w, 25, new JSONObject().put("text", w.nickname + what[type]).put("duid", w.uid)
				.put("alarm_type", type).put("alarm_value", value));
	}

	/** The watch with this IMEI forwards its operator's usage SMS, as the device does: its group gets the SMS, its data use and bill. */
	public synchronized void bill(String imei) throws JSONException {
		Data.Watch w = watch(imei);
		// the operator's SMS, worded from the figures kept (in KB)
		String sms = "流量提醒：今日已用" + w.dayUsed + "KB，本月已用" + w.monthUsed + "KB，剩余" + w.remain + "KB，本月共" + w.total + "KB。";
		noticeGroup(w, 20, new JSONObject().put("duid", w.uid).put("dayused", w.dayUsed).put("monthused", w.monthUsed)
				.put("remain", w.remain).put("total", w.total).put("text", sms));
	}

	/** Tells the owner of each fence on a when a's position has entered or left it. */
	void crossed(Data.Account a) throws JSONException {
		for (Data.Fence f : fences) {
			if (f.device != a.uid) {
				continue;
			}
			boolean in = Data.metres(f.lat, f.lng, a.lat, a.lng) <= f.rang;
			if (f.inside != null && f.inside != in) {
				notice(accounts.get(f.owner), 6, new JSONObject().put("text", a.nickname + (in ? " entered " : " left ") + f.name)
						.put("a", a.phone).put("b", a.nickname).put("c", a.lat).put("d", a.lng).put("e", f.name)
						.put("f", a.uid).put("g", a.mail).put("h", in ? 1 : 0));
			}
			f.inside = in;
		}
	}

	/** The account (or watch) with this uid, for a test to read what reached the server; null for none. */
	public synchronized Data.Account account(long uid) {
		return accounts.get(uid);
	}

	/** Closes uid's connection, as a server that restarts does. */
	public synchronized void drop(long uid) throws IOException {
		sockets.drop(accounts.get(uid));
	}

	/** A fence the owner set around a place for device, as add_site_remind.php keeps it; returns its id. */
	public synchronized long fence(long owner, long device, String name, double lat, double lng, int rang) {
		Data.Fence f = new Data.Fence(++nextId, owner, device);
		f.name = name;
		f.lat = lat;
		f.lng = lng;
		f.rang = rang;
		fences.add(f);
		return f.id;
	}

	/** The splash advert check_loading_page.php offers from now on: its picture, the page it opens, its end (epoch seconds). */
	public synchronized void advert(byte[] picture, String url, long overtime) throws JSONException {
		files.put("loading/advert", picture);
		advert = new JSONObject().put("img", "http://" + HOST + ":" + http.port() + "/loading/advert").put("url", url)
				.put("overtime", overtime);
	}

	/** How many footprints (stays) were uploaded for uid. */
	public synchronized long stays(long uid) {
		return stays.stream().filter(x -> x.uid == uid).count();
	}

	/** The statistics the app reported (channel_check.php), each its form fields. */
	public synchronized List<JSONObject> statistics() {
		return new ArrayList<JSONObject>(http.statistics);
	}

	/** The contacts uid's phone uploaded last (add_contact.php data), or null. */
	public synchronized String contacts(long uid) {
		return http.contacts.get(uid);
	}

	/** The voice clips members sent to the watch with this IMEI, oldest first, as the watch plays them. */
	public synchronized List<byte[]> heard(String imei) {
		List<byte[]> list = new ArrayList<byte[]>();
		for (Data.Chat c : chats) {
			if (c.to == watches.get(imei).uid && c.type == 2) {
				list.add(files.get(c.msg.substring(c.msg.indexOf('/', 7) + 1)));
			}
		}
		return list;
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
		JSONObject n = new JSONObject().put("type", type).put("info", info).put("time", time(System.currentTimeMillis()));
		if (type == 20) {
			// a watch's SMS: the app reads its text from "info" and its figures from "i"
			n.put("i", info);
		}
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
