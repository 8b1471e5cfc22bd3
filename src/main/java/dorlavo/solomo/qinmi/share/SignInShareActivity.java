/*
 * Sign-in sharing screen: a map around the host's location, the date, the user's nickname and one
 * of three character images with a matching editable caption, shared as a snapshot of the whole
 * content layout. onCreate builds the MapView (centred at zoom 17 when the application already has
 * a location), picks a random image and wires the touch handler. onBridgeCreated recentres on the
 * host user if no location was known and requests a map screenshot 3 s later, which
 * onMapScreenShot puts into an ImageView. Each share handler waits until about 4 s after
 * onBridgeCreated if no screenshot has arrived yet, then captures the layout. A completion code of
 * 200 awards the sign-in-share integral task.
 */
package dorlavo.solomo.qinmi.share;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.Date;
import java.util.Random;

public class SignInShareActivity extends CompatActivity implements View.OnTouchListener, AMap.OnMapScreenShotListener {

	private RelativeLayout mShareRelativeLayout;
	private LinearLayout mMapLayout;
	private MapView mMapView;
	private ImageView mShareImageView;
	private TextView mDateTextView;
	private TextView mNicknameTextView;
	private EditText mEditText;
	private ImageView mManImageView;

	/**
	 * Both flags start false. hasLocated is set in onCreate, hasShot when the screenshot arrives,
	 * and neither is reset.
	 */
	private boolean hasLocated = false;
	private boolean hasShot = false;

	/**
	 * Index i here pairs with entry i of R.array.sigin_share_string. The array needs at least
	 * three entries.
	 */
	private int[] mManImageResources = new int[]{R.drawable.sigin_share_man1, R.drawable.sigin_share_man2, R.drawable.sigin_share_man3};

	private int mManImageIndex = 0;

	private SocialShare mSocialShare;
	private int clickCount = 0;
	private long clickTime = 0;
	/**
	 * Set in onCreate. onTouch uses it to turn dp bounds into pixels.
	 */
	private float density = 0;

