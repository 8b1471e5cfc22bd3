package dorlavo.solomo.qinmi.watch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.view.widget.WheelView;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmSettingActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmTipsActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchMoveAlarmNoonBreakActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchMoveAlarmSettingActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchMoveAlarmSleepActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchMoveAlarmTimeInternalActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchMoveAlarmTipActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchTempAlarmActivity;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindActivity;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindTimeSettingActivity;
import dorlavo.solomo.qinmi.watch.remind.WatchTimedRemindActivity;
import dorlavo.solomo.qinmi.watch.remind.WatchWarmRemindActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The watch's alarms and reminders, from the bottom bar and the detail screen of a bound watch. */
@RunWith(RobolectricTestRunner.class)
public class RemindJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	/** Home with a newly bound watch chosen in the member list. */
	private HomeActivity watchHome() throws Exception {
		HomeActivity home = app.home();
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		String imei = "35" + AppDriver.newPhone();
		app.server.watch(imei);
		home.performWatchBind(imei);
		ListView members = (ListView) home.findViewById(R.id.list_view);
		app.idleUntil(() -> watchRow(members) >= 0);
		int i = watchRow(members);
		members.performItemClick(members.getAdapter().getView(i, null, members), i, i);
		return home;
	}

	private static int watchRow(ListView members) {
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			if (((User) members.getAdapter().getItem(i)).isHardware()) {
				return i;
			}
		}
		return -1;
	}

	private WatchDetailActivity detail() throws Exception {
		watchHome().findViewById(R.id.action_detail).performClick();
		return app.until(WatchDetailActivity.class);
	}

	private static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Turns a wheel to a row and lets it go, as a fling that settles there. */
	private static void pick(View screen, int wheel, int row) {
		WheelView w = (WheelView) screen.findViewById(wheel);
		w.setSelection(row);
		tap(w, w.getWidth() / 2f, w.getHeight() / 2f);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void toast(String text) {
		app.idleUntil(() -> ShadowToast.showedToast(text));
	}

	/** The showing dialog that holds this view (waiting dialogs come and go meanwhile). */
	private View dialogWith(int id) {
		View[] box = new View[1];
		app.idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				box[0] = d.isShowing() && d.findViewById(id) != null ? d.getWindow().getDecorView() : box[0];
			}
			return box[0] != null;
		});
		return box[0];
	}

	private void alarmItem(int position) {
		AdapterView<?> flow = (AdapterView<?>) app.until(WatchAlarmSettingActivity.class).findViewById(R.id.watch_alarm_coverflow);
		flow.performItemClick(null, position, position);
	}

	@Test
	public void i22_moveAlarmGuideThenSettingsReadBack() throws Exception {
		WatchDetailActivity detail = detail();
		detail.onWatchSetThresholdClick(null);
		alarmItem(0);
		// never set: the guide, then sleep, noon break and interval
		app.until(WatchMoveAlarmTipActivity.class).findViewById(R.id.watch_alarm_button).performClick();
		WatchMoveAlarmSleepActivity sleep = app.until(WatchMoveAlarmSleepActivity.class);
		View root = sleep.getWindow().getDecorView();
		pick(root, R.id.hour_picker, 21);
		pick(root, R.id.minute_picker, 30);
		pick(root, R.id.hour_picker2, 6);
		pick(root, R.id.minute_picker2, 45);
		sleep.findViewById(R.id.move_alarm_sleep_set).performClick();
		WatchMoveAlarmNoonBreakActivity noon = app.until(WatchMoveAlarmNoonBreakActivity.class);
		root = noon.getWindow().getDecorView();
		pick(root, R.id.hour_picker, 23);
		((Spinner) noon.findViewById(R.id.watch_noon_break_spinner)).setSelection(3);
		noon.findViewById(R.id.move_alarm_noon_set).performClick();
		assertEquals("时间设置无效，请重新设置", ShadowToast.getTextOfLatestToast());
		pick(root, R.id.hour_picker, 12);
		((Spinner) noon.findViewById(R.id.watch_noon_break_spinner)).setSelection(1);
		noon.findViewById(R.id.move_alarm_noon_set).performClick();
		app.until(WatchMoveAlarmTimeInternalActivity.class).findViewById(R.id.move_alarm_button).performClick();
		toast("Setting saved");
		WatchMoveAlarmSettingActivity settings = app.until(WatchMoveAlarmSettingActivity.class);
		assertEquals("21:30-06:45", text(settings, R.id.alarm_sleep_time));
		assertEquals("12:00-13:00", text(settings, R.id.alarm_noon_time));
		assertEquals("Every 1h", text(settings, R.id.alarm_internal_time));

		// changed from the settings it ended on
		settings.findViewById(R.id.alarm_sleep_layout).performClick();
		sleep = app.until(WatchMoveAlarmSleepActivity.class);
		pick(sleep.getWindow().getDecorView(), R.id.hour_picker, 20);
		ShadowToast.reset();
		sleep.findViewById(R.id.move_alarm_sleep_set).performClick();
		toast("Setting saved");

		// read back from the watch
		app.idleUntil(() -> {
			if (app.top() != detail) {
				app.top().finish();
			}
			return app.top() == detail;
		});
		detail.onWatchSetThresholdClick(null);
		alarmItem(0);
		settings = app.until(WatchMoveAlarmSettingActivity.class);
		assertEquals("20:30-06:45", text(settings, R.id.alarm_sleep_time));
		assertEquals("12:00-13:00", text(settings, R.id.alarm_noon_time));
	}

	/** Drags the thumb at one temperature to another. */
	private static void drag(RangeSeekBar<?> bar, int from, int to) {
		float left = bar.getPadding() + bar.getInPadding() + bar.getWithinWidth() * 30 / 120, degree = bar.getWithinWidth() / 120;
		touch(bar, MotionEvent.ACTION_DOWN, left + degree * from, 0);
		touch(bar, MotionEvent.ACTION_UP, left + degree * to, 0);
	}

	private RangeSeekBar<?> temperatures() {
		WatchTempAlarmActivity temp = app.until(WatchTempAlarmActivity.class);
		RangeSeekBar<?> bar = (RangeSeekBar<?>) ((ViewGroup) temp.findViewById(R.id.range_seekbar_container)).getChildAt(0);
		app.idleUntil(() -> bar.getWidth() > 0);
		return bar;
	}

	@Test
	public void i23_temperatureAlarmRange() throws Exception {
		detail().onWatchSetThresholdClick(null);
		alarmItem(1);
		// the watch's range is 0 to 0: the high thumb moves first
		RangeSeekBar<?> bar = temperatures();
		drag(bar, 0, 40);
		drag(bar, 0, 5);
		assertEquals("Alarm below 5 °C", text(app.top(), R.id.temp_warm_tip3));
		app.top().findViewById(R.id.temp_alarm_button).performClick();
		toast("Setting saved");
		// again from the alarm screen the first one ended on, once it has loaded: the first
		// alarm screen, still below, opens nothing for that load
		long end = SystemClock.uptimeMillis() + 2000;
		app.idleUntil(() -> SystemClock.uptimeMillis() > end);
		alarmItem(1);
		bar = temperatures();
		drag(bar, 40, 45);
		assertEquals("Alarm above 45 °C", text(app.top(), R.id.temp_warm_tip4));
		ShadowToast.reset();
		app.top().findViewById(R.id.temp_alarm_button).performClick();
		toast("Setting saved");
	}

	@Test
	public void i24_alarmPopupsOnThePhone() throws Exception {
		WatchDetailActivity detail = detail();
		detail.onWatchSetTipClick(null);
		WatchAlarmTipsActivity tips = app.until(WatchAlarmTipsActivity.class);
		tips.findViewById(R.id.watch_alarm_move_tips).performClick();
		assertEquals("Setting saved", ShadowToast.getTextOfLatestToast());
		tips.finish();
		detail.onWatchSetTipClick(null);
		app.idleUntil(() -> app.top() instanceof WatchAlarmTipsActivity && app.top() != tips);
		assertEquals(R.drawable.drawer_off, icon(app.top(), R.id.watch_alarm_move_tips));
		assertEquals(R.drawable.drawer_on, icon(app.top(), R.id.watch_alarm_low_tips));
	}

	private static int icon(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private WatchRemindActivity reminders() throws Exception {
		watchHome().findViewById(R.id.action_remind).performClick();
		return app.until(WatchRemindActivity.class);
	}

	@Test
	public void i25_caringReminderWithDownloadedCards() throws Exception {
		app.server.reminds.put(new JSONObject().put("type", 1).put("id", 6).put("title", "Bedtime story"));
		WatchRemindActivity hub = reminders();
		hub.findViewById(R.id.hardware_warm_remind).performClick();
		WatchWarmRemindActivity warm = app.until(WatchWarmRemindActivity.class);
		ViewGroup circle = (ViewGroup) warm.findViewById(R.id.main_circle_layout);
		assertEquals(6, circle.getChildCount());
		// the server's cards are fetched meanwhile and shown the next time
		File card = new File(Helper.getDstDir("warmremind"), "6_Bedtime story.png");
		app.idleUntil(card::isFile);
		warm.finish();
		hub.findViewById(R.id.hardware_warm_remind).performClick();
		app.idleUntil(() -> app.top() instanceof WatchWarmRemindActivity && app.top() != warm);
		ViewGroup circle2 = (ViewGroup) app.top().findViewById(R.id.main_circle_layout);
		assertEquals(7, circle2.getChildCount());
		app.idleUntil(() -> circle2.getWidth() > 0);
		View story = circle2.getChildAt(6);
		tap(circle2, (story.getLeft() + story.getRight()) / 2f, (story.getTop() + story.getBottom()) / 2f);
		app.top().findViewById(R.id.warm_remind_send).performClick();
		AlertDialog dialog = app.dialog();
		assertEquals("Send reminder \"Bedtime story\"?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("Voice sent");
	}

	@Test
	public void i25_timedReminderAddAndDelete() throws Exception {
		app.server.reminds.put(new JSONObject().put("type", 0).put("id", 8).put("title", "Piano lesson"));
		WatchRemindActivity hub = reminders();
		hub.findViewById(R.id.hardware_timed_remind).performClick();
		WatchTimedRemindActivity first = app.until(WatchTimedRemindActivity.class);
		File card = new File(Helper.getDstDir("timedremind"), "8_Piano lesson.png");
		app.idleUntil(card::isFile);
		first.finish();
		hub.findViewById(R.id.hardware_timed_remind).performClick();
		app.idleUntil(() -> app.top() instanceof WatchTimedRemindActivity && app.top() != first);
		WatchTimedRemindActivity timed = (WatchTimedRemindActivity) app.top();
		AdapterView<?> flow = (AdapterView<?>) timed.findViewById(R.id.warm_remind_listview);
		app.idleUntil(() -> flow.getAdapter() != null && flow.getAdapter().getCount() == 9);
		flow.performItemClick(null, 8, 8);
		WatchRemindTimeSettingActivity setting = app.until(WatchRemindTimeSettingActivity.class);
		assertEquals("Piano lesson", text(setting, R.id.hardware_remind_time_msg));
		ListView times = (ListView) setting.findViewById(R.id.remind_time_listview);
		times.performItemClick(null, 0, 0);
		View box = dialogWith(R.id.hw_time_ok);
		pick(box, R.id.hour_picker, 7);
		pick(box, R.id.minute_picker, 30);
		box.findViewById(R.id.hw_time_ok).performClick();
		assertEquals("Select a date", ShadowToast.getTextOfLatestToast());
		((CheckBox) box.findViewById(R.id.hw_remind_monday)).setChecked(true);
		box.findViewById(R.id.hw_time_ok).performClick();
		toast("Setting saved");
		assertEquals(2, times.getAdapter().getCount());
		View row = times.getAdapter().getView(0, null, times);
		assertEquals("07:30", ((TextView) row.findViewById(R.id.remind_item_time)).getText().toString());
		assertEquals("Week Mon", ((TextView) row.findViewById(R.id.remind_item_week)).getText().toString());
		// the same time on one more day
		times.performItemClick(null, 0, 0);
		box = dialogWith(R.id.hw_time_ok);
		((CheckBox) box.findViewById(R.id.hw_remind_tuesday)).setChecked(true);
		ShadowToast.reset();
		box.findViewById(R.id.hw_time_ok).performClick();
		toast("Setting saved");
		assertEquals(2, times.getAdapter().getCount());
		row = times.getAdapter().getView(0, null, times);
		assertEquals("Week Mon、Tue", ((TextView) row.findViewById(R.id.remind_item_week)).getText().toString());
		setting.onBackPressed();

		// back on the list: the grid of set types, from which the type is deleted
		GridView grid = (GridView) app.until(WatchTimedRemindActivity.class).findViewById(R.id.timed_remind_gridview);
		app.idleUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		View cell = grid.getAdapter().getView(0, null, grid);
		assertEquals("Piano lesson", ((TextView) cell.findViewById(R.id.hardware_remind_text)).getText().toString());
		timed.getActionBar().getCustomView().performClick();
		grid.performItemClick(null, 0, 0);
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idleUntil(() -> grid.getVisibility() == View.GONE && flow.isShown());
	}
}
