/*
 * Wraps the Umeng social SDK to share an image, a link and text to WeChat friends, WeChat Moments,
 * Sina Weibo, SMS, Qzone and QQ, and to read the user's Sina Weibo friends. One lazily created
 * instance holds the SDK service and its config. The static context is replaced on every
 * getInstance call; share methods build content with it and cast it to IBridgeActivity for toasts
 * and dialogs. Each share method registers a platform handler, puts its content on the shared
 * service and then posts. The result arrives in an onComplete listener that clears the config's
 * listeners and maps eCode 200 to success and 40000 to cancel. Sina friend sync reports to the
 * caller's Handler with what 1 after authorization and what 2 with the friend list.
 */
package dorlavo.solomo.qinmi.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.FriendWeibo;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

public class SocialShare {
	
	
	/**
	 * Only ever called with true after eCode 200 from WeChat, Moments, the url form of SMS, Qzone
	 * and QQ; failures, cancels and Sina results never reach it.
	 */
	public interface OnShareResultNotify {
		public void onShareNotify(boolean success);
	}
	
	/**
	 * Holds one listener, and setting another replaces it; null is allowed because every call site
	 * checks before calling.
	 */
	private OnShareResultNotify mShareCallback;
	
	public void setOnShareResultNotify(OnShareResultNotify callback) {
		mShareCallback = callback;
	}
	
	/**
	 * Passed to each UMWXHandler that shareToWeixin and shareToCircle build.
	 */
	private String appId = "YOUR_WEIXIN_APP_ID";
	private String appSecret = "YOUR_WEIXIN_APP_SECRET";
	/**
	 * Used by the handlers built in shareToQzone and shareToQQ.
	 */
	private final String QQAppId = "YOUR_QQ_APP_ID";
	private final String QQAppKey = "YOUR_QQ_APP_KEY";
	/**
	 * Created once in getInstance and kept for the life of the process.
	 */
	private static SocialShare mSocialShare;
	
	/**
	 * Shared by every platform, so each share method sets its own content on it right before
	 * posting.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	/**
	 * Replaced by each getInstance call, so listeners use whichever context was passed last;
	 * listeners cast it to IBridgeActivity, and the QQ and Qzone paths also cast it to Activity.
	 */
	static Context mContext;
    
    private SocializeConfig mSocializeConfig;
    
    private boolean mIsSending = false;
    
    private Logcat mLog = new Logcat(this.getClass().getSimpleName());
	
	/**
	 * Captures the config once; closing the SDK's toast means the toasts users see come from the
	 * listeners' syncShowToast calls.
	 */
	private SocialShare() {
		mSocializeConfig = mController.getConfig();
		mSocializeConfig.closeToast();
	}
	
	/**
	 * The context is stored before the null check, so calls on an existing instance also swap the
	 * context; only the first call constructs the instance.
	 */
	public static SocialShare getInstance(Context context) {
		mContext = context;
		if (mSocialShare == null) {
			synchronized (SocialShare.class) {
				if (mSocialShare == null) {
					mSocialShare = new SocialShare();
				}
			}
		}
		return mSocialShare;
	}
	
	/**
	 * 设置SSO
	 */
	public void setSSO(int requestCode, int resultCode, Intent data) {
        // Request codes with no registered SSO handler give null and are ignored, so unrelated
        // activity results have no effect here.
        UMSsoHandler ssoHandler = mSocializeConfig.getSsoHandler(requestCode);
        if (ssoHandler != null) {
        	 ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }		
	}
	
	/**
	 * 微信朋友分享
	 */
    public void shareToWeixin(Bitmap b, String url, String content) {
    	// Uses a fixed literal as the title.
    	shareToWeixin(b, url, "亲觅", content);
    }
	
