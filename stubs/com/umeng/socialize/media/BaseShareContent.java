// Stand-in for Umeng social's share content base: nothing is sent, so what the app sets is accepted and not kept.
package com.umeng.socialize.media;

public abstract class BaseShareContent {

	public void setShareContent(String content) {
	}

	public void setTitle(String title) {
	}

	public void setTargetUrl(String url) {
	}

	public void setShareImage(UMImage image) {
	}
}
