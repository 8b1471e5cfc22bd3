package dorlavo.solomo.qinmi.bbs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostReplyBean;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.network.GetUserInfoCallback;
import dorlavo.solomo.qinmi.bbs.network.PublishPostHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.PublishReplyHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.RegisterCallback;
import dorlavo.solomo.qinmi.bbs.ui.BbsAddTagsActivity;
import dorlavo.solomo.qinmi.bbs.ui.BbsAudioPlay;
import dorlavo.solomo.qinmi.bbs.ui.BbsMainActivity;
import dorlavo.solomo.qinmi.bbs.ui.BbsPostDetailActivity;
import dorlavo.solomo.qinmi.bbs.ui.BbsPostImageActivity;
import dorlavo.solomo.qinmi.bbs.ui.BbsUserCenterActivity;
import dorlavo.solomo.qinmi.bbs.ui.view.GuideGallery;
import dorlavo.solomo.qinmi.bbs.ui.view.ModifyUserDialog;
import dorlavo.solomo.qinmi.bbs.ui.view.TagDisplayView;
import dorlavo.solomo.qinmi.bbs.ui.view.TagFrameLayout;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;
import dorlavo.solomo.qinmi.view.xlistview.XListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();
	private final AtomicInteger what = new AtomicInteger();
	/** What the last request ended with. */
	private Object got;
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			got = m.obj;
			what.set(m.what);
		}
	};

	/** Runs one forum request of the app's own network classes and returns the message it ends with. */
	private int send(HttpCallback callback) {
		new HttpNetwork().execute(callback);
		app.idleUntil(() -> what.get() != 0);
		return what.getAndSet(0);
	}

	/** Signs the member up on the forum as name and uid, and publishes the posts. */
	private void forumMember(long uid, String name, String... posts) {
		Context c = RuntimeEnvironment.getApplication();
		assertEquals(1048625, send(new RegisterCallback(c, handler, new UserBean(uid, name + uid, UserBean.Gender.MALE,
				UserBean.UserType.USER_NORMAL, ""), new UploadThumbHelper(c, uid))));
		publish(uid, posts);
	}

	/** Publishes each text as a post of the member's, with a picture name. */
	private void publish(long uid, String... posts) {
		for (String text : posts) {
			assertEquals(1048631, send(new PublishPostHttpCallback(RuntimeEnvironment.getApplication(), Api.publishPost(), uid,
					text, text, "Beijing", text, handler)));
		}
	}

	private long poster(String name, String... posts) throws Exception {
		long uid = app.registerMember(AppDriver.newPhone(), AppDriver.PASSWORD, name);
		forumMember(uid, name, posts);
		return uid;
	}

	/** Opens the forum from Home's top bar and waits until it knows the user's forum account. */
	private BbsMainActivity forum(HomeActivity home) {
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		home.findViewById(R.id.action_share).performClick();
		BbsMainActivity forum = app.until(BbsMainActivity.class);
		app.idleUntil(() -> ((QinmiApplication) forum.getApplication()).getBbsAccount() != null);
		return forum;
	}

	/** The text of each row the list's adapter makes, in order. */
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

	private static AbsListView list(View page) {
		return page.findViewById(R.id.pull_refresh_listview);
	}

	/** The page's list fills it and shows the row at adapter position i within it, its text laid out. */
	private static boolean shown(View page, int i) {
		AbsListView list = list(page);
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		return list.getHeight() == page.getHeight() && row != null && row.getTop() < list.getHeight()
				&& row.findViewById(R.id.bbs_post_descri).getWidth() > 0;
	}

	private static void photo(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB), "jpg", file);
	}

	/**
	 * Plays the outside app the screen started last with this action: the picker picks a photo,
	 * the crop writes one where it is asked to; both answer OK.
	 */
	private void answer(Activity screen, String action) throws Exception {
		app.idleUntil(() -> !app.outside.isEmpty() && action.equals(app.outside.get(app.outside.size() - 1).getAction()));
		Intent asked = app.outside.remove(app.outside.size() - 1);
		Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File file = out != null ? new File(out.getPath()) : new File(screen.getCacheDir(), "picked.jpg");
		photo(file);
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** The forum avatar the server gives for uid is the crop the screen uploaded. */
	private static void assertAvatar(long uid, String stamp, Context screen) throws Exception {
		try (InputStream in = new URL(Api.bbsGetThumb(false, uid, stamp)).openStream()) {
			assertArrayEquals(Files.readAllBytes(new UploadThumbHelper(screen, uid).check().toPath()), in.readAllBytes());
		}
	}

	private void toast(String text) {
		app.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void k1_browseTheForum() throws Exception {
		long bob = poster("Bob", "k1 a", "k1 b", "k1 c", "k1 d", "k1 e", "k1 f", "k1 g", "k1 h", "k1 i", "k1 j", "k1 k");
		HomeActivity home = app.home();
		forumMember(home.getHostUser().getUid(), "Ann");
		BbsMainActivity forum = forum(home);
		app.idleUntil(() -> forum.findViewById(R.id.banner_layout).getVisibility() == View.VISIBLE);
		GuideGallery banner = forum.findViewById(R.id.banner_gallery);
		banner.performItemClick(banner.getSelectedView(), banner.getSelectedItemPosition(), 0);
		BbsPostDetailActivity detail = app.until(BbsPostDetailActivity.class);
		assertFalse(rows((AbsListView) detail.findViewById(R.id.post_reply_list)).get(0).isEmpty());
		detail.onBackPressed();
		app.until(BbsMainActivity.class);
		ViewGroup pager = forum.findViewById(R.id.post_pager);
		AbsListView news = list(pager.getChildAt(0)), hot = list(pager.getChildAt(1));
		app.idleUntil(() -> rows(news).size() == 10 && rows(hot).size() == 10);
		assertEquals("k1 k", rows(news).get(0));

		publish(bob, "k1 fresh");
		((XListView) news).autoRefresh();
		app.idleUntil(() -> rows(news).indexOf("k1 fresh") == 0);
		news.findViewById(R.id.xlistview_footer_content).performClick();
		app.idleUntil(() -> rows(news).size() > 10);
		View row = news.getChildAt(1 - news.getFirstVisiblePosition());
		row.findViewById(R.id.post_share_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_weixin).performClick();
		toast("发送成功");
		row.findViewById(R.id.post_like_layout).performClick();
		app.idleUntil(() -> ((PostBean) news.getAdapter().getItem(1)).isLiked());

		forum.findViewById(R.id.option_hot).performClick();
		assertEquals(1, ((ViewPager) pager).getCurrentItem());
		((XListView) hot).autoRefresh();
		app.idleUntil(() -> {
			for (int i = 1; i <= rows(hot).size(); i++) {
				PostBean post = (PostBean) hot.getAdapter().getItem(i);
				if (post.getContent().equals("k1 fresh")) {
					return post.isLiked();
				}
			}
			return false;
		});
		forum.onBackPressed();
		app.until(HomeActivity.class);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as it is drawn
	public void k2_createForumProfile() throws Exception {
		HomeActivity home = app.home();
		long uid = home.getHostUser().getUid();
		BbsMainActivity forum = forum(home);
		forum.findViewById(R.id.bbs_user_button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ModifyUserDialog && dialog.isShowing());
		EditText name = dialog.findViewById(R.id.bbs_user_name);
		// the avatar, the whole name and both genders are on screen
		app.idleUntil(() -> {
			for (int id : new int[] { R.id.user_thumb, R.id.bbs_user_name, R.id.male, R.id.female }) {
				View v = dialog.findViewById(id);
				Rect seen = new Rect();
				if (v.getWidth() == 0 || !v.getGlobalVisibleRect(seen) || seen.width() < v.getWidth()) {
					return false;
				}
			}
			return name.getPaint().measureText(name.getText().toString()) <= name.getWidth() - name.getTotalPaddingLeft() - name.getTotalPaddingRight();
		});
		name.setText("");
		dialog.findViewById(R.id.finish_button).performClick();
		toast("请输入您的昵称");

		dialog.findViewById(R.id.user_thumb).performClick();
		app.dialog().getListView().performItemClick(null, 1, 1);
		answer(forum, Intent.ACTION_GET_CONTENT);
		answer(forum, "com.android.camera.action.CROP");
		name.setText("Kay" + uid);
		dialog.findViewById(R.id.male).performClick();
		dialog.findViewById(R.id.finish_button).performClick();
		toast("注册成功");
		assertFalse(dialog.isShowing());

		assertAvatar(uid, forum.getAccount().getUserBean().getThumbStamp(), forum);
		forum.findViewById(R.id.bbs_user_button).performClick();
		BbsUserCenterActivity centre = app.until(BbsUserCenterActivity.class);
		assertEquals("Kay" + uid, ((EditText) centre.findViewById(R.id.bbs_user_name)).getText().toString());
	}

	@Test
	public void k3_publishPhotoPostWithTags() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = app.home();
		long uid = home.getHostUser().getUid();
		forumMember(uid, "Lu");
		BbsMainActivity forum = forum(home);
		forum.findViewById(R.id.post_button).performClick();
		forum.findViewById(R.id.post_photo).performClick();
		answer(forum, Intent.ACTION_GET_CONTENT);
		answer(forum, "com.android.camera.action.CROP");
		BbsAddTagsActivity tags = app.until(BbsAddTagsActivity.class);
		tags.findViewById(R.id.post_next).performClick();
		toast("至少添加一个文字标签哦~");

		tags.findViewById(R.id.post_tag_layout).performClick();
		tags.findViewById(R.id.add_text_button).performClick();
		((EditText) tags.findViewById(R.id.add_tag_textview)).setText("sunset");
		((AbsListView) tags.findViewById(R.id.text_tag_history_listview)).performItemClick(null, 0, 0);
		tags.findViewById(R.id.post_tag_layout).performClick();
		tags.findViewById(R.id.add_location_button).performClick();
		((EditText) tags.findViewById(R.id.add_location_tag_textview)).setText("Bund");
		((AbsListView) tags.findViewById(R.id.location_tag_listview)).performItemClick(null, 0, 0);
		app.idleUntil(() -> ((QinmiApplication) tags.getApplication()).getUploadToken() != null);
		byte[] voice = record(tags);
		TagFrameLayout frame = tags.findViewById(R.id.post_tag_layout);
		app.idleUntil(frame::hasVoiceTag);
		tags.findViewById(R.id.post_next).performClick();

		BbsPostImageActivity publish = app.until(BbsPostImageActivity.class);
		app.idleUntil(publish::isBridgeNonnull);
		((EditText) publish.findViewById(R.id.edit_post_content)).setText("k3 by the river");
		app.idleUntil(() -> {
			ShadowToast.reset();
			publish.findViewById(R.id.post_publish_button).performClick();
			return ShadowToast.getTextOfLatestToast() == null;
		});
		assertTrue(app.until(BbsMainActivity.class) == forum);
		AbsListView news = list(((ViewGroup) forum.findViewById(R.id.post_pager)).getChildAt(0));
		app.idleUntil(() -> rows(news).indexOf("k3 by the river") == 0);
		assertTrue(tags.isFinishing());
		PostBean post = (PostBean) news.getAdapter().getItem(1);
		List<String> texts = new ArrayList<String>();
		for (Tag t : post.getTags()) {
			texts.add(t.getType() + " " + t.getContent());
		}
		String key = post.getTags().get(2).getContent();
		assertEquals(List.of("TAG_TEXT sunset", "TAG_LOCATION Bund", "TAG_VOICE " + key), texts);
		try (InputStream in = new URL(Api.getQiniuImage(post.getImageName(), 96, 96)).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		app.idleUntil(() -> app.server.points(uid) > 0);

		news.performItemClick(null, 1, 0);
		BbsPostDetailActivity detail = app.until(BbsPostDetailActivity.class);
		TagDisplayView shown = detail.findViewById(R.id.post_tag_display);
		app.idleUntil(() -> shown.getVoiceTagView() != null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		shown.getVoiceTagView().performClick();
		app.idleUntil(() -> Helper.isBbsAudioFileDownload(key));
		assertArrayEquals(voice, Files.readAllBytes(Helper.getBbsAudioFile(key).toPath()));
		app.idleUntil(() -> BbsAudioPlay.getInstance().isPlaying());
	}

	/** Records a voice tag of two seconds on the tags screen; returns what the microphone gave. */
	private byte[] record(BbsAddTagsActivity tags) throws Exception {
		tags.findViewById(R.id.post_tag_layout).performClick();
		tags.findViewById(R.id.add_voice_button).performClick();
		View record = tags.findViewById(R.id.record_button);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		long end = System.currentTimeMillis() + 2100;
		// the microphone: what the recorder writes
		byte[] voice = "#!AMR\n k3 voice".getBytes(StandardCharsets.US_ASCII);
		Files.write(Helper.getTempRecordFile().toPath(), voice);
		app.idleUntil(() -> System.currentTimeMillis() > end);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		return voice;
	}

	@Test
	public void k3_voiceTagThatFailsToUploadIsNotAdded() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HomeActivity home = app.home();
		forumMember(home.getHostUser().getUid(), "Lu");
		BbsMainActivity forum = forum(home);
		// a token the upload host no longer takes
		((QinmiApplication) forum.getApplication()).setUploadToken("k3 stale");
		forum.findViewById(R.id.post_button).performClick();
		forum.findViewById(R.id.post_photo).performClick();
		answer(forum, Intent.ACTION_GET_CONTENT);
		answer(forum, "com.android.camera.action.CROP");
		BbsAddTagsActivity tags = app.until(BbsAddTagsActivity.class);
		app.idleUntil(tags::isBridgeNonnull);
		record(tags);
		toast("语音上传失败，请重新录音");
		assertFalse(((TagFrameLayout) tags.findViewById(R.id.post_tag_layout)).hasVoiceTag());
	}

	@Test
	public void k3_tagsShownBeforeLayoutArePlacedForTheSize() {
		TagDisplayView view = new TagDisplayView(RuntimeEnvironment.getApplication());
		Tag tag = new Tag();
		tag.setType(Tag.TAG_TYPE.TAG_TEXT);
		tag.setContent("sunset");
		tag.setX(0.5f);
		tag.setY(0.5f);
		view.setTags(new ArrayList<Tag>(List.of(tag)));
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, 800);
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getChildAt(0).getLayoutParams();
		assertEquals(500, params.leftMargin);
		assertTrue(params.topMargin > 300);
	}

	@Test
	public void k4_readReplyLikeReportShareDelete() throws Exception {
		poster("Bob", "k4 read me");
		HomeActivity home = app.home();
		forumMember(home.getHostUser().getUid(), "Mo", "k4 mine");
		BbsMainActivity forum = forum(home);
		AbsListView news = list(((ViewGroup) forum.findViewById(R.id.post_pager)).getChildAt(0));
		app.idleUntil(() -> rows(news).indexOf("k4 read me") == 1);
		news.performItemClick(null, 2, 0);
		BbsPostDetailActivity detail = app.until(BbsPostDetailActivity.class);
		AbsListView replies = detail.findViewById(R.id.post_reply_list);
		assertEquals(List.of("k4 read me"), rows(replies));
		assertEquals(View.GONE, detail.findViewById(R.id.post_delete).getVisibility());

		detail.findViewById(R.id.post_reply_button).performClick();
		((EditText) detail.findViewById(R.id.bbs_reply_edit)).setText("nice ");
		detail.findViewById(R.id.emoji_button).performClick();
		AbsListView emoji = detail.findViewById(R.id.emoji_gridview);
		app.idleUntil(emoji::isShown);
		emoji.performItemClick(null, 0, 0);
		detail.findViewById(R.id.bbs_reply_send).performClick();
		app.idleUntil(() -> rows(replies).equals(List.of("k4 read me", "nice [ee_1]")));

		detail.findViewById(R.id.post_like_layout).performClick();
		app.idleUntil(() -> "1".contentEquals(((TextView) detail.findViewById(R.id.post_like_count)).getText()));
		detail.findViewById(R.id.post_report).performClick();
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("举报成功!");
		detail.findViewById(R.id.post_share_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_sms).performClick();
		toast("发送成功");
		detail.onBackPressed();
		app.until(BbsMainActivity.class);
		app.idleUntil(() -> rows(news).indexOf("k4 mine") == 0);

		news.performItemClick(null, 1, 0);
		BbsPostDetailActivity mine = app.until(BbsPostDetailActivity.class);
		mine.findViewById(R.id.post_delete).performClick();
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("删除帖子成功");
		app.until(BbsMainActivity.class);
		app.idleUntil(() -> rows(news).indexOf("k4 read me") == 0);
		PostBean read = (PostBean) news.getAdapter().getItem(1);
		assertTrue(read.isLiked());
		assertEquals(1, read.getComments());
	}

	@Test
	public void k5_myForumCentre() throws Exception {
		long bob = poster("Bob");
		HomeActivity home = app.home();
		long uid = home.getHostUser().getUid();
		forumMember(uid, "Mo", "k5 mine");
		long pid = (Long) got;
		publish(uid, "k5 other");
		assertEquals(39, send(new PublishReplyHttpCallback(home, Api.bbsReplyPost(), new PostReplyBean(0, pid, 0, 0, 1,
				new UserBean(bob, "Bob", UserBean.Gender.MALE, UserBean.UserType.USER_NORMAL, ""), "k5 hello", 0, false, true, ""), handler)));
		BbsMainActivity forum = forum(home);
		forum.findViewById(R.id.bbs_user_button).performClick();
		BbsUserCenterActivity centre = app.until(BbsUserCenterActivity.class);
		ViewGroup pager = centre.findViewById(R.id.post_pager);
		AbsListView activities = list(pager.getChildAt(0)), posts = list(pager.getChildAt(1));
		app.idleUntil(() -> rows(activities).equals(List.of("刚刚回复了你的帖子\"k5 mine\": k5 hello")));
		app.idleUntil(() -> shown(pager.getChildAt(0), 1));
		centre.findViewById(R.id.option_post).performClick();
		assertEquals(1, ((ViewPager) pager).getCurrentItem());
		app.idleUntil(() -> rows(posts).equals(List.of("k5 other", "k5 mine")));
		app.idleUntil(() -> shown(pager.getChildAt(1), 1));
		posts.getOnItemLongClickListener().onItemLongClick(posts, null, 1, 0);
		app.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("删除帖子成功");
		assertEquals(List.of("k5 mine"), rows(posts));

		EditText name = centre.findViewById(R.id.bbs_user_name);
		assertEquals("Mo" + uid, name.getText().toString());
		name.getText().clear();
		centre.findViewById(R.id.bbs_name_edit_state).performClick();
		toast(centre.getString(R.string.edit_nickname_tip));
		name.getText().append("Mona" + uid);
		centre.findViewById(R.id.bbs_name_edit_state).performClick();
		toast("修改成功");
		ShadowToast.reset();
		centre.findViewById(R.id.gender_layout).performClick();
		toast("修改成功");
		// the user leaves the album without picking a photo
		centre.findViewById(R.id.settings_user_thumb).performClick();
		app.dialog().getListView().performItemClick(null, 1, 1);
		app.idleUntil(() -> !app.outside.isEmpty() && Intent.ACTION_GET_CONTENT.equals(app.outside.get(app.outside.size() - 1).getAction()));
		shadowOf(centre).receiveResult(app.outside.remove(app.outside.size() - 1), Activity.RESULT_CANCELED, null);
		assertFalse(centre.isFinishing());
		centre.findViewById(R.id.settings_user_thumb).performClick();
		app.dialog().getListView().performItemClick(null, 1, 1);
		answer(centre, Intent.ACTION_GET_CONTENT);
		answer(centre, "com.android.camera.action.CROP");
		toast("头像上传成功");
		assertEquals(1048592, send(new GetUserInfoCallback(centre, Api.getBbsUserInfo(uid), handler)));
		UserBean me = ((AccountBean) got).getUserBean();
		assertEquals("Mona" + uid, me.getNickName());
		assertEquals(UserBean.Gender.FEMALE, me.getGender());
		assertAvatar(uid, me.getThumbStamp(), centre);
	}
}
