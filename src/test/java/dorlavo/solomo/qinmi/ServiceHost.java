package dorlavo.solomo.qinmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The part of the host Robolectric leaves out: it creates the app's services, starts those the app
 * asked for with startService, lets bindService() reach the binder each one returns, and idles the
 * main looper while the app waits for other threads.
 */
public final class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();

	/**
	 * Creates the service once, and from then on hands its binder to every bindService() for it.
	 */
	public <T extends Service> T bind(Class<T> type) {
		return type.cast(controller(type, new Intent(app, type)).get());
	}

	/**
	 * Runs onStartCommand for each startService the app made so far, creating the services first,
	 * until no more are asked for.
	 */
	public void startRequested() throws ClassNotFoundException {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			// an intent naming only an action and the package goes to the service whose filter takes it
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
			controller(type, intent).withIntent(intent).startCommand(0, 1);
		}
	}

	private ServiceController<? extends Service> controller(Class<? extends Service> type, Intent intent) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
			IBinder binder = controller.get().onBind(intent);
			if (binder != null) {
				shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
			}
		}
		return controller;
	}

	/**
	 * Destroys the services, in the order they were created.
	 */
	public void destroy() {
		try {
			for (ServiceController<? extends Service> controller : services.values()) {
				try {
					controller.destroy();
				} catch (RuntimeException e) {
					// the looper ran the app's late work on the way: the next service still ends
					System.err.println("destroying " + controller.get() + ": " + e);
				}
			}
		} finally {
			services.clear();
		}
	}

	/**
	 * Runs the main looper, its clock keeping pace with real time, until done holds; fails after
	 * timeout milliseconds.
	 */
	public static void idleUntil(BooleanSupplier done, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out after " + timeout + " ms");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
