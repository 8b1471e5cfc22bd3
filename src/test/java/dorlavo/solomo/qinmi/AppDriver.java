package dorlavo.solomo.qinmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.ISms;

import dorlavo.im.Donsonim.Cmd;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.LoginActivity;
import dorlavo.solomo.qinmi.account.ModifyThumbActivity;
import dorlavo.solomo.qinmi.account.RegisterAddActivity;
import dorlavo.solomo.qinmi.account.RegisterPwdActivity;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.bbs.ui.BbsAudioPlay;
import dorlavo.solomo.qinmi.bbs.ui.RecordVoiceHelper;
import dorlavo.solomo.qinmi.chat.ChatVoicePlay;
import dorlavo.solomo.qinmi.chat.ChatVoiceRecord;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.main.MyOfflineMapDownloadListener;
import dorlavo.solomo.qinmi.share.SocialShare;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.network.SocketCallback;
import dorlavo.solomo.qinmi.network.Socketable;
import dorlavo.solomo.qinmi.service.CommunicationService;
import dorlavo.solomo.qinmi.service.IBridgeService;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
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
	public static final long TIMEOUT = 45000;
	/** The password home() registers its accounts with. */
	public static final String PASSWORD = "secret1";
	/** What Helper.CheckIsInChina reads: mainland China, so the AMap path and phone registration. */
	private static final String ZONE = "Asia/Shanghai";
	/** The last phone number handed out, kept JVM-wide since each Robolectric sandbox has its own statics. */
	private static final String PHONES = "qinmi.driver.phones";

	/** The replacement server the app talks to, for a test to read or set records; null for one given from outside. */
	public QinmiServer server;

	/** Intents the app started that none of its screens answers (browser, SMS, camera), in order. */
	public final List<Intent> outside = new ArrayList<Intent>();
	/** Told of each screen the driver reaches, before it acts there; the start prints and saves them. */
	public Consumer<Activity> onScreen = screen -> {
	};

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	private final Set<Activity> covered = new HashSet<Activity>();
	/** The screens started for a result, with the screen that asked and its request. */
	private final Map<Activity, Request> requests = new HashMap<Activity, Request>();
	/** The app's singletons, by class and field. */
	private static final Object[][] SINGLETONS = {{SocialShare.class, "mSocialShare"}, {ChatVoicePlay.class, "mInstance"},
			{ChatVoiceRecord.class, "mInstance"}, {BbsAudioPlay.class, "mInstance"}, {RecordVoiceHelper.class, "mInstance"},
			{MyOfflineMapDownloadListener.class, "listener"}};
	private Application app;
	private ServiceHost services;
	private Activity launcher;
	private TimeZone zone;
	private Thread.UncaughtExceptionHandler handler;
	private long fixes;

	@Override
	protected void before() throws IOException {
		zone = TimeZone.getDefault();
		handler = Thread.getDefaultUncaughtExceptionHandler();
		TimeZone.setDefault(TimeZone.getTimeZone(ZONE));
		synchronized (System.getProperties()) {
			// a server given with -Dqinmi.server is kept; else each sandbox runs its own, pointed at here
			if (System.getProperty(QinmiServer.PROPERTY) == null || Boolean.getBoolean(QinmiServer.RUNNING)) {
				server = QinmiServer.running();
			}
		}
		app = RuntimeEnvironment.getApplication();
		services = new ServiceHost();
		registerReceivers();
		// the phone's SMS service, which Robolectric's service manager lacks; ShadowSmsManager records what is sent
		ISms none = ReflectionHelpers.createNullProxy(ISms.class);
		Binder binder = new Binder();
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getName().equals("asBinder") ? binder : method.invoke(none, args)));
	}

	/** The receivers the manifest declares get the broadcasts their filters match, as the host delivers them. */
	private void registerReceivers() {
		try {
			for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
				for (IntentFilter filter : shadowOf(app.getPackageManager()).getIntentFiltersForReceiver(new ComponentName(app, info.name))) {
					app.registerReceiver((BroadcastReceiver) ReflectionHelpers.callConstructor(Class.forName(info.name)), filter);
				}
			}
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	protected void after() {
		// what the app posted for its screens runs while they are still open
		ended(() -> shadowOf(Looper.getMainLooper()).idle());
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> screen = screens.get(i);
			ended(screen::close);
		}
		ended(services::destroy);
		// WelcomeActivity makes its EmergencyHandler the process's; the process ends with the test
		Thread.setDefaultUncaughtExceptionHandler(handler);
		// and so do the app's singletons, which would otherwise call back into closed screens
		for (Object[] single : SINGLETONS) {
			ReflectionHelpers.setStaticField((Class<?>) single[0], (String) single[1], null);
		}
		TimeZone.setDefault(zone);
	}

	/**
	 * Runs a step of the teardown. The test has ended by then: what the app still had under way when
	 * the user left is printed, not held against the test, and the rest of the teardown goes on.
	 */
	private static void ended(Runnable step) {
		try {
			step.run();
		} catch (RuntimeException e) {
			System.err.println("after the test: " + e);
		}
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

	/**
	 * Another member's phone: logs the account in through the app's own network classes, keeps
	 * the notices the server pushes to it, and sends what post() is given as that phone.
	 */
	public static final class Member {
		public final IAccount account = new IAccount();
		public final List<Imsg> notices = new CopyOnWriteArrayList<Imsg>();
		/** The chats the server delivered to it, each the msgarray the app parses. */
		public final List<JSONArray> chats = new CopyOnWriteArrayList<JSONArray>();
		private final Socketable socket;
		/** Whether it is logged in and its connection is taking requests. */
		public volatile boolean ready;

		public Member(String phone, String password) {
			socket = Socketable.Creator.newWorkspace((SocketCallback) Proxy.newProxyInstance(SocketCallback.class.getClassLoader(),
					new Class<?>[] { SocketCallback.class }, (proxy, method, args) -> {
						switch (method.getName()) {
							case "getContext":
								return RuntimeEnvironment.getApplication();
							case "getAccount":
								return account;
							case "isRunOnForground":
								return true;
							case "dispatchRunnable":
								((Runnable) args[0]).run();
								return null;
							case "onLogined":
								account.onUserLogined((Long) args[1], MsgBody.ACCOUNT_PHONE, phone, "", 0, password);
								return null;
							case "onUserInfoLoaded":
								ready = true;
								return null;
							case "pushmsg":
								notices.add((Imsg) args[0]);
								return null;
							case "onRecvChatMessagesLoad":
								if (args[5] != null) {
									chats.add((JSONArray) args[5]);
								}
								return null;
							default:
								return method.getReturnType() == boolean.class ? false : null;
						}
					}));
			socket.verify(new MsgBody(MsgBody.ACCOUNT_PHONE, phone, password));
		}

		public String uid() {
			return String.valueOf(account.getUid());
		}

		public void post(MsgBody body) {
			socket.post(body);
		}
	}

	/**
	 * Logs in the member registered under phone (registerMember) and brings it into home's group:
	 * the member invites the host, who accepts in the app's dialog. Returns it once Home lists it.
	 */
	public Member join(HomeActivity home, String phone) {
		Member m = new Member(phone, PASSWORD);
		idleUntil(() -> m.ready);
		m.post(new MsgBody(Cmd.CMD_AddFriend, m.uid(), MsgBody.ACCOUNT_PHONE, new String[] { home.getHostUser().getPhone() }));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = (ListView) home.findViewById(R.id.list_view);
		idleUntil(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (String.valueOf(((User) list.getAdapter().getItem(i)).getUid()).equals(m.uid())) {
					return true;
				}
			}
			return false;
		});
		return m;
	}

	/**
	 * The phone's network position provider reports a fix taken at time (ms); fixes come two
	 * minutes apart on the elapsed-time clock, so each passes the app's minimum interval.
	 */
	public void locate(double lat, double lng, long time) {
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(time);
		l.setElapsedRealtimeNanos(++fixes * 120_000_000_000L);
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
	}

	/**
	 * Opens the app from its launcher entry in the manifest and returns the first screen; a fresh
	 * install's intro pages are swiped through to the last, which has Login and Register.
	 */
	public Activity launch() {
		launcher = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		ViewPager pages = (ViewPager) launcher.findViewById(R.id.viewpager);
		for (int i = 1; pages.isShown() && i < pages.getAdapter().getCount(); i++) {
			swipe(pages);
		}
		onScreen.accept(launcher);
		return launcher;
	}

	/** A finger drawn across the view from right to left; returns once the view has settled. */
	public void swipe(View view) {
		long t = SystemClock.uptimeMillis(), end = t + 1000;
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] xs = { 0.8f, 0.6f, 0.2f, 0.2f };
		for (int i = 0; i < actions.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, actions[i], view.getWidth() * xs[i], view.getHeight() / 2, 0));
		}
		idleUntil(() -> SystemClock.uptimeMillis() > end);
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
			RegisterAddActivity add = until(RegisterAddActivity.class);
			// a person reads the screen while the new account logs in
			idleUntil(add::isAccountLogined);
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

	/** The app's service of that type as the host runs it; created now if the app has not asked for it. */
	public <T extends Service> T service(Class<T> type) {
		return services.bind(type);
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

	/** Taps the shown view under root (a screen's or a dialog's window) whose text is exactly text. */
	public static void press(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && text.contentEquals(((android.widget.TextView) v).getText())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no view shows " + text);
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
		// the app's task as ActivityManager reports it to the app
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top == null ? null : top.getComponentName();
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(List.of(task));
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
