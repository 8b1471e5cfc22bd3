package dorlavo.solomo.qinmi;

import java.util.Objects;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=StartApp` shows the welcome screen; with -Dphone=... -Dpassword=...
 * it logs that account in (registering it first if the server doesn't know it) and shows the home
 * screen. It prints each screen's class and saves it under target/screens.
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
			} catch (java.io.IOException e) {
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
