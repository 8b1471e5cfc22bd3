package dorlavo.solomo.qinmi.main;

import static dorlavo.solomo.qinmi.main.MiscJobsTest.drawer;
import static dorlavo.solomo.qinmi.main.MiscJobsTest.tap;
import static dorlavo.solomo.qinmi.main.MiscJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.database.SharedHelper;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Offline city maps, through the map stand-in's catalogue. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	private OfflineMapActivity open(HomeActivity home) {
		drawer(home, 6);
		app.idleUntil(() -> home.findViewById(R.id.set_offline_map) != null && home.findViewById(R.id.set_offline_map).isShown());
		home.findViewById(R.id.set_offline_map).performClick();
		OfflineMapActivity maps = app.until(OfflineMapActivity.class);
		ExpandableListView list = (ExpandableListView) maps.findViewById(R.id.offline_city_list);
		app.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() > 0);
		return maps;
	}

	/** The row of the list that names the city. */
	private static View row(ViewGroup list, String city) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.city_name);
			if (name != null && city.contentEquals(name.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.top().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1701);
	}

	/** The image the notification's pause/resume button shows. */
	private int button(Notification n) {
		ImageView button = (ImageView) n.contentView.apply(app.top(), null).findViewById(R.id.offlinemap_button);
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void n1_downloadAndManageCityMaps() throws Exception {
		OfflineMapActivity maps = open(app.home());
		ExpandableListView list = (ExpandableListView) maps.findViewById(R.id.offline_city_list);
		assertEquals(List.of("概要图", "直辖市", "港澳", "广东", "江苏", "四川"), texts(list).subList(0, 6));
		list.performItemClick(list.getChildAt(3), 3, list.getItemIdAtPosition(3));
		app.idleUntil(() -> row(list, "广州") != null && row(list, "珠海") != null);
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		app.idleUntil(() -> row(list, "重庆") != null);
		assertEquals(List.of("北京", "(32.0MB)", "上海", "(35.0MB)", "天津", "(38.0MB)", "重庆", "(41.0MB)"), texts(list).subList(2, 10));

		row(list, "北京").findViewById(R.id.city_down).performClick();
		app.idleUntil(() -> notification() != null);
		app.idleUntil(() -> notification() == null && row(list, "北京").findViewById(R.id.city_downloaded).isShown());
		tap(maps.getWindow().getDecorView(), "Downloads");
		ListView downloaded = (ListView) maps.findViewById(R.id.download_list);
		app.idleUntil(() -> downloaded.isShown() && texts(downloaded).contains("北京"));

		downloaded.getChildAt(0).findViewById(R.id.city_delete).performClick();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		app.idleUntil(() -> downloaded.getChildCount() == 0 && !row(list, "北京").findViewById(R.id.city_downloaded).isShown());
	}

	@Test
	public void n2_autoDownloadMyCityOnWifi() throws Exception {
		HomeActivity home = app.home();
		ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// the phone is in 广州, as the map's reverse geocoding names it
		app.locate(23.13, 113.27, System.currentTimeMillis());
		app.idleUntil(() -> "广州市".equals(home.getHostCity()));
		// the download starts 5 s after home comes back to the front
		drawer(home, 6);
		app.idleUntil(() -> home.findViewById(R.id.set_offline_map) != null && home.findViewById(R.id.set_offline_map).isShown());
		tap(home.findViewById(R.id.content_frame), "About");
		app.until(AboutUsActivity.class).finish();
		app.idleUntil(() -> home.findViewById(R.id.action_downloadmap).isShown() && notification() != null);

		Intent click = new Intent("dorlavo.qinmi.status.click.action");
		home.sendBroadcast(click);
		app.idleUntil(() -> SharedHelper.getPauseDownOfflineMap(home) && button(notification()) == R.drawable.stop_button_notif);
		int paused = ((QinmiApplication) home.getApplication()).getOfflineMapManager().getItemByCityName("广州").getcompleteCode();
		home.sendBroadcast(click);
		app.idleUntil(() -> notification() == null);
		assertFalse(SharedHelper.getPauseDownOfflineMap(home));
		assertTrue(paused < 100);
		assertEquals(100, ((QinmiApplication) home.getApplication()).getOfflineMapManager().getItemByCityName("广州").getcompleteCode());
	}

	@Test
	public void n3_wifiAutoDownloadOnOff() throws Exception {
		OfflineMapActivity maps = open(app.home());
		ImageView auto = (ImageView) maps.findViewById(R.id.auto_down_switch);
		assertEquals(R.drawable.auto_download_map, shadowOf(auto.getDrawable()).getCreatedFromResId());
		auto.performClick();
		assertEquals(R.drawable.auto_download_map2, shadowOf(auto.getDrawable()).getCreatedFromResId());
		assertFalse(SharedHelper.getWifiAutoDownLoad(maps));
		maps.finish();
		OfflineMapActivity again = open((HomeActivity) app.until(HomeActivity.class));
		ImageView off = (ImageView) again.findViewById(R.id.auto_down_switch);
		assertEquals(R.drawable.auto_download_map2, shadowOf(off.getDrawable()).getCreatedFromResId());
		off.performClick();
		assertTrue(SharedHelper.getWifiAutoDownLoad(again));
	}
}
