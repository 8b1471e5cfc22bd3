/*
 * Screen for inviting friends by a typed phone number or email, by recommended registered
 * contacts, or through the contacts, WeChat, Weibo and watch entries. A typed account goes through
 * onAddFriendCommit, which validates it with CheckPhoneOrMail; ProcessAddFriend then rejects the
 * host's own account or a group member, or else shows a waiting dialog and calls performInvite.
 * The reply arrives in AddFriendCallback.onInviteRsp, which on failure offers a manual SMS or mail
 * through showInvitedResult. mAccountType and mFriendAccount are written before each invite and
 * read again when the reply arrives. Recommendations load in onBridgeCreated and load again in
 * onResume while the list is empty.
 */
package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.share.SocialShare;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.watch.WatchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class InviteFriendActivity extends CompatActivity implements
		View.OnClickListener {
	private RelativeLayout mContactView;
	private RelativeLayout mWeiboView;
	private RelativeLayout mHardwareView;
	private ListView mRecommendListView;
	private RelativeLayout mWechatView;

	private User mHost;
	private EditText mEdtAccount;
	private String mFriendAccount;
	/**
	 * Set by CheckPhoneOrMail and read by onAddFriendCommit to choose the invalid-account message.
	 */
	private boolean mIsAccountError = false;
	/**
	 * Shared between request and response: set before each invite and read by onInviteRsp and
	 * showInvitedResult to choose phone or mail wording and the SMS or mail route.
	 */
	private int mAccountType = MsgBody.ACCOUNT_PHONE;
	/**
	 * Accepts exactly 11 digits: 1, then a digit from 3 to 9, then nine more digits; 13912345678
	 * matches, while 12345678901 fails on its second digit.
	 */
	private Pattern mPhonePattern = Pattern
			.compile("^((13[0-9])|(14[0-9])|(15[[0-9]])|(16[[0-9]])|(17[[0-9]])|(18[[0-9]])|(19[[0-9]]))\\d{8}$");
	private Pattern mMailPattern = Pattern.compile(
			"[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE);
	/**
	 * Backing list for RecommendAdapter, which reads it directly, so refilling it changes what the
	 * rows show.
	 */
	private List<Telphone> recommendArray = new ArrayList<Telphone>();
	private TextView mRecommendTextView;
	private TextView tv_ok;
	private String mPhone = "";

	@Override
	protected int getLayoutId() {
		return R.layout.invite_friend;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		// Must be read before getview, which copies a non-empty value into the account field.
		mPhone = getIntent().getStringExtra("phone");
		getview();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retries only while no recommendation is held and a host user exists; once the list is
		// non-empty it is kept across resumes.
		if (recommendArray.size() == 0 && getHostUser() != null) {
			getRecommend();
		}
		if (getIntent().getBooleanExtra("start_from_push", false)) {
			MobclickAgent.onEvent(this.getApplicationContext(), "AP00201");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// mIsPause gates the callback's notifications and result dialogs so nothing pops up while
		// the screen is paused.
		mIsPause = true;
		hideInputMethod(mEdtAccount);
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		// getRecommend runs before mHost is assigned, and until this point CheckAccountSelf finds
		// no host and skips the self check.
		getRecommend();
		mHost = getHostUser();
	}

	/**
	 * Takes the host's registered contacts from the database and drops any whose phone equals a
	 * current member's phone; with registers 13800000001 and 13800000002 and one member on
	 * 13800000001, only 13800000002 is recommended.
	 */
	private void getRecommend() {
		List<Telphone> array = DatabaseBridge.getRegisters(this,
				getHostUid());
		recommendArray.clear();
		List<User> tempFriends = getMembers();

		// recommend only registered contacts that are not members yet
		for (Telphone telphoneTemp : array) {
			boolean flag = false;
			for (User friend : tempFriends) {
				if ((friend.getTelphone()).equals(telphoneTemp.getTelphone())) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				recommendArray.add(telphoneTemp);
			}
		}
		// A new adapter is set only when there is something to show; otherwise just the section
		// title is hidden.
		if (recommendArray.size() > 0) {
			RecommendAdapter adapter = new RecommendAdapter(this);
			mRecommendListView.setAdapter(adapter);
			mRecommendTextView.setVisibility(View.VISIBLE);
		} else {
			mRecommendTextView.setVisibility(View.GONE);
		}

	}

	/**
	 * Rows show a contact's name and phone with an add button; convertView is reused when given,
	 * and a new row is inflated only when it is null.
	 */
	private class RecommendAdapter extends BaseAdapter {
		private Context mContext;

		public RecommendAdapter(Context context) {
			mContext = context;

		}

		@Override
		public int getCount() {
			return recommendArray.size();
		}

		@Override
		public Object getItem(int position) {
			return recommendArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Captured as final so the click handler invites this row's entry.
			final Telphone telphone = recommendArray.get(position);
			View view = convertView;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.invite_recommend_item, parent,
						false);
			}
			TextView mRealnameText = (TextView) view
					.findViewById(R.id.recommend_friend_name);
			TextView mTelphoneText = (TextView) view
					.findViewById(R.id.recommend_friend_tel);
			mRealnameText.setText(telphone.getRealname());
			mTelphoneText.setText(telphone.getTelphone());
			Button mButton = (Button) view.findViewById(R.id.recommend_add);
			mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(getApplicationContext(), "AC0203");
					// The shared fields are set before ProcessAddFriend so the reply is handled
					// with phone wording and the SMS route.
					mAccountType = MsgBody.ACCOUNT_PHONE;
					mFriendAccount = telphone.getTelphone();
					ProcessAddFriend(mAccountType, mFriendAccount);
					telphone.plus();

				}
			});
			return view;
		}

	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new AddFriendCallback();
	}

	/**
	 * These methods are invoked over the bridge interface (they declare RemoteException), so every
	 * view or dialog change is posted with runOnUiThread.
	 */
	private class AddFriendCallback extends IBridgeActivity.IbridgeCallbackImpl {

		@Override
		public boolean isInviteCallback() throws RemoteException {
			mLog.d("isInviteCallback");
			return true;
		}

		@Override
		public void onRecvChatMessagesLoad(int cmd, boolean isonline,
				long selGid, List<ChatMessage> msgs) throws RemoteException {
			// Shows a notification only when the screen is active, cmd is 200 and the batch is
			// non-empty.
			if (!mIsPause && cmd == 200 && msgs != null && msgs.size() != 0) {
				showChatNotification(selGid, msgs, true);
			}
		}

		@Override
		public void popupCommonMsgDialog(final String msg)
				throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCommonMsgDialog(msg);
				}
			});
		}

		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only message types 1 and 9 go to handleInvited; other types are ignored
					// here.
					switch (msg.type()) {
					case 1:
					case 9:
						handleInvited(msg);
						break;
					default:
						break;
					}
				}
			});
		}

		@Override
		public void onInviteRsp(long uid, final int code,
				final String[] numbers, final String url) throws RemoteException {
			mLog.d("onInviteRsp code = " + code + " url = " + url);
			if (numbers == null) {
				mLog.d("onInviteRsp numbers = null");
			} else {
				mLog.d("onInviteRsp numbers size = " + numbers.length);
			}
			// Runs even while paused, so the waiting dialog opened by ProcessAddFriend is closed
			// on every reply.
			hideWaitingDialog();
			if (!mIsPause) {
				// Code 200 shows a toast and clears the field; any other code offers a manual
				// invitation carrying the returned numbers and url.
				if (code == 200) {
					asyncShowToast(R.string.invite_msg_sended);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mEdtAccount.setText("");
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									InviteFriendActivity.this);
							builder.setTitle(R.string.dialog_title_common);
							// The message follows the mAccountType set at request time; for any
							// other type the dialog has no message.
							if (mAccountType == MsgBody.ACCOUNT_PHONE) {
								builder.setMessage(R.string.msg_nonregister_user);
							} else if (mAccountType == MsgBody.ACCOUNT_MAIL) {
								builder.setMessage(R.string.msg_nonregister_user_mail);
							}
							builder.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											showInvitedResult(numbers, url);
											dialog.dismiss();
										}
									});
							builder.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							builder.show();
						}
					});
				}
			}
		}
	};

	/**
	 * Builds the invite text, joins the recipients with semicolons and opens an SMS or mail
	 * composer according to mAccountType.
	 */
	void showInvitedResult(String[] numbers, String url) {
		String mInviteText;
		// The mail text adds the host's address and is used only when a host is known; otherwise
		// the generic invite text is used.
		if (GetAccountType() == MsgBody.ACCOUNT_MAIL && mHost != null) {
			mInviteText = new StringBuilder(
					getString(R.string.invite_content_for_mail)).append(
					mHost.getMail()).toString();
		} else {
			mInviteText = getString(R.string.invite_content);
		}

		StringBuilder builder = new StringBuilder();
		// A null array counts as empty; {"13800000001","13800000002"} becomes
		// "13800000001;13800000002", and no recipients gives "smsto:" with nothing after it.
		for (String str : numbers == null ? new String[0] : numbers) {
			if (builder.length() > 0) {
				builder.append(";");
			}
			builder.append(str);
		}
		if (mAccountType == MsgBody.ACCOUNT_PHONE) {
			Uri smsToUri = Uri.parse("smsto:" + builder.toString());
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			// The recipients also go in the "address" extra alongside the smsto URI, with the text
			// in "sms_body".
			sendIntent.putExtra("address", builder.toString());
			sendIntent.putExtra("sms_body", mInviteText);
			startActivity(sendIntent);
		} else if (mAccountType == MsgBody.ACCOUNT_MAIL) {
			// Mail uses a fixed subject string plus the invite text, addressed through a mailto
			// URI.
			String title = getString(R.string.action_imsg);
			Uri mailToUri = Uri.parse("mailto:" + builder.toString());
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(mailToUri);
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, mInviteText);
			startActivity(intent);
		}

	}

	/**
	 * Looks up the views and wires listeners; the OK button starts gray and unclickable until the
	 * text watcher enables it.
	 */
	private void getview() {
		mContactView = (RelativeLayout) findViewById(R.id.contact_add);
		mWechatView = (RelativeLayout) findViewById(R.id.wechat_add);
		mWeiboView = (RelativeLayout) findViewById(R.id.weibo_add);
		mHardwareView = (RelativeLayout) findViewById(R.id.hardware_add);
		mRecommendListView = (ListView) findViewById(R.id.friend_recommend_list);
		mContactView.setOnClickListener(this);
		mWechatView.setOnClickListener(this);
		mWeiboView.setOnClickListener(this);
		mHardwareView.setOnClickListener(this);
		mRecommendTextView = (TextView) findViewById(R.id.recommend_title);
		mEdtAccount = (EditText) findViewById(R.id.input_friend_account);
		mEdtAccount.addTextChangedListener(textWatcher);
		tv_ok = ((TextView) findViewById(R.id.add_friend_ok));
		tv_ok.setClickable(false);
		tv_ok.setBackgroundResource(R.drawable.gray_btn_bg);

		// Setting the text here fires textWatcher, so a prefilled 11-character number enables the
		// OK button at once.
		if (mPhone != null && !mPhone.equals("")) {

			mEdtAccount.setText(mPhone);
		}

		if (Helper.CheckDisplay(this)) {
			mEdtAccount.setTextSize(14);
		}

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// 得到当前手机的电话类型
		int phonetype = tm.getPhoneType();
		// On a device with no phone radio only the WeChat and Weibo entries stay usable.
		if (phonetype == TelephonyManager.PHONE_TYPE_NONE) { // 设备没有电话功能

			findViewById(R.id.add_friend_layout).setVisibility(View.INVISIBLE);
			mContactView.setVisibility(View.GONE);
			mHardwareView.setVisibility(View.GONE);
			findViewById(R.id.recommend_layout).setVisibility(View.GONE);
		}

	}

	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mLog.v("onTextChanged");
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			mLog.v("beforeTextChanged");
		}

		@Override
		public void afterTextChanged(Editable s) {
			String retAccount = mEdtAccount.getText().toString();
			if ((retAccount.contains("@") && retAccount.contains(".com"))
					|| retAccount.length() == 11) {
				tv_ok.setClickable(true);
				tv_ok.setBackgroundResource(R.drawable.orange_btn_bg);
			} else {
				tv_ok.setClickable(false);
				tv_ok.setBackgroundResource(R.drawable.gray_btn_bg);
			}
			mLog.v("beforeTextChanged" + retAccount.length());
		}
	};

	/**
	 * Checks the phone pattern before the mail pattern and returns true on either match;
	 * mAccountType changes only on a match, so a failure keeps the previous type.
	 */
	private boolean CheckPhoneOrMail(String retAccount) {
		boolean ret = false;
		if (retAccount == null || retAccount.length() < 1) {
			mIsAccountError = true;
		} else if (mPhonePattern.matcher(retAccount).matches()) {
			mIsAccountError = false;
			ret = true;
			mAccountType = MsgBody.ACCOUNT_PHONE;
		} else if (mMailPattern.matcher(retAccount).matches()) {
			mIsAccountError = false;
			ret = true;
			mAccountType = MsgBody.ACCOUNT_MAIL;
		} else {
			mIsAccountError = true;
		}
		return ret;
	}

	/**
	 * Compares the account with the host's phone or mail according to accountType; returns false
	 * while mHost is null.
	 */
	private boolean CheckAccountSelf(int accountType, String retAccount) {
		boolean ret = false;

		if (mHost != null) {
			if (accountType == MsgBody.ACCOUNT_PHONE) {
				if (retAccount.equals(mHost.getPhone())) {
					ret = true;
				}
			} else if (accountType == MsgBody.ACCOUNT_MAIL) {
				if (retAccount.equals(mHost.getMail())) {
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Order matters: the self check runs first, then group membership, and only then the waiting
	 * dialog and the network invite, which onInviteRsp later closes.
	 */
	private void ProcessAddFriend(int accountType, String retAccount) {

		if (CheckAccountSelf(accountType, retAccount)) {
			AlertDialog.Builder mObjDialog = new AlertDialog.Builder(this);
			mObjDialog
					.setTitle(R.string.dialog_title_common)
					.setMessage(R.string.invite_msg_not_self)
					.setPositiveButton(R.string.ok_single,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else if (checkAccountInGroup(accountType, retAccount)) {
			AlertDialog.Builder mObjDialog = new AlertDialog.Builder(this);
			mObjDialog
					.setTitle(R.string.dialog_title_common)
					.setMessage(R.string.invite_msg_in_group)
					.setPositiveButton(R.string.ok_single,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		} else {
			showWaitingDialog(true, R.string.dialog_title_invite);
			performInvite(accountType, retAccount);
		}
	}

	public void onAddFriendCommit(View view) {
		hideInputMethod(mEdtAccount);
		// Spaces are removed first, so "138 0000 0001" is validated as 13800000001.
		mFriendAccount = mEdtAccount.getText().toString().replaceAll(" ", "");
		if (CheckPhoneOrMail(mFriendAccount)) {
			ProcessAddFriend(mAccountType, mFriendAccount);
		} else {
			AlertDialog.Builder mObjInputDialog = new AlertDialog.Builder(this);
			mObjInputDialog.setTitle(R.string.dialog_title_common);
			// CheckPhoneOrMail sets this flag on each path that returns false, so the dialog here
			// always carries the invalid-account message.
			if (mIsAccountError) {
				mObjInputDialog.setMessage(R.string.msg_invalid_account);
			}
			// Dismissing returns focus and the keyboard to the field so the user can correct the
			// account.
			mObjInputDialog.setPositiveButton(R.string.ok_single,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mEdtAccount.requestFocus();
							showInputMethod(mEdtAccount);
						}
					}).show();
		}

	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any option; views not listed in the switch do nothing.
		hideInputMethod(mEdtAccount);
		switch (v.getId()) {
		case R.id.contact_add:
			openInviteActivity();
			break;
		case R.id.wechat_add:
			inviteFromWechat();
			break;
		case R.id.weibo_add:
			InviteFromWeibo();
			break;
		case R.id.hardware_add:
			MobclickAgent.onEvent(this, "AW02");
			startActivity(new Intent(this,WatchActivity.class));
			break;
		}
	}

	public void openInviteActivity() {
		// Records contact access before opening the contact invite screen with invitetype 0.
		SharedHelper.setAccessContact(this, true);
		MobclickAgent.onEvent(getApplicationContext(), "AC0202");
		Intent intent = new Intent(getApplicationContext(),
				InvitePhoneActivity.class);
		intent.putExtra("invitetype", 0);
		startActivity(intent);

	}

	public void inviteFromWechat() {
		MobclickAgent.onEvent(getApplicationContext(), "AC0204");
		String url = "www.app.example";
		String text = "我发现一款可以随时了解彼此位置的应用，赶紧下载一起来玩“亲觅”吧。";
		// Shares a fixed url and text through SocialShare, passing null as the first argument.
		SocialShare.getInstance(this).shareToWeixin(null, url, text);
	}

	public void InviteFromWeibo() {
		// Logs the same event id as openInviteActivity before opening the Weibo invite screen.
		MobclickAgent.onEvent(getApplicationContext(), "AC0202");
		Intent intent = new Intent(getApplicationContext(),
				InviteWeiboActivity.class);
		startActivity(intent);
	}
}
