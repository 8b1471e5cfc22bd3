/*
 * Shows the user's point total and a daily sign-in button, then replaces the button with a share
 * button once sign-in is done. onCreate fills the count from the application's cached
 * UserIntegralInfo when it belongs to the "uid" extra. onBridgeCreated then asks the service for
 * fresh points, and SignInBridgeCallback applies each reply on the UI thread. Tapping sign-in
 * sends an add-points request, and a success or duplicate reply marks the cached info as signed in
 * and plays startAnimation. The callbacks, the animation and showShareView all read and write the
 * shared userIntegralInfo field.
 */
package dorlavo.solomo.qinmi.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.service.SimpleBridgeCallback;
import dorlavo.solomo.qinmi.share.SignInShareActivity;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.view.ScrollLinearLayout;

public class SignInActivity extends CompatActivity {

	private Logcat mLog = new Logcat(getClass().getSimpleName());
	private TextView mIntegralTextView;
	private LinearLayout mSignInButton;
	private LinearLayout mShareButton;
	private ScrollLinearLayout mMainLayout;
	private ScrollLinearLayout mMainLayout1;
	private ImageView mGoldImageView;

	private float density;
	private TextView mIntegralAddView;
	/**
	 * Set on the first startAnimation call, so the sign-in sequence plays at most once per
	 * activity instance even if several add-points replies arrive.
	 */
	private boolean hasAnim = false;
	private boolean hasInitView = false;
	private UserIntegralInfo userIntegralInfo;
	/**
	 * True from onStop until the next onResume; onGetUserIntegrals drops any points reply that
	 * arrives in that window.
	 */
	private boolean isOnStop = false;

	@Override
	protected int getLayoutId() {
		return R.layout.user_sign_in;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new SignInBridgeCallback();
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		// The points request is only sent once the bridge exists; its reply comes back through
		// onGetUserIntegrals.
		performGetUserIntegral();
	}

	@Override
	protected View getCustomView() {
		TextView btn = (TextView) getLayoutInflater().inflate(R.layout.top_bar_image_single, null);
		btn.setText(R.string.check_integrals);
		return btn;
	}

