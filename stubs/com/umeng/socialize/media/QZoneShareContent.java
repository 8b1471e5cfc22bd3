// Stand-in for Umeng social's QZoneShareContent: share content, accepted and not kept.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
