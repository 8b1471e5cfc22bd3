/*
 * Builds and sends a Weibo invitation post for the friend named in the "sharefriend" extra.
 * onCreate reads the extra and views; onBridgeCreated then composes the share image from two
 * drawables and the host user's avatar and fills the text with "@" plus the name, a template
 * string, and the user's phone or mail depending on account type. The image lives in the static
 * mShareBitmap, which InviteWeiboShareImageActivity reads for its full-screen preview, and is
 * recycled in onDestroy. Sending passes the edited text and image to SocialShare, and activity
 * results are forwarded to it.
 */
package dorlavo.solomo.qinmi.account;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.share.SocialShare;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class InviteWeiboShareActivity extends CompatActivity {

	boolean mIsFullScreen;
	boolean mIsCityChange;
	boolean mIsNewCity;

	LinearLayout.LayoutParams mLayoutParams;
	
	User mHostUser;
	
	String mStrFriend;
	
	//输入分享内容的edittext
	EditText mEdtShareContent;
	TextView mTxtShareTo;
	/**
	 * Static so the preview activity can read it directly instead of receiving it through an
	 * Intent; shared by every instance of this screen.
	 */
	public static Bitmap mShareBitmap;
	
	static ImageView mImgShare;
	
	/**
	 * Set in onBridgeCreated before ProcessShareImage reads it to load the avatar.
	 */
	static long mUid;
	
	private SocialShare mSocialShare;
	
	@Override
	protected int getLayoutId() {
		return R.layout.invite_weibo_share;
	}
	
	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.invite_top_bar, null);
	}

	@Override
	protected void onBridgeCreated() {
		mLog.v("onBridgeCreated");
		mHostUser = getHostUser();
		if (mHostUser== null) {
			mLog.v("onBridgeCreated mHostUser = null");
			// Without a host user there is nothing to sign the invite with, so the screen closes.
			finish();
		} else {
			mUid = mHostUser.getUid();
			ProcessShareImage();
			// For a friend named A this is "@A" followed by the template; phone accounts then get
			// the phone number, mail accounts the address, and other types nothing more.
			String strShare = "@"+mStrFriend + getString(R.string.friend_invite_share_content);
			if (GetAccountType() == MsgBody.ACCOUNT_PHONE) {
				strShare += mHostUser.getPhone();
			} else if (GetAccountType() == MsgBody.ACCOUNT_MAIL) {
				strShare += mHostUser.getMail();
			}
			mEdtShareContent.setText(strShare);
			mIsFullScreen = false;
		}
	}
	
	private void ProcessShareImage(){
		Resources res  = getResources();
		Bitmap background = BitmapFactory.decodeResource(res, R.drawable.friend_invite_1);
		
		Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.friend_invite_2);		
		
		//获取我自己的头像
		Bitmap avatar = Helper.readShareImage(mUid);
		// A missing avatar is only logged; the composite is still built with a null avatar.
		if (avatar == null) {
			mLog.e("readShareImage bitmap = null ");
		}
		mShareBitmap = ThumbHelper.toShareBitmap(background,avatar,logo);
		mImgShare.setImageBitmap(mShareBitmap);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");

		bindService();
		
		mStrFriend = getIntent().getStringExtra("sharefriend");

		mEdtShareContent = (EditText) findViewById(R.id.input_share_content);
		mImgShare = (ImageView) findViewById(R.id.share_image);
		mSocialShare = SocialShare.getInstance(this);
	
	}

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
		// Recycling frees the pixels; resetting to null makes a later preview screen finish
		// instead of drawing a recycled bitmap.
		if (mShareBitmap != null) 
			mShareBitmap.recycle();
		mShareBitmap = null;
		// Clears the static view only if it still belongs to this instance's layout, so a newer
		// instance's view is not dropped.
		if (mImgShare == findViewById(R.id.share_image))
			mImgShare = null;
		mLog.v("onDestroy");
	}

	
	public void onSendClick(View view) {
		hideInputMethod(mEdtShareContent);
		ShareToSina();
	}
	
	
	public void OnShowShareImage(View view) {
		mLog.e("OnShowShareImage");
		if (mShareBitmap != null) {
			Intent intent = new Intent(getApplicationContext(),InviteWeiboShareImageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); // 恢复后台Activity
			startActivity(intent);
		}
	}
	
	/**
	 * Writes mShareBitmap as a quality-100 JPEG to a fixed file name in the app directory,
	 * overwriting any earlier one; failures are only printed.
	 */
	public void ToBitmapFile(){
		File bitmapfile = new File(Helper.getQinmiDir(),"test.jpg");
		if(!bitmapfile.exists()) {
            try {
				bitmapfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		try {
			FileOutputStream out = new FileOutputStream(bitmapfile);
			mShareBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
	        out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is handed to SocialShare so it can complete a login flow it
		// started from this screen.
		mSocialShare.setSSO(requestCode, resultCode, data);
	}

	
	public void ShareToSina(){
		MobclickAgent.onEvent(getApplicationContext(), "AC030603");
		String shareMessage = mEdtShareContent.getText().toString();
		// Empty text shows a toast and nothing is sent.
		if (shareMessage == null || shareMessage.length() == 0) {
			syncShowToast(R.string.msg_notext_by_feedback);
		} else {
			mSocialShare.shareToSina(mShareBitmap, "", shareMessage);
		}
	}
	
}