	@Override
	protected int getLayoutId() {
		return R.layout.sign_in_share;
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		if (!hasLocated) {
			// Target, zoom 17, tilt 0, bearing 0, animated over 500 ms. This runs only when
			// onCreate found no application location.
			mMapView.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(getHostUser().toLatlng(), 17, 0, 0)), 500, null);
		}
		// Starting point for getDelayTime. Until this runs, initTime is 0 and the computed delay
		// is a large negative number.
		initTime = System.currentTimeMillis();
		runOnUiThreadAtDelayed(new Runnable() {

			@Override
			public void run() {
				// The result arrives in onMapScreenShot on this activity.
				mMapView.getMap().getMapScreenShot(SignInShareActivity.this);
			}
		}, 3000);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		density = getResources().getDisplayMetrics().density;
		mShareRelativeLayout = (RelativeLayout) findViewById(R.id.share_content_layout);
		mMapLayout = (LinearLayout) findViewById(R.id.share_map_layout);
		AMapOptions aMapOptions = new AMapOptions();
		Location location = ((QinmiApplication) getApplication()).getHostLocation();
		if (location != null) {
			hasLocated = true;
			LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
			aMapOptions.camera(new CameraPosition(latLng, 17, 0, 0));
		}

		// The MapView is created in code so the camera options are applied at construction. AMap's
		// MapView requires the onCreate, onResume, onPause and onDestroy calls forwarded below.
		mMapView = new MapView(this, aMapOptions);
		mMapView.onCreate(savedInstanceState);
		mMapView.getMap().getUiSettings().setZoomControlsEnabled(false);

		mMapLayout.addView(mMapView);

		mSocialShare = SocialShare.getInstance(this);
		mShareImageView = (ImageView) findViewById(R.id.sign_in_share_image);
		mDateTextView = (TextView) findViewById(R.id.share_date);
		mNicknameTextView = (TextView) findViewById(R.id.share_nickname);
		mDateTextView.setText(Helper.getDate(new Date()));
		mEditText = (EditText) findViewById(R.id.share_edittext);

		User user = ((QinmiApplication) getApplication()).getHostUser(this);
		mNicknameTextView.setText(user.getNickname());

		mManImageView = (ImageView) findViewById(R.id.share_image_man);
		// nextInt(3) yields 0 to 2, matching the three image resources.
		mManImageIndex = new Random().nextInt(3);

		mManImageView.setImageResource(mManImageResources[mManImageIndex]);

		mEditText.setText(getResources().getStringArray(R.array.sigin_share_string)[mManImageIndex]);
		mEditText.setSelection(mEditText.getText().length());

		mManImageView.setOnTouchListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		// Turns the cursor back on, since getShareBitmap hides it before every capture.
		mEditText.setCursorVisible(true);
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	/*
	 * 生成要分享的bitmap
	 */
	private Bitmap getShareBitmap() {
		// Hides the cursor so it does not appear in the snapshot. The drawing cache then covers
		// the map image, date, nickname, character and caption.
		mEditText.setCursorVisible(false);
		mShareRelativeLayout.buildDrawingCache();

		return mShareRelativeLayout.getDrawingCache();
	}

	private long getDelayTime() {
		long delay = 0;
		if (!hasShot) {
			// For example, a click 1500 ms after onBridgeCreated with no screenshot yet gives 2500
			// ms, one second after the 3 s screenshot request. Once hasShot is true the delay is
			// 0.
			delay = 4000 - (System.currentTimeMillis() - initTime);
		}
		mLog.d("delay:" + delay);
		return delay;
	}

	public void onShareToWeixin(View view) {
		mLog.d("onShareToWeixin");
		MobclickAgent.onEvent(this, "AC100201");
		runOnUiThreadAtDelayed(new Runnable() {
			@Override
			public void run() {
				mSocialShare.shareToWeixin(getShareBitmap(), "http://www.share-site.example", "qinmi", "");
			}
		}, getDelayTime());
	}

	public void onShareToCircle(View view) {
		MobclickAgent.onEvent(this, "AC100202");
		runOnUiThreadAtDelayed(new Runnable() {
			@Override
			public void run() {
				mSocialShare.shareToCircle(getShareBitmap(), "http://www.share-site.example", "");
			}
		}, getDelayTime());

	}

	public void onShareToSina(View view) {
		MobclickAgent.onEvent(this, "AC100203");
		runOnUiThreadAtDelayed(new Runnable() {
			@Override
			public void run() {
				mSocialShare.shareToSina(getShareBitmap(), "", "", "");
			}
		}, getDelayTime());

	}

	public void onShareToQQ(View view) {
		MobclickAgent.onEvent(this, "AC100204");
		runOnUiThreadAtDelayed(new Runnable() {
			@Override
			public void run() {
				mSocialShare.shareToQQ(getShareBitmap(), "", "", "");
			}
		}, getDelayTime());
	}

	@Override
	public void onShareCompleteListener(int eCode) {
		super.onShareCompleteListener(eCode);
		// Only code 200 awards points. Other codes are handled only by the superclass.
		if (eCode == 200) {
			mLog.d("onShareCompleteListener");
			performAddUserIntegral(UserIntegralInfo.USER_TASK_TYPE.TASK_SIGN_IN_SHARE.ordinal());
		}
	}

	@Override
	public void onMapScreenShot(Bitmap bitmap) {
		mLog.d("onMapScreenShot");
		hasShot = true;
		mShareImageView.setImageBitmap(bitmap);
	}

	/**
	 * Cycles 0, 1, 2, 0 and replaces the caption, discarding any text the user typed.
	 */
	private void changeManImage() {
		MobclickAgent.onEvent(this, "AC100205");
		if (mManImageIndex == mManImageResources.length - 1) {
			mManImageIndex = 0;
		} else {
			mManImageIndex++;
		}
		mManImageView.setImageResource(mManImageResources[mManImageIndex]);
		mEditText.setText(getResources().getStringArray(R.array.sigin_share_string)[mManImageIndex]);
		mEditText.setSelection(mEditText.getText().length());
	}

	private long initTime = 0;

	@SuppressLint({ "ClickableViewAccessibility", "DrawAllocation" })
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		mLog.d("on touch:" + motionEvent.getAction() + "X:" + motionEvent.getX() + " y:" + motionEvent.getY());
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			// Hit box in dp relative to the image view: x from 80 to 250 and y from 150 to 310. At
			// density 2 that is x from 160 to 500 px.
			if (motionEvent.getX() > 80 * density && motionEvent.getX() < 250 * density && motionEvent.getY() > 150 * density
					&& motionEvent.getY() < 310 * density) {
				changeManImage();
			}
		}
		// Returning false leaves the event unconsumed. Only ACTION_DOWN is checked, so one press
		// changes the image once.
		return false;
	}

}
