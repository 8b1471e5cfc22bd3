/*
 * Shows the host user's profile (id, nickname, phone, mail, avatar) and whether the SINA share
 * platform is bound, inside a HomeActivity. onCreateView looks up the views, hides the phone and
 * binding rows when Helper.CheckIsInChina is false, then calls RefreshHostFragment. That method
 * reads the host user from the activity, fills the text views, calls updateThumb and sets the bind
 * label from CheckSinaBind. updateThumb shows a local or default round avatar at once and, when no
 * stored thumbnail exists, starts a download whose callback saves the image and redraws the avatar
 * on the UI thread. UserBindSina and UserUnBindSina start the social service's authorization calls
 * and update the label and toast from their listeners.
 */
package dorlavo.solomo.qinmi.main;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.OauthHelper;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleImageCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

public class HostFragment extends Fragment{
	/**
	 * Key passed to UMServiceFactory.getUMSocialService when the mController field is initialised,
	 * so it is read as the fragment is constructed.
	 */
	public static final String DESCRIPTOR = "com.umeng.share";
	/**
	 * The log tag is the runtime simple class name, so a subclass would log under its own name.
	 */
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	// 主对象
	private HomeActivity mHomeActivity;
	//分享引擎
	private UMSocialService mController = UMServiceFactory.getUMSocialService(DESCRIPTOR);
	
	
	// 用户信息
	private long mUid;
	/**
	 * Profile values are copied from mHostUser by RefreshHostFragment and shown as given. mUid,
	 * declared above, is also reset by updateThumb before the download URL is built.
	 */
	private String mPhone;
	private String mMail;
	private String mNickname;


	UMImage mLocalImage;
	SocializeConfig mSocializeConfig;
	
	//-------------------------------自定义类
	
	private User mHostUser;
	
	//-------------------------------UI
	private View mRootView;
	/**
	 * mTxtBindSina shows the action on offer: the unbind string while authorized and the bind
	 * string otherwise.
	 */
	TextView mTxtUid,mTxtNickName,mTxtPhone,mTxtMail,mTxtBindSina;
	ImageView mImgUserThumb;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mLog.v("onCreateView");
		// The host activity must be a HomeActivity or this cast throws. It is assigned here,
		// before RefreshHostFragment dereferences it.
		mHomeActivity = (HomeActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_host, container, false);
		mTxtUid=(TextView) mRootView.findViewById(R.id.settings_user_uid);
		mImgUserThumb=(ImageView) mRootView.findViewById(R.id.settings_user_thumb);
		mTxtNickName=(TextView) mRootView.findViewById(R.id.settings_user_nickname);
		mTxtPhone=(TextView) mRootView.findViewById(R.id.settings_user_phone);
		mTxtMail=(TextView) mRootView.findViewById(R.id.settings_user_mail);
		mTxtBindSina=(TextView) mRootView.findViewById(R.id.settings_sina_bind);
		// Outside China the phone and binding rows and their divider lines are hidden. The view
		// fields are still looked up, so later setText calls land on hidden views without error.
		if(!Helper.CheckIsInChina()){
			mRootView.findViewById(R.id.layout_settings_user_phone).setVisibility(View.GONE);
			mRootView.findViewById(R.id.layout_settings_user_phone_line).setVisibility(View.GONE);
			mRootView.findViewById(R.id.layout_settings_sina_bind).setVisibility(View.GONE);
			mRootView.findViewById(R.id.layout_settings_sina_bind_line).setVisibility(View.GONE);
		}
		// Runs only after every view field is assigned, because RefreshHostFragment and
		// updateThumb write to them.
		RefreshHostFragment();
				
