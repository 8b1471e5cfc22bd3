// Stand-in for Umeng social's SmsShareContent: share content, accepted and not kept.
package com.umeng.socialize.media;

public class SmsShareContent extends BaseShareContent {
}
