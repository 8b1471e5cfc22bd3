// Stand-in for Umeng social's MultiStatus (follow results): the stand-in follows no account, so none is ever made.
package com.umeng.socialize.bean;

public abstract class MultiStatus {
}
