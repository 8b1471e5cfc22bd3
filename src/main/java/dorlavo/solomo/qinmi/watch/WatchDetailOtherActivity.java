/*
 * Shows one watch, identified by the uid of the Site passed in the intent. Once the service bridge
 * is ready, onBridgeCreated fills the id, nickname, imei and battery fields. It takes these from
 * the stored WatchInfo, or from the matching user when none is stored, then requests fresh watch
 * parameters. WatchBridgeCallbackImpl receives base and card data, saves them through
 * DatabaseBridge and updates the views on the UI thread. The click handlers open related screens
 * with the watch uid, and the card handler either shows a stored card or requests one.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.chat.ChatVoiceActivity;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleImageCallback;
import dorlavo.solomo.qinmi.security.ElectronicFenceActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmTipsActivity;

import java.util.List;

public class WatchDetailOtherActivity extends CompatActivity {

	private ImageView mImgWatchThumb;

	private TextView mTxtWatchID;

	private TextView mTxtWatchNick;

	private TextView mTxtWatchImei;

	private TextView mTxtWatchElect;

	/**
	 * Watch uid taken from the "site" extra in onCreate; 0 when the extra is missing.
	 */
	private long mWatchUid;

	/**
	 * Cached watch data, read from the database in onBridgeCreated and then created or updated by
	 * onWatchBaseLoad.
	 */
	private WatchInfo mWatchInfo;

	/**
	 * Filled in onBridgeCreated and reused when onWatchBaseLoad has to create a new WatchInfo.
	 */
	private String mWatchImei;

	private String mWatchType;
	/**
	 * 手表卡的信息。
	 */
	private WatchCard mWatchCard;

	/**
	 * 手表卡对话框。
	 */
	private WatchCardDialog mWatchCardDialog;

	/**
	 * 手表电量。
	 */
	private int mWarchElectricity = 0;

	private Site mSite;

	/**
	 * Looked up by uid only when no WatchInfo is stored, so it stays null otherwise;
	 * ThumbBigCallbackImpl passes it to Helper.saveThumbsrc.
	 */
	private User mWatchUser;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_detail_other;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchBridgeCallbackImpl();
	}

	@Override
	protected void onBridgeCreated() {
		// Read only while nothing is cached; the stored battery percentage becomes the initial
		// display value.
		if(mWatchInfo == null){
			mWatchInfo = DatabaseBridge.readWatchInfo(this, mWatchUid);
			if(mWatchInfo != null){
				mWarchElectricity = mWatchInfo.getElect();
			}
		}

		mTxtWatchID.setText(String.valueOf(mWatchUid));

		if (mWatchInfo != null) {
			mWatchImei = mWatchInfo.getImei();
			mWatchType = mWatchInfo.getWatchType();
			mTxtWatchNick.setText(mWatchInfo.getNickName());
			mTxtWatchImei.setText(mWatchImei);
			mLog.e("onBridgeCreated name1 = " + mWatchInfo.getNickName());
		}else{
			mWatchUser = getUserBy(mWatchUid);
			if(mWatchUser != null){
				mWatchImei = mWatchUser.getTelphone();
				mWatchType = String.valueOf(mWatchUser.getWatchType());
				mTxtWatchNick.setText(mWatchUser.getNickname());
				mTxtWatchImei.setText(mWatchImei);
				mLog.e("onBridgeCreated name2 = " + mWatchUser.getNickname());
			}
			// Without stored info, the battery field shows a fixed 30% until onWatchBaseLoad
			// reports a reading.
			mWarchElectricity = 30;
		}

		// Requests parameters with code 1 while the cached values are already on screen.
		performGetWatchParam(mWatchUid, 1);

		mTxtWatchElect.setText(mWarchElectricity + "%");
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mSite = getIntent().getParcelableExtra("site");

		bindService();

		if(mSite != null){
			mWatchUid = mSite.getUid();
		}else{
			mWatchUid = 0;
		}

		mImgWatchThumb = (ImageView) findViewById(R.id.watch_thumb);

		mTxtWatchID = (TextView) findViewById(R.id.watch_id_2);

		mTxtWatchNick = (TextView) findViewById(R.id.input_nick);

		mTxtWatchImei = (TextView) findViewById(R.id.input_imei);

		mTxtWatchElect = (TextView) findViewById(R.id.watch_elect);

	}

	/**
	 * Shows the default thumb_icon as a rounded image at once and starts the large thumbnail
	 * download, which ThumbBigCallbackImpl puts in place. The size is 50 dp in pixels, so at
	 * density 2.0 it is 100 pixels.
	 */
	private void UpdateWatchThumb() {
		mLog.v("执行到6");

		Resources res = getResources();
		if (null == res) {
			return;
		}

		mLog.e("UpdateWatchThumb");

		Bitmap bitmap = null;
		if (bitmap == null) {
			bitmap = BitmapFactory
					.decodeResource(res, R.drawable.thumb_icon);
			new HttpNetwork().execute(new HttpCallback[] { new ThumbBigCallbackImpl(
					getApplicationContext()) });
			 mLog.e("UpdateWatchThumb bitmap == null");
		}

		mImgWatchThumb.setImageBitmap(ThumbHelper.toRegularRoundThumbEdit(
				bitmap, null, (int) (50 * getResources().getDisplayMetrics().density)));

	}

	public void onWatchSetTipClick(View v) {
		Intent intent = new Intent(getApplicationContext(),
				WatchAlarmTipsActivity.class);
		intent.putExtra("watchuid", mWatchUid);
		startActivity(intent);
	}

	public void onChatVoiceRecordClick(View v) {
		Intent intent = new Intent(getApplicationContext(),
				ChatVoiceActivity.class);
		intent.putExtra("uid", mWatchUid);
		startActivity(intent);

	}

	public void onFenceClick(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "AW02");
		Intent intent = new Intent(getApplicationContext(),
				ElectronicFenceActivity.class);
		intent.putExtra("site", mSite);
		// The fence screen receives the site plus the host's uid rather than the watch uid.
		intent.putExtra("uid", getHostUid());

		startActivity(intent);
	}

	public void onCardClick(View v) {

		mLog.v("call this method");

		// The card is read from the database only while none is cached, then kept in mWatchCard.
		if (mWatchCard == null) {
			mWatchCard = DatabaseBridge.readWatchCard(getApplicationContext(),
					mWatchUid);
		}
		// In the other case, a waiting dialog is shown and parameters are requested with code 2;
		// onWatchCardLoad hides that dialog and shows the card dialog.
		if (mWatchCard != null && mWatchCard.getCardNum().equals("")) {
			mWatchCardDialog = new WatchCardDialog(this, R.style.CustomDialog,
					mWatchCard);
			mWatchCardDialog.show();
		} else {
			showWaitingDialog(true, R.string.msg_later);
			performGetWatchParam(mWatchUid, 2);
		}
	}

	public void onHealthRecordClick(View v) {
		Intent intent = new Intent(getApplicationContext(),
				WatchHealthRecordActivity.class);
		intent.putExtra("uid", mWatchUid);
		startActivity(intent);

	}

	public void onFolwQueryClick(View v) {
		Intent intent = new Intent(getApplicationContext(),
				WatchFlowActivity.class);
		intent.putExtra("uid", mWatchUid);
		startActivity(intent);

	}

	public void onBatteryClick(View v){
	}

	/**
	 * Bridge callback for this screen; isHardwareCallback returns true, and the base and card
	 * events store their data and refresh the views.
	 */
	final class WatchBridgeCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl {

		@Override
		public boolean isHardwareCallback() throws RemoteException {
			return true;
		}

		@Override
		public void popupCommonMsgDialog(String desc) throws RemoteException {
			super.popupCommonMsgDialog(desc);

		}

		@Override
		public void onRecvChatMessagesLoad(int cnt, boolean loadLatest,
				long count, List<ChatMessage> msgs) throws RemoteException {
			super.onRecvChatMessagesLoad(cnt, loadLatest, count, msgs);

		}

		@Override
		public void onMsgNeedHandle(Imsg msg) throws RemoteException {
			super.onMsgNeedHandle(msg);

		}

		@Override
		public void onWatchBaseLoad(int datas, final String name, int electricity,
				int reserved, String diallingMsg, String textMsg)
				throws RemoteException {
			mLog.e("onWatchBaseLoad rate = " + reserved + " elect = " + electricity + " dial = " + diallingMsg + " version = " + textMsg);
			hideWaitingDialog();
			// 将 3160..4150 的原始电量值换算为 0..100 的百分比
			if(electricity > 4150){
				mWarchElectricity = 100;
			}else if(electricity < 3160){
				mWarchElectricity = 0;
			}else{
				// Integer arithmetic over the 990-wide range truncates: a reading of 3655 gives
				// 495 * 100 / 990 = 50, and 4150 gives exactly 100.
				mWarchElectricity = (electricity - 3160) * 100 / (4150 - 3160);
			}

			// With no WatchInfo yet, one is built from the uid, imei and type gathered in
			// onBridgeCreated plus the reported name; otherwise only its nickname changes.
			if(mWatchInfo == null){
				mWatchInfo = new WatchInfo(mWatchUid, mWatchImei, name, mWatchType);
			}else{
				mWatchInfo.setNickname(name);
			}

			mWatchInfo.setWatchInfo(mWarchElectricity, diallingMsg, reserved, textMsg);

			// Persisting the converted percentage means a later onBridgeCreated shows it instead
			// of the 30% default.
			DatabaseBridge.saveWatchInfo(getApplicationContext(), mWatchUid, mWatchInfo);
			mLog.v("save electInfo" + mWatchInfo.getElect());
			// The name and percentage are posted with runOnUiThread because Android views may only
			// be changed on the main thread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// 设置电量。
					mTxtWatchNick.setText(name);
					mTxtWatchElect.setText(mWarchElectricity + "%");
				}
			});

		}

		@Override
		public void onWatchCardLoad(int datas, final String cardNumber,
				String firstTime, final String cardFlag) throws RemoteException {
			hideWaitingDialog();
			mLog.e("onWatchCardLoad cardNumber = " + cardNumber + " cardFlag = " + cardFlag);
			// Each card reply replaces the cached card; saving it and building the dialog both run
			// on the UI thread.
			mWatchCard = new WatchCard(cardNumber,firstTime,cardFlag);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					DatabaseBridge.saveWatchCard(getApplicationContext(), mWatchUid, mWatchCard);
					mWatchCardDialog = new WatchCardDialog(
							WatchDetailOtherActivity.this,
							R.style.CustomDialog, mWatchCard);
					mWatchCardDialog.show();
				}
			});

		}
	}

	final class ThumbBigCallbackImpl extends SimpleImageCallback {

		ThumbBigCallbackImpl(Context c) {
			// The download address is the big thumbnail URL for mWatchUid at the moment the
			// callback is constructed.
			super(c, Api.getBigThumb(mWatchUid));
		}

		@Override
		public void onError(final int errcode) {
			// Download errors are only logged, so the default icon set by UpdateWatchThumb stays.
			mLog.v("ThumbBigCallbackImpl onError");
		}

		@Override
		public void onImageDownloaded(final Bitmap bigImage) {

			Helper.saveThumbsrc(bigImage, mWatchUser);

			mLog.e("ThumbBigCallbackImpl onImageDownloaded uid = " + mWatchUid);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Resources res = getResources();
					// A null download leaves the current image in place.
					if (null == res || null == bigImage)
						return;
					Bitmap bigImg = null, bar = null;

					bigImg = BitmapFactory.decodeResource(res,
							R.drawable.thumb_new);
					bar = BitmapFactory.decodeResource(res,
							R.drawable.thumb_edit);

					mLog.e("ThumbBigCallbackImpl setImageBitmap");
					// Combines the downloaded picture with the thumb_new and thumb_edit drawables
					// into the round edit-style thumbnail.
					mImgWatchThumb.setImageBitmap(ThumbHelper.toRoundThumbEdit(
							bigImage, bigImg, bar));
				}
			});
		}

	}
}
