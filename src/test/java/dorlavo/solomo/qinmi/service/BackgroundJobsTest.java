package dorlavo.solomo.qinmi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.ReadOnlyProvider;
import dorlavo.solomo.qinmi.bbs.ui.BbsMainActivity;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.ActivityDetailActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

import server.Data;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void o1_stickyServiceNotificationAndKill() throws Exception {
		HomeActivity home = app.home();
		Notification notice = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1024);
		assertEquals(context.getString(R.string.app_name), shadowOf(notice).getContentTitle().toString());
		assertEquals(context.getString(R.string.app_desc), shadowOf(notice).getContentText().toString());
		assertEquals(HomeActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		StickyService sticky = app.service(StickyService.class);
		home.exitServiceByLoginedAtOtherDevice();
		app.idleUntil(() -> shadowOf(sticky).isStoppedBySelf());
	}

	@Test
	public void o2_logInAndReconnectAfterTheServerDrops() throws Exception {
		long uid = app.home().getHostUser().getUid();
		Data.Account me = app.server.account(uid);
		int logins = me.logins;
		app.server.drop(uid);
		app.idleUntil(() -> me.logins > logins);
	}

	@Test
	public void o2_ownPositionAndFootprintUploaded() throws Exception {
		long uid = app.home().getHostUser().getUid();
		long t0 = System.currentTimeMillis();
		// a phone lying still: fixes only on arriving and on leaving
		app.locate(31.2, 121.5, t0);
		app.locate(31.3, 121.6, t0 + 12 * 60000);
		Data.Account me = app.server.account(uid);
		app.idleUntil(() -> Math.abs(me.lat - 31.3) < 1e-5 && Math.abs(me.lng - 121.6) < 1e-5);
		app.idleUntil(() -> app.server.stays(uid) == 1);
	}

	@Test
	public void o2_pendingNoticesFetchedAndAcked() throws Exception {
		String host = AppDriver.newPhone(), bob = AppDriver.newPhone();
		long uid = app.registerMember(host, AppDriver.PASSWORD, "Ann");
		app.registerMember(bob, AppDriver.PASSWORD, "Bob");
		AppDriver.Member member = new AppDriver.Member(bob, AppDriver.PASSWORD);
		app.idleUntil(() -> member.ready);
		member.post(new MsgBody(Cmd.CMD_AddFriend, member.uid(), MsgBody.ACCOUNT_PHONE, new String[] { host }));
		app.idleUntil(() -> app.server.account(uid).notices.size() == 1);

		HomeActivity home = app.login(host, AppDriver.PASSWORD);
		app.idleUntil(() -> app.server.account(uid).notices.isEmpty());
		assertEquals("Bob invites you to the group", DatabaseBridge.readInviteMsg(home, uid, Long.parseLong(member.uid())).msg());
	}

	@Test
	public void fenceEnteredUploaded() throws Exception {
		String bob = AppDriver.newPhone();
		long owner = app.registerMember(bob, AppDriver.PASSWORD, "Bob");
		HomeActivity home = app.home();
		AppDriver.Member member = app.join(home, bob);
		long id = app.server.fence(owner, home.getHostUser().getUid(), "School", 31.2, 121.5, 300);
		// the phone's geofence engine fires the alert the service asked for
		context.sendBroadcast(new Intent(CommonConstants.ACTION_PROXIMITY_ALERT).setPackage(context.getPackageName())
				.putExtra("proximityid", (int) id).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		app.idleUntil(() -> member.notices.stream().anyMatch(n -> n.type() == 6 && n.msg().endsWith(" entered School")));
	}

	/** The phone's address book: contacts by name with one number each. */
	public static final class AddressBook extends ReadOnlyProvider {
		static final Map<String, String> PHONES = new LinkedHashMap<String, String>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean phones = uri.getPath().startsWith("/data/phones");
			MatrixCursor cursor = new MatrixCursor(phones ? new String[] { "_id", "data1", "version" }
					: new String[] { "_id", "display_name", "has_phone_number" });
			int id = 0;
			for (Map.Entry<String, String> contact : PHONES.entrySet()) {
				id++;
				if (!phones) {
					cursor.addRow(new Object[] { id, contact.getKey(), 1 });
				} else if (selection.equals("contact_id = " + id)) {
					cursor.addRow(new Object[] { id, contact.getValue(), "1" });
				}
			}
			return cursor;
		}
	}

	@Test
	public void contactsChangedUploaded() throws Exception {
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		AddressBook.PHONES.clear();
		AddressBook.PHONES.put("Carl", "13811112222");
		HomeActivity home = app.home();
		home.readContacts();
		app.idleUntil(() -> !DatabaseBridge.getContacts(home, home.getHostUser().getUid()).isEmpty());
		AddressBook.PHONES.put("Dora", "+86 138 1111 3333");
		context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		app.idleUntil(() -> SharedHelper.isContactDirty(context));
		home.readContacts();
		app.idleUntil(() -> app.server.contacts(home.getHostUser().getUid()) != null);
		assertEquals("[{\"tel\":\"13811113333\",\"name\":\"Dora\"}]", app.server.contacts(home.getHostUser().getUid()));
	}

	@Test
	public void statisticsOnRegisterAndLogin() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Ann");
		app.login(phone, AppDriver.PASSWORD);
		List<String> types = new ArrayList<String>();
		for (JSONObject report : app.server.statistics()) {
			if (phone.equals(report.optString("tel"))) {
				types.add(report.optString("type"));
			}
		}
		assertEquals(List.of("1", "2"), types);
	}

	/** The start the app asked the host for since the last, after the main looper ran the broadcasts. */
	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(context).peekNextStartedService();
	}

	@Test
	public void o3_restartOnlyWithAStoredAccount() throws Exception {
		app.launch();
		app.idleUntil(() -> started() == null);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(started());

		app.home();
		app.idleUntil(() -> started() == null);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(20, started().getIntExtra("startby", 0));
		app.idleUntil(() -> started() == null);
		context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		assertEquals(30, started().getIntExtra("startby", 0));
		app.idleUntil(() -> started() == null);
	}

	/** What Getui's SDK hands the app's receiver for a pushed message. */
	private void push(String payload) {
		context.sendBroadcast(new Intent("com.igexin.sdk.action." + context.getPackageName()).setPackage(context.getPackageName())
				.putExtra("action", 10001).putExtra("payload", payload.getBytes()));
	}

	@Test
	public void o4_getuiPushOpensItsScreens() throws Exception {
		app.home();
		push("{\"pushid\":1002,\"data\":{\"activityurl\":\"summer\",\"activityid\":7}}");
		ActivityDetailActivity detail = app.until(ActivityDetailActivity.class);
		assertEquals(7, detail.getIntent().getIntExtra("activityid", 0));
		assertEquals("summer", detail.getIntent().getStringExtra("acturl"));
		push("{\"pushid\":1001}");
		app.until(BbsMainActivity.class);
	}

	@Test
	public void o7_crashReportKeptAndReported() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app.launch();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(Helper.getDstDir("exception").list().length == 1);
		app.home();
		app.idleUntil(() -> Helper.getDstDir("exception").list().length == 0);
	}

	@Test
	public void o8_dailySplashAdvertRefresh() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
		String page = "http://shop.example/sale";
		app.server.advert(picture.toByteArray(), page, System.currentTimeMillis() / 1000 + 86400);
		app.home();
		// the daily alarm WelcomeActivity set goes off
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (CommonConstants.ACTION_CHECKUP_LOADING.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				alarm.operation.send();
			}
		}
		app.idleUntil(() -> Helper.getLoadingImage() != null && page.equals(SharedHelper.getLoadingUrl(context)));

		ImageView advert = (ImageView) app.launch().findViewById(R.id.loading_ad);
		assertEquals(View.VISIBLE, advert.getVisibility());
		// it shows the served picture
		Bitmap shown = ((BitmapDrawable) advert.getDrawable()).getBitmap();
		assertEquals(List.of(6, 4), List.of(shown.getWidth(), shown.getHeight()));
		advert.performClick();
		app.idleUntil(() -> !app.outside.isEmpty());
		assertEquals(page, app.outside.get(0).getDataString());
	}
}
