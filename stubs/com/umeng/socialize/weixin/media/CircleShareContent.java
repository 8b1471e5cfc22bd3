// Stand-in for Umeng social's WeChat CircleShareContent: share content, accepted and not kept.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
