package dorlavo.solomo.qinmi.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.InviteWeiboActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	/** Home with the host located and the guide closed. */
	private HomeActivity located() throws Exception {
		HomeActivity home = app.home();
		((ViewGroup) home.findViewById(R.id.guide_mesh)).getChildAt(1).performClick();
		app.locate(31.2, 121.4, System.currentTimeMillis());
		app.idleUntil(() -> home.getHostUser().getLat() > 0);
		return home;
	}

	/** The page behind a link the app shares, as a browser gets it from the replacement server. */
	private static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private void shared(View root, String button) {
		AppDriver.press(root, button);
		app.idleUntil(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	@Test
	public void g1_shareMyLocationPictureAndLink() throws Exception {
		HomeActivity home = located();
		app.idleUntil(() -> {
			try {
				AppDriver.press(home.findViewById(R.id.map_container), "Share");
				return true;
			} catch (AssertionError e) {
				return false;
			}
		});
		ShareActivity share = app.until(ShareActivity.class);
		assertNotNull(((ImageView) share.findViewById(R.id.share_image)).getDrawable());
		assertTrue(page(share.mStrShareUrl).contains("shares a location"));
		shared(share.getWindow().getDecorView(), "WeChat");
	}

	@Test
	public void g2_liveLocationLinkWithDestinationAndMessage() throws Exception {
		HomeActivity home = located();
		app.idleUntil(() -> home.getActionBar().getCustomView() != null);
		AppDriver.press(home.getActionBar().getCustomView(), "Share");
		HomeShareActivity share = app.until(HomeShareActivity.class);
		// before anything is chosen, the destination and message rows say what they are for
		for (int id : new int[] { R.id.home_share_dest, R.id.home_share_content }) {
			TextView row = (TextView) share.findViewById(id);
			app.idleUntil(() -> row.isShown() && row.getHeight() > 0 && row.getHint() != null && row.getHint().length() > 0);
		}
		share.findViewById(R.id.home_share_dest).performClick();
		AppDriver.press(app.until(HomeShareDestActivity.class).getWindow().getDecorView(), "Map");
		HomeShareSelectActivity select = app.until(HomeShareSelectActivity.class);
		AppDriver.press(select.getWindow().getDecorView(), "OK");
		assertEquals(select.getString(R.string.msg_share_select_error), ShadowToast.getTextOfLatestToast());
		MapView map = (MapView) select.findViewById(R.id.map_view);
		app.idleUntil(() -> map.getWidth() > 0);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long now = SystemClock.uptimeMillis();
			map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, map.getWidth() / 2f + 100, map.getHeight() / 2f, 0));
		}
		TextView name = (TextView) select.findViewById(R.id.home_share_maker_name);
		app.idleUntil(() -> name != null && name.getText().length() > 0);
		AppDriver.press(select.getWindow().getDecorView(), "OK");
		TextView dest = (TextView) app.until(HomeShareActivity.class).findViewById(R.id.home_share_dest);
		app.idleUntil(() -> dest.getText().toString().matches("31\\.2\\d*,121\\.4\\d+"));
		share.findViewById(R.id.home_share_content).performClick();
		ListView presets = (ListView) app.until(HomeShareContentActivity.class).findViewById(R.id.list_view);
		presets.performItemClick(null, 0, 0);
		app.until(HomeShareActivity.class);
		assertEquals(share.getString(R.string.msg_share_1), ((TextView) share.findViewById(R.id.home_share_content)).getText().toString());
		share.findViewById(R.id.btn_ok).performClick();
		app.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		String link = ReflectionHelpers.getField(share, "mShortUrl");
		String page = page(link);
		assertTrue(page, page.contains(share.getString(R.string.msg_share_1)) && page.contains(dest.getText()));
		shared(dialog.getWindow().getDecorView(), "WeChat");
	}

	@Test
	public void g3_recommendTheApp() throws Exception {
		HomeActivity home = app.home();
		ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, 6, 6);
		app.idleUntil(() -> home.findViewById(R.id.settings_user_stealth) != null);
		AppDriver.press((View) home.findViewById(R.id.settings_user_stealth).getParent(), "Share");
		View sheet = app.dialog().getWindow().getDecorView();
		shared(sheet, "WeChat");
		shared(sheet, "Moments");
		AppDriver.press(sheet, "Weibo");
		app.until(InviteWeiboActivity.class);
	}
}
