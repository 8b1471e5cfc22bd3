/*
 * Entry activity for WeChat callbacks; all behaviour comes from WXCallbackActivity.
 */
package dorlavo.solomo.qinmi.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {}
