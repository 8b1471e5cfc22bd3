// Stand-in for Umeng social's SHARE_MEDIA: the platforms the app shares to or signs in with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, SMS, WEIXIN, WEIXIN_CIRCLE, QZONE, QQ
}
