/*
 * Shows a full-width dialog at the bottom of the window for sharing a location link by WeChat,
 * Moments, Qzone or SMS. Each share button gets SocialShare on first use, logs an analytics event
 * and shares fixed text built around mShortUrl. It then appends a timestamped line to the location
 * update record, sets the result flags and calls listener.getDialogData so the owner can read
 * isShareWeixin and isShareSmsSuccess. Constructor flags can hide the Qzone and SMS buttons.
 */
package dorlavo.solomo.qinmi.share;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.utils.Helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class ShareDialog extends Dialog {
	
	private Button mBtnShareWeixin;
	private Button mBtnShareCircle;
	private Button mBtnShareSms;
	private Button mBtnShareQzone;
	private Button mBtnShareCancel;
	
	private String mShortUrl;
	private boolean mIsShareWeixin;
	private boolean mIsShareSmsSuccess;
	private boolean mIsShowQzone;
	private boolean mIsShowSms;
	private SocialShare mSocialShare;
	private DialogListener listener;
	/**
	 * Timestamp pattern for record lines: date plus 24-hour time with seconds.
	 */
	DateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Both result flags start false. The buttons read mShortUrl when tapped, so setShareUrl
	 * affects every later tap.
	 */
	public ShareDialog(Context context, DialogListener listener,int theme,
			String url,boolean showqzone,boolean showsms) {
		super(context, theme);
        this.mContext = context;
		this.listener = listener;
		mShortUrl = url;
		mIsShareSmsSuccess = false;
		mIsShareWeixin = false;
		mIsShowQzone = showqzone;
		mIsShowSms = showsms;
	}

	Context mContext;
	public void setShareUrl(String url) {
		mShortUrl = url;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mBtnShareWeixin = (Button) findViewById(R.id.share_weixin);
		
		mBtnShareCircle= (Button) findViewById(R.id.share_circle);
		
		mBtnShareSms = (Button) findViewById(R.id.share_sms);
		
		mBtnShareCancel = (Button) findViewById(R.id.btn_share_cancel);
		
		mBtnShareQzone = (Button) findViewById(R.id.share_qzone);
		// A hidden button keeps its listener but cannot be tapped.
		if (!mIsShowQzone){
			mBtnShareQzone.setVisibility(View.GONE);
		}
		if (!mIsShowSms){
			mBtnShareSms.setVisibility(View.GONE);
		}
		mBtnShareWeixin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Each button checks for SocialShare itself, so whichever is tapped first creates
				// it.
				if (mSocialShare == null)
					mSocialShare = SocialShare.getInstance(mContext);
				
				MobclickAgent.onEvent(mContext, "AC03080101");
				String content = "点击可查看我的位置：" + mShortUrl;
				mSocialShare.shareToWeixin(BitmapFactory.decodeResource(
					    mContext.getResources(), 
					    R.drawable.report_safety_wechat), mShortUrl, "看我在哪儿", content);
				
				String strUpdate = "ShareDialog 微信分享  ";	
	      		strUpdate += mFormat.format(new Date());
				strUpdate += "\n";
				Helper.SaveLocationUpdateRecord(strUpdate);
				
				// Both flags are set before the listener runs so the owner sees the latest choice.
				// WeChat, Moments and Qzone all set the same flag.
				mIsShareWeixin = true;
				mIsShareSmsSuccess = false;
				ShareDialog.this.listener.getDialogData();
				
			}
		});

		mBtnShareCircle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSocialShare == null)
					mSocialShare = SocialShare.getInstance(mContext);
				
				MobclickAgent.onEvent(mContext, "AC03080102");
				String content = "点击可查看我的位置：" + mShortUrl;
				mSocialShare.shareToCircle(BitmapFactory.decodeResource(
					    mContext.getResources(), 
					    R.drawable.report_safety_wechat), mShortUrl, "看我在哪儿", content);
				
				String strUpdate = "ShareDialog 朋友圈分享  ";	
	      		strUpdate += mFormat.format(new Date());
				strUpdate += "\n";
				Helper.SaveLocationUpdateRecord(strUpdate);
				
				mIsShareWeixin = true;
				mIsShareSmsSuccess = false;
				ShareDialog.this.listener.getDialogData();
			}
		});
		
		mBtnShareQzone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSocialShare == null)
					mSocialShare = SocialShare.getInstance(mContext);
				
				MobclickAgent.onEvent(mContext, "AC03080102");
				String content = "点击可查看我的位置：" + mShortUrl;
				mSocialShare.shareToQzone(BitmapFactory.decodeResource(
					    mContext.getResources(), 
					    R.drawable.report_safety_wechat), mShortUrl, "看我在哪儿", content);
				
				String strUpdate = "ShareDialog 朋友圈分享  ";	
	      		strUpdate += mFormat.format(new Date());
				strUpdate += "\n";
				Helper.SaveLocationUpdateRecord(strUpdate);
				
				mIsShareWeixin = true;
				mIsShareSmsSuccess = false;
				ShareDialog.this.listener.getDialogData();
			}
		});
		mBtnShareSms.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mSocialShare == null)
					mSocialShare = SocialShare.getInstance(mContext);

				MobclickAgent.onEvent(mContext, "AC03080103");
				// SMS adds a trailing suffix to the text and passes only that text, with no image
				// or title.
				String content = "点击可查看我的位置：" + mShortUrl + " (来自@亲觅 你的家庭安全神器)";
				mSocialShare.shareToSms(content);
				
				String strUpdate = "ShareDialog 短信分享  ";	
	      		strUpdate += mFormat.format(new Date());
				strUpdate += "\n";
				Helper.SaveLocationUpdateRecord(strUpdate);
				
				mIsShareSmsSuccess = true;
				mIsShareWeixin = false;
				ShareDialog.this.listener.getDialogData();
			}
		});
		mBtnShareCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel only dismisses the dialog; the listener is not called and the flags keep
				// their values.
				ShareDialog.this.dismiss();
			}
		});
	}
	
	/**
	 * True when SMS was the last share button tapped. It is set on the tap, not from any result of
	 * the send.
	 */
	public boolean isShareSmsSuccess() {
		return mIsShareSmsSuccess;
	}
	
	public boolean isShareWeixin() {
		return mIsShareWeixin;
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Implemented by the owner and called after every share tap, never on cancel.
	 */
	public interface DialogListener {
		void getDialogData();
	}
}
