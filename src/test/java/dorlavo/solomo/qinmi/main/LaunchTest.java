package dorlavo.solomo.qinmi.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import dorlavo.solomo.qinmi.AppDriver;
import dorlavo.solomo.qinmi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Rule
	public final AppDriver app = new AppDriver();

	@Test
	public void launchShowsWelcomeAndLoginReachesHome() throws Exception {
		String phone = AppDriver.newPhone();
		app.registerMember(phone, AppDriver.PASSWORD, "Ann");

		Activity welcome = app.launch();
		assertTrue(welcome instanceof WelcomeActivity);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.we_login).getVisibility());
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.we_register).getVisibility());

		HomeActivity home = app.login(phone, AppDriver.PASSWORD);
		assertTrue(home.isAccountLogined());
		assertTrue(welcome.isFinishing());
	}
}
