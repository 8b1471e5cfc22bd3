package dorlavo.solomo.qinmi.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.database.TrackHelper;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.service.TrackHolder;
import dorlavo.solomo.qinmi.view.GradientTextView;
import dorlavo.solomo.qinmi.view.NimbusListView;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	/**
	 * The phone reports a position taken at minutes after today's midnight (negative: yesterday);
	 * the app has a while before the next, as the minutes between fixes give it.
	 */
	private void fix(double lat, double lng, int minutes) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		app.locate(lat, lng, c.getTimeInMillis() + minutes * 60000L);
		long end = SystemClock.uptimeMillis() + 2000;
		app.idleUntil(() -> SystemClock.uptimeMillis() > end);
	}

	/** Waits until the service has had n footprints taken by the server. */
	private void uploaded(long uid, int n) {
		TrackHelper db = new TrackHelper(RuntimeEnvironment.getApplication());
		app.idleUntil(() -> db.getTrackHolderByUid(uid).stream().filter(t -> t.getState() == TrackHolder.TRACK_STATE.TRACK_UPLOADED).count() == n);
	}

	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			b.append(((GradientTextView) row).begin()).append('-').append(((GradientTextView) row).end()).append(' ');
		}
		return b.toString().trim();
	}

	/** The first stay's place; row 0 is the blank stretch from midnight. */
	private static String place(ListView list) {
		return ((GradientTextView) list.getAdapter().getView(1, null, list)).getText().toString();
	}

	/** The host's footprints: yesterday 09:00-10:00 at A, today 01:00-01:30 at B; returns the timeline. */
	private TrackQueryActivity footprints() throws Exception {
		HomeActivity home = app.home();
		fix(31.2000, 121.4000, -15 * 60);
		fix(31.2008, 121.4000, -14 * 60);
		fix(31.3000, 121.5000, 60);
		uploaded(home.getHostUid(), 1);
		fix(31.3008, 121.5000, 90);
		fix(31.4000, 121.6000, 91);
		uploaded(home.getHostUid(), 2);
		home.findViewById(R.id.action_bottom_bar_host).findViewById(R.id.action_track).performClick();
		TrackQueryActivity track = app.until(TrackQueryActivity.class);
		ListView list = (ListView) track.findViewById(R.id.list_view);
		app.idleUntil(() -> list.getAdapter().getCount() > 0);
		return track;
	}

	@Test
	public void e1_dailyTimelineStepsDays() throws Exception {
		TrackQueryActivity track = footprints();
		ListView list = (ListView) track.findViewById(R.id.list_view);
		assertEquals("00:00-01:00 01:00-01:30", rows(list));
		// the timeline list draws each row's times and bar; the row is on screen
		assertTrue(list instanceof NimbusListView);
		app.idleUntil(() -> list.getChildCount() > 0 && list.getChildAt(0).getHeight() > 0);
		// each stay is named after its own place
		app.idleUntil(() -> place(list).contains("31.30"));
		AppDriver.press(track.getWindow().getDecorView(), "<");
		app.idleUntil(() -> rows(list).startsWith("00:00-09:00"));
		assertEquals("00:00-09:00 09:00-10:00", rows(list));
		app.idleUntil(() -> place(list).contains("31.20"));
		AppDriver.press(track.getWindow().getDecorView(), ">");
		app.idleUntil(() -> rows(list).startsWith("00:00-01:00"));
	}

	@Test
	public void e2_dayOnMap() throws Exception {
		AppDriver.press(footprints().getWindow().getDecorView(), "Map");
		TrackMapActivity map = app.until(TrackMapActivity.class);
		AMap amap = ((MapView) map.findViewById(R.id.map_view)).getMap();
		app.idleUntil(() -> amap.getInfoWindowMarker() != null);
		assertEquals(31.3, amap.getInfoWindowMarker().getPosition().latitude, 1e-3);
	}

	@Test
	public void e3_pickDayFromCalendar() throws Exception {
		TrackQueryActivity track = footprints();
		((View) track.findViewById(R.id.date_year).getParent()).performClick();
		CalendarActivity calendar = app.until(CalendarActivity.class);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		if (yesterday.get(Calendar.DATE) > Calendar.getInstance().get(Calendar.DATE)) {
			AppDriver.press(calendar.getWindow().getDecorView(), "<");
		}
		GridView grid = (GridView) calendar.findViewById(R.id.grid_view);
		app.idleUntil(() -> cell(grid, yesterday.get(Calendar.DATE)).hasTrack);
		grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
		assertEquals(calendar.getString(R.string.msg_notrack_today), ShadowToast.getTextOfLatestToast());
		grid.performItemClick(null, index(grid, cell(grid, yesterday.get(Calendar.DATE))), 0);
		app.until(TrackQueryActivity.class);
		ListView list = (ListView) track.findViewById(R.id.list_view);
		app.idleUntil(() -> rows(list).equals("00:00-09:00 09:00-10:00"));
	}

	@Test
	public void e4_nameFootprintPlace() throws Exception {
		TrackQueryActivity track = footprints();
		ListView list = (ListView) track.findViewById(R.id.list_view);
		list.performItemClick(null, 1, 1);
		TrackRemarkActivity remark = app.until(TrackRemarkActivity.class);
		EditText name = (EditText) remark.findViewById(R.id.ramark_edit);
		name.performClick();
		name.setText("");
		remark.findViewById(R.id.ramark_save_flag).performClick();
		assertEquals(remark.getString(R.string.msg_input_error_remark), ShadowToast.getTextOfLatestToast());
		name.setText("Grandma's");
		remark.findViewById(R.id.ramark_save_flag).performClick();
		app.idleUntil(() -> remark.getString(R.string.msg_remark_success).equals(ShadowToast.getTextOfLatestToast()));
		remark.onBackPressed();
		app.until(TrackQueryActivity.class);
		app.idleUntil(() -> list.getAdapter().getCount() > 1 && ((GradientTextView) list.getAdapter().getView(1, null, list)).getText().toString().contains("Grandma's"));
	}

	private static ItemHolder cell(GridView grid, int day) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ItemHolder item = (ItemHolder) grid.getAdapter().getItem(i);
			if (item.inMonth && item.day == day) {
				return item;
			}
		}
		return null;
	}

	private static int index(GridView grid, ItemHolder item) {
		for (int i = 0;; i++) {
			if (grid.getAdapter().getItem(i) == item) {
				return i;
			}
		}
	}
}
