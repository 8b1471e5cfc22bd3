package dorlavo.solomo.qinmi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.ReadOnlyProvider;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.HomeActivity;

import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	/** The device's address book: one person, with a phone number and a mail address. */
	private static void contact(String name, String phone, String mail) {
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ReadOnlyProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor;
				if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
					cursor = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
					cursor.addRow(new Object[] { 1, name, 1 });
				} else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
					cursor = new MatrixCursor(new String[] { "_id", "data1", "version" });
					cursor.addRow(new Object[] { 1, phone, 1 });
				} else {
					cursor = new MatrixCursor(new String[] { "data1" });
					cursor.addRow(new Object[] { mail });
				}
				return cursor;
			}
		});
	}

	/** Logs in and taps the "+" at the end of the home avatar strip, in China or abroad. */
	private <T extends Activity> T openInvite(Class<T> screen) throws Exception {
		HomeActivity home = app.home();
		if (screen == InviteFriendOutsideActivity.class) {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		}
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		ListView strip = (ListView) home.findViewById(R.id.list_view);
		strip.performItemClick(strip.getChildAt(1), 1, 1);
		return app.until(screen);
	}

	/** Waits for a dialog with this message, past the waiting dialogs. */
	private AlertDialog dialogSaying(String message) {
		app.idleUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && shadowOf(d).getMessage() != null
					&& message.equals(shadowOf(d).getMessage().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ShadowAlertDialog shadowOf(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}

	private void awaitToast(String text) {
		app.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private Intent lastOutside() {
		app.idleUntil(() -> !app.outside.isEmpty());
		return app.outside.get(app.outside.size() - 1);
	}

	@Test
	public void c1_inviteByPhone() throws Exception {
		String friend = AppDriver.newPhone();
		app.registerMember(friend, AppDriver.PASSWORD, "Bob");
		InviteFriendActivity invite = openInvite(InviteFriendActivity.class);
		EditText account = (EditText) invite.findViewById(R.id.input_friend_account);
		TextView ok = (TextView) invite.findViewById(R.id.add_friend_ok);
		account.setText(friend);
		assertTrue(ok.isClickable());
		ok.performClick();
		awaitToast(invite.getString(R.string.invite_msg_sended));

		String stranger = AppDriver.newPhone();
		account.setText(stranger);
		ok.performClick();
		dialogSaying(invite.getString(R.string.msg_nonregister_user)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent sms = lastOutside();
		assertEquals(Uri.parse("smsto:" + stranger), sms.getData());
		assertEquals(invite.getString(R.string.invite_content), sms.getStringExtra("sms_body"));
	}

	@Test
	public void c1_rejectsAnInvalidAccount() throws Exception {
		InviteFriendActivity invite = openInvite(InviteFriendActivity.class);
		((EditText) invite.findViewById(R.id.input_friend_account)).setText("1234567890a");
		invite.findViewById(R.id.add_friend_ok).performClick();
		dialogSaying(invite.getString(R.string.msg_invalid_account));
	}

	@Test
	public void c2_inviteFromPhoneContacts() throws Exception {
		String friend = AppDriver.newPhone();
		app.registerMember(friend, AppDriver.PASSWORD, "Bob");
		contact("Bob Lee", friend, "");
		InviteFriendActivity invite = openInvite(InviteFriendActivity.class);
		invite.findViewById(R.id.contact_add).performClick();
		InvitePhoneActivity contacts = app.until(InvitePhoneActivity.class);
		ListView list = (ListView) contacts.findViewById(R.id.list_view);
		app.idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bob Lee\n" + friend, ((Telphone) list.getAdapter().getItem(0)).getNickname());
		list.performItemClick(list.getChildAt(0), 0, 0);
		awaitToast(contacts.getString(R.string.invite_msg_sended));
		assertTrue(((Telphone) list.getAdapter().getItem(0)).isInvited());
	}

	@Test
	public void c3_inviteThroughWechat() throws Exception {
		InviteFriendActivity invite = openInvite(InviteFriendActivity.class);
		invite.findViewById(R.id.wechat_add).performClick();
		awaitToast("发送成功");
	}

	@Test
	public void c4_inviteWeiboFriends() throws Exception {
		InviteFriendActivity invite = openInvite(InviteFriendActivity.class);
		// the friends Weibo gave last time, which the screen keeps
		DatabaseBridge.saveContactWeibos(invite, invite.getHostUid(),
				Arrays.asList(new FriendWeibo("王小明", false), new FriendWeibo("Bob", false)));
		invite.findViewById(R.id.weibo_add).performClick();
		InviteWeiboActivity weibo = app.until(InviteWeiboActivity.class);
		ListView list = (ListView) weibo.findViewById(R.id.list_view);
		app.idleUntil(() -> list.getAdapter().getCount() == 2);
		EditText search = (EditText) weibo.findViewById(R.id.input_search);
		search.setText("王");
		assertEquals("王小明", ((FriendWeibo) list.getAdapter().getItem(0)).GetName());
		search.setText("");
		search.setText("Bob");
		assertEquals("Bob", ((FriendWeibo) list.getAdapter().getItem(0)).GetName());
		list.performItemClick(list.getChildAt(0), 0, 0);
		InviteWeiboShareActivity share = app.until(InviteWeiboShareActivity.class);
		EditText text = (EditText) share.findViewById(R.id.input_share_content);
		app.idleUntil(() -> text.getText().toString().startsWith("@Bob"));
		((ViewGroup) share.getActionBar().getCustomView()).getChildAt(0).performClick();
		awaitToast("发送成功");
	}

	@Test
	public void c5_inviteByMailOutsideChina() throws Exception {
		contact("Eve", "", "eve@mail.example");
		InviteFriendOutsideActivity invite = openInvite(InviteFriendOutsideActivity.class);
		ListView list = (ListView) invite.findViewById(R.id.friend_mail_list);
		app.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		dialogSaying(invite.getString(R.string.msg_nonregister_user_mail)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Uri.parse("mailto:eve@mail.example"), lastOutside().getData());
	}

	@Test
	public void c5_rejectsAnInvalidMail() throws Exception {
		contact("Eve", "", "eve@mail.example");
		InviteFriendOutsideActivity invite = openInvite(InviteFriendOutsideActivity.class);
		EditText account = (EditText) invite.findViewById(R.id.input_friend_account);
		account.setText("eve@");
		((ViewGroup) account.getParent()).getChildAt(1).performClick();
		dialogSaying(invite.getString(R.string.msg_invalid_mail));
	}
}
