/*
 * Shows a bound hardware device's phone, nickname, thumbnail, battery, report interval and
 * visibility, and lets the user edit them or unbind the device. onCreate reads the Site from the
 * intent and binds the service. When the bridge is ready, onBridgeCreated resolves the device
 * user, starts an HTTP request whose listener fills in battery and rate on the UI thread, and
 * reads visibility from the local database. A rate change picked in HardwareRateActivity (request
 * code 6) is shown at once and posted to the server, and is rolled back if the post fails. The
 * unbind reply arrives through the bridge callback as command 25, and a 200 code closes the
 * screen.
 */
package dorlavo.solomo.qinmi.hardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.ModifyThumbActivity;
import dorlavo.solomo.qinmi.account.OnlineState;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.security.ElectronicFenceActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class HardwareDetailActivity extends CompatActivity {

	/**
	 * Taken from the "site" intent extra in onCreate; its uid identifies the device in every later
	 * lookup and request.
	 */
	private Site site;
	/**
	 * Set only in onBridgeCreated, and only for a user with a positive uid; the HTTP callbacks
	 * read its telephone, so they must run after it is set.
	 */
	private User hwuser;

	/**
	 * Battery percentage from the server; it stays 0 until the detail request answers.
	 */
	private int electricity;
	/**
	 * Held in minutes; the server reports and receives seconds, so values are converted on the way
	 * in and out.
	 */
	private int updaterate;

	/**
	 * The signed-in account's uid and phone; the phone is sent as "mtel" in the rate post and the
	 * uid is passed to the fence screen.
	 */
	private long hostuid;
	private String hostphone;

	/**
	 * Whether the device is shown to others; it mirrors the switch icon and is flipped locally
	 * before the change is posted.
	 */
	private boolean visiableInOther;

	@Override
	protected int getLayoutId() {
		return R.layout.hw_detail;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new HwBridgeCallbackImpl();
	}

	@Override
	protected void onBridgeCreated() {
		// If no valid user matches the site, the method returns early: no request is sent, the
		// views keep their layout defaults and hwuser stays null.
		User user = getUserBy(site.getUid());
		if (user == null || user.getUid() <= 0) {
			return;
		}
		this.hwuser = user;
		hostphone = getTelphone();
		hostuid = getHostUid();

		// The request runs asynchronously; its results come back through OnHwInfoListenerImpl.
		new HttpNetwork()
				.execute(new HttpCallback[] { new HwDetailCallbackImpl(getApplicationContext(),
						new OnHwInfoListenerImpl()) });

		TextView tv = (TextView) findViewById(R.id.hw_phone);
		tv.setText(user.getTelphone());
		tv = (TextView) findViewById(R.id.hw_nickname);
		tv.setText(user.getNickname());

		Bitmap bitmap = Helper.readUserThumb(site.getUid());
		if (bitmap != null) {
			((ImageView) findViewById(R.id.hw_thumb)).setImageBitmap(bitmap);
		}

		// With no stored row the device counts as visible, so the switch starts in the on state.
		OnlineState state = DatabaseBridge.readHwInfo(getApplicationContext(),
				getHostUid(), site.getUid());
		if (state != null) {
			visiableInOther = state.isOnline();
		} else {
			visiableInOther = true;
		}
		setVisiableThumb(visiableInOther);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The site is read before bindService so that it is already set when onBridgeCreated uses
		// it.
		site = (Site) getIntent().getParcelableExtra("site");
		bindService();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 6 is the rate picker started by onRateClick.
		if (resultCode == Activity.RESULT_OK && requestCode == 6) {
			showWaitingDialog(true, R.string.msg_sending);
			// The old rate is kept so HwRateCallbackImpl can restore it if the server refuses the
			// change.
			int oldrate = this.updaterate;
			updaterate = data.getIntExtra("minute", 30);
			updateRateView();
			// The picker returns minutes and the server takes seconds; for example, 20 minutes is
			// posted as 1200.
			new HttpNetwork().execute(new HttpCallback[] { new HwRateCallbackImpl(
					getApplicationContext(), oldrate, updaterate * 60) });
		} else if (resultCode == 13) {
			Bitmap bitmap = Helper.readUserThumb(site.getUid());
			if (bitmap != null) {
				((ImageView) findViewById(R.id.hw_thumb))
						.setImageBitmap(bitmap);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onUnbindHardware(View v) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_common)
				.setMessage(R.string.msg_unbind_hardware)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								showWaitingDialog(true, R.string.msg_sending);
								// The waiting dialog stays up until the service answers through
								// HwBridgeCallbackImpl.rsp.
								unbindHardware(site.getUid());
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	public void onFenceClick(View v) {
		MobclickAgent.onEvent(getApplicationContext(), "AW02");
		Intent intent = new Intent(getApplicationContext(),
				ElectronicFenceActivity.class);
		intent.putExtra("site", site);
		intent.putExtra("uid", hostuid);
		startActivity(intent);
	}

	public void onThumbClick(View v) {
		Intent intent = new Intent(getApplicationContext(),
				ModifyThumbActivity.class);
		intent.putExtra("uid", site.getUid());
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_THUMB);
	}

	public void onNicknameClick(View v) {
		View diacon = getLayoutInflater().inflate(R.layout.dialog_input, null);
		final EditText et = (EditText) diacon.findViewById(R.id.input_nick);
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_common)
				.setView(diacon)
				.setPositiveButton(R.string.save,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String nickname = et.getText().toString();
								// Empty input only shows a toast and sends nothing.
								if (nickname == null
										|| nickname.length() == 0) {
									syncShowToast(R.string.msg_input_error_nikname);
								} else {
									performAlterHwNickname(site.getUid(),
											nickname);
									// The label changes at once, without waiting for the server's
									// reply.
									TextView v = (TextView) findViewById(R.id.hw_nickname);
									v.setText(nickname);
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}

	public void onRateClick(View v) {
		// A rate of 0 (not loaded yet, or under a minute) becomes 10 so the picker has a valid
		// preselection; this also changes the stored field.
		if (updaterate == 0) {
			updaterate = 10;
		}
		Intent intent = new Intent(getApplicationContext(),
				HardwareRateActivity.class);
		intent.putExtra("minute", updaterate);
		startActivityForResult(intent, 6);
	}

	public void onChangeVisible(View v) {
		// The message depends on the current state and explains what pressing the button will
		// switch to.
		new AlertDialog.Builder(this).setTitle(R.string.dialog_title_common)
				.setMessage(visiableInOther ? R.string.msg_hw_invisiable
						: R.string.msg_hw_visiable)
				.setPositiveButton(R.string.iknow, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The state is flipped, the icon redrawn and the new value posted, in that
						// order.
						visiableInOther = !visiableInOther;
						setVisiableThumb(visiableInOther);
						performAlterHwVisible(site.getUid(), visiableInOther);
					}
				}).show();
	}

	private void setVisiableThumb(boolean visiable) {
		TextView tv = (TextView) findViewById(R.id.hw_visible);
		Drawable d = getResources().getDrawable(
				visiable ? R.drawable.turn_on : R.drawable.turn_off);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
	}

	public void onBatteryClick(View v) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		// Above 50 the first pair of tips is used; at exactly 50 or below, the second pair.
		if (electricity > 50) {
			b.setMessage(getString(R.string.hw_elect_tip1) + electricity + "%"
					+ getString(R.string.hw_elect_tip2));
		} else {
			b.setMessage(getString(R.string.hw_elect_tip3) + electricity + "%"
					+ getString(R.string.hw_elect_tip4));

		}
		b.setTitle(R.string.dialog_title_common).setPositiveButton(
				R.string.iknow, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * Receives the results of HwDetailCallbackImpl, which may arrive off the UI thread, so view
	 * changes are posted with runOnUiThread.
	 */
	final class OnHwInfoListenerImpl implements OnHwDetailListener {
		@Override
		public String getHwtelphone() {
			return hwuser.getTelphone();
		}

		@Override
		public void onError(int code) {
			hideWaitingDialog();
		}

		@Override
		public void onSimCardInfoLoaded(JSONObject obj) {
			hideWaitingDialog();
			// If the keys are missing, the battery shows as 16 and the interval as 300 seconds,
			// which is 5 minutes.
			final int elec = obj.optInt("battery", 16);
			final int rate = obj.optInt("interval", 300);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateHwInfo(elec, rate);
				}
			});
		}

		@Override
		public void onSimCardAvailable() {
			hideWaitingDialog();
		}
	}

	// rate is reported in seconds, shown in minutes
	private void updateHwInfo(int elect, int rate) {
		// Integer division drops the remainder: 90 seconds becomes 1 minute and 30 seconds becomes
		// 0.
		HardwareDetailActivity.this.updaterate = rate / 60;
		HardwareDetailActivity.this.electricity = elect;
		TextView tv = (TextView) HardwareDetailActivity.this
				.findViewById(R.id.hw_elect);
		tv.setText(new StringBuilder(String.valueOf(elect)).append("%")
				.toString());
		updateRateView();
	}

	private void updateRateView() {
		TextView tv = (TextView) findViewById(R.id.hw_rate);
		// The text is the minute count, a space, then the minute label, for example "30 " plus the
		// label.
		tv.setText(String.valueOf(new StringBuilder(
				String.valueOf(HardwareDetailActivity.this.updaterate))
				.append(" ").append(getString(R.string.minute))));
	}

	/**
	 * Only code 200 counts as success; on success, closing the dialog finishes the activity.
	 */
	private void showUnbindResultDialog(final int code) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_common)
				.setMessage(
						code == 200 ? R.string.msg_unbind_success
								: R.string.msg_unbind_fail)
				.setPositiveButton(R.string.iknow,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (code == 200) {
									finish();
								}
							}
						}).show();
	}

	/**
	 * The service calls these methods from a binder thread, so every UI change is posted to the UI
	 * thread.
	 */
	final class HwBridgeCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl {

		@Override
		public boolean isHardwareCallback() throws RemoteException {
			return true;
		}

		@Override
		public void rsp(final int cmd, final int code) throws RemoteException {
			// The waiting dialog is hidden for any command, but only command 25 gets a result
			// dialog.
			hideWaitingDialog();
			// 25: unbind hardware response
			if (cmd == 25) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showUnbindResultDialog(code);
					}
				});
			}
		}

		@Override
		public void popupCommonMsgDialog(final String msg)
				throws RemoteException {
			HardwareDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCommonMsgDialog(msg);
				}
			});
		}

		@Override
		public void onRecvChatMessagesLoad(int code, boolean isonline,
				long uid, List<ChatMessage> list) throws RemoteException {
			// A chat notification is shown only while the screen is not paused, and only for a
			// successful, non-empty message list.
			if (!mIsPause) {
				if (code == 200 && list != null && list.size() != 0) {
					showChatNotification(uid, list, true);
				}
			}
		}
	}

	/**
	 * Posts the new interval in seconds, with the host phone and the device phone; a non-200
	 * status or any error shows a failure toast and puts the old rate back in the view.
	 */
	final class HwRateCallbackImpl extends SimpleHttpPostCallback {
		final int oldrate;
		final int interval;

		HwRateCallbackImpl(Context context, int oldrate, int interval) {
			super(context, Api.modifyHwRate());
			this.oldrate = oldrate;
			this.interval = interval;
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> list) {
			list.add(new BasicNameValuePair("mtel", hostphone));
			list.add(new BasicNameValuePair("interval", String
					.valueOf(interval)));
			list.add(new BasicNameValuePair("tel", hwuser.getTelphone()));
		}

		@Override
		public void handle(HttpResponse response) {
			hideWaitingDialog();
			JSONObject obj = Helper.convertJSONObject(response);
			if (obj == null) {
				// A response that cannot be parsed as JSON goes down the same path as a network
				// error.
				onError(0);
			} else {
				if (obj.optInt("status") == 200) {
					asyncShowToast(R.string.msg_setting_successfully);
				} else {
					asyncShowToast(R.string.msg_send_msg_failure);
					HardwareDetailActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updaterate = oldrate;
							updateRateView();
						}
					});
				}
			}
		}

		@Override
		public void onError(int code) {
			hideWaitingDialog();
			asyncShowToast(R.string.msg_send_msg_failure);
			HardwareDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updaterate = oldrate;
					updateRateView();
				}
			});
		}
	}

}
