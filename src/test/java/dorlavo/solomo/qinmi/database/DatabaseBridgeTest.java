package dorlavo.solomo.qinmi.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import dorlavo.solomo.qinmi.account.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBridgeTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/** The cached member list reads back as saved (members table read by column name). */
	@Test
	public void groupMembersReadBack() throws Exception {
		User watch = new User(new JSONObject("{\"b\":2000000001,\"c\":\"Kid\",\"d\":\"13900000000\",\"f\":31.2,"
				+ "\"g\":121.5,\"belongs\":1,\"watchtype\":1,\"elect\":80,\"sigtype\":2,\"online\":0}"));
		DatabaseBridge.saveGroupMembers(context, 5, Collections.singletonList(watch));
		List<User> read = new ArrayList<User>();
		DatabaseBridge.readGroupMembers(context, 5, read);
		User copy = read.get(0);
		assertEquals(2000000001L, copy.getUid());
		assertEquals("13900000000", copy.getTelphone());
		assertEquals(31.2, copy.getLat(), 0);
		assertEquals(80, copy.getBattery());
		assertEquals(User.SIGNAL_TYPE.SIGNAL_WIFI, copy.getSignalType());
		assertEquals(watch.isHardware() && watch.isBelongs(), copy.isHardware() && copy.isBelongs());
		assertFalse(copy.isOnline());
		assertEquals(copy.getUid(), DatabaseBridge.findGroupMember(context, 5, "13900000000").getUid());
	}

	/** The visibility saved for a hardware member is what its detail screen reads. */
	@Test
	public void hwInfoReadBack() {
		new HwInfoHelper(context, 5).save(2000000001L, false);
		assertFalse(DatabaseBridge.readHwInfo(context, 5, 2000000001L).isOnline());
		assertNull(DatabaseBridge.readHwInfo(context, 5, 2000000002L));
	}
}
