package dorlavo.solomo.qinmi.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest {
	@Rule
	public final AppDriver app = new AppDriver();

	/** Home with the host at one place and a member Bob metres north of it; opens the route to Bob. */
	private RouteOptionsNewActivity routeToBob(int metres) throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Bob");
		HomeActivity home = app.home();
		AppDriver.Member bob = app.join(home, phone);
		app.locate(31.2, 121.4, System.currentTimeMillis());
		bob.post(new MsgBody(bob.uid(), 31.2 + metres / 111195.0, 121.4));
		ListView members = (ListView) home.findViewById(R.id.list_view);
		app.idleUntil(() -> member(members, bob.uid()).getLat() > 31.2 && home.getHostUser().getLat() > 0);
		int at = position(members, bob.uid());
		members.performItemClick(null, at, at);
		members.performItemClick(null, at, at);
		home.findViewById(R.id.action_bottom_bar_other).findViewById(R.id.action_nav).performClick();
		return app.until(RouteOptionsNewActivity.class);
	}

	private static int position(ListView members, String uid) {
		for (int i = 0;; i++) {
			if (String.valueOf(((User) members.getAdapter().getItem(i)).getUid()).equals(uid)) {
				return i;
			}
		}
	}

	private static User member(ListView members, String uid) {
		return (User) members.getAdapter().getItem(position(members, uid));
	}

	private static String steps(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			b.append(((TextView) row.findViewById(R.id.route_detail_item_text)).getText()).append('|');
		}
		return b.toString();
	}

	@Test
	public void f1_routeToMemberWalkingAndDriving() throws Exception {
		RouteOptionsNewActivity route = routeToBob(2000);
		ListView list = (ListView) route.findViewById(R.id.step_detail_list);
		app.idleUntil(() -> steps(list).contains("步行"));
		assertEquals(3, list.getAdapter().getCount());
		route.findViewById(R.id.route_forward_button).performClick();
		assertTrue(((TextView) route.findViewById(R.id.route_step_detail)).getText().toString().matches("向北步行20\\d\\d米"));
		route.findViewById(R.id.option_taxi).performClick();
		app.idleUntil(() -> steps(list).matches(".*\\|向北行驶20\\d\\d米\\|.*"));
	}

	@Test
	public void f2_pickBusPlan() throws Exception {
		RouteOptionsNewActivity route = routeToBob(2000);
		route.findViewById(R.id.option_buses).performClick();
		BusesOptionsNewActivity buses = app.until(BusesOptionsNewActivity.class);
		ExpandableListView plans = (ExpandableListView) buses.findViewById(R.id.buses_listview);
		app.idleUntil(() -> plans.getExpandableListAdapter().getGroupCount() == 1);
		View plan = plans.getExpandableListAdapter().getGroupView(0, false, null, plans);
		assertEquals("北线", ((TextView) plan.findViewById(R.id.buses_listview_group_title)).getText().toString());
		plans.performItemClick(null, 0, 0);
		app.until(RouteOptionsNewActivity.class);
		ListView list = (ListView) route.findViewById(R.id.step_detail_list);
		app.idleUntil(() -> steps(list).matches(".*\\|向北步行300米\\|乘北线\\(.*，3站到.*，向北乘车\\d+米，约4分钟\\|向北步行300米\\|.*"));
	}

	@Test
	public void f2_noBusForShortDistance() throws Exception {
		RouteOptionsNewActivity route = routeToBob(300);
		route.findViewById(R.id.option_buses).performClick();
		assertEquals(route.getString(R.string.msg_no_bus_route), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void f3_stepByStepNavigation() throws Exception {
		RouteOptionsNewActivity route = routeToBob(2000);
		((android.view.ViewGroup) route.getActionBar().getCustomView()).getChildAt(0).performClick();
		RouteNaviActivity navi = app.until(RouteNaviActivity.class);
		TextView index = (TextView) navi.findViewById(R.id.navi_step_index);
		app.idleUntil(() -> "1/3".equals(index.getText().toString()));
		navi.findViewById(R.id.navi_forward_button).performClick();
		assertEquals("2/3", index.getText().toString());
		assertTrue(((TextView) navi.findViewById(R.id.navi_step_detail)).getText().toString().matches("向北行驶20\\d\\d米"));
	}
}
