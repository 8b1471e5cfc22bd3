/*
 * Wraps one Umeng social service to post text, an image and a link to WeChat, WeChat Moments, Sina
 * Weibo, SMS and QQ Zone, and to read a user's Sina friend list. Callers get the singleton through
 * getInstance, which also replaces the static context that every method then uses. Callbacks cast
 * that context to IBridgeActivity, and the QQ Zone path casts it to Activity, so it must be an
 * activity implementing that interface. Each share registers a platform handler, builds that
 * platform's content, sets it on the controller and starts the post. The WeChat, Moments, Sina and
 * QQ Zone paths report results as toasts. Friend reading starts at getSinaFriends and answers the
 * caller's Handler with what codes 1 and 2.
 */
package dorlavo.solomo.qinmi.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.umeng.common.Log;
import com.umeng.socialize.bean.MultiStatus;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.FriendWeibo;
import dorlavo.solomo.qinmi.main.IBridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class SocialShare {

	/**
	 * Lazily created singleton; see getInstance.
	 */
	private static SocialShare mSocialShare;
	/**
	 * Single controller behind every share and friend request; each share overwrites its current
	 * share media before posting.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * Static and overwritten on every getInstance call, so the last caller's context is the one
	 * later shares and callbacks use.
	 */
	static Context mContext;

	private SocializeConfig mSocializeConfig;
	/**
	 * WeChat credentials handed to each new UMWXHandler.
	 */
	private String appId = "YOUR_WEIXIN_APP_ID";
	private String appSecret = "YOUR_WEIXIN_APP_SECRET";
	/**
	 * QQ credentials handed to QZoneSsoHandler.
	 */
	private final String QQAppId = "YOUR_QQ_APP_ID";
	private final String QQAppKey = "YOUR_QQ_APP_KEY";

	/**
	 * Set true when a Sina share starts and cleared in that share's completion callback.
	 */
	private boolean mIsSending = false;

	private Logcat mLog = new Logcat(getClass().getSimpleName());

	/**
	 * Turns on Umeng logging; closeToast silences the library's own toasts, so results come only
	 * from the callbacks below.
	 */
	private SocialShare() {
		Log.LOG = true;
		mSocializeConfig = mController.getConfig();
		mSocializeConfig.closeToast();
	}

	/**
	 * Double-checked locking creates the instance once, while the context is assigned before the
	 * lock on every call.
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

	/** 新浪分享，QQ腾讯的时候使用，需要在 onActivityResult 响应该函数*/
	public void setSSO(int requestCode, int resultCode, Intent data) {
		// Finds the SSO handler registered for this request code; if none matches, the result is
		// ignored.
		UMSsoHandler ssoHandler = mSocializeConfig.getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/** 微信分享 */
	public void shareToWeixin(Bitmap bitmap, String url, String content) {
		// Delegates with a fixed default title.
		shareToWeixin(bitmap, url, "亲觅", content);
	}

	public void shareToWeixin(Bitmap bitmap, String url, String title,
			String content) {
		// A WeChat handler is built and registered with the SDK on every call, before any content
		// is set.
		UMWXHandler wxHandler = new UMWXHandler(mContext, appId, appSecret);
		wxHandler.addToSocialSDK();
		UMImage umImage = null;
		// Falls back to the launcher icon when no bitmap is given; the Moments, Sina and QQ Zone
		// paths use the same fallback.
		if (bitmap != null) {
			umImage = new UMImage(mContext, bitmap);
		} else {
			umImage = new UMImage(mContext, R.drawable.ic_launcher);
		}

		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent(content);
		weixinContent.setTitle(title);
		weixinContent.setTargetUrl(url);
		weixinContent.setShareImage(umImage);
		// Replaces whatever media an earlier share left on the shared controller, so it must come
		// before directShare.
		mController.setShareMedia(weixinContent);
		mController.directShare(mContext, SHARE_MEDIA.WEIXIN,
				new SocializeListeners.SnsPostListener() {

					@Override
					public void onStart() {
						mLog.e("onStart " + "发送中");
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
						mLog.e("onComplete eCode = " + eCode);
						// 200 means sent, 40000 means cancelled and anything else failed; for
						// example an eCode of 500 shows the failure toast.
						if (eCode == 200) {
							((IBridgeActivity) mContext).syncShowToast("发送成功");
						} else if (eCode == 40000) {
							((IBridgeActivity) mContext).syncShowToast("发送取消");
						} else {
							((IBridgeActivity) mContext).syncShowToast("发送失败");
						}
					}
				});

	}

	/** 微信朋友圈分享 */
	public void shareToCircle(Bitmap bitmap, String url, String content) {
		// Delegates with the same fixed default title as WeChat.
		shareToCircle(bitmap, url, "亲觅", content);
	}
	public void shareToCircle(Bitmap bitmap, String url, String title,
			String content) {
		UMWXHandler wxCircleHandler = new UMWXHandler(mContext, appId, appSecret);
		// setToCircle makes this handler post to Moments instead of a chat.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		UMImage umImage = null;
		if (bitmap != null) {
			umImage = new UMImage(mContext, bitmap); 
		} else {
			umImage = new UMImage(mContext, R.drawable.ic_launcher);
		}

		CircleShareContent circleContent = new CircleShareContent();
		circleContent.setShareContent(content);
		circleContent.setTitle(title);
		circleContent.setTargetUrl(url);
		circleContent.setShareImage(umImage);
		mController.setShareMedia(circleContent);
		mController.directShare(mContext, SHARE_MEDIA.WEIXIN_CIRCLE,
				new SocializeListeners.SnsPostListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
						// Same code-to-toast mapping as the WeChat share.
						if (eCode == 200) {
							((IBridgeActivity) mContext).syncShowToast("发送成功");
						} else if (eCode == 40000) {
							((IBridgeActivity) mContext).syncShowToast("发送取消");
						} else {
							((IBridgeActivity) mContext).syncShowToast("发送失败");
						}
					}
				});

	}

	/** 微博分享 */
	public void shareToSina(Bitmap bitmap, String url, String content) {
		shareToSina(bitmap, url, "亲觅", content);
	}

	public void shareToSina(Bitmap bitmap, String url, String title,
			String content) {
		// Stays true until this share's onComplete runs.
		mIsSending = true;
		// The follow entry and Sina SSO handler are set on each call; getSinaFriends does the
		// same.
		mSocializeConfig.addFollow(SHARE_MEDIA.SINA, "YOUR_SINA_FOLLOW_UID");
		mSocializeConfig.setSsoHandler(new SinaSsoHandler());
		mSocializeConfig.removeSsoHandler(SHARE_MEDIA.SINA);
		UMImage umImage = null;
		if (bitmap != null) {
			umImage = new UMImage(mContext, bitmap);
		} else {
			umImage = new UMImage(mContext, R.drawable.ic_launcher);
		}

		SinaShareContent sinaContent = new SinaShareContent();
		// Sina content gets no target url, so the url is glued to the text: content "hi " and url
		// "x" post "hi x".
		sinaContent.setShareContent(content + url);
		sinaContent.setShareImage(umImage);
		sinaContent.setTitle(title);
		mController.setShareMedia(sinaContent);
		mSocializeConfig.setDefaultShareLocation(true);
		mController.directShare(mContext, SHARE_MEDIA.SINA,
				new SocializeListeners.SnsPostListener() {

					// Shows a waiting dialog while posting; onComplete hides it first thing.
					@Override
					public void onStart() {
						((IBridgeActivity) mContext).showWaitingDialog(true, 0,
								R.string.msg_share_loading, 50);
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
						((IBridgeActivity) mContext).hideWaitingDialog();
						mLog.e("OnShareToSina eCode = " + eCode);
						// Only 200 counts as success; unlike WeChat there is no separate cancel
						// message.
						if (eCode == 200) {
							((IBridgeActivity) mContext).syncShowToast("发送成功");
						} else {
							((IBridgeActivity) mContext).syncShowToast("发送失败");
						}
						mIsSending = false;
					}
				});

		// Toasts an authorization failure whenever the follow dialog reports a status other than
		// 200.
		mSocializeConfig
				.setOauthDialogFollowListener(new SocializeListeners.MulStatusListener() {

					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(MultiStatus multiStatus, int st,
							SocializeEntity entity) {
						if (st != 200) {
							((IBridgeActivity) mContext)
									.syncShowToast("授权失败");
						}
					}
				});
	}

	/** 发送短信 */
	public void shareToSms(String url, String content) {
		// 使用短信分享需要添加插件平台。 该方法就是只单独分享给短信
		SmsHandler smsHandler = new SmsHandler();
		// Registers SMS as a platform before the share can target it.
		smsHandler.addToSocialSDK();
		SmsShareContent sms = new SmsShareContent();
		// The url follows content with no separator.
		sms.setShareContent(content + url);
		mController.setShareMedia(sms);
		// Both callbacks are empty, so SMS outcomes are never reported.
		mController.directShare(mContext, SHARE_MEDIA.SMS, new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
					}
				});

	}

	/**
	 * Same as the two-argument form but sends content alone, with no url.
	 */
	public void shareToSms(String content) {
		SmsHandler smsHandler = new SmsHandler();
		smsHandler.addToSocialSDK();
		SmsShareContent sms = new SmsShareContent();
		sms.setShareContent(content);
		mController.setShareMedia(sms);
		mController.directShare(mContext, SHARE_MEDIA.SMS,
				new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
					}
				});
	}

	/** 分享QQ空间 */
	public void shareToQzone(Bitmap bitmap, String url, String content) {
		// Default title comes from the app_name resource, unlike the fixed title the other
		// platforms use.
		shareToQzone(bitmap, url, mContext.getString(R.string.app_name), content);
	}
	public void shareToQzone(Bitmap bitmap, String url, String title, String content) {
		// Casts the context to Activity, so the last getInstance call must have passed an
		// Activity.
		QZoneSsoHandler qqSsoHandler = new QZoneSsoHandler(((Activity) mContext),
				QQAppId, QQAppKey);
		qqSsoHandler.addToSocialSDK();

		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setShareContent(content);
		qzone.setTitle(title);
		UMImage umImage = null;
		if (bitmap != null) {
			umImage = new UMImage(mContext, bitmap);
		} else {
			umImage = new UMImage(mContext, R.drawable.ic_launcher);
		}
		qzone.setShareImage(umImage);
		qzone.setTargetUrl(url);

		mController.setShareMedia(qzone);
		// Uses postShare where the other platforms use directShare.
		mController.postShare(mContext, SHARE_MEDIA.QZONE,
				new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int eCode,
							SocializeEntity entity) {
						// 200 shows success; other codes show their number, and -101 adds a
						// not-authorized note, giving 分享失败[-101] 没有授权.
						if (eCode == 200) {
							Toast.makeText(mContext, "分享成功.", Toast.LENGTH_SHORT)
									.show();
						} else {
							String eMsg = "";
							if (eCode == -101) {
								eMsg = "没有授权";
							}
							Toast.makeText(
									mContext,
									"分享失败[" + eCode + "] " + eMsg,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
	}


	/** 分享-新浪获取好友信息 */
	public void getSinaFriends(final Handler handler) {
		mLog.v("shareSinaInit");
		// Sina follow and SSO setup happen before the bind check below.
		mSocializeConfig.addFollow(SHARE_MEDIA.SINA, "YOUR_SINA_FOLLOW_UID");
		mSocializeConfig.setSsoHandler(new SinaSsoHandler());
		((IBridgeActivity) mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread since both branches may show dialogs; a bound account
				// lists friends at once, otherwise bindSina runs first.
				if (checkSinaBind()) {
					((IBridgeActivity) mContext).showWaitingDialog(false,
							R.string.dialog_title_read_contact,
							R.string.msg_loading);
					getFriendList(handler);
				} else {
					bindSina(handler);
				}
			}
		});
	}


	/** 判断新浪微博是否已经绑定 */
	public boolean checkSinaBind() {
		mLog.v("checkSinaBind");
		boolean rs = false;
		// True only when the library holds Sina authentication for this context.
		if (OauthHelper.isAuthenticated(mContext, SHARE_MEDIA.SINA)) {
			mLog.v("CheckSinaBind isAuthenticated");
			rs = true;
		}
		return rs;
	}

	/** 绑定新浪微博账号 */
	public void bindSina(final Handler handler) {
		mLog.v("bindSina");
		// Starts Sina OAuth; only onComplete with a non-empty uid counts as success, while errors
		// and cancels are only logged.
		mController.doOauthVerify(mContext, SHARE_MEDIA.SINA,
				new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
						mLog.v("bindSina 授权开始");
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						mLog.v("bindSina 授权错误");
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						// Reads uid only from a non-null bundle.
						String uid = value != null ? value.getString("uid") : null;
						mLog.v("bindSina uid = " + uid);
						if (value != null && !TextUtils.isEmpty(uid)) {
							mLog.v("bindSina 授权成功");
							((IBridgeActivity) mContext).showWaitingDialog(false,
									R.string.dialog_title_read_contact,
									R.string.msg_loading);
							// This method fetches no friends itself; it opens the waiting dialog
							// and sends what=1 to the caller's handler.
							Message msg = new Message();
							msg.what = 1;
							handler.sendMessage(msg);
						} else {
							mLog.v("bindSina 授权失败");
							((IBridgeActivity) mContext)
									.syncShowToast(R.string.sina_bind_fail);
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						mLog.v("bindSina 授权取消");
					}
				});
	}

	/** 获取好友列表 */
	public void getFriendList(final Handler handler) {
		mLog.v("getFriendList");
		// Asks the library for the Sina friend list; the result arrives in onComplete.
		mController.getFriends(mContext, new SocializeListeners.FetchFriendsListener() {

			@Override
			public void onStart() {
				mLog.d("GetFriendList onStart");
			}

			@Override
			public void onComplete(int status, List<UMFriend> friends) {
				// friendList stays null unless status is 200 and friends is non-null, so the
				// handler must accept a null obj; zero friends give an empty list.
				List<FriendWeibo> friendList = null;
				if (status == 200 && friends != null) {
					friendList = new ArrayList<FriendWeibo>();
					for (UMFriend friend : friends) {
						// Keeps only each friend's name, passing false as the second argument.
						friendList.add(new FriendWeibo(friend.getName(), false));
					}
				}

				// what=2 is sent in every case, so failures also reach the handler, with a null
				// obj.
				Message msg = new Message();
				msg.what = 2;
				msg.obj = friendList;
				handler.sendMessage(msg);
			}
		}, SHARE_MEDIA.SINA);
	}

}
