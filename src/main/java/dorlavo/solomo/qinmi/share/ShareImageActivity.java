/*
 * Full-screen viewer for the bitmap held in ShareActivity's static mShareBitmap field. onCreate
 * takes that reference and finishes at once if it is null; otherwise it shows the bitmap.
 * OnShowShareImage takes a View, which is the layout onClick handler signature, and closes the
 * screen.
 */
package dorlavo.solomo.qinmi.share;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;

public final class ShareImageActivity extends CompatActivity {
	ImageView mImgShare;
	Bitmap mShareBitmap;

	@Override
	protected int getLayoutId() {
		return R.layout.share_image;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// ShareActivity must set mShareBitmap before this activity is started, or the screen
		// closes straight away.
		mShareBitmap = ShareActivity.mShareBitmap;

		if (mShareBitmap == null) {
			finish();
		} else {
			mImgShare = (ImageView) findViewById(R.id.share_image);
			mImgShare.setImageBitmap(mShareBitmap);
		}
	}

	/**
	 * The lifecycle overrides only log through mLog and otherwise defer to CompatActivity.
	 */
	@Override
	protected void onStart() {
		mLog.v("onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mLog.v("onRestart");
	}

	@Override
	protected void onResume() {
		mLog.v("onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLog.v("onPause");
	}

	@Override
	public final void onStop() {
		super.onStop();
		mLog.v("onStop");
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		mLog.v("onDestroy");
	}

	public void OnShowShareImage(View view) {
		finish();
	}
}
