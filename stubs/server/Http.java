// HTTP side of the replacement backend (stubs/server, not the real one). With qinmi.server set,
// utils/Api keeps each URL's path and puts this server in place of its host, so one port serves
// API/ (/api/), the forum (/*.php, see Bbs), campaign pages (/activity/), the update check
// and its file (/android/), the Qiniu upload host (POST /) and CDN (GET /<key>), the Weibo short-url API and
// the AMap and Google geocoding and directions APIs, answered from the data kept here (a point's city
// from the AMap stand-in's reverse geocoding).
package server;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Http implements HttpHandler {

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
	private final QinmiServer s;
	private final HttpServer server;
	private final Bbs bbs;
	/** Pages made for shared locations and safety reports, by id. */
	private final List<JSONObject> pages = new ArrayList<JSONObject>();
	/** Long URLs behind the short links, by index. */
	private final List<String> links = new ArrayList<String>();
	final List<JSONObject> feedback = new ArrayList<JSONObject>();
	final List<JSONObject> statistics = new ArrayList<JSONObject>();
	/** Legacy SMS trackers by SIM number. */
	private final Map<String, JSONObject> trackers = new HashMap<String, JSONObject>();
	final Map<Long, String> contacts = new HashMap<Long, String>();

	/** One request: path with doubled slashes folded, query and form fields, uploaded files. */
	static final class Req {
		String method, path, base, query;
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();

		long uid(String name) {
			try {
				return Long.parseLong(p.getOrDefault(name, "").trim());
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		int num(String name, int def) {
			try {
				return Integer.parseInt(p.getOrDefault(name, "").trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		double dbl(String name) {
			try {
				return Double.parseDouble(p.getOrDefault(name, "").trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		String str(String name) {
			return p.getOrDefault(name, "");
		}
	}

	Http(QinmiServer s, InetSocketAddress address) throws IOException {
		this.s = s;
		this.bbs = new Bbs(s);
		server = HttpServer.create(address, 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "qinmi-http");
			t.setDaemon(true);
			return t;
		}));
	}

	int port() {
		return server.getAddress().getPort();
	}

	void start() {
		server.start();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Object answer;
		try {
			Req r = read(ex);
			synchronized (s) {
				answer = route(r);
			}
		} catch (RuntimeException | JSONException e) {
			e.printStackTrace();
			answer = null;
		}
		byte[] body = new byte[0];
		int code = 200;
		if (answer instanceof URI) {
			ex.getResponseHeaders().add("Location", answer.toString());
			code = 302;
		} else if (answer instanceof JSONObject) {
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.getResponseHeaders().add("X-Reqid", Long.toString(System.nanoTime()));
			body = answer.toString().getBytes(StandardCharsets.UTF_8);
			code = ((JSONObject) answer).has("error") ? 401 : 200;
		} else if (answer instanceof String) {
			ex.getResponseHeaders().add("Content-Type", ((String) answer).startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
			body = ((String) answer).getBytes(StandardCharsets.UTF_8);
		} else if (answer instanceof byte[]) {
			ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
			body = (byte[]) answer;
		} else {
			code = 404;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Req read(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
		r.base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
		r.query = ex.getRequestURI().getRawQuery();
		form(r.query, r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) {
			multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), r);
		} else {
			form(new String(body, StandardCharsets.ISO_8859_1), r.p);
		}
		return r;
	}

	private static void form(String text, Map<String, String> p) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private static void multipart(byte[] body, String boundary, Req r) {
		String text = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
		int at = text.indexOf(delim);
		while (at >= 0 && !text.startsWith("--", at + delim.length())) {
			int head = at + delim.length() + 2, data = text.indexOf("\r\n\r\n", head) + 4, next = text.indexOf(delim, data);
			if (data < 4 || next < 0) {
				break;
			}
			String headers = text.substring(head, data);
			Matcher m = PART_NAME.matcher(headers);
			byte[] value = Arrays.copyOfRange(body, data, next - 2);
			if (m.find() && headers.contains("filename=")) {
				r.files.put(m.group(1), value);
			} else if (m.find(0)) {
				r.p.put(m.group(1), new String(value, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("status", 200).put("info", new JSONObject().put("data", data));
	}

	static JSONObject fail(int status, String msg) throws JSONException {
		return new JSONObject().put("status", status).put("info", new JSONObject().put("msg", msg));
	}

	private Object route(Req r) throws JSONException {
		String p = r.path;
		byte[] file = s.files.get(p.startsWith("/banner/banner_image/") ? p.substring(21) : p.substring(1));
		if (file != null && r.method.equals("GET")) {
			return file;
		}
		if (p.startsWith("/api/")) {
			return api(r, p.substring(5));
		}
		if (p.equals(URI.create(s.version.optString("path")).getPath())) {
			return release();
		}
		if (p.startsWith("/activity/")) {
			for (int i = 0; i < s.campaigns.length(); i++) {
				JSONObject c = s.campaigns.getJSONObject(i);
				if (p.substring(10).equals(c.optString("activityurl"))) {
					// the app's "qinmi" script object shares the page
					return "<html><body><h1>" + c.optString("title") + "</h1><p>" + c.optString("starttime") + " - "
							+ c.optString("endtime") + "</p><button onclick=\"qinmi.qinmiShare('" + p.substring(10) + "','"
							+ c.optString("title") + "','" + c.optString("title") + "','')\">Share</button></body></html>";
				}
			}
			return null;
		}
		switch (p) {
			case "/android/cur_version.php":
				return ok(s.version);
			case "/2/short_url/shorten.json":
				links.add(r.str("url_long"));
				return new JSONObject().put("urls", new JSONArray().put(new JSONObject().put("url_short", r.base + "s/" + (links.size() - 1))
						.put("url_long", r.str("url_long")).put("result", true)));
			case "/rgeocode/simple": {
				String[] at = r.str("region").split(",");
				String[] x = at.length == 2 ? address(Double.parseDouble(at[1]), Double.parseDouble(at[0])) : null;
				JSONArray list = new JSONArray();
				if (x != null) {
					list.put(new JSONObject().put("province", new JSONObject().put("name", x[1]))
							.put("city", new JSONObject().put("name", x[2])).put("district", new JSONObject().put("name", x[3]))
							.put("poilist", new JSONArray().put(new JSONObject().put("name", x[0]))));
				}
				return "result=" + new JSONObject().put("list", list);
			}
			case "/maps/api/geocode/json": {
				String[] at = r.str("latlng").split(",");
				String[] x = at.length == 2 ? address(Double.parseDouble(at[0]), Double.parseDouble(at[1])) : null;
				JSONArray results = new JSONArray();
				if (x != null) {
					results.put(new JSONObject().put("formatted_address", x[0]).put("address_components", new JSONArray()
							.put(component(x[0], "route")).put(component(x[3], "sublocality")).put(component(x[2], "locality"))));
				}
				return new JSONObject().put("status", x == null ? "ZERO_RESULTS" : "OK").put("results", results);
			}
			case "/maps/api/directions/json":
				return directions(r.str("origin").split(","), r.str("destination").split(","), r.str("mode"));
			case "/":
				return r.method.equals("POST") ? bbs.upload(r) : null;
			default:
				break;
		}
		if (p.startsWith("/s/")) {
			int i = Integer.parseInt(p.substring(3));
			try {
				// the long URL as given, with what a URI can't hold (spaces, other scripts) escaped as a browser does
				return i < links.size() ? new URI(new URI(null, links.get(i), null).toASCIIString()) : null;
			} catch (URISyntaxException e) {
				return null;
			}
		}
		return p.endsWith(".php") ? bbs.route(r, p.substring(1)) : null;
	}

	/**
	 * The file the version record's path names. Not a real APK (no newer app is built here): a zip,
	 * as an APK is, whose one entry gives the release from the record.
	 */
	private byte[] release() {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("release.txt"));
			out.write((s.version.optString("version") + " (" + s.version.opt("version2") + ")\n" + s.version.optString("time") + "\n"
					+ s.version.optString("desc") + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return zip.toByteArray();
	}

	/**
	 * A zip of the reminders of this type from id index on, one picture each named
	 * "<id>_<title>.png", as watch/GetWatchRemindRunnable unpacks them; drawn here, a disc whose
	 * colour follows the id.
	 */
	private byte[] reminds(int type, int index) throws JSONException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (int i = 0; i < s.reminds.length(); i++) {
				JSONObject remind = s.reminds.getJSONObject(i);
				int id = remind.getInt("id");
				if (remind.getInt("type") != type || id < index) {
					continue;
				}
				BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
				for (int x = 0; x < 48; x++) {
					for (int y = 0; y < 48; y++) {
						boolean in = (x - 23.5) * (x - 23.5) + (y - 23.5) * (y - 23.5) <= 24 * 24;
						icon.setRGB(x, y, in ? Color.HSBtoRGB(id * 0.13f, 0.6f, 0.9f) : 0);
					}
				}
				out.putNextEntry(new ZipEntry(id + "_" + remind.getString("title") + ".png"));
				ImageIO.write(icon, "png", out);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return zip.toByteArray();
	}

	/**
	 * Name, province, city and district of a point: the known place within 500 m or else the point's
	 * own name, in the city the AMap stand-in's reverse geocoding gives, so both answer alike.
	 */
	private String[] address(double lat, double lng) {
		RegeocodeAddress a = new RegeocodeAddress(new LatLonPoint(lat, lng));
		Data.Place x = s.nearest(lat, lng);
		return new String[] { x != null ? x.name : a.getFormatAddress(), a.getProvince(), a.getCity(), a.getDistrict() };
	}

	private static JSONObject component(String name, String type) throws JSONException {
		return new JSONObject().put("short_name", name).put("long_name", name).put("types", new JSONArray().put(type));
	}

	/** A route of one straight step, its length and its time at the speed of the mode. */
	private static JSONObject directions(String[] from, String[] to, String mode) throws JSONException {
		if (from.length != 2 || to.length != 2) {
			return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
		}
		double lat1 = Double.parseDouble(from[0]), lng1 = Double.parseDouble(from[1]);
		double lat2 = Double.parseDouble(to[0]), lng2 = Double.parseDouble(to[1]);
		long metres = Math.round(Data.metres(lat1, lng1, lat2, lng2));
		double speed = mode.equals("walking") ? 1.3 : mode.equals("transit") ? 6 : 10;
		JSONObject distance = new JSONObject().put("value", metres).put("text", metres >= 1000 ? String.format("%.1f km", metres / 1000.0) : metres + " m");
		JSONObject duration = new JSONObject().put("value", Math.round(metres / speed)).put("text", Math.round(metres / speed / 60) + " mins");
		JSONObject start = new JSONObject().put("lat", lat1).put("lng", lng1), end = new JSONObject().put("lat", lat2).put("lng", lng2);
		String line = poly(lat1, lng1, 0, 0) + poly(lat2, lng2, lat1, lng1);
		JSONObject step = new JSONObject().put("start_location", start).put("end_location", end).put("distance", distance)
				.put("duration", duration).put("html_instructions", "Head to the destination")
				.put("polyline", new JSONObject().put("points", line)).put("travel_mode", mode.isEmpty() ? "DRIVING" : mode.toUpperCase());
		JSONObject leg = new JSONObject().put("start_location", start).put("end_location", end).put("distance", distance)
				.put("duration", duration).put("steps", new JSONArray().put(step));
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject()
				.put("legs", new JSONArray().put(leg)).put("overview_polyline", new JSONObject().put("points", line))));
	}

	/** One point of an encoded polyline, relative to the previous one. */
	private static String poly(double lat, double lng, double lat0, double lng0) {
		StringBuilder b = new StringBuilder();
		for (long v : new long[] { Math.round(lat * 1e5) - Math.round(lat0 * 1e5), Math.round(lng * 1e5) - Math.round(lng0 * 1e5) }) {
			v = v < 0 ? ~(v << 1) : v << 1;
			while (v >= 0x20) {
				b.append((char) ((0x20 | (v & 0x1f)) + 63));
				v >>= 5;
			}
			b.append((char) (v + 63));
		}
		return b.toString();
	}

	static String md5(String text) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private String page(Req r, JSONObject page) throws JSONException {
		pages.add(page.put("time", QinmiServer.time(System.currentTimeMillis())));
		return r.base + "api/page.php?id=" + (pages.size() - 1);
	}

	private static String html(String title, double lat, double lng, String text) {
		return "<html><body><h1>" + title + "</h1><p>" + text + "</p><p>" + lat + "," + lng + "</p></body></html>";
	}

	private static JSONObject fence(Data.Fence f) throws JSONException {
		return new JSONObject().put("id", f.id).put("lat", f.lat).put("lng", f.lng).put("sitename", f.name).put("rang", f.rang);
	}

	private static JSONObject stay(Data.Stay t) throws JSONException {
		return new JSONObject().put("uid", t.uid).put("startTime", t.start).put("endTime", t.end).put("name", t.name)
				.put("city", t.city).put("distract", t.district).put("centroidLat", t.lat).put("centroidLng", t.lng).put("type", t.type);
	}

	private static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(seconds * 1000);
	}

	private Object api(Req r, String name) throws JSONException {
		Data.Account a = s.accounts.get(r.uid("uid"));
		switch (name) {
			case "icon.php":
			case "icon_source.php":
				return a == null ? null : a.avatar;
			case "icon_update.php": {
				byte[] image = r.files.get("icon_file");
				if (a == null || image == null) {
					return fail(QinmiServer.FAIL, "no image");
				}
				a.avatar = image;
				a.avatarTime = System.currentTimeMillis() / 1000;
				s.noticeGroup(a, 14, new JSONObject().put("uid", a.uid).put("avatar_timestamp", a.avatarTime));
				return ok(new JSONObject().put("stamp", a.avatarTime));
			}
			case "app_add_userstay.php": {
				Object data = new org.json.JSONTokener(r.str("data")).nextValue();
				JSONArray list = data instanceof JSONArray ? (JSONArray) data : ((JSONObject) data).optJSONArray("data");
				long uid = data instanceof JSONObject ? ((JSONObject) data).optLong("uid") : -1;
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					Data.Stay t = new Data.Stay();
					t.uid = o.optLong("uid", uid);
					t.start = o.optLong("begintime") / 1000;
					t.end = o.optLong("endtime") / 1000;
					t.lat = o.optDouble("lat", 0);
					t.lng = o.optDouble("lng", 0);
					t.name = o.optString("poi");
					t.type = o.optString("type");
					t.city = o.optString("city");
					t.district = o.optString("district");
					for (Data.Place x : s.places) {
						if (x.uid == t.uid && Data.metres(x.lat, x.lng, t.lat, t.lng) <= 100) {
							t.name = x.name;
						}
					}
					s.stays.add(t);
				}
				return ok(new JSONArray());
			}
			case "get_userstay_new.php": {
				Data.Account viewer = s.accounts.get(r.uid("uid2"));
				if (!s.together(a, viewer)) {
					return fail(QinmiServer.FAIL, "not in your group");
				}
				JSONArray list = new JSONArray();
				try {
					String date = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("yyyy-M-d").parse(r.str("date")));
					for (Data.Stay t : s.stays) {
						if (t.uid == a.uid && day(t.start).equals(date)) {
							list.put(stay(t));
						}
					}
				} catch (ParseException e) {
					return fail(QinmiServer.FAIL, "bad date");
				}
				return ok(list);
			}
			case "get_month_userstay.php": {
				String month = String.format("%04d-%02d", r.num("year", 0), r.num("month", 0));
				TreeSet<String> days = new TreeSet<String>();
				for (Data.Stay t : s.stays) {
					if (t.uid == r.uid("uid") && day(t.start).startsWith(month)) {
						days.add(day(t.start));
					}
				}
				return ok(new JSONArray(days));
			}
			case "get_userstay_span.php": {
				String min = day(System.currentTimeMillis() / 1000);
				for (Data.Stay t : s.stays) {
					if (t.uid == r.uid("uid") && day(t.start).compareTo(min) < 0) {
						min = day(t.start);
					}
				}
				return ok(new JSONObject().put("min", min));
			}
			case "add_user_site.php": {
				Data.Place x = new Data.Place(r.uid("uid"), r.str("name"), r.dbl("lat"), r.dbl("lng"));
				s.places.add(x);
				for (Data.Stay t : s.stays) {
					if (t.uid == x.uid && Data.metres(x.lat, x.lng, t.lat, t.lng) <= 100) {
						t.name = x.name;
					}
				}
				return ok(new JSONObject());
			}
			case "site_remind_list_new.php":
			case "site_remind_list_for_efence.php": {
				JSONArray list = new JSONArray();
				for (Data.Fence f : s.fences) {
					if (f.device == r.uid("uid")) {
						list.put(fence(f));
					}
				}
				return ok(list);
			}
			case "add_site_remind.php": {
				Data.Account owner = s.accounts.get(r.uid("uid2"));
				if (!s.together(owner, a)) {
					return ok(new JSONObject()).put("status", QinmiServer.FAIL);
				}
				Data.Fence f = new Data.Fence(++s.nextId, owner.uid, a.uid);
				f.lat = r.dbl("lat");
				f.lng = r.dbl("lng");
				f.rang = r.num("rang", 300);
				f.name = r.str("name");
				s.fences.add(f);
				s.places.add(new Data.Place(a.uid, f.name, f.lat, f.lng));
				return ok(new JSONObject().put("id", f.id));
			}
			case "edit_site_remind.php":
			case "del_site_remind.php": {
				for (Data.Fence f : s.fences) {
					if (f.id == r.uid("id") && f.owner == r.uid("uid")) {
						if (name.startsWith("del")) {
							s.fences.remove(f);
						} else {
							f.name = r.str("name");
							f.lat = r.dbl("lat");
							f.lng = r.dbl("lng");
							f.rang = r.num("rang", f.rang);
							f.inside = null;
						}
						return ok(new JSONObject());
					}
				}
				return fail(QinmiServer.FAIL, "no such fence");
			}
			case "user_remind_callback.php":
				for (Data.Fence f : s.fences) {
					if (f.id == r.uid("recordid") && f.device == r.uid("uid") && a != null) {
						boolean in = r.num("flag", 0) == 1;
						s.notice(s.accounts.get(f.owner), 6, new JSONObject().put("text", a.nickname + (in ? " entered " : " left ") + f.name)
								.put("a", a.phone).put("b", a.nickname).put("c", a.lat).put("d", a.lng).put("e", f.name)
								.put("f", a.uid).put("g", a.mail).put("h", in ? 1 : 0));
						return ok(new JSONObject());
					}
				}
				return fail(QinmiServer.FAIL, "no such fence");
			case "send_reset_password_sms.php": {
				Data.Account to = s.find(r.num("type", 1), r.str("account"));
				if (to == null) {
					return fail(2071, "");
				}
				to.resetCode = String.valueOf(100000 + (long) (Math.random() * 900000));
				s.outbox.put(r.str("account"), "Reset your password: qinmi://reset?type=" + to.type + "&tel=" + r.str("account")
						+ "&scode=" + to.resetCode);
				return ok(new JSONObject());
			}
			case "pw_reset.php": {
				Data.Account to = s.find(r.num("type", 1), r.str("account"));
				if (to == null || to.resetCode == null || !to.resetCode.equals(r.str("scode")) || r.str("pw").isEmpty()) {
					return fail(QinmiServer.FAIL, "");
				}
				to.password = r.str("pw");
				to.resetCode = null;
				return ok(new JSONObject());
			}
			case "add_comment.php": {
				String time = QinmiServer.time(System.currentTimeMillis());
				feedback.add(new JSONObject(r.p).put("time", time));
				return new JSONObject().put("status", 200).put("time", time);
			}
			case "get_normal_question.php": {
				JSONArray list = new JSONArray();
				for (int i = 0; i < s.faq.length(); i++) {
					JSONObject q = s.faq.getJSONObject(i);
					if (q.optInt("type") == r.num("type", 1)) {
						list.put(new JSONObject().put("title", q.optString("title")).put("content", q.optString("content")));
					}
				}
				return ok(list);
			}
			case "get_device_info.php": {
				JSONObject t = trackers.get(r.str("tel"));
				return ok(t == null ? new JSONArray() : t);
			}
			case "set_device.php": {
				JSONObject t = trackers.computeIfAbsent(r.str("tel"), k -> new JSONObject());
				t.put("mtel", r.str("mtel")).put("interval", r.num("interval", 300));
				return ok(new JSONObject());
			}
			case "add_tmp_location.php":
				return ok(new JSONObject().put("url", page(r, new JSONObject().put("title", r.str("surname")).put("lat", r.dbl("lat"))
						.put("lng", r.dbl("lng")).put("text", "Location for " + r.str("fname") + " " + r.str("ftel")))));
			case "user_share_net.php":
			case "report_safety.php": {
				String nick = r.p.containsKey("nickname") ? r.str("nickname") : r.str("surname");
				return ok(new JSONObject().put("url", page(r, new JSONObject().put("title", nick).put("lat", r.dbl("lat"))
						.put("lng", r.dbl("lng")).put("text", name.startsWith("report") ? nick + " is safe" : nick + " shares a location"))));
			}
			case "page.php": {
				int id = r.num("id", -1);
				JSONObject page = id >= 0 && id < pages.size() ? pages.get(id) : null;
				return page == null ? null : html(page.optString("title"), page.optDouble("lat"), page.optDouble("lng"),
						page.optString("text") + " (" + page.optString("time") + ")");
			}
			case "index_share.php": {
				Map<String, String> q = new HashMap<String, String>();
				form(URLDecoder.decode(String.valueOf(r.query), StandardCharsets.UTF_8), q);
				Data.Account who = s.account(q.getOrDefault("uid", ""));
				String signed = "uid=" + q.get("uid") + "&nickname=" + q.get("nickname") + "&starttime=" + q.get("starttime")
						+ "&endtime=" + q.get("endtime");
				long now = System.currentTimeMillis() / 1000;
				if (who == null || !md5(signed).equalsIgnoreCase(q.getOrDefault("token", ""))) {
					return null;
				}
				boolean live = now >= Long.parseLong(q.get("starttime")) && now <= Long.parseLong(q.get("endtime"));
				return html(q.get("nickname"), live ? who.lat : 0, live ? who.lng : 0, live ? q.getOrDefault("content", "")
						+ " " + q.getOrDefault("destname", "") : "This share has ended");
			}
			case "uploadvoice.php": {
				byte[] voice = r.files.get("upload_file");
				if (voice == null) {
					return new JSONObject().put("ret", 1);
				}
				String key = "api/voice/" + (++s.nextId);
				s.files.put(key, voice);
				return new JSONObject().put("ret", 0).put("uid", r.uid("uid")).put("voice_url", r.base + key);
			}
			case "get_watch_info_url.php":
				return new JSONObject().put("url", r.base + "api/watch_info.php");
			case "watch_info.php":
				return "<html><body><h1>Qinmi watch</h1><p>Position, calls, reminders and alarms for a child, shared with the family group.</p></body></html>";
			case "channel_check.php":
				statistics.add(new JSONObject(r.p));
				return ok(new JSONObject());
			case "add_contact.php":
				contacts.put(r.uid("uid"), r.str("data"));
				return ok(new JSONObject());
			case "check_loading_page.php":
				return ok(s.advert);
			case "get_watch_remind.php":
				return reminds(r.num("type", 0), r.num("index", 0));
			default:
				return null;
		}
	}
}
