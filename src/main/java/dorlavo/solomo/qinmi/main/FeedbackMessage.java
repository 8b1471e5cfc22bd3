/*
 * A feedback chat message holding the sender's uid, phone, mail and name, a status, a direction,
 * text content, a raw time string and a num key. It crosses component boundaries as a Parcelable.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them: uid,
 * phone, mail, name, status ordinal, direction ordinal, content, num, time. The two enums travel
 * as ordinals and are rebuilt by their ValueOf methods. getTime and getDate parse the raw time
 * with Helper.mFormatTime and return an empty string when parsing fails.
 */
package dorlavo.solomo.qinmi.main;

import android.os.Parcel;
import android.os.Parcelable;

import dorlavo.solomo.qinmi.utils.Helper;

import java.text.ParseException;
import java.util.Date;

public class FeedbackMessage implements Parcelable, Cloneable, Comparable<FeedbackMessage>{
	public enum MessageStatus{
		MessageCreate,
		MessageSuccess,
		MessageFailed,
		MessageSending;
		/**
		 * Inverts ordinal() because cases 0 to 3 follow declaration order, so 2 gives
		 * MessageFailed. Any other index returns null.
		 */
		public static MessageStatus ValueOf(int index){
			MessageStatus status = null;
			switch (index) {
			case 0:
				status= MessageCreate;
				break;
			case 1:
				status = MessageSuccess;
				break;
			case 2:
				status = MessageFailed;
				break;
			case 3:
				status =  MessageSending;
				break;
			default:
				break;
			}
			return status;
		}
	}
	public enum MessageDirect{
		MessageSend,
		MessageReceive;
		/**
		 * Inverts ordinal() for the two directions, so 1 gives MessageReceive. Any index outside 0
		 * to 1 returns null.
		 */
		public static MessageDirect ValueOf(int index){
			MessageDirect direct = null;
			switch (index) {
			case 0:
				direct = MessageSend;
				break;
			case 1:
				direct = MessageReceive;
				break;
			default:
				break;
			}
			return direct;
		}
	}
	
	private long uid;
	private String telphone;
	private String mail;
	private String name;
	private MessageStatus messageStatus;
	private MessageDirect messageDirect;
	private String content;
	private String time;
	private String num;

	public FeedbackMessage(){
		
	}
	
	/**
	 * Mirrors writeToParcel field by field. The order matters, including num before time; swapping
	 * any two reads would mix up the values.
	 */
	public FeedbackMessage(Parcel source){
		uid = source.readLong();
		telphone = source.readString();
		mail  = source.readString();
		name  = source.readString();
		messageStatus  = MessageStatus.ValueOf(source.readInt());
		messageDirect  = MessageDirect.ValueOf(source.readInt());
		content = source.readString();
		num = source.readString();
		time = source.readString();
	}
	
	@Override
	public FeedbackMessage clone() {
		FeedbackMessage message = null;
		try {
			message = (FeedbackMessage)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			message = new FeedbackMessage();
		}
		return message;
	}
	
	/**
	 * Overwrites every field at once. Note the parameter order (num before time) when calling it.
	 */
	public void setChatMessage(long uid, String phone, String mail, String name,
			 MessageStatus messageStatus, MessageDirect messageDirect, String content, String num, String time){
		this.uid = uid;
		this.telphone = phone;
		this.mail = mail;
		this.name = name;
		this.messageStatus = messageStatus;
		this.messageDirect = messageDirect;
		this.content = content;
		this.num = num;
		this.time = time;
	}
	
	public long getUid() {
		return uid;
	}

	public String getPhone() {
		return telphone;
	}
	public String getMail() {
		return mail;
	}
	public String getName() {
		return name;
	}

	public MessageDirect getMessageDirect() {
		return messageDirect;
	}

	public MessageStatus getMessageStatus() {
		return messageStatus;
	}

	public void setMessageStatus(MessageStatus messageStatus) {
		this.messageStatus = messageStatus;
	}

	public String getMessage() {
		return content;
	}
	
	public void setMessage(String content) {
		this.content = content;
	}
	
	public void setTime(String time){
		this.time = time;
	}
	
	public String getFullTime() {
		return time;
	}
	
	/**
	 * Reformats the stored full timestamp as a short time for display. On a ParseException it logs
	 * and returns "".
	 */
	public String getTime(){
		String time = "";
		Date date;
		try {
			date = Helper.mFormatTime.parse(this.time);
			time = Helper.getShortTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	/**
	 * Reformats the stored timestamp as a date, which the adapter uses for group headings. Returns
	 * "" if the time string does not parse.
	 */
	public String getDate(){
		String time = "";
		Date date;
		try {
			date = Helper.mFormatTime.parse(this.time);
			time = Helper.getDate(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	public String getNum() {
		return num;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Status and direction are written as ordinals, so both must be non-null here or ordinal()
	 * throws NullPointerException.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(uid);
		dest.writeString(telphone);
		dest.writeString(mail);
		dest.writeString(name);
		dest.writeInt(messageStatus.ordinal());
		dest.writeInt(messageDirect.ordinal());
		dest.writeString(content);
		dest.writeString(num);
		dest.writeString(time);
	}
	
	/**
	 * Every pair compares as equal, so a stable sort leaves messages in their existing order.
	 */
	@Override
	public int compareTo(FeedbackMessage another) {
		return 0;
	}
	public static final Parcelable.Creator<FeedbackMessage> CREATOR = new Parcelable.Creator<FeedbackMessage>() {
		@Override
		public FeedbackMessage createFromParcel(Parcel source) {
			return new FeedbackMessage(source);
		}

		@Override
		public FeedbackMessage[] newArray(int size) {
			return new FeedbackMessage[size];
		}
	};
}
