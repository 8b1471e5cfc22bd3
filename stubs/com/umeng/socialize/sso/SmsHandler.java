// Stand-in for Umeng social's SmsHandler: see UMSsoHandler.
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {
}
