package dorlavo.solomo.qinmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.account.LoginActivity;
import dorlavo.solomo.qinmi.account.ModifyThumbActivity;
import dorlavo.solomo.qinmi.account.RegisterAddActivity;
import dorlavo.solomo.qinmi.account.RegisterPwdActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.CommunicationService;
import dorlavo.solomo.qinmi.service.IBridgeService;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.QinmiServer;

/**
 * The host's part and a user's taps, as a rule: before each test it sets the device's time zone and
 * starts the replacement server once per JVM; it builds the launcher from the manifest, starts the
 * services the app asks for, builds each screen the app starts on top of the one that started it
 * (handing back results), and idles the main looper while the app waits for replies. Screenshots
 * need @GraphicsMode(NATIVE) on the test class.
 */
public final class AppDriver extends ExternalResource {
	/** How long one wait for the app may take, in milliseconds. */
	public static final long TIMEOUT = 20000;
	/** The password home() registers its accounts with. */
	public static final String PASSWORD = "secret1";
	/** What Helper.CheckIsInChina reads: mainland China, so the AMap path and phone registration. */
	private static final String ZONE = "Asia/Shanghai";
	/** The last phone number handed out, kept JVM-wide since each Robolectric sandbox has its own statics. */
	private static final String PHONES = "qinmi.driver.phones";

	/** Intents the app started that none of its screens answers (browser, SMS, camera), in order. */
	public final List<Intent> outside = new ArrayList<Intent>();
	/** Told of each screen the driver reaches, before it acts there; the start prints and saves them. */
	public Consumer<Activity> onScreen = screen -> {
	};

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final Set<Activity> covered = new HashSet<Activity>();
	/** The screens started for a result, with the screen that asked and its request. */
	private final Map<Activity, Request> requests = new HashMap<Activity, Request>();
	private Application app;
	private ServiceHost services;
	private Activity launcher;
	private TimeZone zone;
	private Thread.UncaughtExceptionHandler handler;

	@Override
	protected void before() throws IOException {
		zone = TimeZone.getDefault();
		handler = Thread.getDefaultUncaughtExceptionHandler();
		TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
		synchronized (System.getProperties()) {
			if (System.getProperty(QinmiServer.PROPERTY) == null) {
				QinmiServer.start();
			}
		}
		app = RuntimeEnvironment.getApplication();
		services = new ServiceHost();
	}

