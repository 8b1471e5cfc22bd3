/*
 * Lists the host user's Weibo friends, lets the user filter them by typed text, and opens the
 * invitation composer for the friend tapped. onCreate wires the views and starts with empty lists;
 * once onBridgeCreated has the host user, it shows friends cached in DatabaseBridge or, if none
 * are cached, asks SocialShare for them on a background thread, with replies arriving through
 * WeiboShareHandler. mFriendListBack holds the full list and mFriendList the list the adapter
 * shows: a search swaps in a filtered list, clearing the text swaps the full one back, and onStop
 * saves the full list.
 */
package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.share.SocialShare;
import dorlavo.solomo.qinmi.utils.Hanzi2Pinyin;

import java.util.ArrayList;
import java.util.List;

public class InviteWeiboActivity extends CompatActivity implements TextView.OnEditorActionListener {

	private ListView mWeiboListView;
	private FriendAdapter mFriendAdapter;

	private EditText mEdtFriend;
	private LinearLayout mLayoutView;
	private TextView mTxtNoFound;

	private String mKeyWord;

	/**
	 * Always the list the adapter renders; it is reassigned by reference rather than copied, so it
	 * often points at the same object as mFriendListBack, and every reassignment must be followed
	 * by notifyDataSetChanged.
	 */
	List<FriendWeibo> mFriendList = null;
	/**
	 * Full unfiltered friend list: searches always run over it, clearing the search restores it,
	 * and onStop persists it.
	 */
	List<FriendWeibo> mFriendListBack = null;

	private User mHost;
	
	private final Hanzi2Pinyin mPinyin = new Hanzi2Pinyin();
	
	private SocialShare mSocialShare;

