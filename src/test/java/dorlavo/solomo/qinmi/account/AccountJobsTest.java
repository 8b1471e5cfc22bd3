package dorlavo.solomo.qinmi.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import dorlavo.im.Donsonim;
import dorlavo.im.Donsonim.Cmd;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.main.WelcomeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.watch.WatchActivity;
import dorlavo.solomo.qinmi.watch.WatchInputCodeActivity;
import dorlavo.solomo.qinmi.watch.WatchScanCodeActivity;
import dorlavo.solomo.qinmi.watch.WatchSetNickActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.QinmiServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** Taps the view that shows this text. */
	private static void press(Activity screen, String text) {
		ArrayList<View> views = new ArrayList<View>();
		screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		views.get(0).performClick();
	}

	private void toast(Activity screen, int id) {
		String text = screen.getString(id);
		app.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The dialog on screen, or null. */
	private static AlertDialog shown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Waits for a dialog that shows this message. */
	private void said(Activity screen, int id) {
		String text = screen.getString(id);
		app.idleUntil(() -> shown() != null && text.equals(String.valueOf(shadowOf(shown()).getMessage())));
	}

	/** Closes the guide that covers home when it opens. */
	private static HomeActivity unguided(HomeActivity home) {
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		return home;
	}

	private static void drawer(HomeActivity home, int position) {
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Logs in a new account with this phone and opens its profile from the drawer. */
	private HomeActivity profile(String phone) throws Exception {
		HomeActivity home = unguided(app.login(phone, AppDriver.PASSWORD));
		drawer(home, 0);
		app.idleUntil(() -> home.findViewById(R.id.settings_user_uid) != null && text(home, R.id.settings_user_uid).length() > 0);
		return home;
	}

	/** Another device logs in with this account: a login frame, as the app's protocol has it, on a socket of its own. */
	private static Socket otherDevice(String phone) throws IOException {
		String[] server = System.getProperty(QinmiServer.PROPERTY).split(":");
		Socket socket = new Socket(server[0], Integer.parseInt(server[1]));
		byte[] header = Donsonim.ReqHeader.newBuilder().setCmd(Cmd.CMD_Login).build().toByteArray();
		byte[] body = Donsonim.ReqLogin.newBuilder().setAccounttype(MsgBody.ACCOUNT_PHONE).setAccount(phone)
				.setPassword(AppDriver.PASSWORD).setDevicetoken("another").build().toByteArray();
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.write('0');
		out.writeShort(header.length);
		out.writeShort(body.length);
		out.write(header);
		out.write(body);
		out.write('@');
		out.flush();
		return socket;
	}

	/** Opens the login screen from the welcome screen, its service bound. */
	private LoginActivity login() {
		app.launch().findViewById(R.id.we_login).performClick();
		LoginActivity login = app.until(LoginActivity.class);
		app.idleUntil(login::isBridgeNonnull);
		return login;
	}

	@Test
	public void a1_storedAccountGoesStraightHome() throws Exception {
		app.home().finish();
		Activity welcome = app.launch();
		assertTrue(welcome instanceof WelcomeActivity);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome).getVisibility());
		app.until(HomeActivity.class);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void a2_loginWrongPasswordAndUnknownAccount() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Ann");
		LoginActivity login = login();
		type(login, R.id.login_account, phone);
		type(login, R.id.login_pwd, "wrong99");
		login.findViewById(R.id.login_button).performClick();
		toast(login, R.string.tip_input_error_pwd);

		type(login, R.id.login_account, "nobody@mail.example");
		type(login, R.id.login_pwd, AppDriver.PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		toast(login, R.string.tip_account_unexist);
		said(login, R.string.msg_has_register_no);
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.until(RegisterMailActivity.class);
	}

	@Test
	public void a2_loginChecksTheAccount() {
		LoginActivity login = login();
		type(login, R.id.login_account, "12345");
		login.findViewById(R.id.login_button).performClick();
		said(login, R.string.msg_invalid_account);
	}

	@Test
	public void a3_switchToTheTestServerAndBack() {
		LoginActivity login = login();
		Spinner spinner = (Spinner) login.findViewById(R.id.service_spinner);
		spinner.setSelection(1);
		app.idleUntil(Helper::isTestMode);
		assertTrue(SharedHelper.isTestService(login, false));
		spinner.setSelection(0);
		app.idleUntil(() -> !Helper.isTestMode());
		assertFalse(SharedHelper.isTestService(login, true));
	}

	@Test
	public void a4_a5_resetPasswordThroughTheLink() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Ann");
		LoginActivity login = login();
		type(login, R.id.login_account, phone);
		login.findViewById(R.id.forget_pwd).performClick();
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(login, R.string.msg_send_sms_resetpwd);
		String text = app.server.sent(phone);
		String link = text.substring(text.indexOf("qinmi://"));

		login.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		PwdResetActivity reset = app.until(PwdResetActivity.class);
		type(reset, R.id.input_pwd, "abc");
		press(reset, "OK");
		said(reset, R.string.tip_input_error_password);
		type(reset, R.id.input_pwd, "newpass1");
		press(reset, "OK");
		toast(reset, R.string.msg_pw_reset_successfully);
		app.until(LoginActivity.class);
	}

	@Test
	public void a6_a8_registerByPhoneAndInviteTheFirstMember() throws Exception {
		String friend = AppDriver.newPhone(), phone = AppDriver.newPhone();
		app.registerMember(friend, AppDriver.PASSWORD, "Bob");
		app.launch().findViewById(R.id.we_register).performClick();
		RegisterActivity register = app.until(RegisterActivity.class);
		app.idleUntil(register::isBridgeNonnull);
		type(register, R.id.input_telphone, "1234");
		register.findViewById(R.id.register_next_button).performClick();
		said(register, R.string.msg_invalid_number);
		type(register, R.id.input_telphone, phone);
		register.findViewById(R.id.register_next_button).performClick();
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		RegisterPwdActivity pwd = app.until(RegisterPwdActivity.class);
		app.idleUntil(pwd::isBridgeNonnull);
		type(pwd, R.id.pwd_input, "abc");
		type(pwd, R.id.nickname_input, "Ann");
		pwd.findViewById(R.id.check_register).performClick();
		said(pwd, R.string.tip_input_error_password);
		type(pwd, R.id.pwd_input, AppDriver.PASSWORD);
		pwd.findViewById(R.id.check_register).performClick();

		RegisterAddActivity add = app.until(RegisterAddActivity.class);
		// a person types the number after the new account has logged in, not within milliseconds
		app.idleUntil(add::isAccountLogined);
		type(add, R.id.add_memeber_tel, "12");
		add.findViewById(R.id.add_member_button).performClick();
		toast(add, R.string.msg_invalid_account);
		type(add, R.id.add_memeber_tel, friend);
		add.findViewById(R.id.add_member_button).performClick();
		toast(add, R.string.invite_msg_sended);
		app.until(ModifyThumbActivity.class);
	}

	@Test
	public void a7_a16_registerByMailThenAddAPhoneAfterBindingAWatch() throws Exception {
		String code = AppDriver.newPhone().substring(3), phone = AppDriver.newPhone();
		app.server.watch(code);
		// the scan screen's beep, as the device plays it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		app.launch().findViewById(R.id.we_register).performClick();
		press(app.until(RegisterActivity.class), "Use mail");
		RegisterMailActivity mail = app.until(RegisterMailActivity.class);
		app.idleUntil(mail::isBridgeNonnull);
		type(mail, R.id.register_input_mail, "ann");
		type(mail, R.id.register_input_pass, AppDriver.PASSWORD);
		type(mail, R.id.register_input_nick, "Ann");
		mail.findViewById(R.id.register_next_button).performClick();
		said(mail, R.string.msg_invalid_mail);
		type(mail, R.id.register_input_mail, "ann" + code + "@mail.example");
		mail.findViewById(R.id.register_next_button).performClick();
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		press(app.until(RegisterAddActivity.class), "Skip");
		app.until(ModifyThumbActivity.class).findViewById(R.id.text_thumb_register).performClick();
		HomeActivity home = app.until(HomeActivity.class);
		app.idleUntil(() -> home.isBridgeNonnull() && home.getHostUser() != null);
		unguided(home);

		drawer(home, 4);
		app.until(WatchActivity.class).findViewById(R.id.watch_boot_ok).performClick();
		press(app.until(WatchScanCodeActivity.class), "Input code");
		Activity input = app.until(WatchInputCodeActivity.class);
		type(input, R.id.input_barcode, code);
		input.findViewById(R.id.btn_ok).performClick();
		app.until(WatchSetNickActivity.class).onBackPressed();
		app.until(HomeActivity.class);
		app.idleUntil(() -> shown() != null && shown().findViewById(R.id.input_phone) != null);
		AlertDialog ask = shown();
		EditText field = (EditText) ask.findViewById(R.id.input_phone);
		field.setText("123");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(home, R.string.msg_input_error_phone);
		field.setText(phone);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(home, R.string.watch_set_success);
		app.idleUntil(() -> !ask.isShowing());
		assertEquals(phone, home.getHostUser().getPhone());
	}

	@Test
	public void a9_changeTheProfilePhoto() throws Exception {
		HomeActivity home = profile(AppDriver.newPhone());
		((View) home.findViewById(R.id.settings_user_thumb).getParent()).performClick();
		app.dialog().getListView().performItemClick(null, 1, 1);
		app.idleUntil(() -> !app.outside.isEmpty());
		// the gallery picks a photo, then the cropper writes its square where it is asked to
		File photo = new File(home.getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(home).receiveResult(app.outside.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		app.idleUntil(() -> app.outside.size() > 1);
		Intent crop = app.outside.get(1);
		assertEquals(Uri.fromFile(photo), crop.getData());
		byte[] square = { 4, 5, 6 };
		Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), square);
		shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent());
		long uid = home.getHostUid();
		app.idleUntil(() -> Helper.isThumbsrcExists(home.getHostUser()));
		try (InputStream in = new URL(Api.getBigThumb(uid)).openStream()) {
			assertArrayEquals(square, in.readAllBytes());
		}
	}

	@Test
	public void a10_seeMyProfile() throws Exception {
		String phone = AppDriver.newPhone();
		HomeActivity home = profile(phone);
		assertEquals("ID:" + home.getHostUid(), text(home, R.id.settings_user_uid));
		assertEquals(phone.substring(7), text(home, R.id.settings_user_nickname));
		assertEquals(phone, text(home, R.id.settings_user_phone));
	}

	@Test
	public void a11_changeTheNickname() throws Exception {
		String phone = AppDriver.newPhone();
		HomeActivity home = profile(phone);
		home.findViewById(R.id.settings_user_nickname).performClick();
		ModifyNickNameActivity modify = app.until(ModifyNickNameActivity.class);
		app.idleUntil(() -> text(modify, R.id.input_nick).equals(phone.substring(7)));
		press(modify, "Save");
		toast(modify, R.string.msg_input_error_nikname);
		type(modify, R.id.input_nick, "Annie");
		press(modify, "Save");
		toast(modify, R.string.modify_success);
		app.until(HomeActivity.class);
		assertEquals("Annie", text(home, R.id.settings_user_nickname));
	}

	@Test
	public void a12_changeThePassword() throws Exception {
		HomeActivity home = profile(AppDriver.newPhone());
		press(home, "Password");
		ModifyPassActivity modify = app.until(ModifyPassActivity.class);
		app.idleUntil(modify::isBridgeNonnull);
		type(modify, R.id.old_pass, "wrong00");
		type(modify, R.id.new_pass, "newpass1");
		press(modify, "Save");
		said(modify, R.string.msg_input_error_old_pass);
		type(modify, R.id.old_pass, AppDriver.PASSWORD);
		type(modify, R.id.new_pass, "abc");
		press(modify, "Save");
		said(modify, R.string.tip_input_error_password);
		type(modify, R.id.new_pass, "newpass1");
		press(modify, "Save");
		toast(modify, R.string.modify_success);
		app.until(HomeActivity.class);
		assertEquals("newpass1", home.getHostUser().getPassword());
	}

	@Test
	public void a13_changeThePhoneNumber() throws Exception {
		String phone = AppDriver.newPhone();
		HomeActivity home = profile(AppDriver.newPhone());
		home.findViewById(R.id.layout_settings_user_phone).performClick();
		ModifyPhoneActivity modify = app.until(ModifyPhoneActivity.class);
		app.idleUntil(() -> text(modify, R.id.input_nick).length() > 0);
		type(modify, R.id.input_nick, "123");
		press(modify, "Save");
		toast(modify, R.string.msg_input_error_phone);
		type(modify, R.id.input_nick, phone);
		press(modify, "Save");
		toast(modify, R.string.modify_success);
		app.until(HomeActivity.class);
		assertEquals(phone, text(home, R.id.settings_user_phone));
	}

	@Test
	public void a14_changeTheMail() throws Exception {
		String mail = "ann" + AppDriver.newPhone() + "@mail.example";
		HomeActivity home = profile(AppDriver.newPhone());
		home.findViewById(R.id.settings_user_mail).performClick();
		ModifyMailActivity modify = app.until(ModifyMailActivity.class);
		app.idleUntil(modify::isBridgeNonnull);
		type(modify, R.id.input_nick, "ann");
		press(modify, "Save");
		toast(modify, R.string.msg_input_error_mail);
		type(modify, R.id.input_nick, mail);
		press(modify, "Save");
		toast(modify, R.string.modify_success);
		app.until(HomeActivity.class);
		assertEquals(mail, text(home, R.id.settings_user_mail));
	}

	@Test
	public void a15_bindAndUnbindWeibo() throws Exception {
		HomeActivity home = profile(AppDriver.newPhone());
		home.findViewById(R.id.layout_settings_sina_bind).performClick();
		toast(home, R.string.sina_bind_success);
		assertEquals(home.getString(R.string.user_sina_unbind), text(home, R.id.settings_sina_bind));
		home.findViewById(R.id.layout_settings_sina_bind).performClick();
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast(home, R.string.sina_unbind_success);
		assertEquals(home.getString(R.string.user_sina_bind), text(home, R.id.settings_sina_bind));
	}

	@Test
	public void a17_signOut() throws Exception {
		HomeActivity home = unguided(app.home());
		drawer(home, 6);
		app.idleUntil(() -> home.findViewById(R.id.UserCache) != null);
		// the map's Locate button leaves with the map
		assertFalse(home.findViewById(R.id.quick_locate).isShown());
		press(home, "Sign out");
		app.until(LoginActivity.class).finish();
		assertTrue(home.isFinishing());
		// opened again, the app asks for a login instead of going home
		Activity welcome = app.launch();
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_login_register).getVisibility());
	}

	@Test
	public void a18_loggedOutWhenTheAccountLogsInElsewhere() throws Exception {
		String phone = AppDriver.newPhone();
		HomeActivity home = app.login(phone, AppDriver.PASSWORD);
		try (Socket other = otherDevice(phone)) {
			said(home, R.string.msg_logined_at_other_device);
			app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			app.idleUntil(home::isFinishing);
		}
	}
}
