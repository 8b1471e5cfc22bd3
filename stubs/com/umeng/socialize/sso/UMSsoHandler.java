// Stand-in for Umeng social's UMSsoHandler: a platform's sign-in hookup; the stand-in opens no platform app.
package com.umeng.socialize.sso;

import android.content.Intent;

/** So adding one changes nothing, and no activity result comes back to it. */
public abstract class UMSsoHandler {

	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
