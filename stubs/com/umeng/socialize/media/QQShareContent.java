// Stand-in for Umeng social's QQShareContent: share content, accepted and not kept.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
