/*
 * Shows a share sheet anchored to the bottom of the screen and full width, with one button per
 * share channel plus a cancel button. The caller passes a short link, a listener and two flags
 * that hide the QQ-zone and SMS buttons. The caller fills in name, title and content through
 * setShareInfo. onCreate picks a logo drawable from the activity type and wires the buttons. Each
 * share handler lazily gets the SocialShare instance and sends an analytics event, then hands a
 * logo bitmap or a text to SocialShare. It then appends a timestamped line through
 * Helper.SaveLocationUpdateRecord, records which channel was used and calls
 * listener.getDialogData, so the caller can read isShareWeixin or isShareSmsSuccess.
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
public class ShareDialogForActivity extends Dialog {
	Context mContext;
	private Button mBtnShareWeixin, mBtnShareCircle, mBtnShareSms, mBtnShareCancel, mBtnShareQQ;
	/**
	 * After any share click exactly one of these two flags is true: the SMS handler sets this one
	 * and clears the next, and the other three share handlers do the reverse. Both start false,
	 * and cancel leaves them as they are.
	 */
	private boolean mIsShareSmsSuccess;
	private boolean mIsShareWeixin;
	private SocialShare mSocialShare;
	private DialogListener listener;
	private String mShortUrl, mName, mTitle, mContent;
	/**
	 * mActivityType stays 0 unless the four-argument setShareInfo is called. 0, or any value other
	 * than 1 or 2, keeps the default logo.
	 */
	private int mActivityLogoId, mActivityType;
	private boolean mIsShowQQ, mIsShowSms;

	/**
	 * Used only inside the click handlers, which run on the UI thread, so this single
	 * SimpleDateFormat instance is never shared across threads.
	 */
	DateFormat mFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * The callback takes no arguments, so any result has to be read back from this dialog's
	 * getters.
	 */
	public interface DialogListener {
		public void getDialogData();
	}

	/**
	 * The two flags only take effect in onCreate. The url can be replaced later through
	 * setShareUrl.
	 */
	public ShareDialogForActivity(Context context, DialogListener listener, int theme, String url, boolean showqzone, boolean showsms) {
		super(context, theme);
		mContext = context;
		this.listener = listener;
		mShortUrl = url;
		mIsShareSmsSuccess = false;
		mIsShareWeixin = false;
		mIsShowQQ = showqzone;
		mIsShowSms = showsms;
	}

	public void setShareInfo(String name, String title, String content) {
		mName = name;
		mTitle = title;
		mContent = content;
	}

	/**
	 * type is read only in onCreate, so it must be set before the dialog is first shown. Name,
	 * title and content are read at click time instead.
	 */
	public void setShareInfo(String name, String title, String content, int type) {
		mName = name;
		mTitle = title;
		mContent = content;
		mActivityType = type;
	}

	public void setShareUrl(String url) {
		mShortUrl = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_share);
		// Bottom gravity plus a MATCH_PARENT width makes the window span the screen width along
		// the bottom edge.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		mBtnShareWeixin = (Button) findViewById(R.id.share_weixin);
		mBtnShareCircle = (Button) findViewById(R.id.share_circle);
		mBtnShareSms = (Button) findViewById(R.id.share_sms);
		mBtnShareCancel = (Button) findViewById(R.id.btn_share_cancel);
		mBtnShareQQ = (Button) findViewById(R.id.share_qzone);
		// GONE rather than INVISIBLE also removes the space the button would take up.
		if (!mIsShowQQ)
			mBtnShareQQ.setVisibility(View.GONE);
		if (!mIsShowSms)
			mBtnShareSms.setVisibility(View.GONE);

		// For example, type 2 selects share_activity_2, and type 0 or 5 keep share_weixin_icon.
		mActivityLogoId = R.drawable.share_weixin_icon;

		if (mActivityType == 1) {
			mActivityLogoId = R.drawable.share_activity_1;
		} else if (mActivityType == 2) {
			mActivityLogoId = R.drawable.share_activity_2;
		}

		mBtnShareWeixin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The SocialShare instance is fetched on the first click of any share button and
				// cached in the field for every later handler.
				if (mSocialShare == null) {
					mSocialShare = SocialShare.getInstance(mContext);
				}
				MobclickAgent.onEvent(mContext, "AC03080101");
				// The logo bitmap is decoded again on every click.
				mSocialShare.shareToWeixin(BitmapFactory.decodeResource(mContext.getResources(), mActivityLogoId), mShortUrl, mTitle, mContent);
				String strUpdate = "ShareDialog 微信分享  " + mFormat.format(new Date()) + "\n";
				Helper.SaveLocationUpdateRecord(strUpdate);
				mIsShareWeixin = true;
				mIsShareSmsSuccess = false;
				listener.getDialogData();
			}
		});

		mBtnShareCircle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSocialShare == null) {
					mSocialShare = SocialShare.getInstance(mContext);
				}
				MobclickAgent.onEvent(mContext, "AC03080102");
				mSocialShare.shareToCircle(BitmapFactory.decodeResource(mContext.getResources(), mActivityLogoId), mShortUrl, mTitle, mContent);
				String strUpdate = "ShareDialog 朋友圈分享  " + mFormat.format(new Date()) + "\n";
				Helper.SaveLocationUpdateRecord(strUpdate);
				mIsShareWeixin = true;
				mIsShareSmsSuccess = false;
				listener.getDialogData();
			}
		});

		mBtnShareQQ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSocialShare == null) {
					mSocialShare = SocialShare.getInstance(mContext);
				}
				MobclickAgent.onEvent(mContext, "AC03080102");
				mSocialShare.shareToQQ(BitmapFactory.decodeResource(mContext.getResources(), mActivityLogoId), mShortUrl, mTitle, mContent);
				String strUpdate = "ShareDialog 朋友圈分享  " + mFormat.format(new Date()) + "\n";
				Helper.SaveLocationUpdateRecord(strUpdate);
				mIsShareWeixin = true;
				mIsShareSmsSuccess = false;
				listener.getDialogData();
			}
		});

		mBtnShareSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSocialShare == null) {
					mSocialShare = SocialShare.getInstance(mContext);
				}
				MobclickAgent.onEvent(mContext, "AC03080103");
				// The SMS body is the content, the link and a fixed suffix joined with no
				// separator. A null mContent becomes the text "null".
				String content = mContent + mShortUrl + " (来自@亲觅 你的家庭安全神器)";
				mSocialShare.shareToSms(content);

				String strUpdate = "ShareDialog 短信分享  " + mFormat.format(new Date()) + "\n";
				Helper.SaveLocationUpdateRecord(strUpdate);

				mIsShareSmsSuccess = true;
				mIsShareWeixin = false;
				listener.getDialogData();
			}
		});

		// Cancel only dismisses the dialog: no listener call and no flag change.
		mBtnShareCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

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
}
