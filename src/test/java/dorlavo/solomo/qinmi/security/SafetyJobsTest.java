package dorlavo.solomo.qinmi.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.HelpViewActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.watch.WatchDetailActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmCloseDialog;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmHelperActivity;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SafetyJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	private HomeActivity home() throws Exception {
		HomeActivity home = app.home();
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		return home;
	}

	private static void drawer(HomeActivity home, int position) {
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
	}

	private static View root(Activity screen) {
		return screen.getWindow().getDecorView();
	}

	/** Home with a newly bound watch, which is at 31.2, 121.4, chosen in the member list; returns the watch's IMEI. */
	private String watch(HomeActivity home) {
		String imei = "35" + AppDriver.newPhone();
		app.server.watch(imei).at(31.2, 121.4);
		home.performWatchBind(imei);
		ListView members = (ListView) home.findViewById(R.id.list_view);
		app.idleUntil(() -> watchRow(members) >= 0);
		int i = watchRow(members);
		members.performItemClick(members.getAdapter().getView(i, null, members), i, i);
		return imei;
	}

	private static int watchRow(ListView members) {
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			if (((User) members.getAdapter().getItem(i)).isHardware()) {
				return i;
			}
		}
		return -1;
	}

	/** The message centre's row (a flat list position) whose texts hold text, or -1. */
	private static int row(ExpandableListView list, String text) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			ArrayList<View> found = new ArrayList<View>();
			list.getAdapter().getView(i, null, list).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) {
				return i;
			}
		}
		return -1;
	}

	/** Once a notice of this type has reached the app, opens the message centre and waits for the row that shows text. */
	private ExpandableListView messages(HomeActivity home, int type, String text) {
		app.idleUntil(() -> DatabaseBridge.getMsgs(home, home.getHostUid()).stream().anyMatch(m -> m.type() == type));
		drawer(home, 2);
		app.idleUntil(() -> home.findViewById(R.id.msg_listview) != null && row((ExpandableListView) home.findViewById(R.id.msg_listview), text) >= 0);
		return (ExpandableListView) home.findViewById(R.id.msg_listview);
	}

	@Test
	public void h1_sosNeedsTwoMembersThenAlertsThemAndCalls110() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Bob");
		HomeActivity home = home();
		drawer(home, 3);
		AlertDialog invite = app.dialog();
		assertEquals(home.getString(R.string.msg_no_group_at_help), shadowOf(invite).getMessage().toString());
		invite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.Member bob = app.join(home, phone);
		drawer(home, 3);
		DangerHelpActivity sos = app.until(DangerHelpActivity.class);
		AppDriver.press(root(sos), "Call 110");
		app.idleUntil(() -> !app.outside.isEmpty());
		assertEquals("tel:110", app.outside.get(0).getDataString());
		// the host draws the screen's frames, which turn the countdown
		View block = sos.findViewById(R.id.danger_rotate_block);
		Canvas frame = new Canvas(Bitmap.createBitmap(block.getWidth(), block.getHeight(), Bitmap.Config.ARGB_8888));
		app.idleUntil(() -> {
			block.draw(frame);
			return bob.notices.stream().anyMatch(n -> n.type() == 11);
		});
		app.idleUntil(() -> sos.findViewById(R.id.danger_rotate_block) == null && sos.findViewById(R.id.map_view) != null);
	}

	@Test
	public void h2_reportSafeToMembersAndShare() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Bob");
		HomeActivity home = home();
		AppDriver.Member bob = app.join(home, phone);
		app.locate(31.2, 121.4, System.currentTimeMillis());
		app.idleUntil(() -> home.getHostUser().getLat() > 0);
		home.findViewById(R.id.action_bottom_bar_host).findViewById(R.id.action_safety).performClick();
		ReportSafetyNewActivity report = app.until(ReportSafetyNewActivity.class);
		app.idleUntil(() -> ((GridView) report.findViewById(R.id.grid_view)).getAdapter().getCount() > 1);
		AppDriver.press(root(report), "Send");
		app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ReportSafetyDialog && ShadowDialog.getLatestDialog().isShowing());
		View result = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		app.idleUntil(() -> bob.notices.stream().anyMatch(n -> n.type() == 5));
		AppDriver.press(result, "WeChat");
		app.idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void h3_friendSosFromMessageCentreAndCall() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Bob");
		HomeActivity home = home();
		AppDriver.Member bob = app.join(home, phone);
		bob.post(new MsgBody(bob.uid(), 31.21, 121.41));
		bob.post(new MsgBody(Cmd.CMD_TouchAlarm, bob.uid()));
		String sos = home.getString(R.string.qinmi_danger);
		ExpandableListView list = messages(home, 11, sos);
		int at = row(list, sos);
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		HelpViewActivity help = app.until(HelpViewActivity.class);
		TextView call = (TextView) help.findViewById(R.id.friend_add_state);
		assertEquals(help.getString(R.string.msg_call) + " Bob", call.getText().toString());
		call.performClick();
		app.idleUntil(() -> !app.outside.isEmpty());
		assertEquals("tel:" + phone, app.outside.get(0).getDataString());
	}

	/** From home with the watch chosen, opens its fences and adds one named name; returns the screen. */
	private ElectronicFenceActivity fence(HomeActivity home, String name) {
		home.findViewById(R.id.action_bottom_bar_watch).findViewById(R.id.action_detail).performClick();
		app.until(WatchDetailActivity.class).onFenceClick(null);
		ElectronicFenceActivity fences = app.until(ElectronicFenceActivity.class);
		app.idleUntil(() -> !fences.isWaitDialogShowing());
		AppDriver.press(root(fences), "+");
		TextView input = (TextView) fences.findViewById(R.id.input_sitename);
		View list = fences.findViewById(R.id.scroll_view);
		app.idleUntil(() -> !list.isShown());
		input.setText("");
		AppDriver.press(root(fences), "Save");
		assertEquals(fences.getString(R.string.msg_no_input_sitename), ShadowToast.getTextOfLatestToast());
		input.setText(name);
		AppDriver.press(root(fences), "500m");
		AppDriver.press(root(fences), "Save");
		app.idleUntil(() -> tile(fences, name) != null && !fences.isWaitDialogShowing());
		return fences;
	}

	@Test
	public void h4_watchFencesAddEditDelete() throws Exception {
		HomeActivity home = home();
		watch(home);
		ElectronicFenceActivity fences = fence(home, "School");
		tile(fences, "School").performClick();
		app.dialog().getListView().performItemClick(null, 1, 1);
		View list = fences.findViewById(R.id.scroll_view);
		app.idleUntil(() -> !list.isShown());
		((TextView) fences.findViewById(R.id.input_sitename)).setText("Park");
		AppDriver.press(root(fences), "Save");
		app.idleUntil(() -> tile(fences, "Park") != null && !fences.isWaitDialogShowing());
		tile(fences, "Park").performClick();
		app.dialog().getListView().performItemClick(null, 0, 0);
		app.idleUntil(() -> tile(fences, "Park") == null);
	}

	@Test
	public void h5_watchAlarmPopupAndDetail() throws Exception {
		HomeActivity home = home();
		String imei = watch(home);
		app.server.alarm(imei, 5, 0);
		app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof WatchAlarmCloseDialog && ShadowDialog.getLatestDialog().isShowing());
		View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		String text = ((TextView) popup.findViewById(R.id.watch_notify_close_txt)).getText().toString();
		assertTrue(text, text.endsWith(" has fallen"));
		ListView members = (ListView) home.findViewById(R.id.list_view);
		long uid = ((User) members.getAdapter().getItem(watchRow(members))).getUid();
		CheckBox muteToday = (CheckBox) popup.findViewById(R.id.watch_notify_close_cur_day);
		muteToday.performClick();
		muteToday.performClick();
		assertNotEquals(Helper.getCurDate(), SharedHelper.getWatchFallAlarmDate(home, uid));
		AppDriver.press(popup, "View");
		WatchAlarmHelperActivity detail = app.until(WatchAlarmHelperActivity.class);
		assertEquals(text, ((TextView) detail.findViewById(R.id.watch_alarm_help_text)).getText().toString());
		AppDriver.press(root(detail), "Close");
		assertEquals(detail.getString(R.string.watch_set_success), ShadowToast.getTextOfLatestToast());
		assertEquals(Helper.getCurDate(), SharedHelper.getWatchFallAlarmDate(detail, uid));
	}

	@Test
	public void h6_shakeToAlarm() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Bob");
		HomeActivity home = home();
		app.join(home, phone);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 25, 0, 9.8f }).build());
		app.until(DangerHelpActivity.class);
	}

	@Test
	public void h7_fenceNoticeInMessageCentre() throws Exception {
		HomeActivity home = home();
		String imei = watch(home);
		fence(home, "School");
		app.server.report(imei, 31.2, 121.4);
		app.server.report(imei, 31.21, 121.4);
		app.until(ElectronicFenceActivity.class).finish();
		app.until(WatchDetailActivity.class).finish();
		messages(app.until(HomeActivity.class), 6, home.getString(R.string.qinmi_efence_leave_msg, "School"));
	}

	private static View tile(Activity screen, String text) {
		ArrayList<View> found = new ArrayList<View>();
		((View) screen.findViewById(R.id.scroll_view)).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}
}
