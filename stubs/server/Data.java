// Records of the replacement backend (stubs/server, not the real one), kept in memory.
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Data {

	private Data() {}

	/** A registered user, or a watch (see Watch). Positions are public so a test can place a member. */
	public static class Account {
		final long uid;
		int type;
		String phone = "", mail = "", thirdkey = "", password = "", nickname = "";
		/** Group id, 0 without a group. */
		long group;
		boolean stealth;
		Sockets.Conn conn;
		/** Last position: degrees, epoch seconds, battery, signal type and strength. */
		public double lat, lng;
		public long time;
		public int battery, sigtype, sig;
		String poi = "";
		byte[] avatar;
		long avatarTime;
		/** The notices kept for it until it acks them. */
		public final List<JSONObject> notices = new ArrayList<JSONObject>();
		/** Logins it made. */
		public int logins;
		/** Points: the counters are today's, by USER_TASK_TYPE number. */
		int experience, integral;
		String taskDay = "";
		final int[] tasks = new int[8];
		/** Forum profile; bbsName is null until the user signs up on the forum. */
		String bbsName, stamp = "";
		int gender;
		byte[] bbsAvatar;
		String resetCode;

		Account(long uid) {
			this.uid = uid;
		}

		boolean online() {
			return conn != null && !stealth;
		}

		String account() {
			return type == 2 ? mail : type == 3 ? thirdkey : phone;
		}
	}

	/**
	 * A children's watch bound to a group. The device itself is not rebuilt: this record answers
	 * the app's reads, the app's writes are stored in it, and a test or the start sets the rest.
	 * battery is in mV as the watch reports it (3160 to 4150).
	 */
	public static final class Watch extends Account {
		public final String imei;
		public String number = "", simDate = "", simFlag = "", dial = "", version = "1.0";
		/** Data use and phone bill. */
		public int dayUsed, monthUsed, remain, total;
		/** Steps for each hour, by date as the app asks for it. */
		public final Map<String, int[]> steps = new HashMap<String, int[]>();
		/** What the app set: report interval in minutes, members sharing the watch, restarts asked for. */
		public int rate = 10, restarts;
		int stayTime = 60, low, high;
		/** The movement alarm's quiet times, null until the app first sets them. */
		String sleepStart, sleepEnd, launchStart, launchEnd;
		/** The member who bound it, 0 while unbound. */
		public long owner;
		public final List<String> share = new ArrayList<String>();
		final List<JSONObject> timerTips = new ArrayList<JSONObject>(), warmTips = new ArrayList<JSONObject>();

		Watch(long uid, String imei) {
			super(uid);
			this.imei = imei;
			// the member list gives a watch's IMEI where a person's phone goes
			phone = imei;
			battery = 4150;
		}

		/** The watch reports a position now. */
		public void at(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
			time = System.currentTimeMillis() / 1000;
		}
	}

	static final class Place {
		final long uid;
		String name;
		final double lat, lng;

		Place(long uid, String name, double lat, double lng) {
			this.uid = uid;
			this.name = name;
			this.lat = lat;
			this.lng = lng;
		}
	}

	/** A footprint (a stay), times in epoch seconds, type the place category. */
	static final class Stay {
		long uid, start, end;
		double lat, lng;
		String name = "", city = "", district = "", type = "";
	}

	static final class Fence {
		final long id, owner, device;
		double lat, lng;
		int rang;
		String name;
		Boolean inside;

		Fence(long id, long owner, long device) {
			this.id = id;
			this.owner = owner;
			this.device = device;
		}
	}

	static final class Chat {
		long from, to, timestamp;
		/** Where a watch was when it sent the chat. */
		double lat, lng;
		int type, len;
		String msg, num;
		boolean delivered;
	}

	static final class Post {
		long id, uid, time, replytime;
		String title, content, location, imgname;
		JSONArray tags;
		/** Ordinal of BaseBean.Status: 0 normal, 1 deleted, 2 deleted by its author. */
		int status;
		final Set<Long> likes = new HashSet<Long>(), reports = new HashSet<Long>();
		final List<Reply> replies = new ArrayList<Reply>();
	}

	static final class Reply {
		long id, uid, tid, time;
		Post post;
		String content;
		int index;
		final Set<Long> likes = new HashSet<Long>();
	}

	/** Distance in metres. */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double p = Math.toRadians(lat2 - lat1), q = Math.toRadians(lng2 - lng1);
		double h = Math.sin(p / 2) * Math.sin(p / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(q / 2) * Math.sin(q / 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(h));
	}
}
