package dorlavo.solomo.qinmi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.about.MsgActivity;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.account.TempLocationActivity;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.hardware.HardwareBindActivity;
import dorlavo.solomo.qinmi.hardware.HardwareDetailActivity;
import dorlavo.solomo.qinmi.hardware.HardwareGuideActivity;
import dorlavo.solomo.qinmi.hardware.HardwareIntroActivity;
import dorlavo.solomo.qinmi.hardware.HardwareRateActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.route.BusesOptionsActivity;
import dorlavo.solomo.qinmi.route.RouteGmapActivity;
import dorlavo.solomo.qinmi.route.RouteMapActivity;
import dorlavo.solomo.qinmi.route.RouteOptionsActivity;
import dorlavo.solomo.qinmi.security.ReportSafetyActivity;
import dorlavo.solomo.qinmi.security.ReportSafetyDialog;
import dorlavo.solomo.qinmi.utils.Api;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Screens, fragments and dialogs that nothing in the app starts, started as the host would (watch and forum: UnreachedWatchForumTest). */
@RunWith(RobolectricTestRunner.class)
public class UnreachedScreensTest {
	@Rule
	public final AppDriver app = new AppDriver();

	/** Starts the screen from the one on top, as the host does for any intent, and waits for it. */
	static <T extends Activity> T start(AppDriver app, Intent intent, Class<T> type) {
		app.top().startActivity(intent.setClass(app.top(), type));
		return app.until(type);
	}

