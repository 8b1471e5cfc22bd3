package dorlavo.solomo.qinmi.account;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.SparseArray;

import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Hanzi2Pinyin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the host's phone contact list and posts it to the handler. Saved contacts are used when
 * present; otherwise the device address book is read.
 */
public class ContactTask implements Runnable {
	private final static String TAG = ContactTask.class.getSimpleName();

	private User host;
	private List<User> groupList;
	private Handler mHandler;
	private Context mContext;

	public ContactTask(Context context, Handler handler, User host, List<User> group) {
		this.mContext = context;
		this.mHandler = handler;
		this.host = host;
		this.groupList = group;
	}

	/**
	 * Returns the group entry itself, not a copy, or null when groups are unavailable or none
	 * match.
	 */
	private Telphone find(boolean groupAvaliable, Telphone[] telphones, String contact) {
		if (groupAvaliable) {
			for (Telphone telphone : telphones) {
				if (telphone.isEquivalence(contact)) {
					return telphone;
				}
			}
		}

		return null;
	}

	/**
	 * Exact string match against followed numbers. Returns false when the list is unavailable.
	 */
	private boolean isExist(boolean attentionAvailable,String[] attentionPhones,String contact){
		if(attentionAvailable){
			for(String attention:attentionPhones){
				if(contact.equals(attention)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns null rather than an empty array when the group list is empty, so callers must test
	 * for null first.
	 */
	private String[] fromUser2Phone(){
		List<User> tempList=groupList;
		int length=tempList.size();
		String[] attentions=null; 
		if(length!=0){
			attentions=new String[length];
			for (int i = 0; i < length; i++) {
				User user=tempList.get(i);
				attentions[i]=user.getTelphone();
			}
		}
		return attentions;
	}
	
	
	@Override
	public void run() {
		Hanzi2Pinyin hanziUtil = new Hanzi2Pinyin();

		Telphone[] groups = DatabaseBridge.getTelphones(mContext, host.getUid());
		String[] attentionPhones = fromUser2Phone();
		boolean groupAvailable = (groups != null && groups.length > 0);
		boolean attentionAvailable=(attentionPhones!=null&&attentionPhones.length>0);
		List<Telphone> savedList = DatabaseBridge.getContacts(mContext, host.getUid());

		// Saved path: the saved list is sent at once with arg1 0. The address book is rescanned
		// only when it is marked dirty.
		if (savedList != null && savedList.size() > 0) {
			for (Telphone temp : savedList) {
				temp.convert(new Hanzi2Pinyin());
				temp.normalize();
				// Followed numbers are flagged invited and skip the group lookup. Other numbers
				// take their frequency from a matching group entry.
				if (isExist(attentionAvailable, attentionPhones, temp.getTelphone())) {
					temp.setInvited(true);
				} else {
					Telphone match = find(groupAvailable, groups, temp.getTelphone());
					if (match != null) {
						temp.setFrequency(match.getFrequency());
					}
				}
			}

			Collections.sort(savedList);

			if (mHandler != null) {
				Message msg = new Message();
				msg.arg1 = 0;
				msg.what = CommonConstants.MSG_GET_CONTACTS;
				msg.obj = savedList;
				mHandler.sendMessage(msg);
			}

			// Checked after sending, so the receiver gets the saved list before the slower rescan.
			boolean dirty = SharedHelper.isContactDirty(mContext);// 判断联系人是否脏数据
			if (dirty) {
				updateContact();// 更新联系人
			}
			
			return;
		}

		String sortOrder = "display_name COLLATE LOCALIZED ASC";
		ContentResolver resolver = mContext.getContentResolver();
		Cursor contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, sortOrder);

		String hosttelphone = host.getTelphone();
		Pattern regx = Pattern.compile("[^0-9]");// 匹配非数字字符

		// Keyed by the phone row's _id so that a later update can compare versions row by row.
		SparseArray<Telphone> cacheMap = new SparseArray<Telphone>();

		if (contactCursor != null) {
			List<Telphone> telphones = new ArrayList<Telphone>(contactCursor.getCount());
			if (contactCursor.moveToFirst()) {
				int idColumn = contactCursor.getColumnIndex("_id");
				int displayNameColumn = contactCursor.getColumnIndex("display_name");
				boolean send = false;
				do {

					String contactId = contactCursor.getString(idColumn);
					String disPlayName = contactCursor.getString(displayNameColumn);

					// Contacts without numbers are skipped, which avoids one phone query each.
					int phoneCount = contactCursor.getInt(contactCursor.getColumnIndex("has_phone_number"));

					if (phoneCount > 0) {

						String new_contact = "contact_id = " + contactId;
						Cursor phonesCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, new_contact, null, null);
						if (phonesCursor.moveToFirst()) {
							do {
								String id = phonesCursor.getString(phonesCursor.getColumnIndex("_id"));
								String phone = phonesCursor.getString(phonesCursor.getColumnIndex("data1"));
								String version = phonesCursor.getString(phonesCursor.getColumnIndex("version"));

								if (phone == null || phone.length() == 0) {
									continue;
								}

								// Example: "+86 138-0013-8000" becomes "13800138000", and
								// "013800138000" loses its leading 0. Only 11-digit numbers
								// starting with 1 pass.
								if (phone.startsWith("+86"))
									phone = phone.substring(3);

								Matcher m = regx.matcher(phone);
								phone = m.replaceAll("");

								if (phone.length() > 0) {
									if (phone.charAt(0) == '0')
										phone = phone.substring(1);

									if (phone.charAt(0) != '1')
										continue;

									if (phone.length() != 11)
										continue;
								}

								// The host's own number is never listed.
								if (hosttelphone.equals(phone))
									continue;

								Telphone telphone;
								if (isExist(attentionAvailable, attentionPhones, phone)) {
									telphone = new Telphone(phone, disPlayName, true);
								} else {
									telphone = find(groupAvailable, groups, phone);
									if (telphone == null) {
										telphone = new Telphone(phone, disPlayName, false);
									} else {
										// The group entry returned by find is renamed in place, so
										// the groups array is changed too.
										telphone.setName(disPlayName);
									}
								}
								telphone.setVersion(version);
								telphone.setHasRegister(false);
								telphone.convert(hanziUtil);

								cacheMap.put(Integer.valueOf(id), telphone);

								telphone.normalize();

								telphones.add(telphone);

								// 联系人较多时先发送一次部分结果
								if (telphones.size() > 50 && !send && mHandler != null) {
									Collections.sort(telphones);
									Message msg = new Message();
									msg.arg1 = 1;
									msg.what = CommonConstants.MSG_GET_CONTACTS;
									msg.obj = telphones;
									mHandler.sendMessage(msg);
									send = true;
								}

							} while (phonesCursor.moveToNext());
						}

						phonesCursor.close();

					}
				} while (contactCursor.moveToNext());
				contactCursor.close();
				Collections.sort(telphones);
				if (mHandler != null) {
					Message msg = new Message();
					// arg1 2 marks the complete, sorted list.
					msg.arg1 = 2;
					msg.what = CommonConstants.MSG_GET_CONTACTS;
					msg.obj = telphones;
					mHandler.sendMessage(msg);
				}
				DatabaseBridge.saveContacts(mContext, host.getUid(), cacheMap);// 保存本次更新的联系人，下次更新的时候会先从本地更新
			} else {
				// With no contacts an empty list is still sent with arg1 2, so the receiver always
				// gets a final message.
				Message msg = new Message();
				msg.arg1 = 2;
				msg.what = CommonConstants.MSG_GET_CONTACTS;
				msg.obj = telphones;
				mHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 更新联系人
	 */
	private void updateContact() {
		// Incremental rescan: only phone rows whose version differs from the saved copy are
		// rebuilt, stored and uploaded.
		ContentResolver resolver = mContext.getContentResolver();
		String sortOrder = "display_name COLLATE LOCALIZED ASC";
		Cursor contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, sortOrder);

		String hosttelphone = host.getTelphone();

		Hanzi2Pinyin hanziUtil = new Hanzi2Pinyin();

		Pattern regx = Pattern.compile("[^0-9]");// 匹配非数字字符

		List<Telphone> telphones = new ArrayList<Telphone>(contactCursor.getCount());
		SparseArray<Telphone> updatePhones = new SparseArray<Telphone>();
		List<Telphone> cachedPhones = new ArrayList<Telphone>();

		SparseArray<Telphone> cacheMap = DatabaseBridge.getContactMap(mContext, host.getUid());// 获取本地联系人

		// 获取增量部分
		if (contactCursor.moveToFirst()) {
			int idColumn = contactCursor.getColumnIndex("_id");
			int displayNameColumn = contactCursor.getColumnIndex("display_name");
			do {

				String contactId = contactCursor.getString(idColumn);
				String disPlayName = contactCursor.getString(displayNameColumn);

				int phoneCount = contactCursor.getInt(contactCursor.getColumnIndex("has_phone_number"));

				if (phoneCount > 0) {

					String new_contact = "contact_id = " + contactId;
					Cursor phonesCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, new_contact, null, null);
					if (phonesCursor.moveToFirst()) {
						do {
							String id = phonesCursor.getString(phonesCursor.getColumnIndex("_id"));
							String phone = phonesCursor.getString(phonesCursor.getColumnIndex("data1"));
							String version = phonesCursor.getString(phonesCursor.getColumnIndex("version"));

							// A matching version means the row is unchanged since it was saved, so
							// it is skipped before normalising.
							Telphone exist_contact=cacheMap.get(Integer.valueOf(id));
							if(exist_contact!=null){
								if(version.equals(exist_contact.getVersion())){
									continue;
								}
							}
							
							Log.d(TAG, "change name:"+disPlayName+"  contact :"+phone+"  version:"+version );
							if (phone == null || phone.length() == 0) {
								continue;
							}

							if (phone.startsWith("+86"))
								phone = phone.substring(3);

							Matcher m = regx.matcher(phone);
							phone = m.replaceAll("");

							if (phone.charAt(0) == '0')
								phone = phone.substring(1);

							if (phone.charAt(0) != '1')
								continue;

							if (phone.length() != 11)
								continue;

							if (hosttelphone.equals(phone))
								continue;
							
							// Unlike run(), invited and group state are not applied here, so new
							// entries always start as not invited.
							Telphone new_temp=new Telphone(phone, disPlayName, false);
							new_temp.setHasRegister(false);
							new_temp.convert(hanziUtil);
							new_temp.normalize();
							
							Telphone cached_contact=cacheMap.get(Integer.valueOf(id), null);
							// Stored only when the row is new or differs by Telphone.equals.
							if(cached_contact==null||!new_temp.equals(cached_contact)){
								updatePhones.put(Integer.valueOf(id), new_temp);
								cachedPhones.add(new_temp);
							}
							
							telphones.add(new_temp);

						} while (phonesCursor.moveToNext());
					}

					phonesCursor.close();
				}
			} while (contactCursor.moveToNext());
			contactCursor.close();
		}

		// Cleared before the upload starts, whatever the upload's result.
		SharedHelper.setContactDirty(mContext, false);

		Log.d(TAG, "update array size:"+updatePhones.size());
		
		if (updatePhones.size() > 0) {
			DatabaseBridge.updateContacts(mContext, host.getUid(), updatePhones);
			HttpNetwork network = new HttpNetwork();
			// cachedPhones holds the same objects as updatePhones.
			network.execute(new HttpCallback[] { new UploadContactCallback(mContext, mHandler, host, cachedPhones) });
		}

	}
}
