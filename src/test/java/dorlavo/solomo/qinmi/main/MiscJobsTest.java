package dorlavo.solomo.qinmi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.share.ShareDialogForActivity;
import dorlavo.solomo.qinmi.share.SignInShareActivity;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.view.xlistview.XListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Campaigns, points and sign-in; messages, settings, help and feedback (offline maps: OfflineMapJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	/** Taps a row of the home screen's drawer. */
	static void drawer(HomeActivity home, int position) {
		ListView list = (ListView) home.findViewById(R.id.left_drawer);
		list.performItemClick(null, position, position);
	}

	/** The texts of the visible views under a view, in order. */
	static List<String> texts(View view) {
		List<String> list = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return list;
		}
		if (view instanceof TextView) {
			list.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				list.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return list;
	}

	/** The texts of a list's rows, as its adapter makes them. */
	static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row != null) {
				texts.addAll(texts(row));
			}
		}
		return texts;
	}

	/** Taps the view under root that shows this text. */
	static void tap(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			root.performClick();
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				tap(((ViewGroup) root).getChildAt(i), text);
			}
		}
	}

	private void campaigns() throws Exception {
		if (app.server.campaigns.length() == 0) {
			app.server.campaigns.put(new JSONObject().put("id", 7).put("title", "Spring walk").put("starttime", "2020-03-01")
					.put("endtime", "2099-03-31").put("imageurl", "b7.png").put("activityurl", "walk.html").put("activitytype", 1));
			app.server.campaigns.put(new JSONObject().put("id", 8).put("title", "Kite day").put("starttime", "2020-04-01")
					.put("endtime", "2020-04-02").put("imageurl", "b8.png").put("activityurl", "kite.html").put("activitytype", 2));
		}
	}

	private static ListView campaignList(ActivityActivity campaigns) {
		ViewGroup pager = (ViewGroup) campaigns.findViewById(R.id.user_activity_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof XListView) {
				return (ListView) pager.getChildAt(i);
			}
		}
		return null;
	}

	private ActivityActivity openCampaigns(HomeActivity home) {
		drawer(home, 5);
		ActivityActivity campaigns = app.until(ActivityActivity.class);
		app.idleUntil(() -> rows(campaignList(campaigns)).contains("Kite day"));
		return campaigns;
	}

	@Test
	public void l1_browseCampaigns() throws Exception {
		campaigns();
		ActivityActivity campaigns = openCampaigns(app.home());
		List<String> shown = rows(campaignList(campaigns));
		assertEquals(List.of("Spring walk", "2020-03-01~2099-03-31", "进行中", "Kite day", "2020-04-01~2020-04-02", "已结束"),
				shown.subList(shown.indexOf("Spring walk"), shown.indexOf("已结束") + 1));
	}

	@Test
	public void l2_openAndShareCampaign() throws Exception {
		campaigns();
		HomeActivity home = app.home();
		ActivityActivity campaigns = openCampaigns(home);
		campaigns.findViewById(R.id.activity_banner).performClick();
		ActivityDetailActivity detail = app.until(ActivityDetailActivity.class);
		WebView web = (WebView) detail.findViewById(R.id.webview);
		app.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(Api.activityHttp() + "walk.html?shareid=7&uid=" + home.getHostUid()));

		// the page's Share button, as its script calls the app
		Object page = shadowOf(web).getJavascriptInterface("qinmi");
		Method share = page.getClass().getMethod("qinmiShare", String.class, String.class, String.class, String.class);
		share.setAccessible(true);
		share.invoke(page, "walk.html", "Spring walk", "Spring walk", "");
		app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialogForActivity && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin).performClick();
		app.idleUntil(() -> "javascript:setShareCount()".equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void l3_pointsLevelAndTasks() throws Exception {
		HomeActivity home = app.home();
		drawer(home, 5);
		ActivityActivity points = app.until(ActivityActivity.class);
		points.findViewById(R.id.option_task).performClick();
		TextView scores = (TextView) points.findViewById(R.id.activity_user_scores);
		app.idleUntil(() -> scores.getText().length() > 0);
		assertEquals("0积分", scores.getText().toString());
		assertEquals(points.getResources().getStringArray(R.array.user_level)[0],
				((TextView) points.findViewById(R.id.activity_user_title)).getText().toString());
		assertEquals(home.getHostUser().getNickname(), ((TextView) points.findViewById(R.id.activity_user_name)).getText().toString());
		ListView tasks = (ListView) points.findViewById(R.id.user_integral_listview);
		assertTrue(tasks.isShown());
		String[] names = points.getResources().getStringArray(R.array.user_task_array);
		assertEquals(List.of(names[0], "+5", names[1], "+10"), texts(tasks).subList(0, 4));
		tasks.performItemClick(tasks.getChildAt(0), 0, 0);
		app.until(SignInActivity.class);
	}

	private SignInActivity signIn(HomeActivity home) {
		View button = home.findViewById(R.id.sign_in_button);
		app.idleUntil(() -> button.getVisibility() == View.VISIBLE);
		button.performClick();
		SignInActivity signIn = app.until(SignInActivity.class);
		app.idleUntil(() -> "0".contentEquals(((TextView) signIn.findViewById(R.id.integral_count)).getText()));
		signIn.findViewById(R.id.sign_in_button).performClick();
		View share = signIn.findViewById(R.id.sign_in_share_button);
		app.idleUntil(() -> share.getVisibility() == View.VISIBLE
				&& "5".contentEquals(((TextView) signIn.findViewById(R.id.integral_count)).getText()));
		return signIn;
	}

	@Test
	public void l4_signInOncePerDay() throws Exception {
		HomeActivity home = app.home();
		SignInActivity signIn = signIn(home);
		assertFalse(home.findViewById(R.id.sign_in_button).isShown());

		// again the same day, from the points page: signed in already
		signIn.getActionBar().getCustomView().performClick();
		ActivityActivity points = app.until(ActivityActivity.class);
		ListView tasks = (ListView) points.findViewById(R.id.user_integral_listview);
		app.idleUntil(() -> tasks.isShown() && "5积分".contentEquals(((TextView) points.findViewById(R.id.activity_user_scores)).getText()));
		tasks.performItemClick(tasks.getChildAt(0), 0, 0);
		SignInActivity again = app.until(SignInActivity.class);
		app.idleUntil(() -> again.findViewById(R.id.sign_in_share_button).isShown());
		assertFalse(again.findViewById(R.id.sign_in_button).isShown());
		assertEquals("5", ((TextView) again.findViewById(R.id.integral_count)).getText().toString());
	}

	@Test
	public void l5_shareSignInCard() throws Exception {
		HomeActivity home = app.home();
		signIn(home).findViewById(R.id.sign_in_share_button).performClick();
		SignInShareActivity card = app.until(SignInShareActivity.class);
		assertEquals(home.getHostUser().getNickname(), ((TextView) card.findViewById(R.id.share_nickname)).getText().toString());
		assertEquals(Helper.getDate(System.currentTimeMillis()), ((TextView) card.findViewById(R.id.share_date)).getText().toString());
		tap(card.getWindow().getDecorView(), "WeChat");
		app.idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()) && app.server.points(home.getHostUid()) == 10);
	}

	@Test
	public void m1_messageCentreByDate() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Bea");
		HomeActivity home = app.home();
		AppDriver.Member bea = app.join(home, phone);
		String host = String.valueOf(home.getHostUid());
		bea.post(new MsgBody(bea.uid(), new String[] { host }, 31.2, 121.4, "the park"));
		bea.post(new MsgBody(bea.uid(), new String[] { host }, 31.2, 121.4, "school"));
		app.idleUntil(() -> DatabaseBridge.getMsgs(home, home.getHostUid()).stream().anyMatch(m -> "school".equals(m.getAddress())));
		drawer(home, 2);
		String park = home.getString(R.string.qinmi_safty_msg, "the park"), school = home.getString(R.string.qinmi_safty_msg, "school");
		app.idleUntil(() -> home.findViewById(R.id.msg_listview) != null && texts(home.findViewById(R.id.msg_listview)).contains(park));
		List<String> shown = texts(home.findViewById(R.id.msg_listview));
		assertEquals(Helper.getDate(System.currentTimeMillis()), shown.get(0));
		assertTrue(shown.containsAll(List.of(park, school, "Bea")));
		assertEquals(1, shown.stream().filter(shown.get(0)::equals).count());
	}

	@Test
	public void m1_messageCentreLeftAsItRefreshes() throws Exception {
		HomeActivity home = app.home();
		drawer(home, 2);
		app.idleUntil(() -> home.findViewById(R.id.msg_listview) != null);
		// the tab again (switched to 100 ms after the tap) reloads the list 200 ms later, and home
		// closes before that
		drawer(home, 2);
		long switched = SystemClock.uptimeMillis() + 150;
		app.idleUntil(() -> SystemClock.uptimeMillis() > switched);
		home.finish();
		long end = SystemClock.uptimeMillis() + 500;
		app.idleUntil(() -> SystemClock.uptimeMillis() > end);
		assertTrue(home.isDestroyed());
	}

	private void settings(HomeActivity home) {
		drawer(home, 6);
		app.idleUntil(() -> home.findViewById(R.id.settings_user_stealth) != null && home.findViewById(R.id.settings_user_stealth).isShown());
	}

	@Test
	public void m2_settingsTab() throws Exception {
		HomeActivity home = app.home();
		File dir = SetFragment.hasSDCard() ? home.getExternalCacheDir() : home.getCacheDir();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "m2"))) {
			out.write(new byte[2048]);
		}
		settings(home);
		assertEquals(home.getString(R.string.user_online), ((TextView) home.findViewById(R.id.settings_user_stealth)).getText().toString());
		assertTrue(((TextView) home.findViewById(R.id.UserCache)).getText().toString().endsWith("KB"));
		assertTrue(home.findViewById(R.id.set_offline_map).isShown());
	}

	@Test
	public void m3_goInvisibleAndVisible() throws Exception {
		HomeActivity home = app.home();
		settings(home);
		TextView stealth = (TextView) home.findViewById(R.id.settings_user_stealth);
		stealth.performClick();
		app.idleUntil(() -> home.getString(R.string.user_offline).contentEquals(stealth.getText()));
		assertEquals(home.getString(R.string.msg_offline_successfully), ShadowToast.getTextOfLatestToast());
		stealth.performClick();
		app.idleUntil(() -> home.getString(R.string.user_online).contentEquals(stealth.getText()));
		assertEquals(home.getString(R.string.msg_online_successfully), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void m4_clearCache() throws Exception {
		HomeActivity home = app.home();
		File file = new File(SetFragment.hasSDCard() ? home.getExternalCacheDir() : home.getCacheDir(), "m4");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[4096]);
		}
		settings(home);
		TextView cache = (TextView) home.findViewById(R.id.UserCache);
		cache.performClick();
		app.idleUntil(() -> "0.0MB".contentEquals(cache.getText()));
		assertFalse(file.exists());
	}

	@Test
	public void m5_faqPage() throws Exception {
		HomeActivity home = app.home();
		settings(home);
		tap(home.findViewById(R.id.content_frame), "FAQ");
		FaqActivity faq = app.until(FaqActivity.class);
		assertTrue(texts(faq.findViewById(R.id.faq_container)).contains("How do I hide from my group?"));
	}

	@Test
	public void m6_commonProblemsAndMore() throws Exception {
		if (app.server.faq.length() == 0) {
			app.server.faq.put(new JSONObject().put("type", 1).put("title", "Where is my child?").put("content", "Tap the watch on the map."));
			app.server.faq.put(new JSONObject().put("type", 1).put("title", "Who sees me?").put("content", "Your group, unless you hide."));
			app.server.faq.put(new JSONObject().put("type", 2).put("title", "Battery use").put("content", "Positions are sent every few minutes."));
		}
		HomeActivity home = app.home();
		settings(home);
		tap(home.findViewById(R.id.content_frame), "Feedback");
		CommonProblemActivity problems = app.until(CommonProblemActivity.class);
		TextView title = (TextView) problems.findViewById(R.id.common_default_title);
		app.idleUntil(() -> title.isShown());
		assertEquals("Where is my child?", title.getText().toString());
		// entry i sits at the ids 4 * i past the first entry's
		TextView second = (TextView) problems.findViewById(R.id.common_title_1);
		assertEquals("Who sees me?", second.getText().toString());
		assertFalse(problems.findViewById(R.id.common_title_2).isShown());
		second.performClick();
		assertTrue(problems.findViewById(R.id.common_content_1).isShown());
		assertFalse(problems.findViewById(R.id.common_default_content).isShown());
		assertEquals("Your group, unless you hide.", ((TextView) problems.findViewById(R.id.common_content_1)).getText().toString());
		tap(problems.getWindow().getDecorView(), "More");
		CommonProblemMoreActivity more = app.until(CommonProblemMoreActivity.class);
		app.idleUntil(() -> texts(more.findViewById(R.id.content)).contains("Battery use"));
		assertEquals(List.of("Battery use", "Positions are sent every few minutes."), texts(more.findViewById(R.id.content)));
	}

	@Test
	public void m7_chatWithSupport() throws Exception {
		HomeActivity home = app.home();
		settings(home);
		tap(home.findViewById(R.id.content_frame), "Feedback");
		tap(app.until(CommonProblemActivity.class).getWindow().getDecorView(), "Feedback");
		FeedbackChatActivity chat = app.until(FeedbackChatActivity.class);
		chat.findViewById(R.id.feedback_send).performClick();
		assertEquals(chat.getString(R.string.msg_notext_by_feedback), ShadowToast.getTextOfLatestToast());

		((EditText) chat.findViewById(R.id.feedback_edit)).setText("The map is slow");
		String sent = new SimpleDateFormat("HH:mm").format(new Date());
		chat.findViewById(R.id.feedback_send).performClick();
		long uid = home.getHostUid();
		app.idleUntil(() -> texts(chat.findViewById(R.id.feedback_listview)).contains("The map is slow")
				&& DatabaseBridge.readFeedbackMessageList(chat, uid).get(0).getMessageStatus() == FeedbackMessage.MessageStatus.MessageSuccess);
		// its row shows the phone's local time
		List<String> shown = texts(chat.findViewById(R.id.feedback_listview));
		assertTrue(shown + "", shown.contains(sent) || shown.contains(new SimpleDateFormat("HH:mm").format(new Date())));
		assertTrue(app.server.answer(uid, "We are on it"));
		app.idleUntil(() -> DatabaseBridge.getMsgs(home, uid).stream().anyMatch(m -> "We are on it".equals(m.msg())));
	}

	@Test
	public void m8_aboutUs() throws Exception {
		HomeActivity home = app.home();
		settings(home);
		tap(home.findViewById(R.id.content_frame), "About");
		AboutUsActivity about = app.until(AboutUsActivity.class);
		TextView version = (TextView) about.findViewById(R.id.version_name);
		app.idleUntil(() -> version.getText().length() > 0);
		assertEquals(about.getString(R.string.current_version) + "1.0(11)", version.getText().toString());
		// in China the mail entry stays hidden
		assertEquals(View.GONE, about.findViewById(R.id.official_mail).getVisibility());
	}
}
