// Forum side of the replacement backend (stubs/server, not the real one): the bbsHttp() scripts,
// the Qiniu upload tokens and the Qiniu form upload whose files the CDN paths serve back.
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Bbs {

	/** Ordinals of BbsMsg.BbsMsgType, sent as ptype in notice 23. */
	private static final int REPLY = 0, LIKE = 1;
	private final QinmiServer s;
	private final List<Data.Post> posts = new ArrayList<Data.Post>();
	/** Upload tokens given out, with their deadlines in epoch seconds. */
	private final Map<String, Long> tokens = new HashMap<String, Long>();

	Bbs(QinmiServer s) {
		this.s = s;
	}

	private static JSONObject status(int status) throws JSONException {
		return new JSONObject().put("status", status);
	}

	private Data.Post post(long id) {
		for (Data.Post p : posts) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	/** A post with the keys of every feed that lists posts. */
	private JSONObject json(Data.Post p, long viewer) throws JSONException {
		Data.Account u = s.accounts.get(p.uid);
		JSONArray likes = new JSONArray();
		for (long uid : p.likes) {
			likes.put(new JSONObject().put("uid", uid).put("avatar", s.accounts.get(uid).stamp));
		}
		return new JSONObject().put("id", p.id).put("addtime", p.time).put("edittime", p.time).put("time", p.time)
				.put("replytime", p.replytime).put("title", p.title).put("content", p.content).put("likes", p.likes.size())
				.put("liked", p.likes.contains(viewer)).put("comments", p.replies.size()).put("status", p.status)
				.put("location", p.location).put("imgname", p.imgname).put("uid", p.uid).put("uname", u.bbsName)
				.put("name", u.bbsName).put("gender", u.gender).put("usertype", 0).put("avatar", u.stamp)
				.put("tags", p.tags).put("like_list", likes);
	}

	private JSONObject json(Data.Reply r, long viewer) throws JSONException {
		Data.Account u = s.accounts.get(r.uid);
		Data.Reply to = reply(r.post, r.tid);
		return new JSONObject().put("id", r.id).put("addtime", r.time).put("content", r.content).put("likes", r.likes.size())
				.put("uid", r.uid).put("articleid", r.post.id).put("tid", r.tid).put("liked", r.likes.contains(viewer))
				.put("uname", u.bbsName).put("avatar", u.stamp).put("gender", u.gender).put("usertype", 0)
				.put("replyuname", to == null ? "" : s.accounts.get(to.uid).bbsName).put("index", r.index);
	}

	private static Data.Reply reply(Data.Post p, long id) {
		for (Data.Reply r : p.replies) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	private static <T> List<T> page(List<T> list, Http.Req r) {
		int from = Math.min(Math.max(r.num("offset", 0), 0), list.size());
		return list.subList(from, Math.min(list.size(), from + Math.max(r.num("max", 10), 0)));
	}

	private JSONObject list(List<Data.Post> list, Http.Req r, long viewer) throws JSONException {
		JSONArray a = new JSONArray();
		for (Data.Post p : page(list, r)) {
			a.put(json(p, viewer));
		}
		return Http.ok(a);
	}

	private static boolean image(byte[] b) {
		return b.length > 3 && ((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 || (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N');
	}

	private void forumNotice(long to, long from, Data.Post p, long rid, int ptype) throws JSONException {
		if (to != from) {
			s.notice(s.accounts.get(to), 23, new JSONObject().put("text", p.title).put("pid", p.id).put("rid", rid)
					.put("title", p.title).put("ptype", ptype));
		}
	}

	private static String hash(byte[] data) {
		try {
			return Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The Qiniu form upload: fields token and key, file part file. */
	JSONObject upload(Http.Req r) throws JSONException {
		Long deadline = tokens.get(r.str("token"));
		byte[] file = r.files.get("file");
		if (deadline == null || deadline < System.currentTimeMillis() / 1000 || file == null) {
			return new JSONObject().put("error", deadline == null ? "bad token" : "expired token or no file");
		}
		String key = r.p.containsKey("key") ? r.str("key") : hash(file);
		s.files.put(key, file);
		return new JSONObject().put("hash", hash(file)).put("key", key);
	}

	Object route(Http.Req r, String name) throws JSONException {
		long viewer = r.uid("uid");
		Data.Account me = s.accounts.get(viewer);
		boolean member = me != null && me.bbsName != null;
		Data.Post p = post(r.uid("pid"));
		switch (name) {
			case "user_info.php":
				return !member ? status(4040) : Http.ok(new JSONObject().put("type", 0).put("uid", me.uid)
						.put("name", me.bbsName).put("gender", me.gender).put("avatar", me.stamp));
			case "sigin.php":
			case "update_user_info.php":
			case "upload_thumb.php": {
				String nick = r.p.containsKey("name") ? r.str("name").trim() : member ? me.bbsName : "";
				byte[] icon = r.files.get("icon_file");
				if (me == null || (!member && !name.startsWith("sigin"))) {
					return status(4040);
				}
				if (nick.isEmpty() || nick.length() > 20) {
					return status(4031);
				}
				for (Data.Account a : s.accounts.values()) {
					if (a != me && nick.equals(a.bbsName)) {
						return status(4031);
					}
				}
				if (icon != null && !image(icon)) {
					return status(4030);
				}
				me.bbsName = nick;
				me.gender = r.num("gender", me.gender) == 1 ? 1 : 0;
				if (icon != null) {
					me.bbsAvatar = icon;
					me.stamp = Long.toString(System.currentTimeMillis(), 36);
				}
				return Http.ok(new JSONObject().put("stamp", me.stamp));
			}
			case "get_thumb.php":
				return me == null ? null : me.bbsAvatar;
			case "get_post_list.php": {
				List<Data.Post> list = new ArrayList<Data.Post>();
				for (Data.Post x : posts) {
					if (x.status == 0) {
						list.add(0, x);
					}
				}
				if (r.num("type", 0) == 0) {
					list.sort(Comparator.comparingInt((Data.Post x) -> -x.likes.size() - x.replies.size()));
				}
				return list(list, r, viewer);
			}
			case "get_my_posts.php": {
				List<Data.Post> list = new ArrayList<Data.Post>();
				for (Data.Post x : posts) {
					if (x.uid == viewer && x.status != 2) {
						list.add(0, x);
					}
				}
				return list(list, r, viewer);
			}
			case "get_my_comments.php": {
				Set<Data.Post> list = new LinkedHashSet<Data.Post>();
				for (int i = posts.size() - 1; i >= 0; i--) {
					for (Data.Reply x : posts.get(i).replies) {
						if (x.uid == viewer) {
							list.add(x.post);
						}
					}
				}
				return list(new ArrayList<Data.Post>(list), r, viewer);
			}
			case "get_my_activities.php": {
				List<Data.Reply> list = new ArrayList<Data.Reply>();
				for (Data.Post x : posts) {
					for (Data.Reply y : x.replies) {
						Data.Reply to = reply(x, y.tid);
						if (y.uid != viewer && (to == null ? x.uid == viewer : to.uid == viewer)) {
							list.add(0, y);
						}
					}
				}
				JSONArray a = new JSONArray();
				for (Data.Reply y : page(list, r)) {
					Data.Account u = s.accounts.get(y.uid);
					a.put(json(y.post, viewer).put("replycontent", y.content).put("tuid", y.tid > 0 ? viewer : 0).put("cid", y.id)
							.put("uuid", y.uid).put("uname", u.bbsName).put("ugender", u.gender).put("uavatar", u.stamp).put("utype", 0));
				}
				return Http.ok(a);
			}
			case "get_banner_list.php": {
				List<Data.Post> list = new ArrayList<Data.Post>();
				for (Data.Post x : posts) {
					if (x.status == 0 && x.imgname != null && !x.imgname.isEmpty()) {
						list.add(x);
					}
				}
				list.sort(Comparator.comparingInt((Data.Post x) -> -x.likes.size()));
				JSONArray a = new JSONArray();
				for (Data.Post x : list.subList(0, Math.min(3, list.size()))) {
					a.put(json(x, viewer).put("imageurl", x.imgname).put("showtitle", 1));
				}
				return Http.ok(a);
			}
			case "post_detail.php":
				return p == null ? status(4024) : Http.ok(json(p, viewer));
			case "get_reply_list.php": {
				if (p == null) {
					return status(4024);
				}
				// newest floor first, as the detail screen pages back to floor 1
				List<Data.Reply> list = new ArrayList<Data.Reply>(p.replies);
				Collections.reverse(list);
				JSONArray a = new JSONArray();
				for (Data.Reply x : page(list, r)) {
					a.put(json(x, viewer));
				}
				return Http.ok(a);
			}
			case "post_publish.php": {
				if (!member) {
					return status(4040);
				}
				Data.Post x = new Data.Post();
				x.id = ++s.nextId;
				x.uid = viewer;
				x.time = x.replytime = System.currentTimeMillis() / 1000;
				x.title = r.str("title");
				x.content = r.str("content");
				x.location = r.str("location");
				x.imgname = r.str("imgname").equals("null") ? "" : r.str("imgname");
				x.tags = r.p.containsKey("tags") ? new JSONArray(r.str("tags")) : new JSONArray();
				posts.add(x);
				return Http.ok(new JSONObject().put("pid", x.id));
			}
			case "reply_publish.php": {
				if (!member) {
					return status(4040);
				}
				if (p == null || p.status != 0) {
					return status(4024);
				}
				Data.Reply x = new Data.Reply();
				x.id = ++s.nextId;
				x.post = p;
				x.uid = viewer;
				x.tid = r.uid("tid") > 0 ? r.uid("tid") : 0;
				x.content = r.str("content");
				x.time = p.replytime = System.currentTimeMillis() / 1000;
				x.index = p.replies.isEmpty() ? 1 : p.replies.get(p.replies.size() - 1).index + 1;
				p.replies.add(x);
				Data.Reply to = reply(p, x.tid);
				forumNotice(to == null ? p.uid : to.uid, viewer, p, x.id, REPLY);
				return Http.ok(new JSONObject().put("id", x.id));
			}
			case "post_like.php": {
				if (p == null || p.status != 0) {
					return status(4024);
				}
				Data.Reply x = reply(p, r.uid("tid"));
				Set<Long> likes = x == null ? p.likes : x.likes;
				if (r.num("flag", 0) == 1) {
					likes.remove(viewer);
				} else if (!likes.add(viewer)) {
					return status(4018);
				} else {
					forumNotice(x == null ? p.uid : x.uid, viewer, p, x == null ? 0 : x.id, LIKE);
				}
				return status(200);
			}
			case "post_report.php":
				if (p == null) {
					return status(4024);
				}
				p.reports.add(viewer);
				return status(200);
			case "delete_post.php":
				if (p == null || p.uid != viewer) {
					return status(QinmiServer.FAIL);
				}
				p.status = 2;
				return status(200);
			case "post.php": {
				Data.Post x = post(r.uid("p"));
				return x == null || x.status != 0 ? null : "<html><body><h1>" + x.title + "</h1><p>" + x.content + "</p></body></html>";
			}
			case "qiniu_token.php": {
				if (me == null) {
					return status(4040);
				}
				long deadline = System.currentTimeMillis() / 1000 + 3600;
				String policy = Base64.getUrlEncoder().encodeToString(new JSONObject().put("scope", "qinmi")
						.put("deadline", deadline).toString().getBytes(StandardCharsets.UTF_8));
				String token = "qinmi:" + hash((policy + viewer + System.nanoTime()).getBytes(StandardCharsets.UTF_8)) + ":" + policy;
				tokens.put(token, deadline);
				return Http.ok(new JSONObject().put("uptoken", token));
			}
			case "get_app_activities.php": {
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < s.campaigns.length(); i++) {
					list.add(s.campaigns.get(i));
				}
				return Http.ok(new JSONArray(page(list, r)));
			}
			default:
				return null;
		}
	}
}
