// Stand-in for Umeng social's UMQQSsoHandler: see UMSsoHandler; the app id and key are not needed.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
	}
}