		return mRootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
		mLog.v("onActivityCreated");
	}
	@Override
	public void onPause() {
		mLog.v("onPause");
		super.onPause();
	}
	@Override
	public void onResume() {
		mLog.v("onResume");
		super.onResume();
	}
	
	@Override
	public final void onStop() {
		super.onStop();
		mLog.v("onStop");
	}
	@Override
	public void onDestroyView() {
		mLog.v("onDestroyView");
		super.onDestroyView();
	}
	@Override
	public void onDetach() {
		mLog.v("onDetach");
		super.onDetach();
	}
	@Override
	public void onAttach(Activity activity) {
		mLog.v("onAttach");
		super.onAttach(activity);
	}
	
	
	

	/*
	 * 函数说明：用户是否绑定新浪微博联合登陆
	 * 是-true 否-false
	 */
	public boolean CheckSinaBind(){
		// The answer comes from OauthHelper's stored authorization state for SINA, checked against
		// the activity context.
		if(OauthHelper.isAuthenticated(mHomeActivity, SHARE_MEDIA.SINA)){
			mLog.v( "CheckSinaBind isAuthenticated");
			return true;
		}else {
			return false;
		}
	}
	/*
	 * 函数说明：绑定用户绑定新浪微博联合登陆
	 */
	public void UserBindSina(){
		if(mController != null){
			// The result arrives later through this listener. Only onComplete changes the label or
			// shows a toast.
			mController.doOauthVerify(mHomeActivity, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
				@Override
				public void onStart(SHARE_MEDIA platform) {
					mLog.v( "CheckSinaBind 授权开始");
				}
				@Override
				public void onError(SocializeException e, SHARE_MEDIA platform) {
					mLog.v( "CheckSinaBind 授权错误");
				}
				@Override
				public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// 获取相关授权信息
		                String uid = value != null ? value.getString("uid") : null;
		                mLog.v( "CheckSinaBind uid = "+ uid);
		                // Success needs a bundle with a non-empty "uid"; a null bundle or a
		                // missing uid takes the failure branch.
		                if (value != null && !TextUtils.isEmpty(uid)) {
		                	
		                	mLog.v( "CheckSinaBind 授权成功");
		                    mHomeActivity.syncShowToast(R.string.sina_bind_success);
		                    mTxtBindSina.setText(getString(R.string.user_sina_unbind));
		                } else {
		                	mLog.v( "CheckSinaBind 授权失败");
		                    // 用户未授权
		                    mHomeActivity.syncShowToast(R.string.sina_bind_fail);
		                }
				}
				
				// A cancelled authorization only logs, so the label and binding state stay as they
				// were.
				@Override
				public void onCancel(SHARE_MEDIA platform) {
					mLog.v( "CheckSinaBind 授权取消");
				}
		    });
		}
	}
	/*
	 * 函数说明：解绑用户绑定新浪微博联合登陆
	 */
	public void UserUnBindSina(){
		mController.deleteOauth(mHomeActivity, SHARE_MEDIA.SINA, new SocializeListeners.SocializeClientListener() {		
					@Override
					public void onStart() {
						mLog.v( "UserUnBindSina 解绑开始");
					}
					
					@Override
					public void onComplete(int status, SocializeEntity entity) {
						// Only status 200 counts as unbound. Any other code leaves the label
						// showing unbind and shows the failure toast.
						if (status == 200) {
							mLog.v( "UserUnBindSina 解绑成功");
		                    mTxtBindSina.setText(getString(R.string.user_sina_bind));
		                    mHomeActivity.syncShowToast(R.string.sina_unbind_success);
		                } else {
		                	mLog.v( "UserUnBindSina 解绑失败");
		                	mHomeActivity.syncShowToast(R.string.sina_unbind_fail);
		                }
					}
				});
	}
	
	/*
	 * 函数说明：更新用户信息
	 */
	public void RefreshHostFragment(){

		// The host user is read from the activity on every call. If it is null, nothing is updated
		// and the previous values stay on screen.
		mHostUser=mHomeActivity.getHostUser();
		if(mHostUser!=null){
			mUid=mHostUser.getUid();
			mPhone=mHostUser.getTelphone();
			mMail=mHostUser.getMail();
			mNickname=mHostUser.getNickname();
			// For example, uid 1024 is shown as "ID:1024".
			mTxtUid.setText("ID:"+String.valueOf(mUid));
			mTxtNickName.setText(mNickname);
			mTxtPhone.setText(mPhone);
			mTxtMail.setText(mMail);
			mLog.v( "RefreshHostFragment mUid = "+mUid+" mNickName = "+mNickname);
			mLog.v( "RefreshHostFragment mPhone = "+ mPhone);
			updateThumb();
			if(CheckSinaBind()){
				mTxtBindSina.setText(getString(R.string.user_sina_unbind));
			}else {
				mTxtBindSina.setText(getString(R.string.user_sina_bind));
			}
		}
	}
	
	/*
	 * 函数说明：更新头像  没有更新-默认 更新则显示
	 */
	public void updateThumb() {	
		
		 // updateThumb can also be called on its own, so it fetches the host user when
		 // RefreshHostFragment has not set it.
		 if(mHostUser==null){
			 mHostUser=mHomeActivity.getHostUser();
		 }
		 // getResources needs the fragment attached, so an unattached fragment returns early.
		 if(mHostUser==null||isAdded()==false){
			 return;
		 }
		 mUid=mHostUser.getUid();
		 Resources res = getResources();
		 if(res==null){
			 return;
		 }
		 Bitmap large;
		 // A registered user gets the stored thumbnail if Helper can read it, otherwise the
		 // bundled thumb_icon. Other users always get thumb_icon.
		 if (mHostUser.isRegisteredUser()) {
			 large = Helper.readThumbsrc(mHostUser);
			 if (large == null) {
				 large = BitmapFactory.decodeResource(res, R.drawable.thumb_icon);
			 }
			 mLog.v("UpdateThumb isRegisteredUser");
		 } else {
			 large = BitmapFactory.decodeResource(res, R.drawable.thumb_icon);
			 mLog.v("UpdateThumb isRegisteredUser no");
		 }
		 Bitmap thumbedit = BitmapFactory.decodeResource(res, R.drawable.thumb_edit);
		 // Converts 50 dp to pixels; for example, a density of 2.0 gives 100 px.
		 float scale=getResources().getDisplayMetrics().density;
		 mImgUserThumb.setImageBitmap(ThumbHelper.toRegularRoundThumbEdit(large, thumbedit, (int)(50*scale)));
		 //网络更新新的头像
		 if (!Helper.isThumbsrcExists(mHostUser)) {
			 HttpNetwork httpNetwork = new HttpNetwork();
			 httpNetwork.execute(new ThumbBigCallbackImpl(mHomeActivity.getApplicationContext()));
		 } 

	}
	/**
	 * One instance per download. As an inner class it reads and writes the fragment's mUid,
	 * mHostUser and views.
	 */
	final class ThumbBigCallbackImpl extends SimpleImageCallback {
		ThumbBigCallbackImpl(Context context) {
			// The URL is built from mUid when the callback is created. updateThumb sets mUid
			// from the host user before creating it.
			super(context, Api.getBigThumb(mUid));
		}

		@Override
		public void onImageDownloaded(final Bitmap bitmap) {
			// The save runs on whichever thread delivers the callback. The view change is posted
			// with runOnUiThread because views must be touched on the UI thread.
			Helper.saveThumbsrc(bitmap,mHostUser);
			mLog.e("ThumbBigCallbackImpl onImageDownloaded uid = "+mUid);
			mHomeActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The download can finish after the fragment is detached; in that case the
					// result is saved but not drawn.
					if(isAdded()==false){
						return;
					}
					Resources res = getResources();
					if(res==null){
						return;
					}
					// A null bitmap keeps the avatar drawn by updateThumb. A downloaded one uses
					// toRoundThumbEdit over thumb_new, not the sized toRegularRoundThumbEdit used
					// for local images.
					if (bitmap != null) {
						Bitmap displayBg = BitmapFactory.decodeResource(res, R.drawable.thumb_new);
						Bitmap thumbedit = BitmapFactory.decodeResource(res, R.drawable.thumb_edit);
						mImgUserThumb.setImageBitmap(ThumbHelper.toRoundThumbEdit(bitmap, displayBg,thumbedit));
					}	
				}
			});

		}

		@Override
		public void onError(int statusCode) {
			// Errors are only logged, so the avatar set by updateThumb remains.
			mLog.v("ThumbBigCallbackImpl onError");
		}
	}
}
