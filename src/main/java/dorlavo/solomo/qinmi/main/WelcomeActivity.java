/*
 * Launch screen that decides where the app opens. onCreate installs a process-wide crash handler,
 * starts a background service if its process is not running, schedules a daily repeating broadcast
 * and compares the installed version code with the stored one before building the view. With a
 * usable account, initView shows the splash, optionally with an ad image at most once per day,
 * then opens HomeActivity after a delay and finishes. Without an account, a newer version code
 * shows a three-page guide pager whose last page carries login and register buttons; otherwise
 * those buttons are shown directly. The pager adapter and onPageSelected both read viewList, and
 * the dot fields are set only in the guide branch, which is also the only place the page listener
 * is registered.
 */
package dorlavo.solomo.qinmi.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.IAccount;
import dorlavo.solomo.qinmi.account.LoginActivity;
import dorlavo.solomo.qinmi.account.RegisterActivity;
import dorlavo.solomo.qinmi.account.RegisterMailActivity;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.service.StickyService;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class WelcomeActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager mViewPager;
	/**
	 * Pre-inflated guide pages; the list index equals the pager position used by the adapter and
	 * onPageSelected.
	 */
	private List<ViewGroup> viewList = new ArrayList<ViewGroup>();
	private ImageView dot1, dot2, dot3;
	/**
	 * True only when the installed version code is higher than the stored one; initView uses it to
	 * choose the guide pager over the direct login screen.
	 */
	private boolean newVersion = false;
	/**
	 * Keeps the reached-last-page analytics event to one firing per activity instance.
	 */
	private boolean loginRegistFlag = false;
	private Button mLoginButton;
	private Button mRegisterButton;
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	private boolean needbindservice;
	private ImageView mImageView;

	private String mStrCurDate;
	private String mStrLastDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Installed first so that failures in the rest of start-up are logged; it applies to every
		// thread in the process that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new EmergencyHandler());
		mLog.v("onCreate");

		openServer();
		setCheckLoadingAlarm();
		Context context = getApplicationContext();
		int currentcode = Helper.getVerCode(context);
		int verCode = SharedHelper.getVersionCode(context);
		mLog.v("currentcode = " + currentcode + "   verCode = " + verCode);
		// Example: installed 12, stored 11, so 12 is saved and the guide is shown; on the next
		// launch both are 12 and the else branch runs.
		if (currentcode > verCode) {
			SharedHelper.saveVersionCode(context, currentcode);
			needbindservice = true;
			newVersion = true;
		} else {
			needbindservice = false;
		}
		// Reloads the test-mode flag from preferences, using the current mode as the default.
		Helper.setTestMode(SharedHelper.isTestService(this, Helper.isTestMode()));
		// The layout must be set before initView, which looks up its views.
		setContentView(R.layout.welcome);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The extra stays on the intent, so the event fires on every resume of an activity started
		// this way.
		if (getIntent().getBooleanExtra("start_from_push", false)) {
			MobclickAgent.onEvent(getApplicationContext(), "AP00101");
		}
	}

	private void setCheckLoadingAlarm() {
		Intent intent = new Intent("solomo.qinmi.action.update_loading");
		// FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so each
		// launch leaves one alarm instead of stacking them.
		PendingIntent mPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 201, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager m = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// First fires one second from now on the since-boot clock, then about once a day, waking
		// the device if needed.
		m.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, AlarmManager.INTERVAL_DAY, mPendingIntent);
		mLog.v("setCheckLoadingAlarm");
	}

	/**
	 * Opens LoginActivity two seconds later through a Handler on the calling thread.
	 */
	private void testAutoLogin() {
		new Handler().postDelayed(new Runnable() {

			public void run() {
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, LoginActivity.class);
				WelcomeActivity.this.startActivity(intent);
			}
		}, 2 * 1000);
	}

	/**
	 * Returns true only when the stored date differs from today or is missing, and then saves
	 * today, so a second call on the same day returns false.
	 */
	private boolean showAdvertising() {
		// Uses the default time zone, so the day boundary follows the device clock.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		mStrCurDate = formatter.format(new Date());
		mStrLastDate = SharedHelper.getAdvertisingDate(this);

		boolean flag = false;
		if (mStrLastDate == null || !mStrLastDate.equals(mStrCurDate)) {// 如果是第一次或者日期不是同一天
			SharedHelper.setAdvertisingDate(this, mStrCurDate);
			flag = true;
		}
		return flag;
	}

	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		mImageView = (ImageView) findViewById(R.id.loading_ad);

		final IAccount mAccount = new IAccount();
		mAccount.onCreate(this);
		if (mAccount.isAvailableAccount()) {
			findViewById(R.id.welcome).setVisibility(View.VISIBLE);
			// The stored expiry is in seconds and is multiplied by 1000 to compare with
			// milliseconds: an expiry of 1,700,000,000 allows the ad until 1,700,000,000,000 ms.
			final long overTime = SharedHelper.getLoadingOverTime(this);
			final String url = SharedHelper.getLoadingUrl(this);
			// Splash length in milliseconds; raised to 3000 only when the ad image decodes and is
			// shown.
			long delay = 1500;
			if (Helper.getLoadingImage() != null) {
				if (showAdvertising()) {
					mLog.v(showAdvertising() + "showAdvertising");
					if (System.currentTimeMillis() <= overTime * 1000) {
						Bitmap bitmap = BitmapFactory.decodeFile(Helper.getLoadingImage());
						if (bitmap != null) {
							mImageView.setImageBitmap(bitmap);
							mImageView.setVisibility(View.VISIBLE);
							Animation translate = AnimationUtils.loadAnimation(this, R.anim.loading_enter);
							translate.setFillAfter(true);
							mImageView.startAnimation(translate);

							delay = 3000;
							mImageView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Opening the link runs on a new thread; a null or empty URL
									// does nothing.
									new Thread(new Runnable() {
										@Override
										public void run() {
											if (url != null && !url.equals("")) {
												Uri uri = Uri.parse(url);
												Intent it = new Intent(Intent.ACTION_VIEW, uri);
												startActivity(it);
											}

										}
									}).start();
								}
							});

						}
					}
				}
			}

			// The Handler is created on the main thread, so the runnable runs on the UI thread;
			// finish removes the splash from the back stack.
			new Handler().postDelayed(new Runnable() {

				public void run() {
					fullScreen(false);
					startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
					finish();
				}
			}, delay);
		} else {
			if (newVersion) {
				((QinmiApplication) getApplication()).setWelcomeActivity(this);
				mViewPager.setVisibility(View.VISIBLE);
				LinearLayout welcomeLayout1 = (LinearLayout) getLayoutInflater().inflate(R.layout.welcome_image, null);
				LinearLayout welcomeLayout2 = (LinearLayout) getLayoutInflater().inflate(R.layout.welcome_image, null);
				FrameLayout welcomeLayout3 = (FrameLayout) getLayoutInflater().inflate(R.layout.welcome_image_button, null);
				ImageView imageView1 = (ImageView) welcomeLayout1.findViewById(R.id.welcome_image_center);
				ImageView imageView2 = (ImageView) welcomeLayout2.findViewById(R.id.welcome_image_center);
				ImageView imageView3 = (ImageView) welcomeLayout3.findViewById(R.id.welcome_image_center);

				ImageView topView1 = (ImageView) welcomeLayout1.findViewById(R.id.welcome_image_top);
				ImageView topView2 = (ImageView) welcomeLayout2.findViewById(R.id.welcome_image_top);
				ImageView topView3 = (ImageView) welcomeLayout3.findViewById(R.id.welcome_image_top);

				topView1.setImageResource(R.drawable.welcome_top1);
				topView2.setImageResource(R.drawable.welcome_top2);
				topView3.setImageResource(R.drawable.welcome_top3);

				// The bottom images are shown only when Helper.isZh reports true.
				if (Helper.isZh(this)) {
					ImageView bottomView1 = (ImageView) welcomeLayout1.findViewById(R.id.welcome_image_bottom);
					ImageView bottomView2 = (ImageView) welcomeLayout2.findViewById(R.id.welcome_image_bottom);
					ImageView bottomView3 = (ImageView) welcomeLayout3.findViewById(R.id.welcome_image_bottom);
					bottomView1.setVisibility(View.VISIBLE);
					bottomView2.setVisibility(View.VISIBLE);
					bottomView3.setVisibility(View.VISIBLE);
					bottomView1.setImageResource(R.drawable.welcome_bottom1);
					bottomView2.setImageResource(R.drawable.welcome_bottom2);
					bottomView3.setImageResource(R.drawable.welcome_bottom3);
				}

				imageView1.setImageResource(R.drawable.welcome_center1);
				imageView2.setImageResource(R.drawable.welcome_center2);
				imageView3.setImageResource(R.drawable.welcome_center3);
				findViewById(R.id.dot_layout).setVisibility(View.VISIBLE);
				dot1 = (ImageView) findViewById(R.id.welcome_dot1);
				dot2 = (ImageView) findViewById(R.id.welcome_dot2);
				dot3 = (ImageView) findViewById(R.id.welcome_dot3);
				viewList.add(welcomeLayout1);
				viewList.add(welcomeLayout2);
				viewList.add(welcomeLayout3);
				// The adapter reads viewList, so the pages must be added before it is attached.
				mViewPager.setAdapter(pagerAdapter);
				mViewPager.setCurrentItem(0);
				mViewPager.setOnPageChangeListener(WelcomeActivity.this);
				mLoginButton = (Button) welcomeLayout3.findViewById(R.id.we_login);
				mRegisterButton = (Button) welcomeLayout3.findViewById(R.id.we_register);
				mLoginButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(WelcomeActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				});
				mRegisterButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// RegisterActivity is chosen when Helper.CheckIsInChina is true,
						// RegisterMailActivity otherwise; only this guide path adds the
						// from_welcome extra.
						if (Helper.CheckIsInChina()) {
							intent.setClass(WelcomeActivity.this, RegisterActivity.class);
						} else {
							intent.setClass(WelcomeActivity.this, RegisterMailActivity.class);
						}
						intent.putExtra("from_welcome", true);
						startActivity(intent);
					}
				});
			} else {
				((QinmiApplication) getApplication()).setWelcomeActivity(this);
				// Reuses views already in the welcome layout instead of the pager.
				FrameLayout loginLayout = (FrameLayout) findViewById(R.id.welcome_login_register);
				loginLayout.setVisibility(View.VISIBLE);
				if (Helper.isZh(this)) {
					ImageView bottomImageView = (ImageView) findViewById(R.id.welcome_image_bottom);
					bottomImageView.setVisibility(View.VISIBLE);
					bottomImageView.setImageResource(R.drawable.welcome_bottom3);
				}
				mLoginButton = (Button) findViewById(R.id.we_login);
				mRegisterButton = (Button) findViewById(R.id.we_register);
				mLoginButton.setVisibility(View.VISIBLE);
				mRegisterButton.setVisibility(View.VISIBLE);
				mLoginButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Leaves full-screen mode and records the click before opening the next
						// screen.
						fullScreen(false);
						MobclickAgent.onEvent(getApplicationContext(), "AC0101");
						Intent intent = new Intent();
						intent.setClass(WelcomeActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				});
				mRegisterButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fullScreen(false);
						MobclickAgent.onEvent(getApplicationContext(), "AC0102");
						Intent intent = new Intent();
						if (Helper.CheckIsInChina()) {
							intent.setClass(WelcomeActivity.this, RegisterActivity.class);
						} else {
							intent.setClass(WelcomeActivity.this, RegisterMailActivity.class);
						}
						startActivity(intent);
					}
				});

			}
		}
	}

	/**
	 * Each page is the pre-inflated view at the same index. instantiateItem adds it to the
	 * container and returns the view itself as the key, so isViewFromObject is an identity check,
	 * and destroyItem removes it so it can be added again when revisited.
	 */
	private PagerAdapter pagerAdapter = new PagerAdapter() {
		public void destroyItem(ViewGroup view, int position, Object obj) {
			view.removeView(viewList.get(position));

		}

		public Object instantiateItem(ViewGroup view, int position) {
			view.addView(viewList.get(position), 0);
			return viewList.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void openServer() {
		mLog.v("openServer");
		// Checks for the service's process by name and starts StickyService, tagged with the
		// start-source extra, only when that process is not found.
		if (!AppUtils.isServiceRunning(this, "dorlavo.solomo.qinmi:location")) {
			mLog.v("openServer dorlavo.solomo.qinmi:location isServiceRunning no");
			Intent service = new Intent(getApplicationContext(), StickyService.class);
			service.putExtra("startby", CommonConstants.START_BY_WECOME);
			startService(service);
		} else {
			mLog.v("openServer dorlavo.solomo.qinmi:location isServiceRunning");
		}
	}

	/**
	 * Package-private, so other classes in this package can reveal the third_logo view.
	 */
	void showThirdLogo() {
		ImageView imageView = (ImageView) findViewById(R.id.third_logo);
		imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// The last-page test comes before the position-1 test. With three pages: position 2
		// selects the third dot and fires the event once, position 1 the second dot, and position
		// 0 the first.
		if (arg0 == viewList.size() - 1) {
			if (!loginRegistFlag) {
				MobclickAgent.onEvent(getApplicationContext(), "AC01");
				loginRegistFlag = true;
			}
			dot1.setImageResource(R.drawable.dot);
			dot2.setImageResource(R.drawable.dot);
			dot3.setImageResource(R.drawable.dot_select);
		} else if (arg0 == 1) {
			dot1.setImageResource(R.drawable.dot);
			dot2.setImageResource(R.drawable.dot_select);
			dot3.setImageResource(R.drawable.dot);

		} else {
			dot1.setImageResource(R.drawable.dot_select);
			dot2.setImageResource(R.drawable.dot);
			dot3.setImageResource(R.drawable.dot);
		}
	}

	/**
	 * Turns the stack trace into text, saves it through Helper and then kills this process instead
	 * of passing the error on.
	 */
	static final class EmergencyHandler implements Thread.UncaughtExceptionHandler {

		public void uncaughtException(Thread thread, final Throwable ex) {
			StringWriter writer = new StringWriter();
			ex.printStackTrace(new PrintWriter(writer));
			Helper.saveForExceptionLog(writer.toString());
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * True adds FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS to the window; false clears both. The
	 * splash and login paths call it with false before leaving.
	 */
	protected void fullScreen(boolean enable) {
		if (enable) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attr);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
}
