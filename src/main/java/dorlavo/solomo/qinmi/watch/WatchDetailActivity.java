/*
 * Shows one watch's details and settings and lets the user edit them. Once the bridge is created
 * it fills the views from cached WatchInfo, or from the User record if no cache exists, then asks
 * for fresh parameters. WatchBridgeCallbackImpl receives the replies, saves them through
 * DatabaseBridge and posts view updates with runOnUiThread. The nickname field switches between a
 * line mode and an edit-box mode; a confirmed save, or a thumbnail change, is reported to the
 * caller through the result that onBackPressed sets. Screens opened for rate and dial return
 * through onActivityResult, which writes their values into mWatchInfo and saves it.
 */
package dorlavo.solomo.qinmi.watch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.im.Donsonim;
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
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmSettingActivity;
import dorlavo.solomo.qinmi.watch.alarm.WatchAlarmTipsActivity;

import java.util.List;

public class WatchDetailActivity extends CompatActivity {	
	/**
	 * Read from the "site" intent extra in onCreate; it supplies mWatchUid and is passed on
	 * unchanged to the fence screen.
	 */
	private Site mSite;
	private User mWatchUser;
	private WatchInfo mWatchInfo;
	private WatchCard mWatchCard;
	private WatchCardDialog mWatchCardDialog;
	
	/**
	 * Key for every DatabaseBridge read and write, thumbnail lookup and watch command in this
	 * activity.
	 */
	private long mWatchUid;
	/**
	 * Update interval in minutes; 0 is shown as the manual-update string instead of a minute
	 * count.
	 */
	private int mUpdateRate;
	/**
	 * Battery percentage from 0 to 100, taken from the cache, defaulted, or computed in
	 * onWatchBaseLoad; onBatteryClick compares it with 50.
	 */
	private int mWarchElectricity;
	private String mWatchNick;
	private String mWatchImei;
	private String mWatchType;
	private ImageView mImgWatchThumb;
	private TextView mTxtWatchID;
	private TextView mTxtWatchNick;
	private TextView mTxtWatchImei;
	private EditText mEdtWatchNick;
	private TextView mTxtWatchRate;
	private TextView mTxtWatchElect;
	private TextView mTxtWatchBaseSet;
	private TextView mTxtWatchBaseQuery;
	private LinearLayout mLayoutQuery;
	private LinearLayout mLayoutBaseSet;
	private ImageView mImgWatchSaveNick; 
	private ImageView mImgWatchEditNick; 
	private boolean mBaseQueryOpen;
	private boolean mBaseSetOpen;
	/**
	 * Set only when the watch confirms a pending nickname save; onBackPressed reads it to decide
	 * whether to return the new nick.
	 */
	private boolean mIsSetWatchNickOk = false;
	/**
	 * Marks a nickname save as sent and not yet confirmed, so that only a base-set success that
	 * follows a save counts as a nick change.
	 */
	private boolean mIsHaveSetWatchNick = false;
	private boolean mIsShowEditNick = false;
	/**
	 * Widths captured in onBridgeCreated: showNickByBox gives the edit box their sum and
	 * showNickByLine gives it back mWatchNickWidth alone.
	 */
	private int mWatchNickWidth = 0;
	private int mWatchTxtWidth = 0;
	
	/**
	 * Set by updateThumb so that leaving the screen returns RESULT_OK with a "watchthumb" flag.
	 */
	private boolean mIsHaveThumbUpdate = false;
	
