/*
 * Dialog that offers to share a report link by WeChat or SMS, or to close. Each share button
 * dismisses the dialog before sharing, gets the SocialShare instance on first use and builds its
 * message around the stored link. WeChat also logs an analytics event and sends an image from
 * resources.
 */
package dorlavo.solomo.qinmi.security;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.share.SocialShare;

@SuppressLint("SimpleDateFormat")
public class ReportSafetyDialog extends Dialog {
	private String mUrl;
	private String mSiteName;
	public interface DialogListener {
		void getDialogData();
	}
	private DialogListener listener ;
	private Button mBtnShareWeixin;
	private Button mBtnShareSms;
	private Button mBtnClose;
	private SocialShare mSocialShare;

	Context mContext;
	/**
	 * Main constructor; keeps the link and site name for the share buttons.
	 */
	public ReportSafetyDialog(Context context,DialogListener listener, int theme,String url,String sitename) {
		super(context, theme);
		this.mContext = context;
		this.listener = listener;
		this.mUrl = url;
		this.mSiteName = sitename;
	}

	/**
	 * This constructor leaves mUrl, mSiteName and listener unset.
	 */
	public ReportSafetyDialog(Context context, int theme, Imsg arg) {
		super(context, theme);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_report_safety1);
		mBtnShareWeixin = (Button) findViewById(R.id.share_weixin);
		mBtnShareSms = (Button) findViewById(R.id.share_sms);
		mBtnClose = (Button) findViewById(R.id.dialog_close);
		mBtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReportSafetyDialog.this.dismiss();
			}
		});

		mBtnShareWeixin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReportSafetyDialog.this.dismiss();
				// The SocialShare instance is fetched lazily and kept for later taps on either
				// button.
				if (mSocialShare == null) {
					mSocialShare = SocialShare.getInstance(mContext);
				}
				
				MobclickAgent.onEvent(mContext, "AC030601");
				// The link is passed both as the share target and appended to the message text.
				String content = "点这里查看我的位置吧" + mUrl;
				mSocialShare.shareToWeixin(BitmapFactory.decodeResource(mContext.getResources(),R.drawable.report_safety_wechat),
						mUrl, "看我到哪了", content);
				
			}
		});

		mBtnShareSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ReportSafetyDialog.this.dismiss();
				
				if (mSocialShare == null) {
					mSocialShare = SocialShare.getInstance(mContext);
				}
				
				// SMS has no separate link field, so the link goes inside a fixed sentence ending
				// with the app's tagline.
				String content = "看我到哪了：" + mUrl
						+ " (来自@亲觅 你的家庭安全神器)";
				mSocialShare.shareToSms(content);
			}
		});

	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
