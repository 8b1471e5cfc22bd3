package dorlavo.solomo.qinmi.main;

import static dorlavo.solomo.qinmi.main.UnreachedScreensTest.start;
import static dorlavo.solomo.qinmi.main.UnreachedScreensTest.texts;
import static dorlavo.solomo.qinmi.main.UnreachedScreensTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.TextView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.bean.PostReplyBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.network.PublishPostHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.PublishReplyHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.RegisterCallback;
import dorlavo.solomo.qinmi.bbs.ui.BbsMainActivity;
import dorlavo.solomo.qinmi.bbs.ui.BbsPostActivity;
import dorlavo.solomo.qinmi.bbs.ui.BbsUserCenterActivity;
import dorlavo.solomo.qinmi.bbs.ui.MyCommentsFragment;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;
import dorlavo.solomo.qinmi.view.widget.WheelView;
import dorlavo.solomo.qinmi.watch.WatchDialActivity;
import dorlavo.solomo.qinmi.watch.WatchIntroduceActivity;
import dorlavo.solomo.qinmi.watch.WatchPhoneCostDialog;
import dorlavo.solomo.qinmi.watch.WatchSleepActivity;
import dorlavo.solomo.qinmi.watch.WatchSmsMsgActivity;
import dorlavo.solomo.qinmi.watch.WatchTimeSetDialog;
import dorlavo.solomo.qinmi.watch.alarm.WatchSleepInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The unreached watch screens and dialogs and the old forum pieces. */
@RunWith(RobolectricTestRunner.class)
public class UnreachedWatchForumTest {
	@Rule
	public final AppDriver app = new AppDriver();
	private final AtomicInteger what = new AtomicInteger();
	private Object got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			got = m.obj;
			what.set(m.what);
		}
	};

	/** Binds a new watch with this IMEI to home's account and returns it once home lists it. */
	private User watch(HomeActivity home, String imei) {
		app.server.watch(imei);
		home.performWatchBind(imei);
		app.idleUntil(() -> home.getMembers().stream().anyMatch(User::isHardware));
		return home.getMembers().stream().filter(User::isHardware).findFirst().get();
	}

	@Test
	public void i26_oldDialScreenSaves() throws Exception {
		HomeActivity home = app.home();
		String imei = "37" + AppDriver.newPhone();
		User watch = watch(home, imei);
		app.server.watch(imei).dial = "020002";
		WatchDialActivity dial = start(app, new Intent().putExtra("uid", watch.getUid()).putExtra("watchdial", "020002"),
				WatchDialActivity.class);
		assertEquals(2, ((Gallery) dial.findViewById(R.id.watch_gallery)).getAdapter().getCount());
		app.idleUntil(dial::isBridgeNonnull);
		AppDriver.press(dial.getWindow().getDecorView(), "Save");
		// the first dial is selected at the start
		app.idleUntil(() -> app.server.watch(imei).dial.equals("020001") && !dial.isWaitDialogShowing());
	}

	@Test
	public void i26_watchIntroducePage() throws Exception {
		app.launch();
		WatchIntroduceActivity intro = start(app, new Intent(), WatchIntroduceActivity.class);
		WebView web = (WebView) intro.findViewById(R.id.webview_ad);
		app.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/api/watch_info.php"));
	}

	@Test
	public void i26_oldSleepScreenShowsTheWindow() throws Exception {
		app.launch();
		WatchSleepActivity sleep = start(app, new Intent().putExtra("uid", 2000000001L)
				.putExtra("watchsleep", new WatchSleepInfo(21, 30, 6, 45)), WatchSleepActivity.class);
		int[] ids = { R.id.hour_picker, R.id.minute_picker, R.id.hour_picker2, R.id.minute_picker2 };
		int[] shown = new int[4];
		for (int i = 0; i < 4; i++) {
			shown[i] = ((WheelView) sleep.findViewById(ids[i])).getSelectedItemPosition();
		}
		assertEquals(List.of(21, 30, 6, 45), List.of(shown[0], shown[1], shown[2], shown[3]));
	}

	@Test
	public void i26_smsRecordOfTheWatch() throws Exception {
		HomeActivity home = app.home();
		String imei = "37" + AppDriver.newPhone();
		watch(home, imei);
		app.server.watch(imei).dayUsed = 2048;
		app.server.bill(imei);
		long uid = home.getHostUid();
		app.idleUntil(() -> !DatabaseBridge.getSmsMsgs(home, uid).isEmpty());
		WatchSmsMsgActivity record = start(app, new Intent().putExtra("uid", uid), WatchSmsMsgActivity.class);
		ExpandableListView list = (ExpandableListView) record.findViewById(R.id.msg_listview);
		app.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1 && list.getExpandableListAdapter().getChildrenCount(0) == 1);
		assertFalse(texts(list).contains(record.getString(R.string.welcome_to_qinmi)));
		assertTrue(texts(list.getExpandableListAdapter().getChildView(0, 0, true, null, list)).stream().anyMatch(t -> t.contains("今日已用2048KB")));
	}

	@Test
	public void i26_phoneCostDialog() throws Exception {
		Activity welcome = app.launch();
		AtomicInteger asked = new AtomicInteger();
		WatchPhoneCostDialog cost = new WatchPhoneCostDialog(welcome, asked::incrementAndGet, R.style.CustomDialog);
		cost.show();
		cost.findViewById(R.id.watch_phone_cost_query).performClick();
		assertEquals(1, asked.get());
		assertFalse(cost.isShowing());
		cost.show();
		cost.findViewById(R.id.watch_phone_cost_record).performClick();
		app.until(WatchSmsMsgActivity.class);
	}

	@Test
	public void i26_timeSetDialog() throws Exception {
		Activity welcome = app.launch();
		List<String> picked = new ArrayList<String>();
		WatchTimeSetDialog[] time = new WatchTimeSetDialog[1];
		time[0] = new WatchTimeSetDialog(welcome, () -> picked.add(time[0].GetHour() + ":" + time[0].GetMinute()), R.style.CustomDialog, 7, 30);
		time[0].show();
		assertEquals(7, ((WheelView) time[0].findViewById(R.id.hour_picker)).getSelectedItemPosition());
		assertEquals(30, ((WheelView) time[0].findViewById(R.id.minute_picker)).getSelectedItemPosition());
		time[0].findViewById(R.id.watch_finish).performClick();
		assertEquals(List.of("7:30"), picked);
		assertFalse(time[0].isShowing());
	}

	/** Runs one forum request of the app's own network classes and returns the message it ends with. */
	private int send(HttpCallback callback) {
		new HttpNetwork().execute(callback);
		app.idleUntil(() -> what.get() != 0);
		return what.getAndSet(0);
	}

	/** Home with the account signed up on the forum under name. */
	private HomeActivity forumMember(String name) throws Exception {
		HomeActivity home = app.home();
		long uid = home.getHostUid();
		assertEquals(1048625, send(new RegisterCallback(home, handler, new UserBean(uid, name + uid, UserBean.Gender.MALE,
				UserBean.UserType.USER_NORMAL, ""), new UploadThumbHelper(home, uid))));
		return home;
	}

	/** Opens the forum from Home's top bar once it knows the forum account. */
	private BbsMainActivity forum(HomeActivity home) {
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		home.findViewById(R.id.action_share).performClick();
		BbsMainActivity forum = app.until(BbsMainActivity.class);
		app.idleUntil(() -> ((QinmiApplication) forum.getApplication()).getBbsAccount() != null);
		return forum;
	}

	@Test
	public void k6_oldPostPublisher() throws Exception {
		forum(forumMember("Pat"));
		BbsPostActivity post = start(app, new Intent(), BbsPostActivity.class);
		app.idleUntil(post::isBridgeNonnull);
		post.findViewById(R.id.post_publish_button).performClick();
		toast(app, "请输入标题和内容");
		((EditText) post.findViewById(R.id.edit_post_title)).setText("Old form");
		((EditText) post.findViewById(R.id.edit_post_content)).setText("Posted from the old form");
		post.findViewById(R.id.post_publish_button).performClick();
		toast(app, "发帖成功");
		app.until(BbsMainActivity.class);
	}

	@Test
	public void k6_oldPostPublisherReadsTheStoredAccount() throws Exception {
		HomeActivity home = forumMember("Ria");
		forum(home);
		// a new process: the forum account is only in the database
		((QinmiApplication) home.getApplication()).setBbsAccount(null);
		BbsPostActivity post = start(app, new Intent(), BbsPostActivity.class);
		app.idleUntil(post::isBridgeNonnull);
		((EditText) post.findViewById(R.id.edit_post_title)).setText("Stored one");
		((EditText) post.findViewById(R.id.edit_post_content)).setText("Posted after a restart");
		post.findViewById(R.id.post_publish_button).performClick();
		toast(app, "发帖成功");
	}

	@Test
	public void k6_myCommentsTab() throws Exception {
		HomeActivity home = forumMember("Quin");
		long uid = home.getHostUid();
		assertEquals(1048631, send(new PublishPostHttpCallback(home, Api.publishPost(), uid, "k6 talk", "k6 talk", "Beijing", "", handler)));
		assertEquals(39, send(new PublishReplyHttpCallback(home, Api.bbsReplyPost(), new PostReplyBean(0, (Long) got, 0, 0, 1,
				new UserBean(uid, "Quin", UserBean.Gender.MALE, UserBean.UserType.USER_NORMAL, ""), "me too", 0, false, true, ""), handler)));
		forum(home).findViewById(R.id.bbs_user_button).performClick();
		BbsUserCenterActivity centre = app.until(BbsUserCenterActivity.class);
		MyCommentsFragment comments = new MyCommentsFragment();
		centre.getSupportFragmentManager().beginTransaction().add(android.R.id.content, comments).commit();
		app.idleUntil(() -> comments.getView() != null && rows((AbsListView) comments.getView().findViewById(R.id.pull_refresh_listview)).contains("k6 talk"));
	}

	private static List<String> rows(AbsListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView t = adapter.getView(i, null, list).findViewById(R.id.bbs_post_descri);
			if (t != null) {
				rows.add(t.getText().toString());
			}
		}
		return rows;
	}
}
