package dorlavo.solomo.qinmi;

import java.io.IOException;
import java.util.Objects;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README "Start"): `mvn -B test -Dtest=StartApp` opens the app on the welcome screen;
 * with -Dphone=... -Dpassword=... it logs that account in from there, registering it first when the
 * server doesn't know it, and ends on the home screen. Each screen's class is printed and its
 * picture saved under target/screens. Not named *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Rule
	public final AppDriver app = new AppDriver();
	private int shown;

	@Test
	public void start() throws Exception {
		app.onScreen = screen -> {
			try {
				String name = ++shown + "-" + screen.getClass().getSimpleName();
				System.out.println(screen.getClass().getName() + " -> " + app.screenshot(screen, name));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		};
		String phone = System.getProperty("phone");
		if (phone == null) {
			app.launch();
		} else {
			app.login(phone, Objects.requireNonNull(System.getProperty("password"), "-Dpassword"));
		}
	}
}
