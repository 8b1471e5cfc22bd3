package dorlavo.solomo.qinmi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import dorlavo.solomo.qinmi.account.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	/**
	 * Dates and times stored as ms (watch flow, notices, feedback) read back as the same text, and
	 * the daily checks compare getCurDate with getDate(ms).
	 */
	@Test
	public void timeFormatsRoundTrip() throws Exception {
		assertEquals("2015-01-16", Helper.getDate(Helper.getDate("2015-01-16")));
		assertEquals("2015-01-16 08:30:05", Helper.getTime(Helper.getTime("2015-01-16 08:30:05")));
		String now = Helper.getCurTime();
		assertEquals(now, Helper.getTime(Helper.mFormatTime.parse(now).getTime()));
		assertEquals(Helper.getCurDate(), Helper.getDate(System.currentTimeMillis()));
		assertEquals("08:30", Helper.getTime(Helper.getTime("2015-01-16 08:30:05"), false));
		assertEquals(Helper.getTime("2015-01-16 23:59:59"), Helper.getDate("2015-01-16 23:59:59"));
		assertEquals(0, Helper.getDate("not a date"));
	}

	/**
	 * A member avatar is found while its avatar time is current, and a new avatar time asks for a
	 * download again.
	 */
	@Test
	public void thumbsFollowAvatarTime() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		User user = new User(new org.json.JSONObject("{\"b\":42,\"avatar_timestamp\":7}"));
		Helper.saveUserThumb(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 42, 7);
		assertTrue(Helper.isThumbExists(user));
		assertNotNull(Helper.readUserThumb(42));
		user.setAvatarTime(8);
		assertFalse(Helper.isThumbExists(user));
		Helper.deleteUserThumb(42);
		assertNull(Helper.readUserThumb(42));
	}
}
