// Stand-in for Umeng social's QZoneSsoHandler: see UMSsoHandler; the app id and key are not needed.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
	}
}
