// Stand-in for Umeng social's SocializeEntity: the stand-in keeps no share record, so listeners receive null.
package com.umeng.socialize.bean;

public abstract class SocializeEntity {
}