	@Override
	protected void after() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).close();
		}
		services.destroy();
		// WelcomeActivity makes its EmergencyHandler the process's; the process ends with the test
		Thread.setDefaultUncaughtExceptionHandler(handler);
		TimeZone.setDefault(zone);
	}

	/** A phone number no other test in this JVM has used. */
	public static String newPhone() {
		synchronized (System.getProperties()) {
			long n = Long.getLong(PHONES, 0) + 1;
			System.setProperty(PHONES, String.valueOf(n));
			return String.format("139%08d", n);
		}
	}

	/**
	 * Registers an extra member on the server through a CommunicationService of its own, which then
	 * logs out, and returns its uid. Call it before launch(): the service shares the app's storage.
	 */
	public long registerMember(String phone, String password, String nickname) throws RemoteException {
		if (launcher != null) {
			throw new IllegalStateException("register members before launch()");
		}
		ServiceHost host = new ServiceHost();
		IBridgeService bridge = IBridgeService.Stub.asInterface(host.bind(CommunicationService.class).onBind(null));
		AtomicLong uid = new AtomicLong(-1);
		AtomicLong logout = new AtomicLong();
		bridge.registerCallback(new SimpleBridgeCallback() {
			@Override
			public boolean isAccountCallback() {
				return true;
			}

			@Override
			public void onRegistered(boolean successful, long id) {
				uid.set(successful ? id : 0);
			}

			@Override
			public void rsp(int cmd, int status) {
				if (cmd == Cmd.CMD_Logout.getNumber()) {
					logout.set(status);
				}
			}
		});
		bridge.performRegister(MsgBody.ACCOUNT_PHONE, phone, password, nickname);
		idleUntil(() -> uid.get() >= 0);
		if (uid.get() == 0) {
			throw new AssertionError("the server refused to register " + phone);
		}
		bridge.performLogout();
		idleUntil(() -> logout.get() == 200);
		host.destroy();
		return uid.get();
	}

	/** Opens the app from its launcher entry in the manifest and returns the first screen. */
	public Activity launch() {
		launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		onScreen.accept(launcher);
		return launcher;
	}

	/** Logs in a new account, registered through the app's own screens, and returns the home screen. */
	public HomeActivity home() throws RemoteException {
		return login(newPhone(), PASSWORD);
	}

	/**
	 * From the welcome screen (launching first if need be) taps Log in, types the phone and, once
	 * the login screen has asked the server about it, either logs in with the password or, for a
	 * phone the server doesn't know, takes the registration the screen offers (nickname: the last
	 * four digits, no member invited, no photo). Returns HomeActivity with the map and the group.
	 */
	public HomeActivity login(String phone, String password) throws RemoteException {
		if (launcher == null) {
			launch();
		}
		launcher.findViewById(R.id.we_login).performClick();
		LoginActivity login = until(LoginActivity.class);
		AtomicReference<Boolean> known = new AtomicReference<Boolean>();
		IBridgeService bridge = IBridgeService.Stub.asInterface(services.bind(CommunicationService.class).onBind(null));
		SimpleBridgeCallback watcher = new SimpleBridgeCallback() {
			@Override
			public void onAccountChecked(boolean exist) {
				known.set(exist);
			}
		};
		bridge.registerCallback(watcher);
		idleUntil(login::isBridgeNonnull);
		((EditText) login.findViewById(R.id.login_account)).setText(phone);
		idleUntil(() -> known.get() != null);
		bridge.unregisterCallback(watcher);
		if (known.get()) {
			((EditText) login.findViewById(R.id.login_pwd)).setText(password);
			login.findViewById(R.id.login_button).performClick();
		} else {
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			RegisterPwdActivity register = until(RegisterPwdActivity.class);
			idleUntil(register::isBridgeNonnull);
			((EditText) register.findViewById(R.id.pwd_input)).setText(password);
			((EditText) register.findViewById(R.id.nickname_input)).setText(phone.substring(7));
			register.findViewById(R.id.check_register).performClick();
			Activity add = until(RegisterAddActivity.class);
			((ViewGroup) add.getActionBar().getCustomView()).getChildAt(0).performClick();
			until(ModifyThumbActivity.class).findViewById(R.id.text_thumb_register).performClick();
		}
		HomeActivity home = (HomeActivity) await(HomeActivity.class);
		idleUntil(() -> home.isBridgeNonnull() && shown(home));
		onScreen.accept(home);
		return home;
	}

	/** Whether the home screen shows the map and the group's member list. */
	private static boolean shown(HomeActivity home) {
		ViewGroup map = (ViewGroup) home.findViewById(R.id.map_container);
		ListView members = (ListView) home.findViewById(R.id.list_view);
		return map != null && map.getChildCount() > 0 && members != null && members.getAdapter() != null
				&& members.getAdapter().getCount() > 0;
	}

	/** Waits until a screen of this type is on top, tells onScreen, and returns it. */
	public <T extends Activity> T until(Class<T> type) {
		T screen = await(type);
		onScreen.accept(screen);
		return screen;
	}

	private <T extends Activity> T await(Class<T> type) {
		idleUntil(() -> type.isInstance(top()));
		return type.cast(top());
	}

	/** The screen on top, or null when none is open. */
	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** Waits for an AlertDialog to show and returns it. */
	public AlertDialog dialog() {
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Runs the app, the main looper's clock keeping pace with real time, until done holds: starts
	 * the services it asks for, opens the screens it starts and closes those it finishes.
	 */
	public void idleUntil(BooleanSupplier done) {
		try {
			ServiceHost.idleUntil(() -> {
				step();
				return done.getAsBoolean();
			}, TIMEOUT);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", on " + top(), e);
		}
	}

	private void step() {
		try {
			services.startRequested();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		if (launcher != null) {
			// the app's two lists of starts (any screen's shadow reads them), newest last: taken
			// together, opened oldest first, each on top of the screen the user was on
			List<IntentForResult> started = new ArrayList<IntentForResult>();
			for (IntentForResult r; (r = shadowOf(launcher).getNextStartedActivityForResult()) != null;) {
				shadowOf(app).getNextStartedActivity();
				started.add(0, r);
			}
			Activity caller = top();
			for (IntentForResult r : started) {
				Activity screen = open(r.intent);
				if (screen != null && r.requestCode >= 0 && caller != null) {
					requests.put(screen, new Request(caller, r.intent));
				}
			}
		}
		settle();
	}

	/**
	 * Opens the screen the intent names on top, as its launch mode and flags say, or keeps the
	 * intent in outside when no screen of the app answers it.
	 */
	private Activity open(Intent intent) {
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
		if (info == null) {
			outside.add(intent);
			return null;
		}
		int mode = info.activityInfo.launchMode, flags = intent.getFlags();
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
			screens.forEach(c -> c.get().finish());
		}
		ActivityController<? extends Activity> old = null;
		for (ActivityController<? extends Activity> c : screens) {
			if (c.get().getClass().getName().equals(info.activityInfo.name) && !c.get().isFinishing()) {
				old = c;
			}
		}
		boolean singleTop = mode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		boolean single = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
		if (old != null && (single || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || singleTop && old.get() == top())) {
			for (int i = screens.indexOf(old) + 1; i < screens.size(); i++) {
				screens.get(i).get().finish();
			}
			if (single || singleTop) {
				old.newIntent(intent);
				settle();
				return old.get();
			}
			old.get().finish();
			settle();
		}
		Activity top = top();
		if (top != null && covered.add(top)) {
			screens.get(screens.size() - 1).pause().stop();
		}
		try {
			ActivityController<? extends Activity> screen = Robolectric
					.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
			screens.add(screen);
			screen.setup();
			return screen.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Destroys the screens that finished, hands their results back, and brings the top one to the front. */
	private void settle() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity screen = screens.get(i).get();
			if (screen.isFinishing()) {
				screens.remove(i).close();
				covered.remove(screen);
				Request request = requests.remove(screen);
				if (request != null && !request.caller.isFinishing()) {
					shadowOf(request.caller).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
				}
			}
		}
		Activity top = top();
		if (top != null && covered.remove(top)) {
			screens.get(screens.size() - 1).restart().resume();
		}
	}

	/** Saves the screen as target/screens/NAME.png and returns the file. */
	public File screenshot(Activity screen, String name) throws IOException {
		View decor = screen.getWindow().getDecorView();
		idleUntil(() -> !decor.isLayoutRequested());
		// animations start on the first frame drawn and end on a frame after their time; a second
		// later, the frame after that is what a person sees
		draw(decor);
		long end = SystemClock.uptimeMillis() + 1000;
		idleUntil(() -> SystemClock.uptimeMillis() > end && !decor.isLayoutRequested());
		draw(decor);
		Bitmap bitmap = draw(decor);
		File file = new File("target/screens", name + ".png");
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static Bitmap draw(View decor) {
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// the frame time that ViewRootImpl sets before it draws, and animations run on
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		decor.draw(new Canvas(bitmap));
		return bitmap;
	}

	private record Request(Activity caller, Intent intent) {
	}
}
