// Stand-in for Umeng social's UMWXHandler: see UMSsoHandler; the app id and secret are not needed.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	/** Accepted: friends and Moments shares go nowhere alike. */
	public void setToCircle(boolean toCircle) {
	}
}