	@Override
	public void onTopBtnClick(View view) {
		super.onTopBtnClick(view);
		Intent intent = new Intent();
		intent.setClass(this, ActivityActivity.class);
		intent.putExtra("startby", "sign_in");
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		density = getResources().getDisplayMetrics().density;
		mIntegralTextView = (TextView) findViewById(R.id.integral_count);
		mSignInButton = (LinearLayout) findViewById(R.id.sign_in_button);
		mSignInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SignInActivity.this, "AC1001");
				// 签到
				performAddUserIntegral(UserIntegralInfo.USER_TASK_TYPE.TASK_SIGN_IN.ordinal());
				// The dialog is hidden in rsp as soon as a CMD_AddUserIntegral reply arrives,
				// whatever its code.
				showWaitingDialog(true, R.string.msg_loading);
			}
		});
		mMainLayout = (ScrollLinearLayout) findViewById(R.id.sign_in_layout);
		mMainLayout1 = (ScrollLinearLayout) findViewById(R.id.sign_in_layout1);
		mGoldImageView = (ImageView) findViewById(R.id.gold_imageview);
		mIntegralAddView = (TextView) findViewById(R.id.integral_add_5);
		// 炫耀一下
		mShareButton = (LinearLayout) findViewById(R.id.sign_in_share_button);
		mShareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(SignInActivity.this, "AC1002");
				Intent intent = new Intent();
				intent.setClass(SignInActivity.this, SignInShareActivity.class);
				startActivity(intent);
			}
		});

		// A missing extra gives 0, and the cached info is used only when its uid matches, so
		// another account's cached points are never shown here.
		long uid = getIntent().getLongExtra("uid", 0);
		userIntegralInfo = ((QinmiApplication) getApplication()).getUserIntegralInfo();
		if (userIntegralInfo != null && uid == userIntegralInfo.getUid()) {
			mIntegralTextView.setText(String.valueOf(userIntegralInfo.getIntegral()));
			if (userIntegralInfo.hasSignIn()) {
				// Already signed in, so the share layout is shown at once without the animation.
				showShareView();
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		isOnStop = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnStop = false;
	}

	/**
	 * Sets the layout directly to the state startAnimation ends in. Callers reach it only after
	 * userIntegralInfo has been checked or assigned as non-null.
	 */
	private void showShareView() {
		hasInitView = true;
		// INVISIBLE keeps the button's space in the layout, unlike the GONE used at the end of the
		// animation.
		mSignInButton.setVisibility(View.INVISIBLE);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Margins are given in dp and converted to pixels: at density 2.0 the top bag gets 120 px
		// and the bottom bag gets 158 px.
		lp.setMargins(0, (int) (60 * density), 0, 0);
		findViewById(R.id.money_bag_img_top).setLayoutParams(lp);
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(0, (int) (79 * density), 0, 0);
		findViewById(R.id.money_bag_img_bottom).setLayoutParams(lp1);
		mShareButton.setVisibility(View.VISIBLE);
		mIntegralTextView.setText(String.valueOf(userIntegralInfo.getIntegral()));
	}

	private void startAnimation() {
		mLog.d("startAnimation");
		if (hasAnim) {
			return;
		}
		hasAnim = true;
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.sign_in_dismiss);
		// Fill-after holds the faded-out frame until onAnimationEnd clears the animation and
		// removes the view.
		animation.setFillAfter(true);
		mSignInButton.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mSignInButton.clearAnimation();
						mSignInButton.setVisibility(View.GONE);
						// Both layouts scroll together by 100 dp over 800 ms, which is 300 px at
						// density 3.0.
						mMainLayout.smoothScrollBy(0, (int) (100 * density), 800);
						mMainLayout1.smoothScrollBy(0, (int) (100 * density), 800);
						mGoldImageView.setVisibility(View.VISIBLE);
						// The gold image drops 70 dp in 800 ms and stays there because fill-after
						// is set.
						TranslateAnimation goldTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE,
								0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
								70 * density);
						goldTranslateAnimation.setDuration(800);
						goldTranslateAnimation.setFillAfter(true);
						mGoldImageView.startAnimation(goldTranslateAnimation);

						// The share button starts 220 dp below its place and bounces up. The 1300
						// ms offset lets the scroll and the gold drop finish first.
						TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0,
								Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 220 * density,
								Animation.ABSOLUTE, 0);
						animation.setDuration(800);
						animation.setStartOffset(1300);
						animation.setAnimationListener(new Animation.AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								// Visibility is set when the delayed animation actually starts, so
								// the button does not appear at its final spot during the offset.
								mShareButton.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {

							}
						});
						animation.setInterpolator(new BounceInterpolator());
						animation.setFillAfter(true);
						mShareButton.startAnimation(animation);
						Animation scaleAnimation = AnimationUtils.loadAnimation(SignInActivity.this,
								R.anim.sign_in_integral_add);
						mIntegralAddView.startAnimation(scaleAnimation);

						// The 1300 ms delay matches the share button's offset, so the new total
						// appears after the plus-points animation.
						runOnUiThreadAtDelayed(new Runnable() {

							@Override
							public void run() {
								if (userIntegralInfo != null) {
									mIntegralTextView.setText(String.valueOf(userIntegralInfo.getIntegral()));
								}
							}
						}, 1300);
					}
				});

			}
		});

	}

	private class SignInBridgeCallback extends SimpleBridgeCallback {
		@Override
		public void rsp(int cmd, final int code) throws RemoteException {
			mLog.d("rsp " + cmd + " code:" + code);
			// Only add-points replies are handled; replies to other commands are only logged.
			if (cmd == Donsonim.Cmd.CMD_AddUserIntegral.getNumber()) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideWaitingDialog();
						// The duplicate-add code is treated as success, so a user who has already
						// signed in still sees the animation. The hasSignIn check stops the local
						// task value from being added twice.
						if (code == 200 || code == CommonConstants.SERVICE_ERROR_DULICATE_ADD_INTEGRAL) {
							if (userIntegralInfo != null && !userIntegralInfo.hasSignIn()) {
								userIntegralInfo.addTaskValue(UserIntegralInfo.USER_TASK_TYPE.TASK_SIGN_IN);
								QinmiApplication app = (QinmiApplication) getApplication();
								// Storing the updated info in the application lets a reopened
								// screen start in the signed-in state.
								app.setUserIntegralInfo(userIntegralInfo);
							}
							startAnimation();
						}
					}
				});
			}
		}

		@Override
		public void onGetUserIntegrals(final UserIntegralInfo integralInfo) throws RemoteException {
			super.onGetUserIntegrals(integralInfo);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The reply is ignored while the activity is stopped.
					if (!isOnStop) {
						userIntegralInfo = integralInfo;
						QinmiApplication app = (QinmiApplication) getApplication();
						app.setUserIntegralInfo(integralInfo);
						mLog.d("onGetUserIntegrals:" + integralInfo.getIntegral());
						mIntegralTextView.setText(String.valueOf(userIntegralInfo.getIntegral()));
						// The isShown check avoids rebuilding the share layout when the button is
						// already displayed, for example after the animation has played.
						if (integralInfo.hasSignIn() && !mShareButton.isShown()) {
							showShareView();
						}
					}
				}
			});
		}
	}
}
