package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the host's phone contacts, which the service reads (readContacts → onContactLoaded), with a
 * search box. "invitetype" 0 invites the tapped contact; 1 and 2 return it to the caller as the
 * Parcelable "tel" with result code 1.
 */
public class InvitePhoneActivity extends CompatActivity implements AdapterView.OnItemClickListener {
	private int mInviteType;
	/**
	 * All loaded contacts, and the part of them matching the search text that the list shows.
	 */
	private List<Telphone> mTelphoneListBack = new ArrayList<Telphone>();
	private List<Telphone> mTelphoneList = mTelphoneListBack;
	private String mKeyWord = "";
	private ContactAdapter mAdapter = new ContactAdapter();
	private EditText mEdtSearch;
	private View mNoFoundView;
	/**
	 * The contact whose invite is waiting for onInviteRsp.
	 */
	private Telphone mWaitTelphone;

	@Override
	protected int getLayoutId() {
		return R.layout.invite_phone;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mInviteType = getIntent().getIntExtra("invitetype", 0);
		mNoFoundView = findViewById(R.id.telphone_not_found);
		mEdtSearch = (EditText) findViewById(R.id.input_search);
		mEdtSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mKeyWord = s.toString().trim().toLowerCase();
				filter();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		showWaitingDialog(false, R.string.dialog_title_read_contact, R.string.msg_loading);
	}

	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		readContacts();
	}

	/**
	 * Matches the search text against the name and number ("name\nnumber") and the name's pinyin.
	 */
	private void filter() {
		if (mKeyWord.length() == 0) {
			mTelphoneList = mTelphoneListBack;
		} else {
			mTelphoneList = new ArrayList<Telphone>();
			for (Telphone telphone : mTelphoneListBack) {
				if (telphone.getNickname().toLowerCase().contains(mKeyWord)
						|| telphone.toString().contains(mKeyWord)) {
					mTelphoneList.add(telphone);
				}
			}
		}
		mNoFoundView.setVisibility(mTelphoneList.isEmpty() && mKeyWord.length() > 0 ? View.VISIBLE : View.GONE);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		hideInputMethod(mEdtSearch);
		final Telphone telphone = mTelphoneList.get(position);
		telphone.plus();
		if (mInviteType != 0) {
			setResult(RESULT_FIRST_USER, new Intent().putExtra("tel", telphone));
			finish();
		} else if (checkAccountInGroup(MsgBody.ACCOUNT_PHONE, telphone.getTelphone())) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_common)
					.setMessage(R.string.invite_msg_in_group)
					.setPositiveButton(R.string.ok_single, null).show();
		} else if (telphone.isInvited()) {
			new AlertDialog.Builder(this).setTitle(R.string.dialog_title_common)
					.setMessage(R.string.invite_msg_sended_again)
					.setPositiveButton(R.string.invite_msg_again, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							invite(telphone);
						}
					}).setNegativeButton(R.string.invite_msg_cancel, null).show();
		} else {
			invite(telphone);
		}
	}

	private void invite(Telphone telphone) {
		MobclickAgent.onEvent(getApplicationContext(), "AC0203");
		mWaitTelphone = telphone;
		showWaitingDialog(true, R.string.dialog_title_invite);
		performInvite(MsgBody.ACCOUNT_PHONE, telphone.getTelphone());
	}

	/**
	 * Opens the SMS composer with the invite text for the numbers the server could not reach.
	 */
	private void showInvitedResult(String[] numbers) {
		StringBuilder builder = new StringBuilder();
		for (String str : numbers) {
			if (builder.length() > 0) {
				builder.append(";");
			}
			builder.append(str);
		}
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + builder));
		sendIntent.putExtra("address", builder.toString());
		sendIntent.putExtra("sms_body", getString(R.string.invite_content));
		startActivity(sendIntent);
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new InvitePhoneCallback();
	}

	private class InvitePhoneCallback extends IBridgeActivity.IbridgeCallbackImpl {
		@Override
		public boolean isInviteCallback() throws RemoteException {
			return true;
		}

		/**
		 * Comes more than once for a long address book: a sorted first part, then the whole list.
		 */
		@Override
		public void onContactLoaded(final List<Telphone> contacts) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideWaitingDialog();
					mTelphoneListBack = contacts != null ? contacts : new ArrayList<Telphone>();
					filter();
				}
			});
		}

		@Override
		public void onInviteRsp(long uid, final int code, final String[] numbers, String msg)
				throws RemoteException {
			hideWaitingDialog();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Telphone telphone = mWaitTelphone;
					mWaitTelphone = null;
					if (telphone != null) {
						// Contacts invited more often sort first next time (ContactTask).
						DatabaseBridge.savePhone(getApplicationContext(), getHostUid(), telphone.getTelphone(), telphone.getCount());
						telphone.save();
					}
					if (code == 200) {
						if (telphone != null) {
							telphone.setInvited(true);
							mAdapter.notifyDataSetChanged();
						}
						syncShowToast(R.string.invite_msg_sended);
					} else if (!mIsPause && numbers != null && numbers.length > 0) {
						new AlertDialog.Builder(InvitePhoneActivity.this).setTitle(R.string.dialog_title_common)
								.setMessage(R.string.msg_nonregister_user)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showInvitedResult(numbers);
									}
								}).setNegativeButton(R.string.cancel, null).show();
					}
				}
			});
		}
	}

	private class ContactAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mTelphoneList.size();
		}

		@Override
		public Object getItem(int position) {
			return mTelphoneList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = LayoutInflater.from(InvitePhoneActivity.this).inflate(R.layout.invite_phone_item, parent, false);
			}
			Telphone telphone = mTelphoneList.get(position);
			((TextView) view.findViewById(R.id.friend_name)).setText(telphone.getNickname());
			TextView txtState = (TextView) view.findViewById(R.id.friend_add_state);
			// Picking a number for the caller needs no invite state.
			txtState.setVisibility(mInviteType == 0 ? View.VISIBLE : View.GONE);
			txtState.setTextColor(getResources().getColor(R.color.invite_state));
			if (telphone.isInvited()) {
				txtState.setText(R.string.invited);
				txtState.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				txtState.setText(R.string.invite);
				txtState.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.puls), null, null, null);
			}
			return view;
		}
	}
}