    /**
     * 微信朋友分享
     * @param b 分享图片
     * @param url 分享的Url
     * @param title 标题
     * @param content 内容
     */
	public void shareToWeixin(Bitmap b, String url, String title, String content) {
		// A new handler is built and registered on every call before the post targets WEIXIN.
		UMWXHandler wxHandler = new UMWXHandler(mContext, appId, appSecret);    
		wxHandler.addToSocialSDK();	
		UMImage umImgae;
		// A null bitmap falls back to a bundled icon, so the message always carries an image.
		if (b != null) {
			umImgae = new UMImage(mContext, b);
		} else {
			umImgae = new UMImage(mContext, R.drawable.share_weixin_icon);
		}
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// Null or empty content is not set, so no blank text is placed on the content.
		if (!TextUtils.isEmpty(content)) {
			weixinContent.setShareContent(content);
		}
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(url);
		weixinContent.setShareImage(umImgae);
		mController.setShareMedia(weixinContent);
		// The listener below reports the result. Its onStart only logs.
		mController.directShare(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
				
			@Override
			public void onStart() {
				mLog.e("onStart 发送中");
			}
				
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Clears listeners on the shared config so this share's listeners do not carry
				// over into the next call.
				mSocializeConfig.cleanListeners();
				mLog.e("onComplete eCode = " + eCode);
				((IBridgeActivity)mContext).onShareCompleteListener(eCode);
				// onShareCompleteListener has already run for every code. For 200, the success
				// toast is shown and the callback gets true; 40000 shows a cancel toast; any other
				// code, such as 500, shows a failure toast.
				if (eCode == 200) {
					((IBridgeActivity)mContext).syncShowToast("发送成功");
					if (mShareCallback != null) {
						mShareCallback.onShareNotify(true);
					}
				} else if (eCode == 40000){
					((IBridgeActivity)mContext).syncShowToast("发送取消");
				} else {
					((IBridgeActivity)mContext).syncShowToast("发送失败");
				}
			}
		});
	}
	
	/**
	 * 微信朋友圈分享
	 */
	public void shareToCircle(Bitmap b, String url, String content) {
		// Same fixed title literal as the WeChat friend share.
		shareToCircle(b, url, "亲觅", content);
	}
	 
	/**
	 * 微信朋友圈分享
	 * @param b 分享图片
     * @param url 分享的Url
     * @param title 标题
     * @param content 内容
	 */
	public void shareToCircle(Bitmap b, String url, String title, String content) {
		//参数1为当前Activity， 参数2为在申请微信平台上申请的appId， 参数3为在申请微信平台上申请的APPSECRET
		UMWXHandler wxCircleHandler = new UMWXHandler(mContext, appId, appSecret);    
		// Marks this WeChat handler for Moments; shareToWeixin leaves it unset.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();	
		UMImage umImgae;
		if (b != null) {
			umImgae = new UMImage(mContext, b);
		} else {
			umImgae = new UMImage(mContext, R.drawable.share_weixin_icon);
		}
		CircleShareContent circleContent = new CircleShareContent();
		// Same empty-content rule as shareToWeixin.
		if (!TextUtils.isEmpty(content)) {
			circleContent.setShareContent(content);
		}
		circleContent.setTitle(title);
		circleContent.setTargetUrl(url);
		circleContent.setShareImage(umImgae);
		mController.setShareMedia(circleContent);
		// Result handling matches shareToWeixin except that onStart does nothing.
		mController.directShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
				
			@Override
			public void onStart() {				
			}
				
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				mSocializeConfig.cleanListeners();
				mLog.e("onComplete eCode = " + eCode);
				((IBridgeActivity)mContext).onShareCompleteListener(eCode);
				if (eCode == 200) {
					((IBridgeActivity)mContext).syncShowToast("发送成功");
					if (mShareCallback != null) {
						mShareCallback.onShareNotify(true);
					}
				} else if (eCode == 40000){
					((IBridgeActivity)mContext).syncShowToast("发送取消");
				} else {
					((IBridgeActivity)mContext).syncShowToast("发送失败");
				}
			}
		});
	}

	/**
	 * 分享新浪微博
	 */
	public void shareToSina(Bitmap b, String url, String content) {
		// Same fixed title literal as the WeChat shares.
		shareToSina(b, url, "亲觅", content);
	}
	/**
	 * 分享新浪微博
	 * @param b 要分享的图片
     * @param url 分享的Url
     * @param title 标题
     * @param content 内容
	 */
	public void shareToSina(Bitmap b, String url, String title, String content) {
		mIsSending = true;
		// Adds a Sina account to follow; the follow result is reported to the listener set at the
		// end of this method.
		mSocializeConfig.addFollow(SHARE_MEDIA.SINA,"YOUR_SINA_OFFICIAL_UID");
		mSocializeConfig.setSsoHandler(new SinaSsoHandler());
		mSocializeConfig.removeSsoHandler(SHARE_MEDIA.SINA);
		
		UMImage umImgae;
		if (b != null) {
			umImgae = new UMImage(mContext, b);
		} else {
			// Without a bitmap, the launcher icon is used instead of the WeChat icon.
			umImgae = new UMImage(mContext, R.drawable.ic_launcher);
		}
		SinaShareContent weibo = new SinaShareContent();
		// The url is appended directly to the text with no separator: content "abc" and url "xyz"
		// post "abcxyz".
		weibo.setShareContent(content + url);
		weibo.setShareImage(umImgae);
		weibo.setTitle(title);
		mController.setShareMedia(weibo);
		mSocializeConfig.setDefaultShareLocation(true);
		// onStart opens a waiting dialog and onComplete closes it before reporting.
		mController.directShare(mContext, SHARE_MEDIA.SINA, new SocializeListeners.SnsPostListener() {
			
						@Override
						public void onStart() {
							((IBridgeActivity)mContext).showWaitingDialog(true, 0, R.string.msg_share_loading, 50);
						}
						
						@Override
						public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
							mSocializeConfig.cleanListeners();
							((IBridgeActivity)mContext).hideWaitingDialog();
							((IBridgeActivity)mContext).onShareCompleteListener(eCode);
							mLog.e("OnShareToSina eCode = " + eCode);
							// There is no 40000 branch, so a cancel shows the failure toast, and
							// mShareCallback is never called on this path.
							if (eCode == 200) {
								((IBridgeActivity)mContext).syncShowToast("发送成功");
							} else {
								((IBridgeActivity)mContext).syncShowToast("发送失败");
							}
							mIsSending = false;
						}
		});
		// Registered after the post starts; any follow status other than 200 shows the
		// authorization failure toast.
		mSocializeConfig.setOauthDialogFollowListener(new SocializeListeners.MulStatusListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onComplete(MultiStatus multiStatus, int st, SocializeEntity entity) {
				// 返回关注结果			
				if (st != 200) {
					((IBridgeActivity)mContext).syncShowToast("授权失败");
				}			
			} 
		});
	}
	
	/**
	 * 发送短信
	 */
	public void shareToSms(String url, String content) {
	        // A new SMS handler is registered on every call, like the WeChat handlers.
	        SmsHandler smsHandler = new SmsHandler();
	        smsHandler.addToSocialSDK();
	        SmsShareContent sms = new SmsShareContent();
	        // Same direct concatenation as the Sina text: content "abc" and url "xyz" give
	        // "abcxyz".
	        sms.setShareContent(content + url);
		 mController.setShareMedia(sms);
		mController.directShare(mContext, SHARE_MEDIA.SMS, new SocializeListeners.SnsPostListener() {					
					@Override
					public void onStart() {
						mLog.e("onStart");
					}
					
					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
						mSocializeConfig.cleanListeners();
						mLog.e("onComplete eCode = " + eCode);
						// Same 200 and 40000 mapping as the WeChat shares, but
						// onShareCompleteListener is not called.
						if (eCode == 200) {
							((IBridgeActivity)mContext).syncShowToast("发送成功");
							if (mShareCallback != null) {
								mShareCallback.onShareNotify(true);
							}
						} else if (eCode == 40000){
							((IBridgeActivity)mContext).syncShowToast("发送取消");
						} else {
							((IBridgeActivity)mContext).syncShowToast("发送失败");
						}
					}
				});
	}
	
	
	/**
	 * 发送短信
	 */
	public void shareToSms(String content) {
        // The content is sent as given, with no url appended.
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();
        SmsShareContent sms = new SmsShareContent();
        sms.setShareContent(content);
	 mController.setShareMedia(sms);
	    mController.directShare(mContext, SHARE_MEDIA.SMS, new SocializeListeners.SnsPostListener() {
					
					@Override
					public void onStart() {
					}
					
					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
						mSocializeConfig.cleanListeners();
						// The result is only logged: no toast, no onShareCompleteListener and no
						// mShareCallback.
						mLog.e("onComplete eCode = " + eCode);
					}
				});
	}
	    
	/**
	 * 分享到Qzone
	 */
	public void shareToQzone(Bitmap b, String url, String content) {
		// The default title comes from the app_name resource, unlike the fixed literal used by
		// WeChat and Sina.
		shareToQzone(b, url,  mContext.getString(R.string.app_name), content);
	}
	/**
	 * 分享到Qzone
	 * @param b 分享图片
	 * @param url 分享的Url
	 * @param title 标题
	 * @param content 内容
	 */
	public void shareToQzone(Bitmap b, String url, String title, String content) {
		// The cast requires mContext to be an Activity; any other Context throws
		// ClassCastException here.
		QZoneSsoHandler qqSsoHandler = new QZoneSsoHandler((Activity)mContext,QQAppId,QQAppKey);
		qqSsoHandler.addToSocialSDK();
	    //QZone平台的分享内容
		QZoneShareContent qzone = new QZoneShareContent();
		// Content and title are set even when empty, unlike the WeChat paths.
		qzone.setShareContent(content);
		qzone.setTitle(title);
		
		UMImage umImgae;
		if (b != null) {
			umImgae = new UMImage(mContext, b);
		} else {
			umImgae = new UMImage(mContext, R.drawable.ic_launcher);
		}
		qzone.setShareImage(umImgae);
		qzone.setTargetUrl(url);
	    mController.setShareMedia(qzone);
		// Uses postShare rather than directShare; results follow the same 200 and 40000 mapping.
		mController.postShare(mContext, SHARE_MEDIA.QZONE, new SocializeListeners.SnsPostListener() {
					
			@Override
			public void onStart() {

			}
					
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// Does not call onShareCompleteListener for any code.
				mSocializeConfig.cleanListeners();
				mLog.e("onComplete eCode = " + eCode);
				if (eCode == 200) {
					((IBridgeActivity)mContext).syncShowToast("发送成功");
					if (mShareCallback != null) {
						mShareCallback.onShareNotify(true);
					}
				} else if (eCode == 40000){
					((IBridgeActivity)mContext).syncShowToast("发送取消");
				} else {
					((IBridgeActivity)mContext).syncShowToast("发送失败");
				}
			}
		});
	}
	
	
	/**
	 * 分享到QQ
	 */
	public void shareToQQ(Bitmap b, String url, String content) {
		// Same app_name default title as shareToQzone.
		shareToQQ(b, url,  mContext.getString(R.string.app_name), content);
	}
	/**
	 * 分享到QQ
	 * @param b 分享图片
	 * @param url 分享的Url
	 * @param title 标题
	 * @param content 内容
	 */
	public void shareToQQ(Bitmap b, String url, String title, String content) {
		// Same Activity cast requirement as shareToQzone.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler((Activity)mContext,QQAppId,QQAppKey);
		qqSsoHandler.addToSocialSDK();

		QQShareContent qqContent = new QQShareContent();
		qqContent.setShareContent(content);
		qqContent.setTitle(title);
		
		UMImage umImgae;
		if (b != null) {
			umImgae = new UMImage(mContext, b);
		} else {
			umImgae = new UMImage(mContext, R.drawable.ic_launcher);
		}
		qqContent.setShareImage(umImgae);
		qqContent.setTargetUrl(url);

		mController.setShareMedia(qqContent);

		mController.postShare(mContext, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {
					
			@Override
			public void onStart() {

			}
					
			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				mSocializeConfig.cleanListeners();
				mLog.e("onComplete eCode = " + eCode);
				// onShareCompleteListener runs only on success here, whereas the WeChat paths call
				// it for every code.
				if (eCode == 200) {
					((IBridgeActivity)mContext).syncShowToast("发送成功");
					((IBridgeActivity)mContext).onShareCompleteListener(eCode);
					if (mShareCallback != null) {
						mShareCallback.onShareNotify(true);
					}
				} else if (eCode == 40000){
					((IBridgeActivity)mContext).syncShowToast("发送取消");
				} else {
					((IBridgeActivity)mContext).syncShowToast("发送失败");
				}
			}
		});
	}
	
	 /**
     * 新浪好友同步 
     * */
    public void getSinaFriends(final Handler handler) {
    	// Flow: register follow and SSO handler, then on the UI thread either fetch friends at
    	// once or start OAuth.
    	mLog.v("shareSinaInit");
    	//设置SSO单点登录
    	mSocializeConfig.addFollow(SHARE_MEDIA.SINA,"YOUR_SINA_OFFICIAL_UID");
		mSocializeConfig.setSsoHandler(new SinaSsoHandler());
		
		((IBridgeActivity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// If already authorized, opens the dialog and fetches, and the handler later gets
				// what 2. Otherwise binding runs and success sends only what 1; the list is not
				// fetched from that path.
				if (checkSinaBind()) {
					((IBridgeActivity)mContext).showWaitingDialog(false, R.string.dialog_title_read_contact, R.string.msg_loading);
					getFriendList(handler);
				} else {
					bindSina(handler);
				}
			}
		});
    }
    /**
	 * 检查新浪微博是否已授权
	 */
	public boolean checkSinaBind() {
		mLog.v("checkSinaBind");
		// Reads the SDK's stored Sina authorization for mContext; no network call is made here.
		if (OauthHelper.isAuthenticated(mContext, SHARE_MEDIA.SINA)) {
			mLog.v("CheckSinaBind isAuthenticated");
			return true;
		} else {
			return false;
		}
	}
	
	public void bindSina(final Handler handler) {
		mLog.v("bindSina");
		// Starts Sina OAuth; onError and onCancel only log, so the caller's handler gets no
		// message in those cases.
		mController.doOauthVerify(mContext, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {
			
			@Override
			public void onStart(SHARE_MEDIA platform) {
				mLog.v("bindSina 授权开始");
			}
			
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				mLog.v("bindSina 授权错误");
			}
			
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A null bundle or a missing or empty "uid" counts as failure and shows the
				// sina_bind_fail toast.
				String uid = value != null ? value.getString("uid") : null;
				mLog.v("bindSina uid = " + uid);
				if (value != null && !TextUtils.isEmpty(uid)) {
					mLog.v("bindSina 授权成功");
					((IBridgeActivity)mContext).showWaitingDialog(false, R.string.dialog_title_read_contact, R.string.msg_loading);
					// 授权成功，通知调用方去获取好友列表
					Message msg = new Message();
					// what 1 tells the caller that authorization succeeded and getFriendList can
					// be called.
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					mLog.v("bindSina 授权失败");
					((IBridgeActivity)mContext).syncShowToast(R.string.sina_bind_fail);
				}
			}
			
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				mLog.v("bindSina 授权取消");
			}
		});
	}
	
	/**
	 * 获取新浪微博好友列表
	 */
	public void getFriendList(final Handler handler) {
		mLog.v("getFriendList");
		mController.getFriends(mContext, new SocializeListeners.FetchFriendsListener() {
			
			@Override
			public void onStart() {
				mLog.d("GetFriendList onStart");
			}

			@Override
			public void onComplete(int status, List<UMFriend> friends) {	
				// Stays null when status is not 200 or friends is null; an empty friends list
				// gives an empty, non-null list.
				List<FriendWeibo> friendList = null;
				if (status == 200) {
					if (friends != null) {
						friendList = new ArrayList<FriendWeibo>();
						for (UMFriend friend : friends) {
							// Each friend keeps only its name; the second argument is always
							// false.
							friendList.add(new FriendWeibo(friend.getName(), false));
						}
					}
				}
				// 好友列表（失败时为null）交给调用方处理
				Message msg = new Message();
				// The caller's handler receives what 2 with obj as a List of FriendWeibo, or null
				// on failure.
				msg.what = 2;
				msg.obj = friendList;
				handler.sendMessage(msg);
			}
		}, SHARE_MEDIA.SINA);
	}
}
