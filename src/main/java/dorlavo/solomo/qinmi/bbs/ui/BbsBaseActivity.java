/*
 * Provides the shared base for forum screens: it measures the screen once in onCreate, tracks
 * whether the screen is in the foreground, and offers a bottom share dialog whose buttons route
 * back through onClick to one handler per share target. Each share handler reads mPostBean, so a
 * subclass must set it before the dialog is used. The image targets load a thumbnail through
 * getShareBitmap, while the Sina and SMS targets build a text held to a 140-character budget.
 * Voice tags either play an already downloaded audio file through audioPlay or start a download
 * whose callback is given mHandler.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.database.BbsAccountHelper;
import dorlavo.solomo.qinmi.bbs.network.BbsAudioDownloadCallback;
import dorlavo.solomo.qinmi.bbs.ui.view.TagDisplayView;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.share.SocialShare;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;
import dorlavo.solomo.qinmi.view.swipeout.SwipeBackActivity;

import java.io.File;

public class BbsBaseActivity extends SwipeBackActivity implements
		View.OnClickListener, TagDisplayView.OnVoiceTagClickListener {

	protected float density;
	protected Handler mHandler;

	protected String imagePath;

	protected TagDisplayView tagDisplayView;

	protected UploadThumbHelper uploadThumbHelper;
	protected BbsAudioPlay audioPlay;
	public int IMAGE_MAX_WIDTH;
	protected ImageLoader imageLoader;
	protected PostBean mPostBean;
	protected SocialShare mSocialShare;
	private AlertDialog mShareDialog;
	protected AccountBean mAccount = new AccountBean(false);
	protected boolean isShow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ((QinmiApplication) getApplication()).getImageLoader();
		mSocialShare = SocialShare.getInstance(this);
		density = getResources().getDisplayMetrics().density;
		// Usable image width in pixels: the screen width less 26 dp. For example, a
		// 1080-pixel-wide screen at density 2 gives 1080 - 52 = 1028, which getShareBitmap also
		// uses as the square size in the image URL.
		IMAGE_MAX_WIDTH = (int) (getResources().getDisplayMetrics().widthPixels - 26
				* density);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set here and cleared in onPause, so isShow() reports whether the screen is in the
		// foreground.
		isShow = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		isShow = false;
	}

	/**
	 * Show the share dialog
	 */
	public void showShareDialog() {
		// The dialog and its listeners are built only on the first call; later calls skip straight
		// to show().
		if (mShareDialog == null) {
			mShareDialog = new AlertDialog.Builder(this).create();
			// The custom layout is set after show() so that it replaces the content the dialog
			// installs when it is first shown.
			mShareDialog.show();
			mShareDialog.getWindow().setGravity(Gravity.BOTTOM);
			mShareDialog.getWindow().setContentView(
					R.layout.bbs_share_post_dialog);
			mShareDialog.setCanceledOnTouchOutside(true); 
			// set the dialog width
			mShareDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			Button mWechatButton = (Button) mShareDialog.getWindow().findViewById(
					R.id.share_weixin);
			Button mCircleButton = (Button) mShareDialog.getWindow().findViewById(
					R.id.share_circle);
			Button mSinaButton = (Button) mShareDialog.getWindow().findViewById(
					R.id.share_sina);
			Button mSmsButton = (Button) mShareDialog.getWindow().findViewById(
					R.id.share_sms);
			Button mQzoneButton = (Button) mShareDialog.getWindow().findViewById(
					R.id.share_qzone);
			Button mCancelButton = (Button) mShareDialog.getWindow().findViewById(
					R.id.share_cancel);
			// All six buttons share this activity as listener, so their clicks arrive in onClick
			// below.
			mCancelButton.setOnClickListener(this);
			mWechatButton.setOnClickListener(this);
			mCircleButton.setOnClickListener(this);
			mSinaButton.setOnClickListener(this);
			mSmsButton.setOnClickListener(this);
			mQzoneButton.setOnClickListener(this);
		}
		mShareDialog.show();
	}

	/**
	 * Updates the application-wide account first, then writes the user bean to the local account
	 * database.
	 */
	protected void saveAccount() {
		((QinmiApplication) getApplication()).setBbsAccount(mAccount);
		BbsAccountHelper helper = new BbsAccountHelper(this);
		helper.save(mAccount.getUserBean());
	}

	public AccountBean getAccount() {
		return mAccount;
	}

	@Override
	public long getHostUid() {
		// Returns 0 when no account object is held.
		return mAccount != null ? mAccount.getUid() : 0;
	}

	public boolean isShow() {
		return isShow;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_sms:
			onShareToSMS();
			break;
		case R.id.share_circle:
			onShareToCircle();
			break;
		case R.id.share_sina:
			onShareToSina();
			break;
		case R.id.share_qzone:
			onShareToQzone();
			break;
		case R.id.share_weixin:
			onShareToWeixin();
			break;
		case R.id.share_cancel:
			// Cancel only hides the dialog, so the next showShareDialog reuses it.
			mShareDialog.dismiss();
			break;
		default:
			break;
		}
	}

	public void onShareToWeixin() {
		MobclickAgent.onEvent(getApplicationContext(), "AC07040101");
		String content = mPostBean.getContent();
		mSocialShare.shareToWeixin(getShareBitmap(), Api.bbsPostShare(mPostBean
				.getId()), mPostBean.getTitle(), content);
	}

	/**
	 * Loads the share image synchronously from the disk cache, falling back
	 * to the default share icon.
	 * @return
	 */
	protected Bitmap getShareBitmap() {

		// get share image
		Bitmap bitmap = null;
		// Looks the post image up in the image loader's disk cache under the same sized URL;
		// nothing is downloaded here, so an image not yet cached falls through to the default
		// icon.
		File file = imageLoader.getDiskCache().get(
				Api.getQiniuImage(mPostBean.getImageName(), IMAGE_MAX_WIDTH,
						IMAGE_MAX_WIDTH));
		if (file != null && file.exists()) {
			// Decodes the cached file at 80 by 80.
			bitmap = AppUtils.createImageBitmap(file.getPath(), 80, 80);
		}

		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.bbs_share_wechat);
		}
		return bitmap;
	}

	public void onShareToCircle() {
		MobclickAgent.onEvent(getApplicationContext(), "AC07040102");
		String content = mPostBean.getContent();
		mSocialShare.shareToCircle(getShareBitmap(), Api.bbsPostShare(mPostBean
				.getId()), mPostBean.getContent(), content);
	}

	/**
	 * 
	 * Share to Sina
	 */
	public void onShareToSina() {
		MobclickAgent.onEvent(getApplicationContext(), "AC07040103");

		String tophot = "#亲觅说#";
		String url = Api.bbsPostShare(mPostBean.getId())
				+ " (来自@示例账号 家庭社区)";
		StringBuilder sb = new StringBuilder();
		sb.append(tophot);
		sb.append(url);
		int length = sb.toString().length();
		// Characters left for the post text once the hashtag and link are counted. For example, if
		// the hashtag plus the link come to 60 characters, 80 remain.
		int contentlength = 140 - length;
		String content = mPostBean.getContent();
		String mTitle;
		// Longer text is cut to leave room for the "..." marker. With 80 characters left, a
		// 100-character post keeps its first 77 characters, so hashtag, text, marker and link
		// total 140.
		if (content.length() > contentlength) {
			StringBuilder sb2 = new StringBuilder();
			sb2.append(tophot);
			sb2.append(content.substring(0, contentlength - 3));
			sb2.append("...");
			sb2.append(url);
			mTitle = sb2.toString();

		} else {
			StringBuilder sb3 = new StringBuilder();
			sb3.append(tophot);
			sb3.append(content);
			sb3.append(url);
			mTitle = sb3.toString();
		}

		// Sina always gets the fixed weibo icon, not the post image, with an empty URL argument
		// because the link is already inside the text.
		mSocialShare.shareToSina(BitmapFactory.decodeResource(getResources(),
				R.drawable.bbs_share_weibo), "", mPostBean.getTitle(), mTitle);
	}

	/*
	 * Share via SMS
	 */
	public void onShareToSMS() {
		MobclickAgent.onEvent(getApplicationContext(), "AC07040105");

		String content = mPostBean.getContent();
		StringBuilder sb = new StringBuilder();
		sb.append(Api.bbsPostShare(mPostBean.getId()));
		sb.append(" (来自@示例账号 家庭社区)");
		String url = sb.toString();

		String mTitle;
		// The budget here is 140 minus the link with its suffix. For example, a 50-character link
		// leaves 90, so a longer post is cut to its first 87 characters before "... " and the
		// link.
		if (content.length() > (140 - url.length())) {
			StringBuilder sb1 = new StringBuilder();
			sb1.append(content.substring(0, 140 - url.length() - 3));
			sb1.append("... ");
			sb1.append(url);
			mTitle = sb1.toString();

		} else {
			StringBuilder sb2 = new StringBuilder();
			sb2.append(content);
			sb2.append(" ");
			sb2.append(url);
			mTitle = sb2.toString();
		}

		mSocialShare.shareToSms("", mTitle);
	}

	/*
	 * Share to Qzone
	 */
	public void onShareToQzone() {
		MobclickAgent.onEvent(getApplicationContext(), "AC07040104");
		String content = mPostBean.getContent();
		mSocialShare.shareToQzone(getShareBitmap(), Api.bbsPostShare(mPostBean
				.getId()), mPostBean.getTitle(), content);
	}

	/**
	 * if click the voice,it will perform the following functions
	 */
	@Override
	public void onVoiceTagClick(TagDisplayView tagDisplayView, Tag tag) {
		mLog.d("onVoiceTagClick:" + tag.getContent());
		// Kept so later code can reach the tag view that was clicked.
		this.tagDisplayView = tagDisplayView;
		// if file already exists, play it
		if (Helper.isBbsAudioFileDownload(tag.getContent())) {
			// A file already on storage plays at once; startAudioPlay returns false and does
			// nothing if audio is already playing.
			audioPlay.startAudioPlay(Helper.getBbsAudioFile(tag.getContent()));
		} else {
			// if not, download audio
			HttpNetwork network = new HttpNetwork();
			// Otherwise the audio is fetched from its URL, and the callback gets the tag and
			// mHandler so the result can be reported back to this screen.
			network.execute(new HttpCallback[] { new BbsAudioDownloadCallback(this, Api
					.getQiniuAudio(tag.getContent()), tag, mHandler) });
		}
	}

}
