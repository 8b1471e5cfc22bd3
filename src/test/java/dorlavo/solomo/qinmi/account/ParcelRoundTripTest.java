package dorlavo.solomo.qinmi.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.share.ShareSite;
import dorlavo.solomo.qinmi.track.ItemHolder;
import dorlavo.solomo.qinmi.track.TrackForm;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The classes that cross the binder and intents come back whole: written and read in one order,
 * and with no file descriptor flag, which makes startActivity refuse an Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

	/** as a binder call does it: writeTypedObject, then CREATOR on the other side */
	private static <T extends Parcelable> T viaBinder(T value, Parcelable.Creator<T> creator) {
		assertEquals(0, value.describeContents());
		Parcel parcel = Parcel.obtain();
		parcel.writeTypedObject(value, 0);
		parcel.setDataPosition(0);
		T copy = parcel.readTypedObject(creator);
		assertEquals(parcel.dataSize(), parcel.dataPosition());
		parcel.recycle();
		return copy;
	}

	/** as an Intent to another process does it: the extras marshalled and read back */
	private static Intent viaIntent(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(ParcelRoundTripTest.class.getClassLoader());
		return copy;
	}

	@Test
	public void user() throws Exception {
		User member = new User(new JSONObject("{\"b\":42,\"c\":\"Mum\",\"d\":\"13800000000\",\"f\":31.2,\"g\":121.5,"
				+ "\"time\":1400000000,\"online\":0,\"sigtype\":1,\"sig\":-80,\"avatar_timestamp\":7}"));
		member.updateLocationInfo("Home", "poi", "住宿", "Shanghai", "Xuhui");
		User host = new User(User.UserType.UserHost);
		host.updateInfo(5, MsgBody.ACCOUNT_MAIL, "me@example.com", "Me", "pw", 9);

		for (User user : new User[] { member, viaBinder(member, User.CREATOR),
				viaIntent(new Intent().putExtra("user", member)).<User>getParcelableExtra("user") }) {
			assertEquals(42, user.getUid());
			assertEquals("13800000000", user.getTelphone());
			assertEquals("Home", user.getSitename());
			assertEquals(121.5, user.getLng(), 0);
			assertEquals(1400000000000L, user.getTime());
			assertEquals(User.SIGNAL_TYPE.SIGNAL_CELL, user.getSignalType());
			assertEquals(-80, user.getSignalIntensity());
			assertEquals(7, user.getAvatarTime());
			assertTrue(!user.isOnline() && user.isRealUser() && !user.isHostUser());
		}
		User hostCopy = viaBinder(host, User.CREATOR);
		assertTrue(hostCopy.isHostUser() && hostCopy.isRegisteredUser());
		assertEquals("me@example.com", hostCopy.getMail());
		assertEquals(-1, hostCopy.compareTo(viaBinder(member, User.CREATOR)));
	}

	@Test
	public void watchRemindAndBbsMsg() {
		WatchRemindModel remind = viaBinder(new WatchRemindModel(2000000001L, 3, (byte) 7, (byte) 5, "0111110", "03"),
				WatchRemindModel.CREATOR);
		assertEquals("07:05", remind.getFormatTime());
		assertEquals("0111110", remind.getWeek());
		assertEquals(2000000001L, remind.getWid());

		BbsMsg msg = new BbsMsg();
		msg.setPid(12);
		msg.setTitle("title");
		msg.setType(BbsMsg.BbsMsgType.POSTDELETED);
		BbsMsg copy = viaIntent(new Intent().putExtra("bbs_notif_content", msg)).getParcelableExtra("bbs_notif_content");
		assertEquals(12, copy.getPid());
		assertEquals(BbsMsg.BbsMsgType.POSTDELETED, copy.getType());
	}

	/** startActivity refuses an Intent whose extras report file descriptors */
	@Test
	public void screenExtrasCarryNoFileDescriptors() {
		Imsg imsg = new Imsg(23, 1);
		imsg.setExtraData(new BbsMsg());
		Site site = new Site(1, 2, 3);
		assertEquals(0, site.describeContents() | imsg.describeContents() | new ShareSite(31.2, 121.4).describeContents()
				| new TrackForm().describeContents() | new ItemHolder().describeContents());
		assertTrue(!new Intent().putExtra("site", site).putExtra("msg", imsg).hasFileDescriptors());
		Imsg copy = viaIntent(new Intent().putExtra("msg", imsg)).getParcelableExtra("msg");
		assertTrue(copy.getExtraData() instanceof BbsMsg);
	}
}