	@Override
	protected int getLayoutId() {
		return R.layout.watch_detail;
	}
	
	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchBridgeCallbackImpl();
	}
	
	@Override
	protected void onBridgeCreated() {
		
		// The cache is read only while mWatchInfo is still null, so values already set by bridge
		// callbacks are not overwritten.
		if (mWatchInfo == null ) {
			mWatchInfo = DatabaseBridge.readWatchInfo(WatchDetailActivity.this, mWatchUid);
			if (mWatchInfo != null) {
				mWarchElectricity = mWatchInfo.getElect();
			}
		
		} 
		mTxtWatchID.setText(String.valueOf(mWatchUid));
		
		// The User record is the fallback source of IMEI, watch type and nickname when nothing is
		// cached.
		mWatchUser = getUserBy(mWatchUid);
		if (mWatchInfo != null) {
			
			mWatchImei = mWatchInfo.getImei();
			mWatchType = mWatchInfo.getWatchType();
			mEdtWatchNick.setText(mWatchInfo.getNickName());
			mTxtWatchImei.setText(mWatchImei);
			
			mWatchNickWidth = mEdtWatchNick.getWidth();
			mWatchTxtWidth = mTxtWatchNick.getWidth();
		} else {
			
			mLog.e("onBridgeCreated mWatchInfo == null ");

			if (mWatchUser != null) {
				mWatchImei = mWatchUser.getTelphone();
				mWatchType = String.valueOf(mWatchUser.getWatchType());
				mEdtWatchNick.setText(mWatchUser.getNickname());
				mTxtWatchImei.setText(mWatchImei);
				
				mWatchNickWidth = mEdtWatchNick.getWidth();
				mWatchTxtWidth = mTxtWatchNick.getWidth();
			}
			
			// Defaults shown until onWatchBaseLoad supplies real values: a 10-minute rate and 30%
			// battery.
			mUpdateRate = 10;
			mWarchElectricity = 30;
		}
		
		if (mUpdateRate == 0 ) {
			mTxtWatchRate.setText(R.string.watch_rate_manul);
		} else {
			mTxtWatchRate.setText(String.valueOf(mUpdateRate + " "+ getString(R.string.minute)));
		}
		mTxtWatchElect.setText(mWarchElectricity+"%");
		
		// Asks the watch for its base parameters (type 1); the reply arrives in onWatchBaseLoad.
		// onCardClick uses type 2 when it needs card data.
		performGetWatchParam(mWatchUid, 1);
		// The listeners are attached after the nick text has been set above, so that setText does
		// not reach the text watcher.
		processNick();
		updateWatchThumb();
	}

	@Override
	public final void onBackPressed() {
		// While the edit box is open, the first back press only collapses it back to line mode and
		// the activity stays open.
		if(mIsShowEditNick) {
			showNickByLine();
		} else {
			// A confirmed nick change returns uid and nick, plus the thumbnail flag if set. A
			// thumbnail change alone returns uid and flag. Otherwise no result is set before
			// finishing.
			if(mIsSetWatchNickOk) {
				// Reset so that repeated back presses do not report the same nickname change
				// again.
				mIsSetWatchNickOk = false;
				Intent intent = new Intent();
				intent.putExtra("watchuid", mWatchUid);
				intent.putExtra("watchnick", mWatchNick);
				
				if (mIsHaveThumbUpdate) {
					intent.putExtra("watchthumb", mIsHaveThumbUpdate);
				}
				
				setResult(Activity.RESULT_OK, intent);
			} else if(mIsHaveThumbUpdate) {
				Intent intent = new Intent();
				intent.putExtra("watchuid", mWatchUid);
				intent.putExtra("watchthumb", mIsHaveThumbUpdate);
				setResult(Activity.RESULT_OK, intent);
			}

			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assumed to be present: getUid is called on it a few lines below with no null check.
		mSite = getIntent().getParcelableExtra("site");
	
		bindService();
		
		mWatchUid = mSite.getUid();
		mImgWatchThumb = (ImageView) this.findViewById(R.id.watch_thumb);
		mTxtWatchID = (TextView) this.findViewById(R.id.watch_id_2);
		mTxtWatchNick = (TextView) this.findViewById(R.id.watch_nick);
		mTxtWatchImei = (TextView) this.findViewById(R.id.input_imei);
		mEdtWatchNick = (EditText) this.findViewById(R.id.input_nick);
		mImgWatchSaveNick = (ImageView) this.findViewById(R.id.watch_save_nick);
		mImgWatchEditNick = (ImageView) this.findViewById(R.id.watch_edit_nick);
		mTxtWatchRate = (TextView) this.findViewById(R.id.watch_rate);
		mTxtWatchElect = (TextView) this.findViewById(R.id.watch_elect);
		mTxtWatchBaseSet = (TextView) this.findViewById(R.id.watch_base_set);
		mTxtWatchBaseQuery = (TextView) this.findViewById(R.id.watch_base_query);
		mLayoutQuery = (LinearLayout) this.findViewById(R.id.watch_layout_query);
		mLayoutBaseSet = (LinearLayout) this.findViewById(R.id.watch_layout_set);

		// Both collapsible sections start closed, matching the state that onWatchQueryClick and
		// onWatchSetClick toggle.
		mBaseQueryOpen = false;
		mBaseSetOpen = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, 
			int resultCode, Intent data) {
		
		// Only RESULT_OK results are handled here; super still receives every result.
		if (resultCode == Activity.RESULT_OK) {
			
			if (requestCode == CommonConstants.REQUEST_CODE_WATCH_SLEEP) {
				mLog.e("onActivityResult REQUEST_CODE_WATCH_SLEEP");
			} else if (requestCode == CommonConstants.REQUEST_CODE_WATCH_RATE){
				
				// onRateClick starts this request; a rate of 0 means manual updating
				// and is shown as text instead of minutes.
				mUpdateRate = data.getIntExtra("watchrate", 0);
				mLog.e("onActivityResult REQUEST_CODE_WATCH_RATE mUpdateRate = " + mUpdateRate);
				
				if (mUpdateRate == 0 ) {
					mTxtWatchRate.setText(R.string.watch_rate_manul);
				} else {
					mTxtWatchRate.setText(String.valueOf(mUpdateRate + " "+ getString(R.string.minute)));
				}
				
				// The new rate is saved only when a WatchInfo already exists; otherwise it lives
				// only in mUpdateRate until the next base load.
				if (mWatchInfo != null) {
					mWatchInfo.setRate(mUpdateRate);
					DatabaseBridge.saveWatchInfo(WatchDetailActivity.this, mWatchUid, mWatchInfo);
				}
				
			} else if (requestCode == CommonConstants.REQUEST_CODE_WATCH_DIAL){
				
				String dial = data.getStringExtra("watchdial");
				mLog.e("onActivityResult REQUEST_CODE_WATCH_DIAL dial = " + dial);
				// An empty or missing dial is ignored, and a valid one is saved only into an
				// existing WatchInfo.
				if (dial != null && dial.length() > 0 && mWatchInfo != null) {
					mWatchInfo.setDial(dial);
					DatabaseBridge.saveWatchInfo(WatchDetailActivity.this, mWatchUid, mWatchInfo);
				}
				
			} else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19 ||
					requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS ||
					requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CROP ||
					requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA
					) {
				// All four thumbnail sources (album, crop and camera) go through
				// processThumbFromAlbums for this watch's uid.
				processThumbFromAlbums(mWatchUid, requestCode, data);
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void processNick() {
		/* 获取焦点时监听 */
		mEdtWatchNick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				mLog.e("onFocusChange hasFocus = " + hasFocus + " mIsShowEditNick = " + mIsShowEditNick);
				
				// Gaining focus opens edit-box mode; losing focus returns to line mode through
				// hideNick.
				if (hasFocus) {
					if (!mIsShowEditNick) {
						showNickByBox();
					}
				} else {
					hideNick();
				}
			}
		});
		
		/* 点击编辑框监听 */
		mEdtWatchNick.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mLog.e("onClick mIsShowEditNick = "+mIsShowEditNick);
				if(!mIsShowEditNick) {
					showNickByBox(); 
				}
			}
		});
		
		/* 编辑框内容改变监听 */
		mEdtWatchNick.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if (!mIsShowEditNick) {
					if (s == null) {
					}
					
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Widens the edit box over the space of the hidden label. For example, widths of 200 and 100
	 * px give a 300 px box. It also swaps the edit icon for the save icon.
	 */
	private void showNickByBox() {
		
		mLog.e("showNickByBox");
		
		
		ViewGroup.LayoutParams layout = mEdtWatchNick.getLayoutParams();
		layout.width = mWatchNickWidth+mWatchTxtWidth;
		mEdtWatchNick.setLayoutParams(layout);
		mTxtWatchNick.setVisibility(View.GONE);
		mImgWatchEditNick.setVisibility(View.GONE);
		mImgWatchSaveNick.setVisibility(View.VISIBLE);
		mEdtWatchNick.setBackgroundResource(R.drawable.edit_txt_line);
		mImgWatchSaveNick.setBackgroundResource(R.drawable.edit_txt_line);
		
		mIsShowEditNick = true;
	}
	
	/**
	 * Reverses showNickByBox: the box returns to its own width, and the label and edit icon
	 * reappear while the save icon hides.
	 */
	private void showNickByLine() {
		
		mLog.e("showNickByLine");
		
		ViewGroup.LayoutParams layout = mEdtWatchNick.getLayoutParams();
		layout.width = mWatchNickWidth;
		mEdtWatchNick.setLayoutParams(layout);
		mTxtWatchNick.setVisibility(View.VISIBLE);
		mImgWatchEditNick.setVisibility(View.VISIBLE);
		mImgWatchSaveNick.setVisibility(View.GONE);
		mEdtWatchNick.setBackgroundResource(R.drawable.edit_txt_line);
		mImgWatchSaveNick.setBackgroundResource(R.drawable.edit_txt_line);
		
		mIsShowEditNick = false;
	
	}
	
	/**
	 * Does nothing when already in line mode, so each click handler can call it unconditionally
	 * before opening a dialog or screen.
	 */
	private void hideNick() {
		
		mLog.e("hideNick");
		
		if (mIsShowEditNick) {
			showNickByLine();
		}
	}
	
	/**
	 * Reloads mWatchUser, then draws the cached thumbnail with an edit overlay. When nothing is
	 * cached it draws the default icon and starts a download whose callback redraws.
	 */
	private void updateWatchThumb() {
		/* Update thumbnails */
		mWatchUser = getUserBy(mWatchUid);
		
		Resources res = getResources();
		if (res != null) {

			mLog.e("updateWatchThumb");
			
			Bitmap bitmap = Helper.readThumbsrc(mWatchUser);
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.thumb_icon);
				new HttpNetwork().execute(new HttpCallback[] {new ThumbBigCallbackImpl(getApplicationContext())});
				mLog.e("updateWatchThumb bitmap == null");
			}
			
			Bitmap bar = BitmapFactory.decodeResource(res, R.drawable.thumb_edit);
			// The round thumbnail size is 50 dp converted to pixels, e.g. 100 px at a density of
			// 2.0.
			mImgWatchThumb.setImageBitmap(ThumbHelper
					.toRegularRoundThumbEdit(bitmap,
							bar,
							(int) (50.0F * getResources().getDisplayMetrics().density)));
		}
		
		
	}
	
	/**
	 * Downloads the large thumbnail from the URL that Api.getBigThumb gives for mWatchUid.
	 */
	final class ThumbBigCallbackImpl extends SimpleImageCallback {

		public ThumbBigCallbackImpl(Context context) {
			super(context, Api.getBigThumb(mWatchUid));
		}

		@Override
		public void onImageDownloaded(final Bitmap bitmap) {
			
			// Saved before redrawing so that later calls to updateWatchThumb find the image in the
			// cache and do not download again.
			Helper.saveThumbsrc(bitmap, mWatchUser);

			mLog.e("ThumbBigCallbackImpl onImageDownloaded uid = " + mWatchUid);
			
			// View changes are posted to the UI thread because Android views may only be touched
			// there.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Resources res = getResources();
					// A null bitmap leaves the default icon in place.
					if (res != null && bitmap != null) {
						
						Bitmap bar = BitmapFactory.decodeResource(res, R.drawable.thumb_edit);
						mLog.e("ThumbBigCallbackImpl setImageBitmap");
						
						mImgWatchThumb.setImageBitmap(ThumbHelper
								.toRegularRoundThumbEdit(bitmap,
										bar,
										(int) (50.0F * getResources().getDisplayMetrics().density)));
					}
				}
			});
			
			
		}

		@Override
		public void onError(int errorCode) {
			mLog.v("ThumbBigCallbackImpl onError");
		}
	}
	
	/**
	 * Receives the service's replies to watch commands; each handler that changes views posts that
	 * work with runOnUiThread.
	 */
	final class WatchBridgeCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl {
		@Override
		public boolean isHardwareCallback() throws RemoteException {
			
			return true;
		}
		
		@Override
		public void popupCommonMsgDialog(String msg) throws RemoteException {
			super.popupCommonMsgDialog(msg);
		}
		
		@Override
		public void onRecvChatMessagesLoad(int type, boolean isDecode,
				long srcUid, List<ChatMessage> msgs) throws RemoteException {
			super.onRecvChatMessagesLoad(type, isDecode, srcUid, msgs);
		}

		@Override
		public void onMsgNeedHandle(Imsg imsg) throws RemoteException {
			super.onMsgNeedHandle(imsg);
		}
		
		@Override
		public void onWatchUnBind(int code, long dUid) throws RemoteException {
			
			MobclickAgent.onEvent(getApplicationContext(), "AW030408");
			
			hideWaitingDialog();
			// Code 200 means the unbind succeeded: the cached card, info and flow data for the
			// watch are deleted and the screen closes. Any other code only shows the failure
			// toast.
			if (code == 200) {
				asyncShowToast(R.string.msg_watch_unbind_success);
				deleteWatchDB();
				finish();
			} else {
				asyncShowToast(R.string.msg_watch_unbind_fail);
			}
		}
		
		@Override
		public void onWatchParamSet(int type, int code)
				throws RemoteException {
			super.onWatchParamSet(type, code);
			mLog.e("onWatchParamSet cmd = " + type + " code = " + code);
			
			//设置基本参数成功
			if (code == 200 && type == Donsonim.Cmd.CMD_SetWatchBase_VALUE) {
			
				if(mIsHaveSetWatchNick) {
					mLog.e("onWatchParamSet cmd = " + type + " code = " + code);
					mIsSetWatchNickOk = true;
					mIsHaveSetWatchNick = false;
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							hideNick();
						}
					});
					
				}
			} 
		}
		
		@Override
		public void onWatchCardLoad(int code, String cardNum,
				String cardTime, String cardFlag) throws RemoteException {
			hideWaitingDialog();
			mLog.e("onWatchCardLoad cardNumber = " + cardNum + " cardFlag = " + cardFlag);
			
			// The card built from the reply is stored in mWatchCard, so later onCardClick calls
			// show it without asking the watch again.
			mWatchCard = new WatchCard(cardNum, cardTime, cardFlag);
			
			runOnUiThread(new Runnable() {
				public void run() {
					// Saving and showing the dialog both run on the UI thread, since the dialog
					// needs this activity's window.
					DatabaseBridge.saveWatchCard(getApplicationContext(), mWatchUid, mWatchCard);
					
					mWatchCardDialog = new WatchCardDialog(WatchDetailActivity.this, 
							R.style.CustomDialog, mWatchCard);
					mWatchCardDialog.show();
				}
			});
		}
		
		@Override
		public void onWatchBaseLoad(int code, final String nick, int elect,
				final int rate, String dial, String version) throws RemoteException {
			
			mLog.e("onWatchBaseLoad rate = " + rate + " elect = " + elect + " dial = " + dial + " version = " + version);
			
			hideWaitingDialog();
			
			// The reported nick is kept so that onBackPressed can return it if a nickname save is
			// confirmed.
			mWatchNick = nick;
			mUpdateRate = rate;
			
			//电压
			if(elect > 4150) {
				
				mWarchElectricity = 100;
				
			} else if(elect < 3160) {
				
				mWarchElectricity = 0;
				
			} else {
				
				mWarchElectricity = (elect - 3160) * 100 / 990;
				
			}
			
			mLog.e("onWatchBaseLoad mWarchElectricity = " + mWarchElectricity);
			
			// Without a cached WatchInfo, a new one is built from the IMEI and type set in
			// onBridgeCreated. Then the fresh values are stored and the whole record is saved.
			if(mWatchInfo == null) {
				mWatchInfo = new WatchInfo(mWatchUid, mWatchImei, nick, mWatchType);
			} else {
				mWatchInfo.setNickname(nick);
			}
			
			mWatchInfo.setWatchInfo(mWarchElectricity, dial, rate, version);
			
			DatabaseBridge.saveWatchInfo(getApplicationContext(), mWatchUid, mWatchInfo);
			
			mLog.v("save electInfo" + mWatchInfo.getElect());
			
			runOnUiThread(new Runnable() {
				public void run() {
				
					// Uses the final rate parameter rather than mUpdateRate, and shows 0 as manual
					// updating, as the other rate displays do.
					if (rate == 0 ) {
						mTxtWatchRate.setText(R.string.watch_rate_manul);
					} else {
						mTxtWatchRate.setText(String.valueOf(rate + " "+ getString(R.string.minute)));
					}
					mTxtWatchElect.setText(mWarchElectricity+"%");
				}
			});
			
		}
		
		@SuppressLint("ShowToast")
		@Override
		public void onWatchDebugPush(int runResult) throws RemoteException {
			super.onWatchDebugPush(runResult);
			
			// 200 means the debug message was sent; any other value shows the failure toast.
			if(runResult == 200) {
				mLog.v("开发测试成功");
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						syncShowToast("测试消息已成功发送，请耐心等待……");
					}
				});
			} else {
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						syncShowToast("消息发送失败");
					}
				});
			}
		}
	}
	
	/**
	 * Returns the up arrow for an open section and the down arrow for a closed one. Bounds are set
	 * explicitly because setCompoundDrawables draws with the drawable's current bounds.
	 */
	private Drawable setBoundRight(boolean isopen) {
		Resources res = getResources();
		Drawable draw = null;
		if(isopen) {
			draw = res.getDrawable(R.drawable.item_arrow_up);
		} else {
			draw = res.getDrawable(R.drawable.item_arrow_down);
		}
		
		draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
		return draw;
	}
	
	public void onWatchQueryClick(View v) {

		MobclickAgent.onEvent(getApplicationContext(), "AW030406");
		
		// Toggles the query section's visibility, its open flag and its arrow together, so all
		// three stay consistent.
		if(mBaseQueryOpen) {
			mLayoutQuery.setVisibility(View.GONE);
			mBaseQueryOpen = false;
			mTxtWatchBaseQuery.setCompoundDrawables(null, null, setBoundRight(false), null);
		} else {
			mLayoutQuery.setVisibility(View.VISIBLE);
			mBaseQueryOpen = true;
			mTxtWatchBaseQuery.setCompoundDrawables(null, null, setBoundRight(true), null);
		}
	}
	
	public void onWatchSetClick(View v) {
		
		MobclickAgent.onEvent(getApplicationContext(), "AW030405");
		
		// Same toggle as onWatchQueryClick, applied to the settings section.
		if(mBaseSetOpen) {
			mLayoutBaseSet.setVisibility(View.GONE);
			mBaseSetOpen = false;
			mTxtWatchBaseSet.setCompoundDrawables(null, null, setBoundRight(false), null);
		} else {
			mLayoutBaseSet.setVisibility(View.VISIBLE);
			mBaseSetOpen = true;
			mTxtWatchBaseSet.setCompoundDrawables(null, null, setBoundRight(true), null);
		}
	}
	
	public void onWatchSetThresholdClick(View v) {
		
		MobclickAgent.onEvent(getApplicationContext(), "AW03040502");
		
		Intent intent = new Intent(getApplicationContext(), WatchAlarmSettingActivity.class);
		// This screen reads the watch uid under the "uid" key, while the alarm tips screen below
		// uses "watchuid".
		intent.putExtra("uid", mWatchUid);
		startActivity(intent);
	}
	
	public void onWatchSetTipClick(View v) {
		
		MobclickAgent.onEvent(getApplicationContext(), "AW03040503");
		
		Intent intent = new Intent(WatchDetailActivity.this, WatchAlarmTipsActivity.class);
		intent.putExtra("watchuid", mWatchUid);
		startActivity(intent);
	}
	
	public void onWatchUnbind(View v) {
		
		hideNick();
		
		// Only the positive button sends the unbind, after showing a waiting dialog. onWatchUnBind
		// hides that dialog and reports the result.
		new AlertDialog.Builder(this)
		.setTitle(R.string.dialog_title_common)
		.setMessage(R.string.msg_unbind_hardware)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showWaitingDialog(true, R.string.msg_sending);
				performWatchUnBind(mWatchUid);
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	
	public void onFenceClick(View v) {
		
		hideNick();
		
		MobclickAgent.onEvent(getApplicationContext(), "AW02");
		
		Intent intent = new Intent(getApplicationContext(), ElectronicFenceActivity.class);
		// The fence screen receives the whole Site and the host's uid, not mWatchUid.
		intent.putExtra("site", mSite);
		intent.putExtra("uid", getHostUid());
		startActivity(intent);
	}

	@Override
	public void updateThumb() {
		updateWatchThumb();
		Helper.deleteUserThumb(mWatchUid);
		mIsHaveThumbUpdate = true;
	}
	
	public void onThumbClick(View v) {
		hideNick();
		MobclickAgent.onEvent(getApplicationContext(), "AW030401");
		modifyThumb(mWatchUid);
	}
	
	public void onSaveNickClick(View v) {
		
		hideInputMethod(mEdtWatchNick);
		
		MobclickAgent.onEvent(getApplicationContext(), "AW030402");
		
		String nick = mEdtWatchNick.getText().toString();
		// An empty nick shows an input error and sends nothing. Otherwise the request is sent and
		// marked pending, and confirmation arrives in onWatchParamSet.
		if(nick != null && nick.length() >= 1) {
			mWatchNick = nick;
			showWaitingDialog(true, R.string.msg_later);
			performSetWatchBase(mWatchUid, 1, nick);
			mIsHaveSetWatchNick = true;
		} else {
			syncShowToast(R.string.msg_input_error_nikname);
		}
	}
	
	public void onRateClick(View v) {
		
		hideNick();
		
		Intent intent = new Intent(getApplicationContext(), WatchRateActivity.class);
		// Passes the current interval so the rate screen can show it; the chosen value returns
		// under REQUEST_CODE_WATCH_RATE.
		intent.putExtra("minute", mUpdateRate);
		intent.putExtra("uid", mWatchUid);
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_WATCH_RATE);
	}
	
	public void onShareClick(View v) {
		// Two separate analytics events are logged for this click, before and after collapsing the
		// nick editor.
		MobclickAgent.onEvent(getApplicationContext(), "AW030407");
		hideNick();
		MobclickAgent.onEvent(getApplicationContext(), "AW02");
		Intent intent = new Intent(getApplicationContext(), WatchShareActivity.class);
		intent.putExtra("uid", mWatchUid);
		startActivity(intent);
	}
	
	public void onChatVoiceRecordClick(View v) {
		Intent intent = new Intent(getApplicationContext(), ChatVoiceActivity.class);
		intent.putExtra("uid", mWatchUid);
		startActivity(intent);
	}
	
	public void onHealthRecordClick(View v) {
		
		MobclickAgent.onEvent(getApplicationContext(), "AW030404");
		
		Intent intent = new Intent(getApplicationContext(), WatchHealthRecordActivity.class);
		intent.putExtra("uid", mWatchUid);
		startActivity(intent);
	}
	
	public void onDialChangeClick(View v) {
		
		MobclickAgent.onEvent(getApplicationContext(), "AW03040501");
		
		hideNick();
		
		Intent intent = new Intent(getApplicationContext(), WatchDialNewActivity.class);
		intent.putExtra("uid", mWatchUid);
		// The current dial is passed only when known; a non-empty choice comes back through
		// REQUEST_CODE_WATCH_DIAL.
		if (mWatchInfo != null) {
			intent.putExtra("watchdial", mWatchInfo.getDial());
		}
		
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_WATCH_DIAL);
	}
	
	public void onFolwQueryClick(View v) {
		
		MobclickAgent.onEvent(getApplicationContext(), "AW03040601");
		
		hideNick();
		
		Intent intent = new Intent(getApplicationContext(), WatchFlowActivity.class);
		intent.putExtra("uid", mWatchUid);
		startActivity(intent);
	}
	
	public void onBatteryClick(View v) {
		
		MobclickAgent.onEvent(getApplicationContext(), "AW03040602");
		
		hideNick();
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		// Strictly above 50% uses the first pair of tip strings, so exactly 50 gets the
		// low-battery pair.
		if(mWarchElectricity > 50) {
			b.setMessage(getString(R.string.hw_elect_tip1) +
					mWarchElectricity + "%" + getString(R.string.hw_elect_tip2));
		} else {
			b.setMessage(getString(R.string.hw_elect_tip3) +
					mWarchElectricity + "%" + getString(R.string.hw_elect_tip4));
		}
		
		b.setTitle(R.string.dialog_title_common)
			.setPositiveButton(R.string.iknow, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
		
	}
	
	public void onWatchRestart(View v) {
		
		MobclickAgent.onEvent(getApplicationContext(), "AW030409");
		
		hideNick();
		
		// Only the positive button sends the restart, after showing a waiting dialog with the
		// restart-sending message.
		new AlertDialog.Builder(this)
			.setTitle(R.string.dialog_title_common)
			.setMessage(R.string.msg_restart_hardware)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					showWaitingDialog(true, R.string.msg_restartsending);
					performWatchRestart(mWatchUid);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.show();
				
	}
	

	public void onWatchDebug(View v) {
		hideNick();
		// Sends the debug command with type 0; the outcome arrives in onWatchDebugPush.
		performWatchDebug(mWatchUid, 0);
	}
	
	
	public void onCardClick(View v) {
		
		hideNick();
		
		MobclickAgent.onEvent(getApplicationContext(), "AW03040603");
		
		// The card comes from memory, then from the cache. If neither has it, or its number is
		// empty, the watch is queried and onWatchCardLoad shows the dialog instead.
		if (mWatchCard == null) {
			mWatchCard = DatabaseBridge.readWatchCard(getApplicationContext(), mWatchUid);
		}
		
		if (mWatchCard == null || mWatchCard.getCardNum().equals("")) {
			showWaitingDialog(true, R.string.msg_later);
			performGetWatchParam(mWatchUid, 2);
		} else {
			mWatchCardDialog = new WatchCardDialog(this, R.style.CustomDialog, mWatchCard);
			mWatchCardDialog.show();
		}
	}
	
	/**
	 * Removes the three cached records kept under this watch's uid; called after a successful
	 * unbind.
	 */
	private void deleteWatchDB() {
		DatabaseBridge.deleteWatchCard(WatchDetailActivity.this, mWatchUid);
		DatabaseBridge.deleteWatchInfo(WatchDetailActivity.this, mWatchUid);
		DatabaseBridge.deleteWatchFlowInfo(WatchDetailActivity.this, mWatchUid);

	}

}
