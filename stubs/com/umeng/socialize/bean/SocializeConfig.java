// Stand-in for Umeng social's SocializeConfig: settings accepted; the stand-in opens no platform app or page.
package com.umeng.socialize.bean;

import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

	public void addFollow(SHARE_MEDIA platform, String... uids) {
	}

	public void cleanListeners() {
	}

	public void closeToast() {
	}

	/** No sign-in activity is ever started, so no request code has a handler. */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return null;
	}

	public void removeSsoHandler(SHARE_MEDIA platform) {
	}

	public void setDefaultShareLocation(boolean share) {
	}

	/** Never called back: the stand-in shows no sign-in page to follow from. */
	public void setOauthDialogFollowListener(SocializeListeners.MulStatusListener listener) {
	}

	public void setSsoHandler(UMSsoHandler handler) {
	}
}
