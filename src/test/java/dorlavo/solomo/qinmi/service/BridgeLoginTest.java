package dorlavo.solomo.qinmi.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.ServiceHost;
import dorlavo.solomo.qinmi.account.LoginActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import server.QinmiServer;

@RunWith(RobolectricTestRunner.class)
public class BridgeLoginTest {
	private static final String PHONE = "13800000002", PASSWORD = "secret1";

	/**
	 * Registers the account through a service of its own, which then logs out.
	 */
	private void register() throws Exception {
		ServiceHost host = new ServiceHost();
		IBridgeService bridge = IBridgeService.Stub.asInterface(host.bind(CommunicationService.class).onBind(null));
		AtomicInteger logined = new AtomicInteger(), logout = new AtomicInteger();
		bridge.registerCallback(new SimpleBridgeCallback() {
			@Override
			public boolean isAccountCallback() {
				return true;
			}

			@Override
			public void onLogined(int status) {
				logined.set(status);
			}

			@Override
			public void rsp(int cmd, int status) {
				if (cmd == Cmd.CMD_Logout.getNumber()) {
					logout.set(status);
				}
			}
		});
		bridge.performRegister(MsgBody.ACCOUNT_PHONE, PHONE, PASSWORD, "Ann");
		ServiceHost.idleUntil(() -> logined.get() == 200, 20000);
		bridge.performLogout();
		ServiceHost.idleUntil(() -> logout.get() == 200, 20000);
		host.destroy();
	}

	@Test
	public void loginReachesTheLoginScreen() throws Exception {
		QinmiServer.running();
		register();
		ServiceHost host = new ServiceHost();
		host.bind(CommunicationService.class);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ServiceHost.idleUntil(activity::isBridgeNonnull, 5000);

		((EditText) activity.findViewById(R.id.login_account)).setText(PHONE);
		((EditText) activity.findViewById(R.id.login_pwd)).setText(PASSWORD);
		activity.findViewById(R.id.login_button).performClick();

		// onLogined(200) opens the home screen
		ShadowActivity shadow = shadowOf(activity);
		ServiceHost.idleUntil(() -> shadow.peekNextStartedActivity() != null, 20000);
		Intent next = shadow.getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		host.destroy();
	}
}
