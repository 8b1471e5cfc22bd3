package dorlavo.solomo.qinmi.watch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.InviteFriendActivity;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.HardwareManagerActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.zxing.camera.CameraManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	/** The scanner's beep, which the host's media player must be told about. */
	@Before
	public void beep() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** The 8-digit code of a watch the server knows, unused by other tests in this JVM. */
	private String newWatch() {
		String code = AppDriver.newPhone().substring(3);
		app.server.watch(code);
		return code;
	}

	private HomeActivity home() throws Exception {
		HomeActivity home = app.home();
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		return home;
	}

	/** Home after the account bound the watch with code, the watch chosen in the member list. */
	private HomeActivity homeWithWatch(String code) throws Exception {
		HomeActivity home = home();
		home.performWatchBind(code);
		choose(home);
		return home;
	}

	/** Chooses the watch in home's member list, once it is there. */
	private void choose(HomeActivity home) {
		ListView members = (ListView) home.findViewById(R.id.list_view);
		app.idleUntil(() -> row(members) >= 0);
		int i = row(members);
		members.performItemClick(members.getAdapter().getView(i, null, members), i, i);
	}

	private static int row(ListView members) {
		ListAdapter adapter = members.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((User) adapter.getItem(i)).isHardware()) {
				return i;
			}
		}
		return -1;
	}

	/** The watch in home's member list, or null. */
	private static User watch(HomeActivity home) {
		ListView members = (ListView) home.findViewById(R.id.list_view);
		int i = row(members);
		return i < 0 ? null : (User) members.getAdapter().getItem(i);
	}

	/** The detail screen of the account's new watch, from home's bottom bar, once it shows the watch's reply. */
	private WatchDetailActivity detail(String code) throws Exception {
		homeWithWatch(code).findViewById(R.id.action_detail).performClick();
		WatchDetailActivity detail = app.until(WatchDetailActivity.class);
		app.idleUntil(() -> !detail.isWaitDialogShowing() && text(detail, R.id.watch_elect).equals("100%"));
		return detail;
	}

	private static void drawer(HomeActivity home, int position) {
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
	}

	/** Taps the view that shows text, once the screen shows it. */
	private void tap(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		app.idleUntil(() -> {
			screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
		found.get(0).performClick();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String toast() {
		app.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** The newest message dialog on screen, once there is one; waiting dialogs of other screens may come after it. */
	private AlertDialog alert() {
		AtomicReference<AlertDialog> alert = new AtomicReference<AlertDialog>();
		app.idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
					alert.set((AlertDialog) d);
				}
			}
			return alert.get() != null;
		});
		return alert.get();
	}

	private String message() {
		return ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
	}

	/** Taps back on each screen until home is on top. */
	private HomeActivity back() {
		while (!(app.top() instanceof HomeActivity)) {
			app.top().onBackPressed();
			app.idleUntil(() -> true);
		}
		return (HomeActivity) app.top();
	}

	/** A 640x480 NV21 preview frame, white, with the QR code of text in its middle. */
	private static byte[] frame(String text) throws Exception {
		int width = 640, height = 480;
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, width * height, (byte) 255);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					frame[(y + (height - code.getHeight()) / 2) * width + x + (width - code.getWidth()) / 2] = 0;
				}
			}
		}
		return frame;
	}

	/** From the drawer to the code entry screen. */
	private WatchInputCodeActivity inputCode(HomeActivity home) {
		drawer(home, 4);
		app.until(WatchActivity.class).findViewById(R.id.watch_boot_ok).performClick();
		tap(app.until(WatchScanCodeActivity.class), "Input code");
		WatchInputCodeActivity input = app.until(WatchInputCodeActivity.class);
		app.idleUntil(input::isBridgeNonnull);
		return input;
	}

	private static void type(WatchInputCodeActivity input, String code) {
		((EditText) input.findViewById(R.id.input_barcode)).setText(code);
		input.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void i1_startBindingFromTheDrawer() throws Exception {
		drawer(home(), 4);
		WatchActivity watch = app.until(WatchActivity.class);
		tap(watch, "Introduction");
		app.idleUntil(() -> !app.outside.isEmpty());
		assertTrue(app.outside.get(0).getDataString().endsWith("/watch_info.php"));
		watch.findViewById(R.id.watch_boot_ok).performClick();
		app.until(WatchScanCodeActivity.class);
	}

	@Test
	public void i2_scanTheWatchCode() throws Exception {
		String code = newWatch();
		HomeActivity home = home();
		drawer(home, 4);
		app.until(WatchActivity.class).findViewById(R.id.watch_boot_ok).performClick();
		WatchScanCodeActivity scan = app.until(WatchScanCodeActivity.class);
		// the screen's surface comes up, and the camera it opens sees the watch's code
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf((SurfaceView) scan.findViewById(R.id.preview_view)))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			c.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
		shadowOf(camera).invokePreviewCallback(frame(code));
		app.until(WatchSetNickActivity.class);
		assertEquals(home.getString(R.string.msg_watch_bind_success), toast());
		app.idleUntil(() -> watch(home) != null && watch(home).getTelphone().equals(code));
	}

	@Test
	public void i3_typeACodeBoundBySomeoneElse() throws Exception {
		String code = newWatch(), bob = AppDriver.newPhone();
		long uid = app.registerMember(bob, AppDriver.PASSWORD, "Bob");
		WatchInputCodeActivity input = inputCode(home());
		AppDriver.Member member = new AppDriver.Member(bob, AppDriver.PASSWORD);
		app.idleUntil(() -> member.ready);
		member.post(new MsgBody(Cmd.CMD_WatchBind, code));
		app.idleUntil(() -> app.server.watch(code).owner == uid);
		type(input, "");
		assertEquals(input.getString(R.string.dialog_watch_bind_edit1), message());
		alert().dismiss();
		type(input, code);
		assertEquals(input.getString(R.string.dialog_watch_bind_fail_binded, bob), message());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(bob, text(app.until(InviteFriendActivity.class), R.id.input_friend_account));
	}

	@Test
	public void i4_nameTheWatchAndShareIt() throws Exception {
		String code = newWatch(), bob = AppDriver.newPhone();
		app.registerMember(bob, AppDriver.PASSWORD, "Bob");
		HomeActivity home = home();
		AppDriver.Member member = app.join(home, bob);
		type(inputCode(home), code);
		WatchSetNickActivity nick = app.until(WatchSetNickActivity.class);
		ListView members = (ListView) nick.findViewById(R.id.list_view);
		app.idleUntil(() -> members.getAdapter() != null && members.getAdapter().getCount() == 1);
		members.getAdapter().getView(0, null, members).findViewById(R.id.user_share).performClick();
		((EditText) nick.findViewById(R.id.input_nick)).setText("Tom");
		tap(nick, "OK");
		app.until(HomeActivity.class);
		app.idleUntil(() -> watch(home) != null && "Tom".equals(watch(home).getNickname()));
		assertEquals(Arrays.asList(member.uid()), app.server.watch(code).share);
	}

	@Test
	public void i5_bindFailureHelp() throws Exception {
		type(inputCode(home()), "87654321");
		assertEquals(app.top().getString(R.string.msg_watch_bind_fail), toast());
		HomeActivity home = back();
		assertEquals(home.getString(R.string.dialog_watch_bind_detail), message());
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.until(WatchBindFailActivity.class);
	}

	@Test
	public void i6_unbindHistory() throws Exception {
		HomeActivity home = homeWithWatch(newWatch());
		long uid = watch(home).getUid();
		home.performWatchUnBind(uid);
		app.idleUntil(() -> watch(home) == null);
		drawer(home, 4);
		shadowOf(app.until(WatchActivity.class)).clickMenuItem(R.id.action_record);
		ListView records = (ListView) app.until(WatchUnbindRecordActivity.class).findViewById(R.id.watch_unbind_record);
		assertEquals(1, records.getAdapter().getCount());
		View row = records.getAdapter().getView(0, null, records);
		assertEquals(String.valueOf(uid), ((TextView) row.findViewById(R.id.watch_unbind_id)).getText().toString());
	}

	@Test
	public void i7_listMyWatches() throws Exception {
		HomeActivity home = homeWithWatch(newWatch());
		drawer(home, 6);
		tap(home, "Watches");
		HardwareManagerActivity list = app.until(HardwareManagerActivity.class);
		ViewGroup tiles = (ViewGroup) ((ViewGroup) list.findViewById(R.id.scroll_view)).getChildAt(0);
		app.idleUntil(() -> tiles.getChildCount() == 2);
		assertEquals(home.getString(R.string.hw_add_new), ((TextView) tiles.getChildAt(1)).getText().toString());
		tiles.getChildAt(0).performClick();
		Site site = app.until(WatchDetailActivity.class).getIntent().getParcelableExtra("site");
		assertEquals(watch(home).getUid(), site.getUid());
	}

	@Test
	public void i8_watchDetailHub() throws Exception {
		String code = newWatch();
		homeWithWatch(code).findViewById(R.id.action_detail).performClick();
		WatchDetailActivity detail = app.until(WatchDetailActivity.class);
		app.idleUntil(() -> text(detail, R.id.watch_elect).equals("100%"));
		assertEquals(code, text(detail, R.id.input_imei));
		assertEquals("10 " + detail.getString(R.string.minute), text(detail, R.id.watch_rate));
		tap(detail, "Query");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.watch_layout_query).getVisibility());
	}

	@Test
	public void i9_detailOfAWatchSharedWithMe() throws Exception {
		String code = newWatch(), bob = AppDriver.newPhone();
		app.registerMember(bob, AppDriver.PASSWORD, "Bob");
		HomeActivity home = home();
		app.join(home, bob).post(new MsgBody(Cmd.CMD_WatchBind, code));
		choose(home);
		home.findViewById(R.id.action_detail).performClick();
		WatchDetailOtherActivity other = app.until(WatchDetailOtherActivity.class);
		app.idleUntil(() -> text(other, R.id.watch_elect).equals("100%"));
		assertEquals(code, text(other, R.id.input_imei));
	}

	@Test
	public void i10_renameTheWatch() throws Exception {
		WatchDetailActivity detail = detail(newWatch());
		((EditText) detail.findViewById(R.id.input_nick)).setText("Kid");
		detail.findViewById(R.id.watch_save_nick).performClick();
		app.idleUntil(() -> !detail.isWaitDialogShowing());
		HomeActivity home = back();
		app.idleUntil(() -> "Kid".equals(watch(home).getNickname()));
	}

	@Test
	public void i11_changeTheWatchAvatar() throws Exception {
		WatchDetailActivity detail = detail(newWatch());
		detail.findViewById(R.id.watch_thumb).performClick();
		app.dialog().getListView().performItemClick(null, 1, 1);
		app.idleUntil(() -> !app.outside.isEmpty());
		// the gallery picks a photo, then the cropper writes its square where it is asked to
		File photo = new File(detail.getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		shadowOf(detail).receiveResult(app.outside.get(0), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		app.idleUntil(() -> app.outside.size() > 1);
		Intent crop = app.outside.get(1);
		byte[] square = { 4, 5, 6 };
		Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), square);
		shadowOf(detail).receiveResult(crop, Activity.RESULT_OK, new Intent());
		app.idleUntil(() -> !detail.isWaitDialogShowing());
		long uid = ((Site) detail.getIntent().getParcelableExtra("site")).getUid();
		try (InputStream in = new URL(Api.getBigThumb(uid)).openStream()) {
			assertArrayEquals(square, in.readAllBytes());
		}
	}

	@Test
	public void i12_setTheReportInterval() throws Exception {
		String code = newWatch();
		WatchDetailActivity detail = detail(code);
		detail.findViewById(R.id.watch_rate).performClick();
		WatchRateActivity rate = app.until(WatchRateActivity.class);
		app.idleUntil(rate::isBridgeNonnull);
		rate.findViewById(R.id.watch_rate_auto).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		choice.findViewById(R.id.hw_time_20m).performClick();
		choice.findViewById(R.id.watch_ok).performClick();
		app.idleUntil(() -> !rate.isWaitDialogShowing());
		assertEquals(20, app.server.watch(code).rate);
		rate.onBackPressed();
		app.idleUntil(() -> text(detail, R.id.watch_rate).equals("20 " + detail.getString(R.string.minute)));
	}

	@Test
	public void i13_chooseWhoSharesTheWatch() throws Exception {
		String code = newWatch(), bob = AppDriver.newPhone();
		app.registerMember(bob, AppDriver.PASSWORD, "Bob");
		HomeActivity home = home();
		AppDriver.Member member = app.join(home, bob);
		home.performWatchBind(code);
		choose(home);
		home.findViewById(R.id.action_detail).performClick();
		WatchDetailActivity detail = app.until(WatchDetailActivity.class);
		tap(detail, "Settings");
		tap(detail, "Share");
		WatchShareActivity share = app.until(WatchShareActivity.class);
		GridView grid = (GridView) share.findViewById(R.id.grid_view);
		app.idleUntil(() -> !share.isWaitDialogShowing() && grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		tap(share, "Share");
		app.until(WatchDetailActivity.class);
		assertEquals(Arrays.asList(member.uid()), app.server.watch(code).share);
	}

	@Test
	public void i14_changeTheWatchFace() throws Exception {
		String code = newWatch();
		WatchDetailActivity detail = detail(code);
		tap(detail, "Settings");
		tap(detail, "Dial");
		WatchDialNewActivity dial = app.until(WatchDialNewActivity.class);
		tap(dial, ">");
		tap(dial, "Save");
		app.idleUntil(() -> !dial.isWaitDialogShowing());
		assertEquals("020002", app.server.watch(code).dial);
	}

	@Test
	public void i15_seeTheSimCard() throws Exception {
		String code = newWatch();
		app.server.watch(code).number = "13912345678";
		WatchDetailActivity detail = detail(code);
		tap(detail, "Query");
		tap(detail, "Card");
		app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WatchCardDialog);
		assertEquals("13912345678", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.watch_card_id)).getText().toString());
	}

	@Test
	public void i16_seeTheDataUse() throws Exception {
		String code = newWatch();
		app.server.watch(code).dayUsed = 2048;
		app.server.watch(code).total = 30720;
		WatchDetailActivity detail = detail(code);
		tap(detail, "Query");
		tap(detail, "Flow");
		WatchFlowActivity flow = app.until(WatchFlowActivity.class);
		app.idleUntil(() -> text(flow, R.id.watch_flow_day).equals("2.0M"));
		assertEquals("30M", text(flow, R.id.watch_flow_total));
	}

	@Test
	public void i17_seeTheBattery() throws Exception {
		String code = newWatch();
		app.server.watch(code).battery = 3655;
		homeWithWatch(code).findViewById(R.id.action_detail).performClick();
		WatchDetailActivity detail = app.until(WatchDetailActivity.class);
		app.idleUntil(() -> text(detail, R.id.watch_elect).equals("50%"));
		detail.findViewById(R.id.watch_elect).performClick();
		assertEquals(detail.getString(R.string.hw_elect_tip3) + "50%" + detail.getString(R.string.hw_elect_tip4), message());
	}

	@Test
	public void i18_seeTodaysSteps() throws Exception {
		String code = newWatch();
		int[] hours = new int[24];
		hours[8] = 1000;
		hours[9] = 234;
		app.server.watch(code).steps.put(Helper.getCurDate(), hours);
		WatchDetailActivity detail = detail(code);
		tap(detail, "Query");
		tap(detail, "Health");
		WatchHealthRecordActivity health = app.until(WatchHealthRecordActivity.class);
		app.idleUntil(() -> text(health, R.id.watch_health_mileage).equals("0.7"));
	}

	@Test
	public void i19_restartTheWatch() throws Exception {
		String code = newWatch();
		WatchDetailActivity detail = detail(code);
		tap(detail, "Settings");
		tap(detail, "Restart");
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idleUntil(() -> app.server.watch(code).restarts == 1);
	}

	@Test
	public void i20_unbindTheWatch() throws Exception {
		WatchDetailActivity detail = detail(newWatch());
		long uid = ((Site) detail.getIntent().getParcelableExtra("site")).getUid();
		tap(detail, "Unbind");
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(detail.getString(R.string.msg_watch_unbind_success), toast());
		HomeActivity home = app.until(HomeActivity.class);
		app.idleUntil(() -> watch(home) == null);
		assertNull(DatabaseBridge.readWatchInfo(home, uid));
	}

	@Test
	public void i21_debugPush() throws Exception {
		WatchDetailActivity detail = detail(newWatch());
		tap(detail, "Settings");
		tap(detail, "Debug");
		assertEquals("测试消息已成功发送，请耐心等待……", toast());
	}
}
