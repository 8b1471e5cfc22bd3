/*
 * Shows a share screen for the user passed in the intent. It loads a stored share image and fills
 * editable text from the user's district and site name, adding the city when the city changed. It
 * then sends that text and a URL through SocialShare to WeChat, Moments, Sina or SMS. A static
 * handler, bitmap and image view let the image be refreshed outside the instance; onDestroy
 * recycles the bitmap and clears the view. SharePoiImpl rewrites the text once a place is parsed
 * and, if no URL came in, starts HostLocationUrlImpl to fetch one, which rewrites the text again.
 */
package dorlavo.solomo.qinmi.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.service.SimplePoiParseCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class ShareActivity extends CompatActivity {
    
	/**
	 * Held statically so ShareHandler can fill it. OnShowShareImage opens the image screen only
	 * when it is non-null, and onDestroy recycles and clears it.
	 */
	public static Bitmap mShareBitmap = null;
	// Message 1 reloads the share image if it has not been loaded yet
	public static Handler ShareHandler = new Handler() {
		public void handleMessage(Message msg) {
		    switch (msg.what){
		    case 1:
				// The null check keeps a message from reloading over an image that is already
				// present. It reads for the static mUid, which is the uid last set by onCreate.
				if (ShareActivity.mShareBitmap == null) {
					ShareActivity.mShareBitmap = Helper.readShareImage(mUid);

					// mImgShare is null before onCreate binds it and after onDestroy clears it; in
					// that case the bitmap is only stored.
					if (mImgShare != null) {
						mImgShare.setImageBitmap(ShareActivity.mShareBitmap);
					}
				}
		    break;
		    }

			super.handleMessage(msg);
		};
	};

	/**
	 * Static so the static handler can reach it, though it holds a view owned by one activity
	 * instance.
	 */
	static ImageView mImgShare;

	EditText mEdtShareContent;
	TextView mTxtShareTo;
	
	User mHostUser;
	
	String mStrShareUrl;
	/**
	 * Static copy of the host user's uid, kept for ShareHandler.
	 */
	static long mUid;
	boolean mIsFullScreen;
	boolean mIsCityChange; 
	boolean mIsNewCity;
	LinearLayout.LayoutParams mLayoutParams;
	
	SocialShare mSocialShare;
	
	@Override
	protected int getLayoutId() {
		return R.layout.share;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");
		
		bindService();
		
		Intent intent = getIntent();
		
		// Without an "account_user" extra the activity finishes without binding views or reading
		// the other extras.
		mHostUser = intent.getParcelableExtra("account_user");
		if(mHostUser == null){
			finish();
		}else{
			mUid = mHostUser.getUid();
			
			mStrShareUrl = intent.getStringExtra("shareurl");
			mIsCityChange = intent.getBooleanExtra("sharecitychange", false);
			mIsNewCity = intent.getBooleanExtra("sharecitynew", false);

			mEdtShareContent = (EditText)findViewById(R.id.input_share_content);
			mTxtShareTo = (TextView)findViewById(R.id.share_to);
			mImgShare = (ImageView)findViewById(R.id.share_image);
		    // Read after mImgShare is bound so the view can show it; a null bitmap only logs an
		    // error and leaves the view empty.
		    mShareBitmap = Helper.readShareImage(mUid);
		    if(mShareBitmap == null){
		    	mLog.e("readShareImage mShareBitmap = null ");
		    }
			mImgShare.setImageBitmap(mShareBitmap);			
		    
			mLog.e("onCreate poi = " + mHostUser.getPoi());
			mLog.e("onCreate Sitename = " + mHostUser.getSitename());
			
			String strSite;
			// With a city change the text is share_content1 + city + district + site name +
			// share_content2; otherwise the city is left out.
			if(mIsCityChange){
				strSite = mHostUser.getCity()+mHostUser.getDistrict()+mHostUser.getSitename();
			}else{
				strSite = mHostUser.getDistrict()+mHostUser.getSitename();
			}
			String strShare = getString(R.string.share_content1)+strSite+getString(R.string.share_content2);
			mEdtShareContent.setText(strShare);
			
			mIsFullScreen = false;
			
			// The same instance serves every share button and onActivityResult.
			mSocialShare = SocialShare.getInstance(ShareActivity.this);
		}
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
		// Recycled because the bitmap is held statically and would outlive the activity. Setting
		// it to null lets ShareHandler's null check reload it later.
		if (mShareBitmap != null){
			mShareBitmap.recycle();
		}
		mShareBitmap = null;
		// The static view is cleared only if it still points at this instance's view, so a view
		// stored by a newer ShareActivity is not wiped.
		if (mImgShare == findViewById(R.id.share_image)) {
			mImgShare = null;
		}
		mLog.v("onDestroy");
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result is handed to SocialShare.setSSO so a sign-in started by a share
		// can complete.
		mSocialShare.setSSO(requestCode, resultCode, data);
		
	}
    public void OnShowShareImage(View v){
    	// Does nothing when no image is loaded. REORDER_TO_FRONT brings an existing
    	// ShareImageActivity forward instead of stacking a new one.
    	if(mShareBitmap != null){
    		Intent intent = new Intent(getApplicationContext(),ShareImageActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		startActivity(intent);
    	}
    }
    
	public void OnShareToWeixin(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "AC030601");
		String content = mEdtShareContent.getText().toString();
		// Empty text shows a toast and stops. A missing URL is replaced by a fixed default and
		// stored in mStrShareUrl, so later taps reuse it.
		if ( content == null || content.length() == 0){
			syncShowToast(R.string.msg_notext_by_feedback);
			return;
		}
		
		if(mStrShareUrl == null){
			mStrShareUrl = "www.share-home.example";
		}
		mSocialShare.shareToWeixin(null, mStrShareUrl, content);
	}
	
	public void OnShareToCircle(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "AC030602");
		String content = mEdtShareContent.getText().toString();
		if (content == null || content.length() == 0){
			syncShowToast(R.string.msg_notext_by_feedback);
			return;
		}
        if(mStrShareUrl == null){
			mStrShareUrl = "www.share-home.example";
		}
		mSocialShare.shareToCircle(null, mStrShareUrl, content);
	}
	
	public void OnShareToSina(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "AC030603");
		String content = mEdtShareContent.getText().toString();
		if (content == null || content.length() == 0){
			syncShowToast(R.string.msg_notext_by_feedback);
			return;
		}
		 if(mStrShareUrl == null){
				mStrShareUrl = "www.share-home.example";
		 }
		// Only Sina is given the share bitmap; WeChat and Moments pass null.
		mSocialShare.shareToSina(mShareBitmap,mStrShareUrl,content);
	}
	
	public void OnShareToSMS(View v) {
		String content = mEdtShareContent.getText().toString();
		if (content == null || content.length() == 0){
			syncShowToast(R.string.msg_notext_by_feedback);
			return;
		}
		// SMS applies no default, so mStrShareUrl may still be null here.
		mSocialShare.shareToSms(mStrShareUrl, content);
	}
	
	
	/**
	 * Reacts to place parsing from the base callback. The site name is only logged; the POI
	 * rebuilds the share text.
	 */
	class SharePoiImpl extends SimplePoiParseCallback {

		SharePoiImpl(Context context, double lat, double lng) {
			super(context, lat, lng);
		}

		@Override
		public void onSitenameParsed(String name) {
			ShareActivity.this.mLog.e("SharePoiImpl onSitenameParsed name = "  + name);
		}

		@Override
		public void onPoiParsed(String poi) {
			ShareActivity.this.mLog.e("SharePoiImpl onPoiParsed poi = "  + poi);
			runOnUiThread(new Runnable(){				
				public void run() {
					String strSite;
					// mCity, mDistrict and mPoi come from the base class. The format matches
					// onCreate but uses the parsed POI in place of the site name.
					if(mIsCityChange){
						strSite = mCity+mDistrict+mPoi;
					}else{
						strSite = mDistrict+mPoi;
					}
					String strShare = getString(R.string.share_content1)+strSite+getString(R.string.share_content2);

					// The URL is fetched only when none is known. Its response later overwrites
					// the text set just below.
					if(mStrShareUrl == null){
						new HttpNetwork().execute(new HostLocationUrlImpl(ShareActivity.this));
				    }
					mEdtShareContent.setText(strShare);
				}
				
			});
		}
	}
	
	
	/**
	 * Posts the host user's uid, nickname, phone and coordinates to the share-location API. On
	 * status 200 with info.data, it stores data.url as the share URL and rewrites the text.
	 */
	final class HostLocationUrlImpl extends SimpleHttpPostCallback {

		HostLocationUrlImpl(Context context) {
			super(context, Api.getShareLocationUrl());
		}

		@Override
		public void handle(HttpResponse response) {
		    JSONObject json = Helper.convertJSONObject(response);
		    
		    if(json != null && json.optInt("status") == 200){
				ShareActivity.this.mLog.v("handle == 200");
				JSONObject info = json.optJSONObject("info");
				JSONObject obj=info.optJSONObject("data");
			    if(obj != null){
			    	 // Logs the previous URL before it is replaced.
			    	 ShareActivity.this.mLog.v("handle mStrShareUrl = " + mStrShareUrl);				    	
			    	 mStrShareUrl =obj.optString("url");
					 // The text update is posted to the UI thread because handle is not assumed to
					 // run there.
					 runOnUiThread(new Runnable(){
							public void run() {
								// Keep only the part of the site name after the city
								String strSite = mHostUser.getSitename();
							    // indexOf returns -1 when "市" is absent, so the substring starts
							    // at 0 and the whole name is kept. Otherwise only the text after
							    // its first occurrence remains.
							    String newStr = strSite.substring(strSite.indexOf("市")+1, strSite.length());
								String strShare = getString(R.string.share_content1)+newStr+getString(R.string.share_content2);
	
								mEdtShareContent.setText(strShare);
							}
							
						});
			    }else{
			    	ShareActivity.this.mLog.v("handle obj == null");	
			    }
		    }
		}

		@Override
		public void onError(int errorCode) {
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> pairs) {
			// With no user the form is sent with no fields.
			if (mHostUser == null) {
				ShareActivity.this.mLog.v("onCreatePostForm hostUser == null");	
				return ;
			}
			pairs.add(new BasicNameValuePair("uid", String.valueOf(mHostUser.getUid())));
			pairs.add(new BasicNameValuePair("surname", String.valueOf(mHostUser.getNickname())));
			pairs.add(new BasicNameValuePair("tel", String.valueOf(mHostUser.getTelphone())));

			pairs.add(new BasicNameValuePair("lat", String.valueOf(mHostUser.getLat())));
			pairs.add(new BasicNameValuePair("lng", String.valueOf(mHostUser.getLng())));				

		}

	}
	

	
}
