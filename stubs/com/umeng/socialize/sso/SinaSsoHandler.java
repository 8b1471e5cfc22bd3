// Stand-in for Umeng social's SinaSsoHandler: see UMSsoHandler.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