	@Override
	protected void onBridgeCreated() {
		mLog.v("onBridgeCreated");
		mHost = getHostUser();
		if (mHost != null) {
			// Friends cached for this uid; a non-empty cache is shown directly and no network
			// fetch is made.
			mFriendList = DatabaseBridge.getContactWeibos(getApplicationContext(),mHost.getUid());
			mSocialShare = SocialShare.getInstance(this);
			if (mFriendList.size() > 0) {
				mFriendListBack = mFriendList;
				hideWaitingDialog();
				// Re-attaching the adapter makes the list view read counts and rows from the newly
				// assigned mFriendList.
				mWeiboListView.setAdapter(mFriendAdapter);
				mWeiboListView.setOnItemClickListener(mFriendAdapter);
			} else {
			// The friend fetch runs off the UI thread; its results come back as messages to
			// WeiboShareHandler, which runs on the thread that created it.
			new Thread(new Runnable() {
				public void run() {
					mSocialShare.getSinaFriends(WeiboShareHandler);
				}
			}).start();
			}
		} else {
			// With no host user nothing is loaded, so the list stays on the empty lists made in
			// onCreate.
			hideWaitingDialog();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.invite_weibo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bindService();
		
		mEdtFriend = (EditText) findViewById(R.id.input_search);
		mEdtFriend.setOnEditorActionListener(this);
		mEdtFriend.addTextChangedListener(new SearchTextWatcherImpl());

		mLayoutView = (LinearLayout) findViewById(R.id.no_search_result);
		mTxtNoFound = (TextView) findViewById(R.id.telphone_not_found);
		
		// Empty lists so the adapter's getCount works before onBridgeCreated or the handler
		// supplies real data.
		mFriendList = new ArrayList<FriendWeibo>();
		mFriendListBack = new ArrayList<FriendWeibo>();
		
		mFriendAdapter = new FriendAdapter(InviteWeiboActivity.this.getApplicationContext());
		mWeiboListView = (ListView) findViewById(R.id.list_view);
		mWeiboListView.setAdapter(mFriendAdapter);
		// 添加单击事件
		mWeiboListView.setOnItemClickListener(mFriendAdapter);
	}

	@Override
	protected void onStart() {
		mLog.v("onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mLog.v("onRestart");
	}

	@Override
	protected void onResume() {
		mLog.v("onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLog.v("onPause");
	}

	@Override
	public final void onStop() {
		super.onStop();
		// Saves the full list, not the filtered view, keyed by the host uid; skipped when no host
		// user was found.
		if (mHost != null)			
			DatabaseBridge.saveContactWeibos(getApplicationContext(),mHost.getUid(), mFriendListBack);
		mLog.v("onStop");
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		mLog.v("onDestroy");
	}

	@Override
	public void onBackPressed() {
		// Back first clears an active search; only with an empty keyword does it leave the screen.
		if (mKeyWord != null && mKeyWord.length() > 0) {
			onClose(null);
		} else {
			mFriendList = mFriendListBack;
			mFriendAdapter.notifyDataSetChanged();
			super.onBackPressed();
		}
	}
	
	public void onClick(View v) {
		hideInputMethod(mEdtFriend);
	}

	public void onClose(View view) {
		if (mKeyWord != null && mKeyWord.length() > 0) {
			// Clearing the field also fires onTextChanged, which restores the full list; the lines
			// below restore it again for the case where the keyword was already empty.
			mEdtFriend.setText("");
		}
		mFriendList = mFriendListBack;
		mFriendAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
        // A hardware key event counts only when it is Enter; without an event, only the soft
        // keyboard's Done action is handled.
        if (event != null? true: false) {
        	handled = event.getKeyCode() == KeyEvent.KEYCODE_ENTER? true: false;
        } else {
        	handled = actionId == EditorInfo.IME_ACTION_DONE?  true :  false;
        }
        
        if (handled) {
        	InviteBySearch();
        	handled = true;
        }
		return handled;
	}

	private void InviteBySearch() {
		// Filtering already happens as the text changes, so a non-empty keyword just hides the
		// keyboard here.
		if (mKeyWord == null || mKeyWord.length() == 0) {
			syncShowToast(R.string.msg_no_keyword);
		} else {
			onClick(null);
		}		
	}
	
	class SearchTextWatcherImpl implements TextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			String text = "";
			if (s != null) {
				text = s.toString();
			}
			// Kept in step with the field so onBackPressed, onClose and InviteBySearch can check
			// for an active search.
			mKeyWord = text;
			if (TextUtils.isEmpty(text)) {
				// Same view as mLayoutView, looked up again by id.
				findViewById(R.id.no_search_result).setVisibility(View.GONE);
				mFriendList = mFriendListBack;
				mFriendAdapter.notifyDataSetChanged();
			} else {
				// The text is non-empty here, so FriendSearch returns a list, never null.
				List<FriendWeibo> list = FriendSearch(mKeyWord);
				if (list.size() > 0) {
					mLayoutView.setVisibility(View.GONE);
					mFriendList = list;
					mFriendAdapter.notifyDataSetChanged();
				} else {					
					// On no match mFriendList is left as it was, so the rows from the previous
					// match stay behind the no-result panel.
					mLayoutView.setVisibility(View.VISIBLE);
					mTxtNoFound.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Do nothing.
		}
	}
	
	/**
	 * Returns one string per character: its pinyin when mPinyin converts it, otherwise the
	 * character itself as a one-character string.
	 */
	private String[] ToPinyin(char[] key) {
		String en[] = new String[key.length];
		for (int i = 0; i < key.length; i++) {
			String s = mPinyin.hanzi2Pinyin(key[i]);
			if (s != null) {
				en[i] = s;
			} else {
				en[i] = String.valueOf(key[i]);
			}
		}
		return en;
	}

	/**
	 * Exact, case-sensitive String.equals against each entry; returns on the first hit.
	 */
	private boolean Compare(String[] letters, String word) {
		boolean found = false;
		for (String letter : letters) {
			if (word.equals(letter)) {
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * A friend matches when any unit of the key equals a whole unit of the name. For example, name
	 * units {A, B} and key units {C, B} match on B. The search runs over mFriendListBack, the
	 * full list, whatever the previous keyword was. Returns null for an empty key.
	 */
	private List<FriendWeibo> FriendSearch(String key) {
		List<FriendWeibo> list = null;
		if (key != null && key.length() != 0) {
			list = new ArrayList<FriendWeibo>();
			list.clear();
			char keychar[] = key.toCharArray();
			// Results keep the order of mFriendListBack, and the break below adds each friend at
			// most once even if several key units match.
			for (FriendWeibo friend : mFriendListBack) {
				String letters[] = ToPinyin(friend.GetName().toCharArray());
				String pinyin[] = ToPinyin(keychar);
				for (String word : pinyin) {
					if (Compare(letters, word)) {
						list.add(friend);
						break;
					}
				}
			}
		}

		return list;
	}
	
	class FriendAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private LayoutInflater mInflater;
		
		FriendAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Count and rows come from whichever list the activity last assigned to mFriendList.
		 */
		public int getCount() {
			return mFriendList.size();
		}

		public Object getItem(int position) {
			return mFriendList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Reuses the recycled row view when given one; new rows are inflated with no parent.
			if (view == null) 
				view = mInflater.inflate(R.layout.invite_phone_item, null);
			
			TextView txtName = (TextView) view.findViewById(R.id.friend_name);
			TextView txtState = (TextView) view.findViewById(R.id.friend_add_state);

			final FriendWeibo friendWeibo = mFriendList.get(position);

			txtName.setText(friendWeibo.GetName());
			Resources res = InviteWeiboActivity.this.getResources();
			txtState.setTextColor(res.getColor(R.color.invite_state));
			// Already-invited friends show the invited label with no icon; others show the invite
			// label with the plus drawable on the left.
			if (friendWeibo.IsAdd()) {
				txtState.setText(R.string.invited);
				txtState.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				txtState.setText(R.string.invite);
				txtState.setCompoundDrawablesWithIntrinsicBounds(res.getDrawable(R.drawable.puls), null, null, null);
			}

			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			hideInputMethod(mEdtFriend);
			final FriendWeibo friendWeibo = mFriendList.get(position);
			// An already-invited friend gets a confirmation dialog first; both paths log the same
			// analytics event, pass the name under "sharefriend", and finish this screen.
			if (friendWeibo.IsAdd()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(InviteWeiboActivity.this);
				builder.setTitle(R.string.dialog_title_common);
				builder.setMessage(R.string.invite_msg_sended_again);
				builder.setPositiveButton(R.string.invite_msg_again,
						new DialogInterface.OnClickListener() {
							// 确定
							public void onClick(DialogInterface dialog,	int which) {
								//开始发送微博
								MobclickAgent.onEvent(getApplicationContext(),"AC0203");
								Intent intent = new Intent();
								intent.setClass(InviteWeiboActivity.this, InviteWeiboShareActivity.class);
								intent.putExtra("sharefriend", friendWeibo.GetName());
								startActivity(intent);
								finish();
							}
						}).setNegativeButton(R.string.invite_msg_cancel,
						new DialogInterface.OnClickListener() {
							// 取消
							public void onClick(DialogInterface dialog,	int which) {
								dialog.dismiss();
							}
						}).show();
			} else {
				//开始发送微博
				MobclickAgent.onEvent(getApplicationContext(),"AC0203");
				Intent intent = new Intent();
				intent.setClass(InviteWeiboActivity.this,InviteWeiboShareActivity.class);
				intent.putExtra("sharefriend", friendWeibo.GetName());
				startActivity(intent);
				finish();
			}
		}
		
	}
	
	/**
	 * Message 1 asks SocialShare for the friend list with this handler as the reply target;
	 * message 2 carries the fetched list in obj.
	 */
	public Handler WeiboShareHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					mSocialShare.getFriendList(this);
					break;

				case 2:
					hideWaitingDialog();
					// The delivered list becomes both the shown and the full list, so the next
					// onStop caches it.
					mFriendList = (List<FriendWeibo>)msg.obj;
					if (mFriendList != null) {
						mFriendListBack = mFriendList;
						mFriendAdapter.notifyDataSetChanged();
						mLog.d("GetFriendList onComplete mFriendList size = " + mFriendList.size());
					} else {
						// A null list returns before super.handleMessage, leaving the waiting
						// dialog hidden.
						return;
					}
					break;

				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

}
