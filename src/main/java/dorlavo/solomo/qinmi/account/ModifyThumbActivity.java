/*
 * Lets a user choose a new avatar from the camera or albums, and decides where to go when the
 * screen closes. onCreate reads the uid, the hardware flag and whether the start came from
 * registration. On a fresh start it deletes the file returned by check. Picture results pass
 * through onActivityResult into processThumbFromAlbums, and updateThumb then closes the screen.
 * finish opens HomeActivity after registration or returns RESULT_OK, and does neither with the
 * hardware flag.
 */
package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

import java.io.File;

public final class ModifyThumbActivity extends CompatActivity  {

	private Button mUploadButton;
	private ImageView mUserThumbView;
	private long uid;
	/**
	 * Set from the "hardware" extra; when true, finish sets no result and opens nothing.
	 */
	private boolean isComeHereByHardware = false;
	private boolean isFromRegister = false;
	@Override
	protected int getLayoutId() {
		return R.layout.account_modify_thumb;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.e("onCreate");
		bindService();
		Intent startIntent = getIntent();
		// A missing uid extra gives -1, and any negative uid shows a toast and closes at once.
		// isFromRegister is still false then, so finish takes the non-registration branch.
		uid = startIntent.getLongExtra("uid", -1);
		isComeHereByHardware = startIntent.getBooleanExtra("hardware", false);
		if (uid < 0) {
			this.syncShowToast(R.string.msg_uid_unexist);
			finish();
		} else {
			File file = check(uid);
			// The file is deleted only when savedInstanceState is null, so a recreated activity
			// keeps it.
			if (savedInstanceState == null && file.exists()) {
				file.delete();
			}else{
				mLog.e("onCreate icon.exists() no");
			}
			mUserThumbView = (ImageView) findViewById(R.id.thumb_src);
			mUploadButton = (Button) findViewById(R.id.upload_button);

			// 1 marks a start from the registration flow
			isFromRegister = startIntent.getIntExtra("modifythumb", 0) == 1;
			if (isFromRegister) {
				mLog.e("onCreate ENVENT_FROM_REGISTER");
				// Registration starts show the default thumbnail made round with the mesh overlay
				// and scaled by screen density. They also enable a skip link that logs an
				// analytics event and finishes.
				Bitmap src = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.thumb_icon);
				Bitmap mesh = BitmapFactory.decodeResource(this.getResources(),
						R.drawable.modify_thumb_mesh);
				float density = getResources().getDisplayMetrics().density;
				mUserThumbView.setImageBitmap(ThumbHelper.toRoundThumbModify(
						density, src, mesh));
				
				findViewById(R.id.text_thumb_register).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getApplicationContext(), "AC010201010102");
						finish();
					}
				});
			}
			mUploadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CharSequence[] items = { ModifyThumbActivity.this
							.getString(R.string.text_from_photo),
							ModifyThumbActivity.this
									.getString(R.string.text_from_albums) };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ModifyThumbActivity.this);
					builder.setTitle(R.string.select_icon).setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Item 0 opens the camera; any other index opens the albums
									// for this uid.
									if (which == 0) {
										fromCamera();
									} else {
										fromAlbums(uid);
									}
								}
							});
					builder.create().show();
				}
			});
		}
	}

	/**
	 * Shows the same camera-or-albums chooser as the upload button's listener.
	 */
	public void onUploadThumb(View view) {
		final CharSequence[] items = {
				getString(R.string.text_from_photo),
				getString(R.string.text_from_albums) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_icon).setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							fromCamera();
						} else {
							fromAlbums(uid);
						}
					}
				});
		builder.create().show();
	}

	@Override
	public void finish() {
		if(!isComeHereByHardware){
			if(isFromRegister){
				// CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity instead of
				// stacking a new one. The welcome and add-member activities held by the
				// application are closed when present.
				Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				if(((QinmiApplication) getApplication()).getWelcomeActivity()!=null){
					((QinmiApplication) getApplication()).getWelcomeActivity().finish();
				}
				if(((QinmiApplication) getApplication()).getAddMemberActivity()!=null){
					((QinmiApplication) getApplication()).getAddMemberActivity().finish();
				}
			}else{
				mLog.e("finish setResult");
				super.setResult(RESULT_OK);
			}
		}
		
		super.finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mLog.d("onSaveInstanceState");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mLog.d("onRestoreInstanceState");
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		mLog.e("onActivityResult resultCode = " + resultCode + " requestCode = " + requestCode
				+ " uid:" + uid);
		// Results that are not RESULT_OK go straight to the superclass. The camera, albums,
		// albums_19 and crop request codes all go to processThumbFromAlbums with the uid.
		if (resultCode != RESULT_OK) {
			mLog.e("onActivityResult RESULT_OK no");
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19 || requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS
				|| requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CROP
				|| requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA) {
			processThumbFromAlbums(uid, requestCode, data);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * Runs the base update first, then finish applies the exit routing above.
	 */
	@Override
	public void updateThumb() {
		super.updateThumb();
		finish();
	}
}
