// Stand-in for Umeng social's UMFriend: the stand-in reaches no platform, so it finds no friends and none is ever made.
package com.umeng.socialize.bean;

public abstract class UMFriend {

	public abstract String getName();
}
