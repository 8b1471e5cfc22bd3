package dorlavo.solomo.qinmi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.ProcessBoundary;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.share.ShareActivity;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();
	private AppDriver.Member ann;

	/** Ann, registered before the app starts, joins the group of a new account on Home, at a place. */
	private HomeActivity group() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Ann");
		HomeActivity home = app.home();
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		ann = app.join(home, phone);
		ann.post(new MsgBody(ann.uid(), 31.23, 121.47));
		app.idleUntil(() -> markerAt(home, 31.23, 121.47) != null);
		// the markers are redrawn half a second after each member list
		pause();
		return home;
	}

	/** A second of a person's time, the app running meanwhile. */
	private void pause() {
		long end = SystemClock.uptimeMillis() + 1000;
		app.idleUntil(() -> SystemClock.uptimeMillis() > end);
	}

	private static ListView strip(HomeActivity home) {
		return (ListView) home.findViewById(R.id.list_view);
	}

	private static AMap map(HomeActivity home) {
		return ((MapView) ((ViewGroup) home.findViewById(R.id.map_container)).getChildAt(0)).getMap();
	}

	/** The marker the map shows at a point, or null. */
	private static Marker markerAt(HomeActivity home, double lat, double lng) {
		for (Marker m : ReflectionHelpers.<List<Marker>>getField(map(home), "mMarkers")) {
			if (Math.abs(m.getPosition().latitude - lat) < 1e-4 && Math.abs(m.getPosition().longitude - lng) < 1e-4) {
				return m;
			}
		}
		return null;
	}

	private static void tapMember(HomeActivity home, int position) {
		ListView strip = strip(home);
		strip.performItemClick(strip.getChildAt(position), position, position);
	}

	private static TextView bubbleSite(HomeActivity home) {
		return (TextView) home.findViewById(R.id.home_bubble_site_name);
	}

	@Test
	public void b1_membersOnTheMap() throws Exception {
		HomeActivity home = group();
		// host, Ann, then the "+" and edit items
		assertEquals(4, strip(home).getCount());
		User member = (User) strip(home).getAdapter().getItem(1);
		assertEquals("Ann", member.getNickname());
		assertTrue(member.isOnline());
		app.idleUntil(() -> member.getSitename().contains("31.23"));
		assertEquals(2, ReflectionHelpers.<List<Marker>>getField(map(home), "mMarkers").size());
	}

	@Test
	public void b2_selectMemberShowsBubbleAndCard() throws Exception {
		HomeActivity home = group();
		tapMember(home, 1);
		app.idleUntil(() -> bubbleSite(home) != null && bubbleSite(home).getText().toString().contains("31.23"));
		tapMember(home, 1);
		app.idleUntil(() -> home.findViewById(R.id.action_bottom_bar_other).getVisibility() == View.VISIBLE);
		((View) bubbleSite(home).getParent()).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.action_friend_info).getVisibility());
		assertEquals("Ann", ((TextView) home.findViewById(R.id.user_info_nickname)).getText().toString());
		assertEquals(ann.account.getTelphone(), ((TextView) home.findViewById(R.id.user_info_phone)).getText().toString());
	}

	@Test
	public void b3_refreshBringsTheMembersNewPosition() throws Exception {
		HomeActivity home = group();
		tapMember(home, 1);
		app.idleUntil(() -> bubbleSite(home) != null);
		// a move the group is not told of (hidden, then seen again): only a refresh brings it
		ann.post(new MsgBody(ann.uid(), true));
		ann.post(new MsgBody(ann.uid(), 30.5, 120.5));
		ann.post(new MsgBody(ann.uid(), false));
		User member = (User) strip(home).getAdapter().getItem(1);
		app.idleUntil(() -> home.findViewById(R.id.action_offline_tips).getVisibility() == View.VISIBLE);
		app.idleUntil(member::isOnline);
		((ViewGroup) bubbleSite(home).getParent()).getChildAt(2).performClick();
		assertEquals(home.getString(R.string.msg_sending_update_new, "Ann"), shadowOf((ProgressDialog) home.mWaitingDialog).getMessage().toString());
		app.idleUntil(() -> markerAt(home, 30.5, 120.5) != null);
	}

	@Test
	public void b4_centreOnMyself() throws Exception {
		HomeActivity home = app.home();
		AppDriver.press(home.getWindow().getDecorView(), "Locate");
		assertEquals(View.VISIBLE, home.findViewById(R.id.location_progress_layout).getVisibility());
		app.locate(39.9, 116.4, System.currentTimeMillis());
		app.idleUntil(() -> home.findViewById(R.id.quick_locate).getVisibility() == View.VISIBLE
				&& Math.abs(ReflectionHelpers.<CameraPosition>getField(map(home), "mCamera").target.latitude - 39.9) < 1e-4);
		assertEquals(View.GONE, home.findViewById(R.id.location_progress_layout).getVisibility());
	}

	@Test
	public void b5_networkGpsAndOfflineBanners() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		HomeActivity home = group();
		assertTrue(app.outside.stream().anyMatch(i -> Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(i.getAction())));
		ann.post(new MsgBody(Cmd.CMD_Logout, ann.uid()));
		app.idleUntil(() -> home.findViewById(R.id.action_offline_tips).getVisibility() == View.VISIBLE);
		assertFalse(((User) strip(home).getAdapter().getItem(1)).isOnline());

		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TextView banner = (TextView) home.findViewById(R.id.action_network);
		app.idleUntil(() -> banner.getVisibility() == View.VISIBLE);
		assertEquals(home.getString(R.string.network_error), banner.getText().toString());
		shadowOf(connectivity).setActiveNetworkInfo(network);
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		app.idleUntil(() -> banner.getVisibility() == View.GONE);
	}

	@Test
	public void b6_updateDialogWhenTheServerHasANewerVersion() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the installed app is older than the server's release, and Wi-Fi is on
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 0;
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		HomeActivity home = app.home();
		String title = home.getString(R.string.dialog_title_update_app);
		app.idleUntil(() -> app.dialog() != null && title.equals(shadowOf(app.dialog()).getTitle().toString()));
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		app.idleUntil(() -> shadowOf(notices).getNotification(701) != null);
		// the download done, the app hands the file to the installer
		app.idleUntil(() -> app.outside.stream().anyMatch(i -> "application/vnd.android.package-archive".equals(i.getType())));
		// from the app's own folder, which no other app can write
		Intent install = app.outside.stream().filter(i -> "application/vnd.android.package-archive".equals(i.getType())).findFirst().get();
		assertEquals(new File(context.getFilesDir(), "qinmi.apk").getPath(), install.getData().getPath());
	}

	@Test
	@Config(shadows = ProcessBoundary.class, instrumentedPackages = ProcessBoundary.SANDBOX)
	public void b7_newCityPromptsToShare() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Ann");
		HomeActivity home = app.home();
		// the phone is in one city (home learns where its host is when the group comes in again,
		// here as Ann joins), then in another; the map's geocoding names each one fix late, and
		// names the host again once it is 30 m from where it was last named: one more step, as the
		// group may come in again (forgetting that place) before or after the naming in Beijing
		app.locate(39.93, 116.42, System.currentTimeMillis());
		app.idleUntil(() -> home.getHostUser().getLat() > 39);
		app.join(home, phone);
		app.locate(31.23, 121.49, System.currentTimeMillis());
		app.idleUntil(() -> "北京市".equals(home.getHostCity()));
		pause();
		app.locate(31.231, 121.49, System.currentTimeMillis());
		pause();
		app.locate(31.232, 121.49, System.currentTimeMillis());
		AlertDialog prompt = app.dialog();
		assertEquals(home.getString(R.string.share_notify_go, "上海市"), shadowOf(prompt).getTitle().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(app.until(ShareActivity.class).getIntent().getBooleanExtra("sharecitychange", false));
	}

	@Test
	public void c6_acceptedInvitationJoinsTheInvitersGroup() throws Exception {
		HomeActivity home = group();
		assertEquals("Ann", ((User) strip(home).getAdapter().getItem(1)).getNickname());
		app.idleUntil(() -> ann.notices.stream().anyMatch(n -> n.type() == 2));
	}

	@Test
	public void c7_removeMember() throws Exception {
		HomeActivity home = group();
		tapMember(home, 3);
		tapMember(home, 1);
		AlertDialog confirm = app.dialog();
		assertTrue(shadowOf(confirm).getTitle().toString().contains("Ann"));
		// a person reads the question first (a reply still on its way would clear the pending delete)
		pause();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idleUntil(() -> strip(home).getCount() == 2);
		assertEquals(home.getString(R.string.delete_friend_success), ShadowToast.getTextOfLatestToast());
		assertEquals(null, markerAt(home, 31.23, 121.47));
	}
}
