// Stand-in for Umeng social's UMSocialService: reaches no platform; shares and sign-ins report success.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.UMFriend;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.utils.OauthHelper;

import java.util.ArrayList;
import java.util.Random;

/**
 * A sign-in gives a user id made once and kept until deleted; the friend list is empty. Every answer
 * reaches the app's listener on the main thread.
 */
public class UMSocialService {
	private static final int OK = 200;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final SocializeConfig mConfig = new SocializeConfig();

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/** Accepted: nothing is sent, so the content is not kept. */
	public void setShareMedia(BaseShareContent media) {
	}

	public void directShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		mHandler.post(() -> {
			listener.onStart();
			listener.onComplete(platform, OK, null);
		});
	}

	public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		directShare(context, platform, listener);
	}

	/** Signs in, giving the platform's stored user id as "uid", or a new one. */
	public void doOauthVerify(final Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		mHandler.post(() -> {
			listener.onStart(platform);
			String uid = OauthHelper.preferences(context).getString(platform.name(), null);
			if (uid == null) {
				uid = String.valueOf(Math.abs(new Random().nextLong()));
				OauthHelper.preferences(context).edit().putString(platform.name(), uid).apply();
			}
			Bundle value = new Bundle();
			value.putString("uid", uid);
			listener.onComplete(value, platform);
		});
	}

	public void deleteOauth(final Context context, final SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
		mHandler.post(() -> {
			listener.onStart();
			OauthHelper.preferences(context).edit().remove(platform.name()).apply();
			listener.onComplete(OK, null);
		});
	}

	public void getFriends(Context context, final SocializeListeners.FetchFriendsListener listener, SHARE_MEDIA platform) {
		mHandler.post(() -> {
			listener.onStart();
			listener.onComplete(OK, new ArrayList<UMFriend>());
		});
	}
}
