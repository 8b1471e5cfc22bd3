/*
 * Lets the user type or pick a phone number, asks the server for a location-share link, and opens
 * the device's SMS app with a message addressed to that number. onBridgeCreated loads contacts
 * into an autocomplete adapter as "number (name)" strings. The contact button instead opens
 * InvitePhoneActivity, and its result is written back into the input in the same format. The send
 * button parses the input, asks for confirmation, and posts through LocationFriendImpl. On a 200
 * reply, showInvitedResult builds the message text and sendsms starts the composer.
 */
package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class TempLocationActivity extends CompatActivity {
	private static final String TAG = TempLocationActivity.class.getSimpleName();

	private AutoCompleteTextView mEditText;
	private Button mSendButton;
	private Button mContactButton;

	/**
	 * Stays in the same order as arrays, because the filter reads position i from this list and
	 * from the adapter's original string list together.
	 */
	private List<Telphone> telphoneList = new ArrayList<Telphone>();
	private User mHostUser;
	private Telphone telphone;
	/**
	 * Display strings of the form "number (name)", one for each contact in telphoneList.
	 */
	private String[] arrays;

	@Override
	protected int getLayoutId() {
		return R.layout.temp_location;
	}

	@Override
	protected void onBridgeCreated() {
		// Reads mEditText, which onCreate assigns.
		telphoneList = DatabaseBridge.getContacts(this, getHostUid());
		arrays = new String[(telphoneList.size())];
		for (int i = 0; i < telphoneList.size(); i++) {
			arrays[i] = new StringBuilder(String.valueOf(telphoneList.get(i).getTelphone())).append(" (")
					.append(telphoneList.get(i).getRealname()).append(")").toString();
		}

		MyAdapter adapter = new MyAdapter(this, Arrays.asList(arrays));
		mEditText.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "oncreate");

		bindService();

		// The host user supplies uid, nickname, coordinates and site name for the request and the
		// message.
		mHostUser = getIntent().getParcelableExtra("account_user");
		mContactButton = (Button) findViewById(R.id.temp_location_contact_btn);
		mEditText = (AutoCompleteTextView) findViewById(R.id.temp_location_phone_input);
		mEditText.addTextChangedListener(new TextWatcherImpl());
		mSendButton = (Button) findViewById(R.id.temp_location_ok);

		mContactButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startContactActivity();
			}
		});

		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "AC030701");
				// Accepts "number" or "number (name)". The first word must be 11 characters long.
				// Parentheses are stripped from the rest of the text, and an empty name such as "()"
				// falls back to the number.
				String[] strings = mEditText.getText().toString().split(" ", 2);
				// Only the length of the first word is checked, so any 11 characters pass. For
				// example, "13800000000 (Wang)" yields the number and the name "Wang".
				if (strings[0].length() == 11) {
					Telphone sendTelphone;
					if (strings.length > 1) {
						String name = strings[1];
						if (name.startsWith("(")) {
							name = name.substring(1);
						}
						if (name.endsWith(")")) {
							name = name.substring(0, name.length() - 1);
						}
						if (name == null || name.length() < 1) {
							name = strings[0];
						}
						sendTelphone = new Telphone(strings[0], name, false);
					} else {
						sendTelphone = new Telphone(strings[0], strings[0], false);
					}
					
					AlertDialog.Builder builder=new AlertDialog.Builder(TempLocationActivity.this);
					// A final copy is made so the dialog listener can capture it.
					final Telphone telphone = sendTelphone;
					builder.setTitle(R.string.dialog_title_common)
					.setMessage(R.string.msg_temp_location)
					.setPositiveButton(R.string.allow_send_sms, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showWaitingDialog(true, R.string.msg_sending);
							// The waiting dialog is hidden in LocationFriendImpl.handle or
							// LocationFriendImpl.onError.
							new HttpNetwork().execute(new LocationFriendImpl(TempLocationActivity.this, telphone));
							
						}
					}).setNegativeButton(R.string.cancel_send_sms, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
						}
					});
					builder.show();
				} else {
					asyncShowToast(R.string.tip_input_error_phone);
				}
			}
		});
	}

	/**
	 * Uses request code 1 with invitetype 1. onActivityResult checks only the result code.
	 */
	private void startContactActivity() {
		MobclickAgent.onEvent(getApplicationContext(), "AC030702");
		Intent intent = new Intent(getApplicationContext(), InvitePhoneActivity.class);
		intent.putExtra("invitetype", 1);
		startActivityForResult(intent, 1);
	}

	/**
	 * Returns true for an empty array. The filter uses it to recognise input made only of digits.
	 */
	private boolean isNumber(char[] num) {
		for (char c : num) {
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Expects the returned contact's nickname in the "name\nnumber" form. For example,
		// "Wang\n13800000000" fills the input with "13800000000 (Wang)", while an empty first line
		// leaves just the number.
		if (resultCode == RESULT_FIRST_USER) {
			telphone = data.getParcelableExtra("tel");
			String[] strings = telphone.getNickname().split("\n");
			if (strings != null) {
				if (strings[0] == null || strings[0].length() <= 0) {
					mEditText.setText(telphone.getTelphone());
				} else {
					mEditText.setText(new StringBuilder(String.valueOf(telphone.getTelphone())).append(" (")
							.append(strings[0]).append(")").toString());
				}
				// setText runs the autocomplete filter, so the dropdown it would open is closed
				// afterwards.
				mEditText.dismissDropDown();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Autocomplete adapter. contactList is the list shown at the moment, and mOriginalValues is a
	 * snapshot of the full list taken on the first filter pass.
	 */
	private class MyAdapter extends BaseAdapter implements Filterable {

		private Context mContext;
		private List<String> contactList;
		private Object mLock = new Object();
		private ArrayList<String> mOriginalValues;

		public MyAdapter(Context context, List<String> arrays) {
			mContext = context;
			contactList = arrays;
		}

		public int getCount() {
			return contactList.size();
		}

		public Object getItem(int position) {
			return contactList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.dropdown_item, parent, false);
			}

			try {
				TextView txt = (TextView) view;
				String str = (String) getItem(position);
				txt.setText(str);
			} catch (ClassCastException e) {
				Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
				throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
			}
			return view;
		}

		public Filter getFilter() {
			return new ArrayFilter();
		}

		/**
		 * <p>
		 * Filters the contacts by the typed text: an entry is kept when its
		 * phone number, real name or initials contain the text.
		 * </p>
		 */
		private class ArrayFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				// The snapshot is taken before publishResults first replaces contactList, so it
				// keeps the full list in telphoneList order.
				if (mOriginalValues == null) {
					synchronized (mLock) {
						mOriginalValues = new ArrayList<String>(contactList);
					}
				}
				// Empty input returns a copy of whatever contactList currently holds.
				if (prefix == null || prefix.length() == 0) {
					ArrayList<String> list;
					synchronized (mLock) {
						list = new ArrayList<String>(contactList);
					}
					results.values = list;
					results.count = list.size();
				} else {
					// 少于三位的纯数字输入不显示候选
					if (prefix.length() < 3 && isNumber(prefix.toString().toCharArray())) {
						// For example, "13" gives no suggestions, while "138" or "wl" go on to
						// matching.
						results.values = new ArrayList<String>();
						results.count = 0;
					} else {
						// Lowercases once, so number, name and initials all match without regard
						// to case.
						String prefixString = prefix.toString().toLowerCase();
						ArrayList<Telphone> values;
						synchronized (mLock) {
							values = new ArrayList<Telphone>(telphoneList);
						}
						final int count = values.size();
						final ArrayList<String> newValues = new ArrayList<String>();

						for (int i = 0; i < count; i++) {
							final Telphone value = values.get(i);
							final String telString = value.getTelphone().toLowerCase();
							final String realname = value.getRealname().toLowerCase();
							// realname and initials must be non-null here, because they are
							// lowercased without a check.
							final String initials = value.getInitials().toLowerCase();

							// First match against the whole, non-splitted
							// value
							if (telString.startsWith(prefixString)) {
								// Matches add the full-list string at the same position i, which
								// relies on the two lists sharing their order. For example, "wl"
								// matches a contact whose initials are "wl".
								newValues.add(mOriginalValues.get(i));
							} else if (telString.contains(prefixString) || realname.contains(prefixString)
									|| initials.contains(prefixString)) {
								newValues.add(mOriginalValues.get(i));
							}
						}

						results.values = newValues;
						results.count = newValues.size();
					}
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// The filtered list replaces the shown list, and getCount and getView then read
				// it.
				contactList = (List<String>) results.values;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					// An empty result invalidates the adapter instead of reporting a change.
					notifyDataSetInvalidated();
				}
			}
		}
	}

	class TextWatcherImpl implements TextWatcher {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}

	}

	/**
	 * Posts the host's details and the chosen number to the location-SMS endpoint. handle closes
	 * the waiting dialog on every reply, and on success passes the returned link on.
	 */
	final class LocationFriendImpl extends SimpleHttpPostCallback {
		private Telphone mTelphone;

		LocationFriendImpl(Context context, Telphone telphone) {
			super(context, Api.getSmsLocationUrl());
			mTelphone = telphone;
		}

		@Override
		public void handle(HttpResponse result) {
			JSONObject object = Helper.convertJSONObject(result);
			// Expects {"status":200,"info":{"data":{"url":...}}}; any other reply only closes the waiting dialog.
			if (object!=null && object.optInt("status") == 200) {
				// Reads the link from the nested info.data object.
				JSONObject info = object.optJSONObject("info").optJSONObject("data");
				String url = info.optString("url");
				String[] telStrings = { mTelphone.telphone };
				// The waiting dialog is closed before control passes to the SMS app.
				hideWaitingDialog();
				showInvitedResult(telStrings, url);
			} else {
				hideWaitingDialog();
			}
		}

		@Override
		public void onError(int errorCode) {
			Log.d(TAG, "send sms error:" + errorCode);
			onNetworkConnectedTimedout(errorCode);
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> form) {
			form.add(new BasicNameValuePair("uid", String.valueOf(mHostUser.getUid())));
			form.add(new BasicNameValuePair("surname", mHostUser.getNickname()));
			form.add(new BasicNameValuePair("ftel", mTelphone.telphone));
			// The name is sent only when the nickname is non-empty, and only its part before any
			// newline.
			if (mTelphone.nickname != null && !mTelphone.nickname.equals("")) {
				form.add(new BasicNameValuePair("fname", mTelphone.nickname.split("\n")[0]));
			}
			// The host user's own coordinates go with the request.
			form.add(new BasicNameValuePair("lat", String.valueOf(mHostUser.getLat())));
			form.add(new BasicNameValuePair("lng", String.valueOf(mHostUser.getLng())));
			mLog.e("onCreatePostForm list = " + form.toString());
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the keyboard whenever the screen loses focus.
		hideInputMethod(mEditText);
	}

	/**
	 * Site names longer than 30 characters are cut to 30 with "..." added. For example, a
	 * 45-character name keeps its first 30. The result is wrapped between two string resources and
	 * followed by the link.
	 */
	void showInvitedResult(String[] telphones, String url) {
		String nick = mHostUser.getSitename();
		if (nick.length() > 30) {
			nick = nick.substring(0, 30) + "...";
		}
		nick = this.getString(R.string.invite_Im_at) + nick + this.getString(R.string.invite_site) + url;

		sendsms(telphones, nick);
	}

	/**
	 * Numbers are joined with ";". For example, {"a","b"} gives "smsto:a;b". The same list goes in
	 * the "address" extra, and the text goes in "sms_body".
	 */
	void sendsms(final String[] telphones, String nick) {
		StringBuilder sb = new StringBuilder();
		for (String str : telphones) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(str);
		}
		Uri uri = Uri.parse("smsto:" + sb.toString());
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra("address", sb.toString());
		intent.putExtra("sms_body", nick);
		// 发送
		startActivity(intent);
	}
}
