// Socket side of the replacement backend (stubs/server, not the real one). Frames as in
// network/SimpleNioNetwork: '0', header length and body length (2 bytes each, big-endian), a
// ReqHeader or RspHeader, the body, '@'. Replies carry the request's cmd; results are JSON in
// Rsponse.apiresponse with the code under z (code for chat).
package server;

import com.google.protobuf.InvalidProtocolBufferException;

import dorlavo.im.Donsonim;
import dorlavo.im.Donsonim.Cmd;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Sockets implements Runnable {

	private static final int MAX_BODY = 60000;
	/** Level thresholds in units of 35 experience points, as model.UserIntegralInfo counts them. */
	private static final int[] LEVELS = { 0, 1, 3, 7, 13, 21, 31, 44, 60, 79, 103, 131, 163, 199, 239, 283,
			331, 383, 439, 499, 563, 631, 703, 779, 859, 943, 1031, 1123, 1219, 1319, 1423, 1531, 1643, 1759,
			1879, 2003, 2131, 2263, 2399, 2539, 2683, 2831, 2983, 3139, 3299, 3463, 3631, 3803, 3979, 4159 };
	private final QinmiServer s;
	private final ServerSocket server;
	/** Pending invitations, "inviter>invitee". */
	private final Set<String> invites = new HashSet<String>();

	Sockets(QinmiServer s, ServerSocket server) {
		this.s = s;
		this.server = server;
	}

	int port() {
		return server.getLocalPort();
	}

	void start() {
		Thread t = new Thread(this, "qinmi-socket");
		t.setDaemon(true);
		t.start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				Conn c = new Conn(server.accept());
				c.setDaemon(true);
				c.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	/** One client connection; its session is the account that logged in on it. */
	final class Conn extends Thread {
		private final Socket socket;
		private Data.Account me;
		/** The device token its login gave. */
		private String device;

		Conn(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				socket.setTcpNoDelay(true);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int flag = in.read();
					if (flag < 0) {
						break;
					}
					if (flag != '0') {
						continue;
					}
					byte[] header = new byte[in.readUnsignedShort()], body = new byte[in.readUnsignedShort()];
					in.readFully(header);
					in.readFully(body);
					in.read();
					Cmd cmd = Donsonim.ReqHeader.parseFrom(header).getCmd();
					synchronized (s) {
						try {
							handle(this, cmd, body);
						} catch (RuntimeException | JSONException e) {
							// a request the data can't take (such as a number that isn't one) gets no answer
							e.printStackTrace();
						}
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				synchronized (s) {
					try {
						logout(this);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				try {
					socket.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		/** Writes one whole frame at once, as the client needs it. */
		synchronized void write(Cmd cmd, byte[] body) {
			byte[] header = Donsonim.RspHeader.newBuilder().setCmd(cmd).build().toByteArray();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write('0');
			b.write(header.length >> 8);
			b.write(header.length);
			b.write(body.length >> 8);
			b.write(body.length);
			b.writeBytes(header);
			b.writeBytes(body);
			b.write('@');
			try {
				OutputStream out = socket.getOutputStream();
				out.write(b.toByteArray());
				out.flush();
			} catch (IOException e) {
				try {
					socket.close();
				} catch (IOException e2) {
					// already closed
				}
			}
		}
	}

	private static byte[] rsp(JSONObject json) {
		return Donsonim.Rsponse.newBuilder().setApiresponse(json.toString()).build().toByteArray();
	}

	private static JSONObject z(int code) throws JSONException {
		return new JSONObject().put("z", code);
	}

	/** Pushes notices to a connected account, in frames under the body limit. */
	void push(Data.Account a, List<JSONObject> notices) {
		Conn c = a.conn;
		int i = 0;
		while (c != null && i < notices.size()) {
			Donsonim.RspNotification.Builder b = Donsonim.RspNotification.newBuilder();
			int size = 0;
			do {
				String n = notices.get(i++).toString();
				size += n.length() * 3 + 4;
				b.addNotices(n);
			} while (i < notices.size() && size < MAX_BODY / 2);
			c.write(Cmd.CMD_ReqNotification, b.build().toByteArray());
		}
	}

	/** Closes a's connection from the server's side. */
	void drop(Data.Account a) throws IOException {
		a.conn.socket.close();
	}

	/** Sends each connected member of a's group (and a) the fresh member list. */
	void pushMembers(Data.Account a) throws JSONException {
		for (Data.Account m : s.group(a)) {
			if (m.conn != null) {
				m.conn.write(Cmd.CMD_GetGroupMember, rsp(z(200).put("i", members(m))));
			}
		}
	}

	private JSONArray members(Data.Account viewer) throws JSONException {
		JSONArray list = new JSONArray();
		if (viewer.group != 0) {
			for (Data.Account m : s.group(viewer)) {
				list.put(member(m, viewer));
			}
		}
		return list;
	}

	/** One member as account.User(JSONObject) reads it; a stealthy member's position is hidden. */
	private JSONObject member(Data.Account m, Data.Account viewer) throws JSONException {
		boolean hidden = m.stealth && m != viewer;
		JSONObject j = new JSONObject().put("b", m.uid).put("c", m.nickname).put("d", m.phone).put("i", m.mail)
				.put("f", hidden ? 0 : m.lat).put("g", hidden ? 0 : m.lng).put("time", m.time)
				.put("online", m.online() ? 1 : 0).put("poi", m.poi).put("elect", m.battery).put("sigtype", m.sigtype)
				.put("sig", m.sig).put("avatar_timestamp", m.avatarTime);
		if (m instanceof Data.Watch) {
			j.put("watchtype", 1).put("belongs", ((Data.Watch) m).owner == viewer.uid ? 1 : 0);
		}
		return j;
	}

	private static JSONObject position(Data.Account a) throws JSONException {
		return new JSONObject().put("a", a.uid).put("b", a.lat).put("c", a.lng).put("d", a.time).put("e", a.poi)
				.put("f", a.battery).put("g", a.sigtype).put("h", a.sig);
	}

	private static JSONObject watchPosition(Data.Watch w) throws JSONException {
		return new JSONObject().put("duid", w.uid).put("lat", String.valueOf(w.lat)).put("lng", String.valueOf(w.lng))
				.put("wtime", w.time).put("elect", w.battery).put("sigtype", w.sigtype).put("sig", w.sig);
	}

	private void states(Data.Account a) throws JSONException {
		s.noticeGroup(a, 12, new JSONArray().put(new JSONObject().put("a", a.uid).put("b", a.online() ? 1 : 0)));
	}

	private JSONObject chat(Data.Chat c) throws JSONException {
		return new JSONObject().put("uid", c.from).put("otheruid", c.to).put("msgtype", c.type).put("msg", c.msg)
				.put("msglen", c.len).put("msgnum", c.num).put("timestamp", c.timestamp).put("lat", c.lat).put("lng", c.lng);
	}

	void deliver(Data.Account to, List<Data.Chat> list, int online) throws JSONException {
		JSONArray array = new JSONArray();
		for (Data.Chat c : list) {
			array.put(chat(c));
		}
		if (to.conn != null && array.length() > 0) {
			to.conn.write(Cmd.CMD_RecvChatMessage, rsp(new JSONObject().put("code", 200).put("isonline", online)
					.put("allcount", list.size()).put("is_remind", online).put("msgtype", list.get(0).type)
					.put("msgarray", array)));
		}
	}

	private void logout(Conn c) throws JSONException {
		Data.Account me = c.me;
		c.me = null;
		if (me != null && me.conn == c) {
			me.conn = null;
			states(me);
		}
	}

	private Data.Watch watch(Data.Account me, String duid) {
		Data.Account w = s.account(duid);
		return w instanceof Data.Watch && s.together(me, w) ? (Data.Watch) w : null;
	}

	/** Leaves the current group; a group left without people drops its watches. */
	private void leave(Data.Account a) throws JSONException {
		long g = a.group;
		a.group = 0;
		if (g == 0) {
			return;
		}
		List<Data.Account> rest = new ArrayList<Data.Account>();
		for (Data.Account m : s.accounts.values()) {
			if (m.group == g) {
				rest.add(m);
			}
		}
		if (rest.stream().anyMatch(m -> !(m instanceof Data.Watch))) {
			pushMembers(rest.get(0));
			return;
		}
		for (Data.Account m : rest) {
			m.group = 0;
			((Data.Watch) m).owner = 0;
		}
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private void handle(Conn c, Cmd cmd, byte[] b) throws InvalidProtocolBufferException, JSONException {
		Data.Account me = c.me;
		switch (cmd) {
			case CMD_CheckRegister: {
				Donsonim.ReqCheckRegister r = Donsonim.ReqCheckRegister.parseFrom(b);
				c.write(cmd, rsp(z(s.find(r.getAccounttype(), r.getAccount()) != null ? 2001 : 2071)));
				return;
			}
			case CMD_UserRegister: {
				Donsonim.ReqUserRegister r = Donsonim.ReqUserRegister.parseFrom(b);
				if (r.getAccount().isEmpty() || s.find(r.getAccounttype(), r.getAccount()) != null) {
					c.write(cmd, Donsonim.RspUserRegister.newBuilder().setApiresponse(z(2001).toString()).build().toByteArray());
					return;
				}
				Data.Account a = new Data.Account(++s.nextUid);
				a.type = r.getAccounttype();
				if (a.type == 1) {
					a.phone = r.getAccount();
				} else if (a.type == 2) {
					a.mail = r.getAccount();
				} else {
					a.thirdkey = r.getAccount();
				}
				a.nickname = r.getNickname();
				a.password = r.getPassword();
				s.accounts.put(a.uid, a);
				c.write(cmd, Donsonim.RspUserRegister.newBuilder().setUid(a.uid).setApiresponse(z(200).toString()).build().toByteArray());
				return;
			}
			case CMD_Login: {
				Donsonim.ReqLogin r = Donsonim.ReqLogin.parseFrom(b);
				Data.Account a = s.find(r.getAccounttype(), r.getAccount());
				int code = a == null ? 2071 : !a.password.equals(r.getPassword()) ? 2031 : 200;
				Donsonim.RspLogin.Builder reply = Donsonim.RspLogin.newBuilder().setApiresponse(z(code).toString());
				if (code == 200) {
					reply.setUid(a.uid).setApiresponse(z(200).put("i", new JSONObject().put("a", a.phone).put("c", 0)
							.put("d", a.nickname).put("avatar_timestamp", a.avatarTime)).toString());
				}
				// The session is bound only after the reply is out: a push must not reach the
				// client's verify connection before it.
				c.write(cmd, reply.build().toByteArray());
				if (code == 200) {
					if (a.conn != null && a.conn != c) {
						// another device the account was on is logged out, unasked
						if (!r.getDevicetoken().equals(a.conn.device)) {
							a.conn.write(Cmd.CMD_Logout, rsp(z(200)));
						}
						a.conn.me = null;
					}
					c.device = r.getDevicetoken();
					c.me = a;
					a.conn = c;
					a.logins++;
					states(a);
				}
				return;
			}
			case CMD_Logout:
				c.write(cmd, rsp(z(200)));
				logout(c);
				return;
			default:
				break;
		}
		if (me == null) {
			return;
		}
		switch (cmd) {
			case CMD_GetUserInfo:
				c.write(cmd, rsp(z(200).put("info", new JSONObject().put("a", me.nickname).put("d", me.phone).put("f", me.mail))));
				break;
			case CMD_SetUserInfo: {
				Donsonim.ReqSetUserInfo r = Donsonim.ReqSetUserInfo.parseFrom(b);
				String v = r.getFieldvalue();
				int code = 200;
				switch (r.getType()) {
					case 1:
						me.nickname = v;
						s.noticeGroup(me, 15, new JSONObject().put("a", me.uid).put("b", v));
						break;
					case 2:
						me.password = v;
						break;
					case 4:
						me.stealth = "1".equals(v);
						states(me);
						break;
					case 8:
						if (s.find(1, v) != null) {
							code = 2001;
						} else {
							me.phone = v;
							s.noticeGroup(me, 16, new JSONObject().put("a", me.uid).put("b", v));
						}
						break;
					case 16:
						if (s.find(2, v) != null) {
							code = 2001;
						} else {
							me.mail = v;
						}
						break;
					default:
						code = QinmiServer.FAIL;
				}
				c.write(cmd, rsp(z(code)));
				break;
			}
			case CMD_GetGroupMember:
				c.write(cmd, rsp(z(200).put("i", members(me))));
				break;
			case CMD_AddFriend: {
				Donsonim.ReqAddFriend r = Donsonim.ReqAddFriend.parseFrom(b);
				JSONArray unknown = new JSONArray();
				for (String other : r.getOthersList()) {
					Data.Account a = s.find(r.getAccounttype(), other);
					if (a == null) {
						unknown.put(other);
					} else if (!s.together(me, a)) {
						invites.add(me.uid + ">" + a.uid);
						s.notice(a, 1, new JSONObject().put("text", me.nickname + " invites you to the group")
								.put("b", me.uid).put("c", me.nickname).put("d", me.phone).put("i", me.mail)
								.put("f", me.lat).put("g", me.lng));
					}
				}
				c.write(cmd, rsp(unknown.length() == 0 ? z(200) : z(2071).put("i", new JSONObject().put("a", unknown)
						.put("b", s.version.optString("path")))));
				break;
			}
			case CMD_HandleAddingFriend: {
				Donsonim.ReqHandleAddingFriend r = Donsonim.ReqHandleAddingFriend.parseFrom(b);
				Data.Account inviter = s.account(r.getOther());
				if (inviter == null || !invites.remove(inviter.uid + ">" + me.uid)) {
					c.write(cmd, rsp(z(QinmiServer.FAIL)));
					break;
				}
				boolean yes = r.getDecision() == 1;
				JSONObject answer = new JSONObject().put("text", me.nickname + (yes ? " joined your group" : " declined your invitation"))
						.put("c", me.nickname).put("d", me.phone).put("j", me.mail).put("e", yes ? 1 : 0);
				if (yes) {
					leave(me);
					if (inviter.group == 0) {
						inviter.group = ++s.nextId;
					}
					me.group = inviter.group;
					answer.put("f", me.lat).put("g", me.lng);
				}
				s.notice(inviter, 2, answer);
				c.write(cmd, rsp(z(200)));
				if (yes) {
					for (Data.Account m : s.group(me)) {
						if (m != me && m != inviter) {
							s.notice(m, 3, new JSONObject().put("text", inviter.nickname + " added " + me.nickname)
									.put("type", 1).put("g", me.uid).put("c", me.nickname).put("f", inviter.nickname)
									.put("e", inviter.phone).put("d", me.phone).put("k", me.mail).put("h", me.lat).put("i", me.lng));
						}
					}
					pushMembers(me);
				}
				break;
			}
			case CMD_DelFriend: {
				for (String uid : Donsonim.ReqDelFriend.parseFrom(b).getOthersList()) {
					Data.Account m = s.account(uid);
					if (m != me && s.together(me, m)) {
						m.group = 0;
						if (m instanceof Data.Watch) {
							((Data.Watch) m).owner = 0;
						}
						pushMembers(m);
					}
				}
				c.write(cmd, rsp(z(200)));
				pushMembers(me);
				break;
			}
			case CMD_QuitGroup:
				leave(me);
				c.write(cmd, rsp(z(200)));
				break;
			case CMD_UpdateCurrentLocation: {
				Donsonim.ReqUpdateLocation r = Donsonim.ReqUpdateLocation.parseFrom(b);
				me.lat = r.getLat();
				me.lng = r.getLng();
				me.time = r.getTimestamp();
				Data.Place near = s.nearest(me.lat, me.lng);
				me.poi = near == null ? "" : near.name;
				c.write(cmd, rsp(z(200)));
				if (!me.stealth) {
					s.noticeGroup(me, 13, new JSONArray().put(position(me)));
				}
				s.crossed(me);
				break;
			}
			case CMD_ReqNowLocation:
			case CMD_ReqNowLocationForClick: {
				Data.Account m = s.account(Donsonim.ReqNowLocation.parseFrom(b).getOtheruser());
				c.write(cmd, rsp(z(s.together(me, m) ? 200 : QinmiServer.FAIL)));
				if (m instanceof Data.Watch && s.together(me, m)) {
					s.notice(me, 22, watchPosition((Data.Watch) m));
				} else if (s.together(me, m) && !m.stealth && m.time > 0) {
					s.notice(me, 13, new JSONArray().put(position(m)));
				}
				break;
			}
			case CMD_SendArriveNotification: {
				Donsonim.ReqSendArriveNotificate r = Donsonim.ReqSendArriveNotificate.parseFrom(b);
				for (String uid : r.getOtherusersList()) {
					Data.Account m = s.account(uid);
					if (m != me && s.together(me, m)) {
						s.notice(m, 5, new JSONObject().put("text", me.nickname + " is safe at " + r.getContent())
								.put("a", me.phone).put("b", me.nickname).put("c", r.getLat()).put("d", r.getLng())
								.put("e", r.getContent()).put("f", me.uid).put("g", me.mail));
					}
				}
				c.write(cmd, rsp(z(200)));
				break;
			}
			case CMD_TouchAlarm:
				s.noticeGroup(me, 11, new JSONObject().put("text", me.nickname + " needs help").put("c", me.nickname)
						.put("d", me.phone).put("e", me.lat).put("f", me.lng).put("g", me.uid).put("h", me.mail));
				c.write(cmd, rsp(z(200)));
				break;
			case CMD_ReqNotification: {
				Donsonim.RspNotification.Builder n = Donsonim.RspNotification.newBuilder();
				if (me.notices.isEmpty()) {
					c.write(cmd, n.build().toByteArray());
				}
				push(me, me.notices);
				List<Data.Chat> pending = new ArrayList<Data.Chat>();
				for (Data.Chat m : s.chats) {
					if (m.to == me.uid && !m.delivered) {
						pending.add(m);
					}
				}
				deliver(me, pending, 1);
				break;
			}
			case CMD_NoteACK: {
				int max = Donsonim.ReqNotificationACK.parseFrom(b).getMaxid();
				me.notices.removeIf(n -> n.optInt("msgid") <= max);
				break;
			}
			case CMD_SendChatMessage: {
				Donsonim.ReqSendChatMessage r = Donsonim.ReqSendChatMessage.parseFrom(b);
				Data.Account to = s.account(r.getOtheruid());
				if (!s.together(me, to) || to == me) {
					c.write(cmd, rsp(new JSONObject().put("code", QinmiServer.FAIL).put("srcuid", me.uid)
							.put("dstuid", r.getOtheruid()).put("num", r.getMsgnum())));
					break;
				}
				Data.Chat m = new Data.Chat();
				m.from = me.uid;
				m.to = to.uid;
				m.type = r.getMsgtype();
				m.msg = r.getMsg().toStringUtf8();
				m.len = r.getMsglen();
				m.num = r.getMsgnum();
				m.timestamp = r.getTimestamp();
				s.chats.add(m);
				c.write(cmd, rsp(new JSONObject().put("code", 200).put("srcuid", me.uid).put("dstuid", to.uid).put("num", m.num)));
				deliver(to, List.of(m), 1);
				break;
			}
			case CMD_RecvChatMessage: {
				// The messages me received (from the member named in uid, when that is not me),
				// older than time (ms), of msgType (0 for all).
				Donsonim.ReqRecvChatMessage r = Donsonim.ReqRecvChatMessage.parseFrom(b);
				Data.Account from = s.account(r.getUid());
				List<Data.Chat> list = new ArrayList<Data.Chat>();
				for (Data.Chat m : s.chats) {
					long t = m.timestamp > 100000000000000L ? m.timestamp / 1000 : m.timestamp;
					if (m.to == me.uid && (from == null || from == me || m.from == from.uid)
							&& (r.getMsgType() == 0 || m.type == r.getMsgType()) && (r.getTime() <= 0 || t < r.getTime())) {
						list.add(m);
					}
				}
				int all = list.size();
				list = list.subList(Math.max(0, all - Math.max(r.getReqCount(), 1)), all);
				JSONArray array = new JSONArray();
				for (Data.Chat m : list) {
					array.put(chat(m));
				}
				c.write(cmd, rsp(new JSONObject().put("code", 200).put("isonline", 0).put("allcount", all)
						.put("is_remind", 0).put("msgtype", r.getMsgType()).put("msgarray", array)));
				break;
			}
			case CMD_SendChatMessageAck: {
				List<String> nums = Donsonim.ReqSendChatMessageAck.parseFrom(b).getMsgnumList();
				for (Data.Chat m : s.chats) {
					if (m.to == me.uid && nums.contains(m.num)) {
						m.delivered = true;
					}
				}
				break;
			}
			case CMD_GetUserIntegral: {
				day(me);
				int level = Arrays.binarySearch(LEVELS, me.experience / 35);
				c.write(cmd, rsp(z(200).put("i", new JSONObject().put("level", level < 0 ? -level - 2 : level)
						.put("experience", me.experience).put("integral", me.integral).put("sign_in", me.tasks[1])
						.put("invite_friend", me.tasks[2]).put("post_publish", me.tasks[3]).put("post_reply", me.tasks[4])
						.put("track", me.tasks[5]).put("use_time", me.tasks[6]).put("sign_in_share", me.tasks[7]))));
				break;
			}
			case CMD_AddUserIntegral: {
				int t = Donsonim.ReqAddUserIntegral.parseFrom(b).getTaskType().getNumber();
				day(me);
				int code = t == 0 ? QinmiServer.FAIL : me.tasks[t] >= (t == 2 ? 2 : 1) ? 15086 : 200;
				if (code == 200) {
					me.tasks[t]++;
					me.experience += t == 2 ? 10 : 5;
					me.integral += t == 2 ? 10 : 5;
				}
				c.write(cmd, rsp(z(code).put("task_type", t)));
				break;
			}
			case CMD_WatchBind: {
				// only a watch the server has a record of (QinmiServer.watch) can be bound
				Data.Watch w = s.watches.get(Donsonim.ReqWatchBind.parseFrom(b).getImei());
				if (w == null) {
					c.write(cmd, rsp(z(QinmiServer.FAIL)));
					break;
				}
				JSONObject i = new JSONObject().put("duid", w.uid).put("uid", 0).put("account", "").put("acctype", 1);
				if (w.group != 0 && !s.together(me, w)) {
					Data.Account holder = s.together(s.accounts.get(w.owner), w) ? s.accounts.get(w.owner) : null;
					for (Data.Account m : s.group(w)) {
						holder = holder == null && !(m instanceof Data.Watch) ? m : holder;
					}
					i.put("uid", holder.uid).put("account", holder.account()).put("acctype", holder.type);
				} else {
					i.put("state", w.group != 0 ? 3 : 1);
					if (w.group == 0) {
						if (me.group == 0) {
							me.group = ++s.nextId;
						}
						w.group = me.group;
						w.owner = me.uid;
						pushMembers(me);
					}
				}
				c.write(cmd, rsp(z(200).put("i", i)));
				break;
			}
			default:
				watchCommand(c, me, cmd, b);
		}
	}

	private void day(Data.Account a) {
		if (!today().equals(a.taskDay)) {
			a.taskDay = today();
			Arrays.fill(a.tasks, 0);
		}
	}

	/** Commands on a watch of the caller's group; the device itself is not rebuilt. */
	private void watchCommand(Conn c, Data.Account me, Cmd cmd, byte[] b) throws InvalidProtocolBufferException, JSONException {
		switch (cmd) {
			case CMD_WatchUnBind: {
				Data.Watch w = watch(me, Donsonim.ReqWatchUnBind.parseFrom(b).getDuid());
				if (w != null) {
					w.group = 0;
					w.owner = 0;
					pushMembers(me);
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200).put("i", new JSONObject().put("duid", w == null ? 0 : w.uid))));
				break;
			}
			case CMD_GetWatchParam: {
				Donsonim.ReqGetWatchParam r = Donsonim.ReqGetWatchParam.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				JSONObject j = z(w == null ? QinmiServer.FAIL : 200).put("type", r.getType());
				if (w != null) {
					switch (r.getType()) {
						case 1:
							j.put("i", new JSONObject().put("elect", w.battery).put("name", w.nickname).put("dial", w.dial)
									.put("version", w.version).put("rate", w.rate));
							break;
						case 2:
							j.put("i", new JSONObject().put("date", w.simDate).put("flag", w.simFlag).put("number", w.number));
							break;
						case 3: {
							JSONArray a = new JSONArray();
							for (String uid : w.share) {
								a.put(new JSONObject().put("uid", uid));
							}
							j.put("i", a);
							break;
						}
						case 4:
							// a movement alarm never set: the app shows its first-time guide
							j.put("z", w.sleepStart == null ? QinmiServer.FAIL : 200);
							j.put("i", new JSONObject().put("stay_time", w.stayTime).put("sleep_time_start", w.sleepStart)
									.put("sleep_time_end", w.sleepEnd).put("launch_time_start", w.launchStart)
									.put("launch_time_end", w.launchEnd));
							break;
						case 5:
							j.put("i", new JSONArray(w.timerTips));
							break;
						case 6:
							j.put("i", new JSONObject().put("high", w.high).put("low", w.low));
							break;
						default:
							j.put("z", QinmiServer.FAIL);
					}
				}
				c.write(cmd, rsp(j));
				break;
			}
			case CMD_GetWatchParamExtra: {
				Donsonim.ReqGetWatchParamExtra r = Donsonim.ReqGetWatchParamExtra.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				JSONObject j = z(w == null ? QinmiServer.FAIL : 200).put("type", r.getType());
				if (w != null && r.getType() == 1) {
					j.put("i", new JSONObject().put("dayused", w.dayUsed).put("monthused", w.monthUsed)
							.put("remain", w.remain).put("total", w.total));
				} else if (w != null) {
					JSONArray record = new JSONArray();
					for (String d : new TreeSet<String>(w.steps.keySet())) {
						if (d.compareTo(r.getStartdate()) >= 0 && d.compareTo(r.getEnddate()) <= 0) {
							record.put(new JSONObject().put("date", d).put("hourdata", new JSONArray(w.steps.get(d))));
						}
					}
					j.put("i", new JSONObject().put("record", record));
				}
				c.write(cmd, rsp(j));
				break;
			}
			case CMD_SetWatchBase: {
				Donsonim.ReqSetWatchBase r = Donsonim.ReqSetWatchBase.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				if (w != null && r.getType() == 1) {
					w.nickname = r.getValue();
					pushMembers(w);
				} else if (w != null && r.getType() == 2) {
					w.rate = Integer.parseInt(r.getValue());
				} else if (w != null) {
					w.dial = r.getValue();
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200)));
				break;
			}
			case CMD_SetWatchShareList: {
				Donsonim.ReqSetWatchShareList r = Donsonim.ReqSetWatchShareList.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				if (w != null) {
					w.share.clear();
					w.share.addAll(r.getUidsList());
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200)));
				break;
			}
			case CMD_SetWatchMoveAlarm: {
				Donsonim.ReqSetWatchMoveAlarm r = Donsonim.ReqSetWatchMoveAlarm.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				if (w != null) {
					w.sleepStart = r.getSleepTimeStart();
					w.sleepEnd = r.getSleepTimeEnd();
					w.launchStart = r.getLaunchTimeStart();
					w.launchEnd = r.getLaunchTimeEnd();
					w.stayTime = r.getStayTime();
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200)));
				break;
			}
			case CMD_SetWatchTimerTips: {
				Donsonim.ReqSetWatchTimerTips r = Donsonim.ReqSetWatchTimerTips.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				if (w != null) {
					w.timerTips.removeIf(t -> t.optInt("type") == r.getType());
					for (Donsonim.ReqSetWatchTimerTips.TimeSet t : r.getTimelistList()) {
						Donsonim.ReqSetWatchTimerTips.WeekSet d = t.getWeekset();
						boolean[] days = { d.getIsSundaySet(), d.getIsMondaySet(), d.getIsTuesdaySet(), d.getIsWednesdaySet(),
								d.getIsThursdaySet(), d.getIsFridaySet(), d.getIsSaturdaySet() };
						StringBuilder week = new StringBuilder();
						for (boolean day : days) {
							week.append(day ? '1' : '0');
						}
						w.timerTips.add(new JSONObject().put("type", r.getType()).put("weekly_bit_set_string", week)
								.put("hour", t.getHour()).put("minute", t.getMinute()).put("number", r.getNumber()));
					}
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200)));
				break;
			}
			case CMD_DelWatchTimerTip: {
				Donsonim.ReqDelWatchTimerTip r = Donsonim.ReqDelWatchTimerTip.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				if (w != null) {
					w.timerTips.removeIf(t -> t.optString("type").equals(r.getType()));
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200)));
				break;
			}
			case CMD_SetWatchWarmTips: {
				Donsonim.ReqSetWatchWarmTips r = Donsonim.ReqSetWatchWarmTips.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				if (w != null) {
					w.warmTips.add(new JSONObject().put("type", r.getType()).put("text", r.getText()).put("number", r.getNumber()));
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200)));
				break;
			}
			case CMD_SetWatchTempAlarm: {
				Donsonim.ReqSetWatchTempAlarm r = Donsonim.ReqSetWatchTempAlarm.parseFrom(b);
				Data.Watch w = watch(me, r.getDuid());
				if (w != null) {
					w.low = Integer.parseInt(r.getLow());
					w.high = Integer.parseInt(r.getHigh());
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200)));
				break;
			}
			case CMD_DeviceRestart: {
				Data.Watch w = watch(me, Donsonim.ReqDeviceRestart.parseFrom(b).getDuid());
				if (w != null) {
					w.restarts++;
				}
				c.write(cmd, rsp(z(w == null ? QinmiServer.FAIL : 200)));
				break;
			}
			case CMD_WatchDebug:
				c.write(cmd, rsp(z(watch(me, Donsonim.ReqWatchDebug.parseFrom(b).getDuid()) == null ? QinmiServer.FAIL : 200)
						.put("i", new JSONObject())));
				break;
			case CMD_ActiveDeviceUploadLocation:
				for (String duid : Donsonim.ReqActiveDeviceUploadLocation.parseFrom(b).getDevIdsList()) {
					Data.Watch w = watch(me, duid);
					if (w != null && w.time > 0) {
						s.notice(me, 22, watchPosition(w));
					}
				}
				break;
			default:
				// heartbeat, foreground state, dial url: nothing to answer
				break;
		}
	}
}
