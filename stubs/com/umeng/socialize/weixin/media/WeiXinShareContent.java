// Stand-in for Umeng social's WeChat WeiXinShareContent: share content, accepted and not kept.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
