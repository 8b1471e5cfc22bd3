// Stand-in for Umeng social's SinaShareContent: share content, accepted and not kept.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
