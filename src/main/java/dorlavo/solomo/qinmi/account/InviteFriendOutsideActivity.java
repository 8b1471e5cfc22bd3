/*
 * Lets the signed-in user invite people by email, either by picking an address from the device
 * contacts or by typing one. Once the service bridge is ready, onBridgeCreated shows the host's
 * cached contact addresses, or reads them from the contacts provider on a worker thread and caches
 * the result. A row tap or a typed address goes through ProcessAddFriend, which rejects the user's
 * own account and accounts already in a group before calling performInvite. The answer arrives in
 * AddFriendCallback.onInviteRsp. On success it marks the row stored in mCurPosition as invited; on
 * failure it offers to open a mail app through showInvitedResult. mMailList is shared by the
 * reader thread, the adapter and the callback.
 */
package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InviteFriendOutsideActivity extends CompatActivity implements TextView.OnEditorActionListener{
	/**
	 * Backing list for the adapter. It is replaced as a whole by onBridgeCreated and
	 * ReadContactMail, and single rows are updated in onInviteRsp.
	 */
	private List<FriendMail> mMailList = null;
	/**
	 * Set by CheckMail on each call; true after any failed check, false after a match.
	 */
	private boolean mIsAccountError = false;
	/**
	 * Row the pending invite belongs to, so onInviteRsp can mark it as invited. It is -1 for an
	 * address typed by hand, so no row is marked.
	 */
	private int   mCurPosition = 0;
	private Pattern mMailPattern = Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+",Pattern.CASE_INSENSITIVE);

	private ListView mMailListView;
	private FriendMailAdapter mMailAdapter;
	private String mFriendAccount;
	private EditText mEdtAccount;
	private User mHost;
	/**
	 * Runs on the worker thread started in onBridgeCreated. It adds one FriendMail per email row,
	 * not per contact, so a contact with two addresses gives two rows with the same name. Every
	 * entry starts as not invited.
	 */
	private void ReadContactMail()
	{
		ContentResolver cr = getContentResolver();
		List<FriendMail> mailList = new ArrayList<FriendMail>();
	    Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null,null, null, null);
	    int index_ID = 0;  
        int index_NAME = 0;  
        // Column indexes are only looked up when there are rows. With an empty cursor the loop
        // below never runs, so the default 0 is never read.
        if(c.getCount() > 0)  
        {  
        	index_ID = c.getColumnIndex(ContactsContract.Contacts._ID);  
            index_NAME = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);  
        }  
        while(c.moveToNext())  
        {  
           String ID = c.getString(index_ID);  
           String NAME = c.getString(index_NAME);
          
            //get E-mail. There may be more than one E-Mail, so we need a loop.  
            String mailWhere = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + ID;
            Cursor eMails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, mailWhere, null, null);  
            int index_ADDRESS = 0;
            if (eMails.getCount() > 0)
            {
                index_ADDRESS = eMails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
            }  
          
            while(eMails.moveToNext())  
            {  
                String ADDRESS = eMails.getString(index_ADDRESS);  
                mLog.d("ReadContactMail email = " + ADDRESS);
                FriendMail frMail = new FriendMail(NAME, ADDRESS, false);
                mailList.add(frMail);
            }  
            // Each per-contact cursor is closed inside the loop, so only one email cursor is open
            // at a time.
            eMails.close();   
        }  
        c.close();
        
        // The new list replaces the field before it is cached for the host's uid, so later saves
        // in onStop store the same list.
        mMailList = mailList;
        if (mHost != null)
        {
        	DatabaseBridge.saveContactMails(getApplicationContext(), mHost.getUid(), mMailList);
        }
        
		hideWaitingDialog();
		// The adapter is attached only at this point, on the UI thread. The list stays empty while
		// the contacts are being read.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				mMailListView.setAdapter(mMailAdapter);
				mMailListView.setOnItemClickListener(mMailAdapter);
			}
		});
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		bindService();
		
		// An optional "mail" extra pre-fills the input box. Null and empty strings are ignored.
		String strMail = getIntent().getStringExtra("mail");
		
		mMailListView = (ListView)findViewById(R.id.friend_mail_list);
		mEdtAccount = (EditText)findViewById(R.id.input_friend_account);
		mEdtAccount.setOnEditorActionListener(this);
		
		if (strMail != null && !strMail.equals(""))
		{
			mEdtAccount.setText(strMail);
		}
		
		// The waiting dialog stays up until onBridgeCreated either shows cached data or
		// ReadContactMail finishes.
		showWaitingDialog(false, R.string.dialog_title_read_contact, R.string.msg_loading);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The analytics event is sent only when the launching intent has start_from_push set to
		// true.
		if (getIntent().getBooleanExtra("start_from_push", false))
        {
        	MobclickAgent.onEvent(getApplicationContext(), "AP00201");
        }
	}
	
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mLog.v("onPause");
	}
	
	@Override
	public final void onStop()
	{
		super.onStop();
		mLog.v("onStop");
		// Saves the current list for the host on every stop, so invited flags set in onInviteRsp
		// are kept until the next visit.
		if (mHost != null)
        {
        	DatabaseBridge.saveContactMails(getApplicationContext(), mHost.getUid(), mMailList);
        }
	}
	
	@Override
	protected final void onDestroy()
	{
		super.onDestroy();
		mLog.v("onDestroy");
	}
	
	@Override
	protected void onBridgeCreated()
	{
		super.onBridgeCreated();
		// The adapter is created here, not in onCreate, because it needs a list to read from.
		// Without a host user, this empty list is what remains and no adapter is attached.
		mMailList = new ArrayList<FriendMail>();
		mMailAdapter = new FriendMailAdapter(getApplicationContext());
		
		mHost = getHostUser();
		if (mHost != null)
		{
			mMailList = DatabaseBridge.getContactMails(getApplicationContext(), mHost.getUid());
			// A non-empty cache is shown straight away. Only an empty cache triggers a fresh read
			// of the device contacts, which can be slow.
			if (mMailList.size() > 0)
			{
				hideWaitingDialog();
				mMailListView.setAdapter(mMailAdapter);
				mMailListView.setOnItemClickListener(mMailAdapter);
			}
			else
				new Thread(new Runnable()
				{
					public void run()
					{
						ReadContactMail();
					}
				}).start();
		}else{
			hideWaitingDialog();
		}
	}
	
	@Override
	protected IBridgeCallback getBridgeCallback()
	{
		return new AddFriendCallback();
	}
	
	private class AddFriendCallback extends IBridgeActivity.IbridgeCallbackImpl
	{
		public boolean isInviteCallback() throws RemoteException
		{
			mLog.d("isInviteCallback");
			return true;
		}
		
		public void popupCommonMsgDialog(final String msg) throws RemoteException
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					showCommonMsgDialog(msg);
				}
			});
		}
		
		public void onRecvChatMessagesLoad(int timeinterval, 
				boolean isSingleChat, long subjectId, List<ChatMessage> messages) throws RemoteException
		{
			if(mIsPause)
			{
				return;
			}
			// Chat notifications are raised only for loads with interval 200, a non-empty message
			// list, and while the activity is not paused.
			if (timeinterval == 200)
			{
				if (messages != null && messages.size() != 0)
				{
					showChatNotification(subjectId, messages, true);
				}
			}
		}
		
		
		@Override
		public void onMsgNeedHandle(Imsg msg) throws RemoteException
		{
			final Imsg tmpMsg = msg;
			
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Only message types 1 and 9 are passed to handleInvited, on the UI thread.
					// All other types are dropped.
					switch(tmpMsg.type())
					{
						case 1:
						case 9:
							handleInvited(tmpMsg);
							break;
						default:
							break;
					}
				}
			});
		}
		
		public void onInviteRsp(long qinmiId,int code, final String[] numbers, final String url) throws RemoteException
		{
			mLog.d("onInviteRsp code = " + code);
			// The waiting dialog shown by ProcessAddFriend is hidden before the pause check, so it
			// does not stay up if the response arrives while paused.
			hideWaitingDialog();
			if (mIsPause)
			{
				return;
			}
			if (code == 200)
			{
				asyncShowToast(R.string.invite_msg_sended);
				// A typed address sets mCurPosition to -1, so no row is changed. A row tap stores
				// that row's index.
				if (mCurPosition >= 0)
				{
					FriendMail frMail = mMailList.get(mCurPosition);
					frMail.SetAdd(true);
					mMailList.set(mCurPosition, frMail);
				}
				
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						mMailAdapter.notifyDataSetChanged();
					}
				});
				
			}else{
				// Any code other than 200 leads to a dialog. Confirming it opens an email composer
				// for the returned addresses instead.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(InviteFriendOutsideActivity.this);
						builder.setTitle(R.string.dialog_title_common);
						builder.setMessage(R.string.msg_nonregister_user_mail);
						builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int arg1)
							{
								showInvitedResult(numbers, url);
								dialog.dismiss();
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						builder.show();
					}
				});
			}
		}
	}

	void showInvitedResult(String[] numbers, String url)
	{
		String content = getString(R.string.invite_content);
		if (mHost != null)
		{
			content = getString(R.string.invite_content_for_mail)
					+ mHost.getMail();
		}

		StringBuilder sb = new StringBuilder();
		for (String number : numbers == null ? new String[0] : numbers)
		{
			if (sb.length() > 0)
			{
				sb.append(";");
			}
			sb.append(number);
		}

		String SUBJECT = getString(R.string.action_imsg);

		Uri myUri = Uri.parse("mailto:" + sb.toString());
		Intent it = new Intent(Intent.ACTION_SENDTO);
		it.setData(myUri);
		it.putExtra(Intent.EXTRA_SUBJECT, SUBJECT);
		it.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(it);
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.invite_friend_outside;
	}
	
	/**
	 * Reads rows straight from the activity's mMailList, so notifyDataSetChanged is needed after
	 * any change to that list.
	 */
	private class FriendMailAdapter extends BaseAdapter
    	implements AdapterView.OnItemClickListener
	{
		private Context mContext;
		
		public FriendMailAdapter(Context context)
		{
			this.mContext = context;
		}

		@SuppressWarnings("deprecation")
		@Override
		public int getCount()
		{
			return mMailList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mMailList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are just positions, since rows have no stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View child = convertView;
			// Recycled rows are reused as they are. Both status branches set the text and the
			// icon, so no state from a previous row is left behind.
			if (child == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				child = inflater.inflate(R.layout.invite_mail_item, parent, false);
			}
			final int curposition = position;
			FriendMail frMail = mMailList.get(curposition);
			
			TextView txtName = (TextView)child.findViewById(R.id.friend_name);
			TextView txtMail = (TextView)child.findViewById(R.id.friend_mail);
			TextView txtStatus = (TextView)child.findViewById(R.id.friend_add_state);
			
			txtName.setText(frMail.GetName());
			txtMail.setText(frMail.GetMail());
			
			Resources res = getResources();
			txtStatus.setTextColor(res.getColor(R.color.invite_state));
			if (frMail.IsAdd())
			{
				txtStatus.setText(R.string.invited);
				txtStatus.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}else{
				txtStatus.setText(R.string.invite);
				Drawable dr = res.getDrawable(R.drawable.puls);
				txtStatus.setCompoundDrawablesWithIntrinsicBounds(dr, null,null,null);
			}
			
			
			return child;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// mCurPosition is set before ProcessAddFriend so that the later onInviteRsp can find
			// the row. A row already marked invited needs confirmation before it is invited again.
			hideInputMethod(mEdtAccount);
			final int curPos = position;
			final FriendMail frMail = mMailList.get(curPos);
			if (frMail.IsAdd())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(InviteFriendOutsideActivity.this);
				builder.setTitle(R.string.dialog_title_common);
				builder.setMessage(R.string.invite_msg_sended_again);
				builder.setPositiveButton(R.string.invite_msg_again, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						mCurPosition = curPos;
						MobclickAgent.onEvent(getApplicationContext(), "AC0203");
						ProcessAddFriend(MsgBody.ACCOUNT_MAIL,frMail.GetMail());	
					}
				})
				.setNegativeButton(R.string.invite_msg_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.show();
			}else{
				mCurPosition = curPos;
				MobclickAgent.onEvent(getApplicationContext(), "AC0203");
				ProcessAddFriend(MsgBody.ACCOUNT_MAIL,frMail.GetMail());
			}
		}
	}
	
	/**
	 * Null, empty and non-matching strings all set mIsAccountError and return false.
	 */
	private boolean CheckMail(String strMail)
	{
		if (strMail == null || strMail.length() < 1)
		{
			mIsAccountError = true;
			return false;
		}
		
		Matcher mail = mMailPattern.matcher(strMail);
		if (!mail.matches())
		{
			mIsAccountError = true;
			return false;
		}
		
		mIsAccountError = false;
		return true;
	}
	
	
	/**
	 * Returns true only when a host is known and the account equals the host's phone or mail for
	 * that type. Any other type gives false.
	 */
	private boolean CheckAccountSelf(int type, String strAccount)
	{
		boolean result = false;
		if (mHost != null)
		{
			if (type == MsgBody.ACCOUNT_PHONE)
			{
				if (strAccount.equals(mHost.getPhone()))
				{
					result = true;
				}
			}
			else if (type == MsgBody.ACCOUNT_MAIL)
			{
				if (strAccount.equals(mHost.getMail()))
				{
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The self check runs first, then the group check. An invite is sent only if both pass, and
	 * its result comes back through onInviteRsp.
	 */
	private void ProcessAddFriend(int type, String strAccount)
	{
		if (CheckAccountSelf(type, strAccount))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(InviteFriendOutsideActivity.this);
			builder.setTitle(R.string.dialog_title_common)
			.setMessage(R.string.invite_msg_not_self)
			.setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			})
			.show();
		}else{
			if (checkAccountInGroup(type, strAccount))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(InviteFriendOutsideActivity.this);
				builder.setTitle(R.string.dialog_title_common)
				.setMessage(R.string.invite_msg_in_group)
				.setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				})
				.show();
			}else{
				showWaitingDialog(true, R.string.dialog_title_invite);
				performInvite(type, strAccount);
			}
		}
	}
	
	public void onAddFriendCommit(View v)
	{
		hideInputMethod(mEdtAccount);
		// Only ASCII spaces are removed. Tabs or other whitespace left in the text make CheckMail
		// fail.
		mFriendAccount = mEdtAccount.getText().toString().replaceAll(" ", "");
		boolean isAvailable = false;
		
		isAvailable = CheckMail(mFriendAccount);
		if (isAvailable)
		{
			// -1 tells onInviteRsp that this invite is not tied to any list row.
			mCurPosition = -1;
			ProcessAddFriend(MsgBody.ACCOUNT_MAIL,mFriendAccount);
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title_common);
			// CheckMail sets this flag on every false return, so the invalid-mail message is shown
			// here. Confirming the dialog puts focus back on the input box and shows the keyboard.
			if (mIsAccountError)
			{
				builder.setMessage(R.string.msg_invalid_mail);
			}
			builder.setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mEdtAccount.requestFocus();
					showInputMethod(mEdtAccount);
				}
			}).show();
		}
	}
	
	public void openInviteActivity()
	{
		// Records that the user agreed to contact access, then opens InvitePhoneActivity with
		// invitetype 0.
		SharedHelper.setAccessContact(this, true);
		
		MobclickAgent.onEvent(getApplicationContext(), "AC0202");
		Intent intent = new Intent(getApplicationContext(), InvitePhoneActivity.class);
		intent.putExtra("invitetype", 0);
    	startActivity(intent);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		mLog.v("onEditorAction    actionId = " + actionId);
		// Only the Done and Send keyboard actions submit the address, and returning true consumes
		// them. All other actions fall through to the default handling.
		if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND)
		{
			onAddFriendCommit(v);
			
			return true;
		}
		return false;
	}
}
