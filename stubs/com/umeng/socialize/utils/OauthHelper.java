// Stand-in for Umeng social's OauthHelper: signed in while the sign-in stand-in keeps a user id for the platform.
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {

	public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
		return preferences(context).contains(platform.name());
	}

	/** Where the sign-in stand-in keeps each platform's user id, under the platform's name. */
	public static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE);
	}
}
