package dorlavo.solomo.qinmi.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.utils.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	private String phone;
	private AppDriver.Member bob;

	/** Registers Bob, logs in a new account, and brings Bob into its group. */
	private HomeActivity withBob() throws Exception {
		phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Bob");
		HomeActivity home = app.home();
		bob = app.join(home, phone);
		return home;
	}

	/** Opens the chat with Bob by holding his avatar. */
	private ListView chat(HomeActivity home) {
		ListView members = (ListView) home.findViewById(R.id.list_view);
		int at = position(home, bob.account.getUid());
		members.getOnItemLongClickListener().onItemLongClick(members, null, at, at);
		assertEquals(View.VISIBLE, home.findViewById(R.id.action_home_chat).getVisibility());
		return (ListView) home.findViewById(R.id.chat_listview);
	}

	private void say(HomeActivity home, String text) {
		((EditText) home.findViewById(R.id.chat_edit)).setText(text);
		home.findViewById(R.id.chat_send).performClick();
	}

	/** Bob sends a text to the account. */
	private void reply(HomeActivity home, String text) {
		ChatMessage reply = new ChatMessage(ChatMessage.MessageType.MessageText, ChatMessage.MessageDirect.MessageSend,
				ChatMessage.MessageStatus.MessageCreate, text, text.length(), System.currentTimeMillis() * 1000, "r" + text);
		reply.setMessageUser(bob.account.getUid(), home.getHostUser().getUid());
		bob.post(new MsgBody(Cmd.CMD_SendChatMessage, reply));
	}

	/** Whether the account keeps this one message to Bob with that status. */
	private boolean kept(HomeActivity home, ChatMessage.MessageStatus status) {
		List<ChatMessage> kept = DatabaseBridge.readChatMessageList(home, home.getHostUser().getUid(), bob.account.getUid(), 1, 10);
		return kept != null && kept.size() == 1 && kept.get(0).getMessageStatus() == status;
	}

	private static int position(HomeActivity home, long uid) {
		ListAdapter members = ((ListView) home.findViewById(R.id.list_view)).getAdapter();
		for (int i = 0; i < members.getCount(); i++) {
			if (((User) members.getItem(i)).getUid() == uid) {
				return i;
			}
		}
		return -1;
	}

	private static String text(ListView list, int row) {
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.msg_content)).getText().toString();
	}

	/** Home with a newly bound watch (the server's record under imei); returns the watch's row. */
	private int watch(HomeActivity home, String imei) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		app.server.watch(imei);
		home.performWatchBind(imei);
		ListView members = (ListView) home.findViewById(R.id.list_view);
		app.idleUntil(() -> row(members) >= 0 && members.getChildCount() > row(members));
		return row(members);
	}

	private static int row(ListView members) {
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			if (((User) members.getAdapter().getItem(i)).isHardware()) {
				return i;
			}
		}
		return -1;
	}

	/** Presses to talk and speaks into the recorder that starts: writes what it records, and lets two seconds pass. */
	private byte[] speak(Runnable press) {
		ChatVoiceRecord record = ChatVoiceRecord.getInstance();
		File last = record.getVoiceFile();
		press.run();
		app.idleUntil(() -> record.getVoiceFile() != last);
		byte[] clip = "#!AMR\nvoice".getBytes();
		try (FileOutputStream out = new FileOutputStream(record.getVoiceFile())) {
			out.write(clip);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		long end = SystemClock.uptimeMillis() + 2000;
		app.idleUntil(() -> SystemClock.uptimeMillis() > end);
		return clip;
	}

	@Test
	public void d1_textChatWithAMember() throws Exception {
		HomeActivity home = withBob();
		ListView chat = chat(home);
		say(home, "");
		assertEquals("编辑框为空", ShadowToast.getTextOfLatestToast());
		say(home, "hello Bob");
		app.idleUntil(() -> kept(home, ChatMessage.MessageStatus.MessageSuccess));
		app.idleUntil(() -> !bob.chats.isEmpty());
		assertEquals("hello Bob", bob.chats.get(0).getJSONObject(0).getString("msg"));

		reply(home, "hi there");
		app.idleUntil(() -> chat.getAdapter().getCount() == 2);
		assertEquals("hello Bob", text(chat, 0));
		assertEquals("hi there", text(chat, 1));
	}

	@Test
	public void d2_voiceToAWatchByHoldingItsAvatar() throws Exception {
		HomeActivity home = app.home();
		String imei = "35" + AppDriver.newPhone();
		int at = watch(home, imei);
		ListView members = (ListView) home.findViewById(R.id.list_view);
		View avatar = members.getChildAt(at - members.getFirstVisiblePosition());
		speak(() -> members.getOnItemLongClickListener().onItemLongClick(members, avatar, at, at));
		members.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertEquals(View.GONE, home.findViewById(R.id.action_home_chat_voice_record).getVisibility());
		byte[] clip = speak(() -> members.getOnItemLongClickListener().onItemLongClick(members, avatar, at, at));
		assertEquals(View.VISIBLE, home.findViewById(R.id.action_home_chat_voice_record).getVisibility());
		float y = (avatar.getTop() + avatar.getBottom()) / 2f;
		members.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
		app.idleUntil(() -> app.server.heard(imei).size() == 1);
		assertArrayEquals(clip, app.server.heard(imei).get(0));
		TextView tip = (TextView) home.findViewById(R.id.chat_voice_record_tip);
		app.idleUntil(() -> home.getString(R.string.chat_voice_send_success).equals(tip.getText().toString()));
	}

	/** The voice clips the account keeps from that watch. */
	private static List<ChatMessage> clips(HomeActivity home, long watch) {
		List<ChatMessage> list = DatabaseBridge.readChatVoiceRecvList(home, home.getHostUser().getUid(), watch,
				ChatMessage.MessageType.MessageVoice, 10);
		return list != null ? list : List.of();
	}

	@Test
	public void d3_playAVoiceFromAWatch() throws Exception {
		HomeActivity home = app.home();
		String imei = "35" + AppDriver.newPhone();
		int at = watch(home, imei);
		ListView members = (ListView) home.findViewById(R.id.list_view);
		long watch = ((User) members.getAdapter().getItem(at)).getUid();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		byte[] clip = "#!AMR\nfrom the watch".getBytes();
		app.server.talk(imei, clip, 3);
		app.idleUntil(() -> clips(home, watch).size() == 1
				&& clips(home, watch).get(0).getMessageStatus() == ChatMessage.MessageStatus.MessageSuccess);
		File file = Helper.readVoiceFile(false, watch, clips(home, watch).get(0).getMessage());
		assertArrayEquals(clip, Files.readAllBytes(file.toPath()));

		members.performItemClick(members.getChildAt(at - members.getFirstVisiblePosition()), at, at);
		assertEquals(View.VISIBLE, home.findViewById(R.id.action_home_chat_voice_play).getVisibility());
		assertEquals("3\"", ((TextView) home.findViewById(R.id.chat_voice_play_length)).getText().toString());
		assertTrue(ChatVoicePlay.getInstance().isPlaying());
	}

	@Test
	public void d4_voiceChatScreenWithAWatch() throws Exception {
		HomeActivity home = app.home();
		String imei = "35" + AppDriver.newPhone();
		int at = watch(home, imei);
		ListView members = (ListView) home.findViewById(R.id.list_view);
		User watch = (User) members.getAdapter().getItem(at);
		members.performItemClick(members.getChildAt(at - members.getFirstVisiblePosition()), at, at);
		app.server.watch(imei).at(31.2, 121.5);
		app.server.talk(imei, "#!AMR\nhello".getBytes(), 2);
		app.idleUntil(() -> clips(home, watch.getUid()).size() == 1);
		home.findViewById(R.id.action_audio).performClick();

		ChatVoiceActivity voice = app.until(ChatVoiceActivity.class);
		ListView list = (ListView) voice.findViewById(R.id.chat_listview);
		app.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(watch.getNickname(), ((TextView) row.findViewById(R.id.chat_voice_user_name)).getText().toString());
		assertEquals("2\"", ((TextView) row.findViewById(R.id.chat_voice_play_length)).getText().toString());
		app.idleUntil(() -> "黄浦区31.200000,121.500000".equals(((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.chat_voice_user_site)).getText().toString()));

		View talk = voice.findViewById(R.id.chat_send);
		speak(() -> talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		assertEquals(View.GONE, voice.findViewById(R.id.chat_voice_record_layout).getVisibility());
		assertEquals(voice.getString(R.string.chat_voice_press), ((TextView) talk).getText().toString());
		byte[] clip = speak(() -> talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		app.idleUntil(() -> app.server.heard(imei).size() == 1);
		assertArrayEquals(clip, app.server.heard(imei).get(0));
		assertEquals(2, list.getAdapter().getCount());
		ChatMessage sent = (ChatMessage) list.getAdapter().getItem(1);
		app.idleUntil(() -> sent.getMessageStatus() == ChatMessage.MessageStatus.MessageSuccess);
	}

	@Test
	public void d5_resendAFailedMessage() throws Exception {
		HomeActivity home = withBob();
		ListView chat = chat(home);
		bob.post(new MsgBody(Cmd.CMD_QuitGroup, bob.uid()));
		app.idleUntil(() -> position(home, bob.account.getUid()) < 0);
		say(home, "are you there");
		app.idleUntil(() -> kept(home, ChatMessage.MessageStatus.MessageFailed));
		View failed = chat.getChildAt(0).findViewById(R.id.msg_status);
		app.idleUntil(() -> failed.isShown() && failed.getWidth() > 0 && failed.getHeight() > 0);

		bob = app.join(home, phone);
		failed.performClick();
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idleUntil(() -> kept(home, ChatMessage.MessageStatus.MessageSuccess));
		app.idleUntil(() -> !bob.chats.isEmpty());
		assertEquals("are you there", bob.chats.get(0).getJSONObject(0).getString("msg"));
	}

	@Test
	public void d6_newChatNotificationElsewhere() throws Exception {
		HomeActivity home = withBob();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, 2, 2);
		reply(home, "dinner at six");
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = (int) bob.account.getUid();
		app.idleUntil(() -> shadowOf(manager).getNotification(id) != null);
		Notification notice = shadowOf(manager).getNotification(id);
		assertEquals("Bob", shadowOf(notice).getContentTitle().toString());
		assertEquals("dinner at six", shadowOf(notice).getContentText().toString());

		notice.contentIntent.send();
		ListView chat = (ListView) home.findViewById(R.id.chat_listview);
		app.idleUntil(() -> home.findViewById(R.id.action_home_chat) != null
				&& home.findViewById(R.id.action_home_chat).getVisibility() == View.VISIBLE && chat.getAdapter() != null
				&& chat.getAdapter().getCount() == 1);
		assertEquals("dinner at six", text(chat, 0));
	}
}
