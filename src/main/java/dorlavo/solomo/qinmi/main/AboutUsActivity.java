/*
 * Shows an about screen with the app's version name, version code and, in test mode, an " alpha"
 * suffix. Outside China it hides the QQ, WeChat and Weibo entries and shows the mail entry
 * instead. The version text is filled in onBridgeCreated, using the TextView that onCreate looks
 * up after calling bindService().
 */
package dorlavo.solomo.qinmi.main;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.utils.Helper;

/* 
 * 关于页面，显示当前版本
*/
public class AboutUsActivity extends CompatActivity{

	TextView mTxtVersion;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_about_us;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");
		bindService();
		
		// Kept in a field because the version text is set later, in onBridgeCreated, not here.
		mTxtVersion = (TextView) findViewById(R.id.version_name);
		if (!Helper.CheckIsInChina()) {
			findViewById(R.id.official_qq).setVisibility(View.GONE);
			findViewById(R.id.official_weixin).setVisibility(View.GONE);
			findViewById(R.id.official_weibo).setVisibility(View.GONE);
			findViewById(R.id.official_mail).setVisibility(View.VISIBLE);
		}
    }
	
	@Override
	protected void onBridgeCreated() {
		mLog.e("onBridgeCreated");
		String name = Helper.getVerName(this);
		int versionCode = Helper.getVerCode(this);
		// For example, version name "2.1" with code 15 becomes "2.1(15)".
		name = name + "(" + versionCode + ")";
		if(Helper.isTestMode()) {
			name += " alpha";
		}
		mTxtVersion.setText(getString(R.string.current_version)+name);
	}
    
	@Override
	public void onDestroy() {
		mLog.d("onDestroy");
		super.onDestroy();
	}
}