	/** The texts of the shown views under a view, in order. */
	static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			list.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return list;
	}

	static void toast(AppDriver app, String text) {
		app.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static List<User> rows(ListView members) {
		List<User> list = new ArrayList<User>();
		for (int i = 0; i < members.getAdapter().getCount(); i++) {
			list.add((User) members.getAdapter().getItem(i));
		}
		return list;
	}

	private static Site site(long uid, double lat, double lng, String name) {
		Site site = new Site(uid, lat, lng);
		site.setSitename(name);
		return site;
	}

	/** Home with a member registered under phone joined to the group. */
	private AppDriver.Member member(String phone) throws Exception {
		app.registerMember(phone, AppDriver.PASSWORD, "Bea");
		return app.join(app.home(), phone);
	}

	@Test
	public void m1_oldMessageScreen() throws Exception {
		AppDriver.Member bea = member(AppDriver.newPhone());
		HomeActivity home = app.until(HomeActivity.class);
		bea.post(new MsgBody(bea.uid(), new String[] { String.valueOf(home.getHostUid()) }, 31.2, 121.4, "the park"));
		app.idleUntil(() -> DatabaseBridge.getMsgs(home, home.getHostUid()).stream().anyMatch(m -> "the park".equals(m.getAddress())));
		// one received two days earlier, the oldest and so the last in the list, on a date of its own
		Imsg lake = DatabaseBridge.getMsgs(home, home.getHostUid()).get(0).clone();
		lake.setMsgTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		lake.setAddress("the lake");
		DatabaseBridge.saveMsg(home, lake, home.getHostUid());
		MsgActivity msgs = start(app, new Intent(), MsgActivity.class);
		String park = home.getString(R.string.qinmi_safty_msg, "the park");
		app.idleUntil(() -> texts(msgs.findViewById(R.id.msg_listview)).contains(park));
		assertTrue(texts(msgs.findViewById(R.id.msg_listview)).contains(home.getString(R.string.qinmi_safty_msg, "the lake")));
	}

	@Test
	public void m5_faqFragment() throws Exception {
		HomeActivity home = app.home();
		home.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new FaqFragment()).commit();
		app.idleUntil(() -> home.findViewById(R.id.faq_container) != null && home.findViewById(R.id.faq_container).isShown());
		assertTrue(texts(home.findViewById(R.id.faq_container)).contains("How do I hide from my group?"));
	}

	@Test
	public void m7_feedbackFragment() throws Exception {
		HomeActivity home = app.home();
		home.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new FeedbackFragment()).commit();
		app.idleUntil(() -> home.findViewById(R.id.feedback_send) != null);
		home.findViewById(R.id.feedback_send).performClick();
		toast(app, home.getString(R.string.msg_notext_by_feedback));
		((EditText) home.findViewById(R.id.feedback_edit)).setText("The old tab works");
		home.findViewById(R.id.feedback_send).performClick();
		long uid = home.getHostUid();
		app.idleUntil(() -> texts(home.findViewById(R.id.feedback_listview)).contains("The old tab works")
				&& DatabaseBridge.readFeedbackMessageList(home, uid).get(0).getMessageStatus() == FeedbackMessage.MessageStatus.MessageSuccess);
		assertTrue(app.server.answer(uid, "Thanks"));
	}

	@Test
	public void c8_leaveGroupDialog() throws Exception {
		AppDriver.Member bea = member(AppDriver.newPhone());
		HomeActivity home = app.until(HomeActivity.class);
		ReflectionHelpers.callInstanceMethod(home, "showQuitDialog");
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView members = (ListView) home.findViewById(R.id.list_view);
		app.idleUntil(() -> rows(members).stream().noneMatch(u -> String.valueOf(u.getUid()).equals(bea.uid())));
	}

	@Test
	public void c9_tempLocationBySms() throws Exception {
		HomeActivity home = app.home();
		TempLocationActivity temp = start(app, new Intent().putExtra("account_user", home.getHostUser()), TempLocationActivity.class);
		app.idleUntil(temp::isBridgeNonnull);
		EditText input = (EditText) temp.findViewById(R.id.temp_location_phone_input);
		input.setText("1390000");
		temp.findViewById(R.id.temp_location_ok).performClick();
		toast(app, temp.getString(R.string.tip_input_error_phone));
		input.setText("13900000001 (Ann Lee)");
		temp.findViewById(R.id.temp_location_ok).performClick();
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.idleUntil(() -> !app.outside.isEmpty());
		Intent sms = app.outside.get(0);
		assertEquals("smsto:13900000001", sms.getDataString());
		String body = sms.getStringExtra("sms_body");
		try (InputStream in = new URL(body.substring(body.indexOf("http"))).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Location for Ann Lee 13900000001"));
		}
	}

	@Test
	public void j1_guidePagesLeadToBinding() throws Exception {
		app.home();
		HardwareGuideActivity guide = start(app, new Intent(), HardwareGuideActivity.class);
		for (int i = 0; i < 4; i++) {
			AppDriver.press(guide.getWindow().getDecorView(), "Next");
		}
		app.until(HardwareBindActivity.class);
	}

	@Test
	public void j2_buyHardware() throws Exception {
		app.home();
		HardwareIntroActivity intro = start(app, new Intent(), HardwareIntroActivity.class);
		View pages = intro.findViewById(R.id.view_flipper);
		for (int i = 0; i < 4; i++) {
			pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
			pages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		assertTrue(intro.findViewById(R.id.hw_intro_btns).isShown());
		AppDriver.press(intro.getWindow().getDecorView(), "Buy");
		app.idleUntil(() -> !app.outside.isEmpty());
		assertEquals(Intent.ACTION_VIEW, app.outside.get(0).getAction());
		assertEquals(Api.getBuyHardwareUrl(), app.outside.get(0).getDataString());
	}

	@Test
	public void j3_bindTrackerBySms() throws Exception {
		HomeActivity home = app.home();
		HardwareBindActivity bind = start(app, new Intent(), HardwareBindActivity.class);
		app.idleUntil(bind::isBridgeNonnull);
		EditText phone = (EditText) bind.findViewById(R.id.input_phone);
		phone.setText("12345678901");
		toast(app, bind.getString(R.string.msg_invalid_phone));
		String tracker = AppDriver.newPhone();
		phone.setText(tracker);
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		app.idleUntil(() -> sms.getLastSentMultipartTextMessageParams() != null);
		assertEquals(tracker, sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals(List.of("R," + tracker + "," + home.getHostUser().getPhone()), sms.getLastSentMultipartTextMessageParams().getParts());
		app.idleUntil(() -> bind.findViewById(R.id.input_nick) != null);
		AppDriver.press(bind.getWindow().getDecorView(), "Save");
		toast(app, bind.getString(R.string.msg_input_error_nikname));
		((EditText) bind.findViewById(R.id.input_nick)).setText("Grandpa");
		AppDriver.press(bind.getWindow().getDecorView(), "Save");
		app.until(HomeActivity.class);
	}

	@Test
	public void j4_trackerDetailAndRate() throws Exception {
		HomeActivity home = app.home();
		String imei = "36" + AppDriver.newPhone();
		app.server.watch(imei);
		home.performWatchBind(imei);
		app.idleUntil(() -> home.getMembers().stream().anyMatch(User::isHardware));
		User watch = home.getMembers().stream().filter(User::isHardware).findFirst().get();
		HardwareDetailActivity detail = start(app, new Intent().putExtra("site", site(watch.getUid(), 31.2, 121.4, "")),
				HardwareDetailActivity.class);
		app.idleUntil(() -> imei.equals(text(detail, R.id.hw_phone)));
		assertEquals(watch.getNickname(), text(detail, R.id.hw_nickname));
		detail.findViewById(R.id.hw_rate).performClick();
		HardwareRateActivity rate = app.until(HardwareRateActivity.class);
		rate.findViewById(R.id.hw_time_20m).performClick();
		assertEquals("20" + rate.getString(R.string.minute), text(rate, R.id.hw_time_mid_tip1));
		AppDriver.press(rate.getWindow().getDecorView(), "Save");
		app.until(HardwareDetailActivity.class);
		toast(app, detail.getString(R.string.msg_setting_successfully));
		assertEquals("20 " + detail.getString(R.string.minute), text(detail, R.id.hw_rate));
	}

	/** The old route screen from the host at 31.2, 121.4 to a place due north, once it lists the place. */
	private RouteOptionsActivity route(HomeActivity home, double lat) throws Exception {
		RouteOptionsActivity route = start(app, new Intent().putExtra("site", site(home.getHostUid(), 31.2, 121.4, "31.2,121.4"))
				.putExtra("othersite", site(0, lat, 121.4, lat + ",121.4")), RouteOptionsActivity.class);
		ListView places = (ListView) route.findViewById(R.id.list_view);
		app.idleUntil(() -> places.getAdapter().getCount() == 1);
		return route;
	}

	private static int steps(Activity map) {
		ListView steps = (ListView) map.findViewById(R.id.step_detail_list);
		return steps.getAdapter() == null ? 0 : steps.getAdapter().getCount();
	}

	@Test
	public void f4_oldRouteWalking() throws Exception {
		RouteOptionsActivity route = route(app.home(), 31.218);
		route.findViewById(R.id.option_walking).performClick();
		((ListView) route.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		RouteMapActivity map = app.until(RouteMapActivity.class);
		app.idleUntil(() -> steps(map) == 3);
		assertTrue(((TextView) map.findViewById(R.id.route_step_detail)).getText().length() > 0);
	}

	@Test
	public void f4_oldBusPlans() throws Exception {
		HomeActivity home = app.home();
		RouteOptionsActivity near = route(home, 31.202);
		((ListView) near.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		assertEquals(near.getString(R.string.msg_no_bus_route), ShadowToast.getTextOfLatestToast());
		((ListView) route(home, 31.218).findViewById(R.id.list_view)).performItemClick(null, 0, 0);
		BusesOptionsActivity buses = app.until(BusesOptionsActivity.class);
		ExpandableListView plans = (ExpandableListView) buses.findViewById(R.id.buses_listview);
		app.idleUntil(() -> plans.getExpandableListAdapter().getGroupCount() == 1);
		plans.performItemClick(null, 0, 0);
		RouteMapActivity map = app.until(RouteMapActivity.class);
		app.idleUntil(() -> steps(map) > 2);
	}

	@Test
	public void f4_oldRouteOnGoogleOutsideChina() throws Exception {
		HomeActivity home = app.home();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		RouteOptionsActivity route = start(app, new Intent().putExtra("site", site(home.getHostUid(), 48.1, 11.5, "48.1,11.5"))
				.putExtra("othersite", site(0, 48.12, 11.5, "Marienplatz")), RouteOptionsActivity.class);
		assertEquals("Marienplatz", text(route, R.id.destination_text2));
		route.findViewById(R.id.option_walking).performClick();
		route.getActionBar().getCustomView().performClick();
		RouteGmapActivity map = app.until(RouteGmapActivity.class);
		app.idleUntil(() -> steps(map) > 0);
		assertEquals("walking", map.getIntent().getStringExtra("routetype"));
	}

	@Test
	public void h2_oldReportSafety() throws Exception {
		AppDriver.Member bea = member(AppDriver.newPhone());
		HomeActivity home = app.until(HomeActivity.class);
		app.locate(31.2, 121.4, System.currentTimeMillis());
		app.idleUntil(() -> home.getHostUser().getLat() > 0);
		ReportSafetyActivity report = start(app, new Intent().putExtra("site", site(home.getHostUid(), 31.2, 121.4, "the library"))
				.putExtra("uid", home.getHostUid()).putExtra("checkedindex", 0), ReportSafetyActivity.class);
		app.idleUntil(() -> ((GridView) report.findViewById(R.id.grid_view)).getAdapter().getCount() == 2);
		AppDriver.press(report.getWindow().getDecorView(), "Send");
		app.idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ReportSafetyDialog && d.isShowing()));
		app.idleUntil(() -> bea.notices.stream().anyMatch(n -> n.type() == 5 && "the library".equals(n.getAddress())));
	}
}
