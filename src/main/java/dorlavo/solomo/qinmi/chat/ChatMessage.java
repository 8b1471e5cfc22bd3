/*
 * Holds one chat message between a host user and another user (content, type, direction, delivery
 * status, length, timestamp, message number, a watch uid and coordinates) and moves it across
 * Android Parcels. writeToParcel and the Parcel constructor must handle the same fields in the
 * same order. The three enums are written as ints and decoded on read by their ValueOf methods.
 * compareTo orders messages by ascending timestamp. The constructors and setChatMessage overloads
 * fill overlapping groups of fields, and any field they skip keeps its Java default (0, 0.0 or
 * null).
 */
package dorlavo.solomo.qinmi.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatMessage implements Parcelable,Cloneable,Comparable<ChatMessage>{
	private long hostUid;
	private long otherUid;
	private long timestamp;
	private String messageContent;
	private MessageType messageType;
	private MessageDirect messageDirect;
	private MessageStatus messageStatus;
	private int messageLen;
	private String messageNum;
	private long watchUid;
	private double lat;
	private double lon;
	private String poiName;

	/**
	 * Each type carries an explicit wire value (text 1, voice 2) that is separate from its
	 * ordinal; writeToParcel writes value(), so ValueOf must map every value back.
	 */
	public enum MessageType {
		MessageText(1), MessageVoice(2);
		private int value = 0;

		private MessageType(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}

		/**
		 * Any value other than 1 or 2 yields null rather than throwing.
		 */
		public static MessageType ValueOf(int value) {
			MessageType type = null;
			switch (value) {
			case 1:
				type = MessageText;
				break;
			case 2:
				type = MessageVoice;
				break;
			}
			return type;
		}
	};

	public enum MessageDirect {
		MessageSend, MessageReceive;
		/**
		 * Decodes the ordinal that writeToParcel wrote: 0 is send and 1 is receive, and anything
		 * else returns null; reordering the constants would break this mapping.
		 */
		public static MessageDirect ValueOf(int value) {
			MessageDirect direct = null;
			switch (value) {
			case 0:
				direct = MessageSend;
				break;
			case 1:
				direct = MessageReceive;
				break;
			}
			return direct;
		}
	};

	public enum MessageStatus {
		MessageCreate, MessageSuccess, MessageFailed, MessageSending, MessageDownloading, MessageUploading, MessageUploadSuccess, MessageUploadFailed;
		/**
		 * Cases 0 to 7 must follow the declaration order of the constants because writeToParcel
		 * writes ordinal(); for example MessageFailed is ordinal 2 and decodes from 2. A new
		 * constant without a matching case reads back as null.
		 */
		public static MessageStatus ValueOf(int value) {
			MessageStatus status = null;
			switch (value) {
			case 0:
				status = MessageCreate;
				break;
			case 1:
				status = MessageSuccess;
				break;
			case 2:
				status = MessageFailed;
				break;
			case 3:
				status = MessageSending;
				break;
			case 4:
				status = MessageDownloading;
				break;
			case 5:
				status = MessageUploading;
				break;
			case 6:
				status = MessageUploadSuccess;
				break;
			case 7:
				status = MessageUploadFailed;
				break;
			}
			return status;
		}
	};

	public String getpoiName() {
		return poiName;
	}

	public void setpoiName(String poiName) {
		this.poiName = poiName;
	}
	public double getLat() {
		return lat;
	}
	
	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}
	

	public void setLon(double lon) {
		this.lon = lon;
	}
	

	public ChatMessage() {
		
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel wrote them: two uids, status, direction,
	 * type, content, length, timestamp, number, watch uid, lat, lon.
	 */
	public ChatMessage(Parcel source) {
		this.hostUid = source.readLong();
		this.otherUid = source.readLong();
		this.messageStatus = MessageStatus.ValueOf(source.readInt());
		this.messageDirect = MessageDirect.ValueOf(source.readInt());
		this.messageType = MessageType.ValueOf(source.readInt());
		this.messageContent = source.readString();
		this.messageLen = source.readInt();
		this.timestamp = source.readLong();
		this.messageNum = source.readString();
		this.watchUid = source.readLong();
		this.lat = source.readDouble();
		this.lon = source.readDouble();
		
	}

	/**
	 * Object.clone copies every field into a new instance, sharing the String and enum references.
	 * Because the class implements Cloneable, the fallback to an empty message is not expected to
	 * run.
	 */
	@Override
	public ChatMessage clone() {
		ChatMessage chatMessage = null;
		try {
			chatMessage = (ChatMessage) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			chatMessage = new ChatMessage();
		}
		return chatMessage;
	}

	/**
	 * Type, direction and status stay null after this, and writeToParcel dereferences all three,
	 * so they must be set before the message is parcelled.
	 */
	public ChatMessage(long hostuid, long otheruid) {
		this.hostUid = hostuid;
		this.otherUid = otheruid;
	}

	public ChatMessage(long hostuid, long otheruid,String messagenum) {
		this.hostUid = hostuid;
		this.otherUid = otheruid;
		this.messageNum = messagenum;
	}

	/**
	 * Leaves both uids at 0 until setMessageUser is called.
	 */
	public ChatMessage(MessageType messageType, MessageDirect messageDirect,
			MessageStatus messageStatus, String messagecontent, int messagelen,long timestamp,String messagenum) {
		this.messageStatus = messageStatus;
		this.messageDirect = messageDirect;
		this.messageType = messageType;
		this.messageContent = messagecontent;
		this.messageLen = messagelen;
		this.timestamp = timestamp;
		this.messageNum = messagenum;
	}

	/**
	 * Replaces the content fields but keeps the uids, watch uid and coordinates.
	 */
	public void setChatMessage(MessageType messageType,
			MessageDirect messageDirect, MessageStatus messageStatus,
			String messagecontent, int messagelen,long timestamp,String messagenum) {
		this.messageStatus = messageStatus;
		this.messageDirect = messageDirect;
		this.messageType = messageType;
		this.messageContent = messagecontent;
		this.messageLen = messagelen;
		this.timestamp = timestamp;
		this.messageNum = messagenum;
	}
	public ChatMessage(MessageType messageType, MessageDirect messageDirect,
			MessageStatus messageStatus, String messagecontent, int messagelen,long timestamp,String messagenum,double lat,double lon) {
		this.messageStatus = messageStatus;
		this.messageDirect = messageDirect;
		this.messageType = messageType;
		this.messageContent = messagecontent;
		this.messageLen = messagelen;
		this.timestamp = timestamp;
		this.messageNum = messagenum;
		this.lat=lat;
		this.lon=lon;
	}

	/**
	 * Same as the seven-argument overload, and also replaces the coordinates.
	 */
	public void setChatMessage(MessageType messageType,
			MessageDirect messageDirect, MessageStatus messageStatus,
			String messagecontent, int messagelen,long timestamp,String messagenum,double lat,double lon) {
		this.messageStatus = messageStatus;
		this.messageDirect = messageDirect;
		this.messageType = messageType;
		this.messageContent = messagecontent;
		this.messageLen = messagelen;
		this.timestamp = timestamp;
		this.messageNum = messagenum;
		this.lat=lat;
		this.lon=lon;
	}

	public void setMessageUser(long hostuid, long otheruid) {
		this.hostUid = hostuid;
		this.otherUid = otheruid;
	}

	public long getHostUid() {
		return this.hostUid;
	}

	public long getOtherUid() {
		return this.otherUid;
	}

	public MessageType getMessageType() {
		return this.messageType;
	}

	public void setMessageType(MessageType messagetype) {
		this.messageType = messagetype;
	}

	public MessageDirect getMessageDirect() {
		return this.messageDirect;
	}

	public void setMessageDirect(MessageDirect messagedirect) {
		this.messageDirect = messagedirect;
	}

	public MessageStatus getMessageStatus() {
		return this.messageStatus;
	}

	public void setMessageStatus(MessageStatus messagestatus) {
		this.messageStatus = messagestatus;
	}

	public String getMessage() {
		return this.messageContent;
	}

	public void setMessage(String messagecontent) {
		this.messageContent = messagecontent;
	}

	/**
	 * The length is stored as given; it is not derived from the content.
	 */
	public void setMessage(String messagecontent, int messagelen) {
		this.messageContent = messagecontent;
		this.messageLen = messagelen;
	}

	public void setMessageLen(int messagelen) {
		this.messageLen = messagelen;
	}
	
	public void setWatchUid(long watchuid){
		this.watchUid=watchuid;
	}
	
	public long getWatchUid(){
		return this.watchUid;
	}

	public int getMessageLen() {
		return this.messageLen;
	}
	public long getTime() {
		return timestamp;
	}

	public void setTime(long time) {
		this.timestamp = time;
	}

	public String getMessageNum() {
		return this.messageNum;
	}

	public void setMessageNum(String messagenum) {
		this.messageNum = messagenum;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Status and direction are written as ordinals and type as value(), so all three must be
	 * non-null here. The field order is the contract that the Parcel constructor reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flag) {
		dest.writeLong(hostUid);
		dest.writeLong(otherUid);
		dest.writeInt(messageStatus.ordinal());
		dest.writeInt(messageDirect.ordinal());
		dest.writeInt(messageType.value());
		dest.writeString(messageContent);
		dest.writeInt(messageLen);
		dest.writeLong(timestamp);
		dest.writeString(messageNum);
		dest.writeLong(watchUid);
		dest.writeDouble(lat);
		dest.writeDouble(lon);
		
	}

	/**
	 * Android uses this creator to rebuild messages, and it delegates to the Parcel constructor.
	 */
	public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
		@Override
		public ChatMessage[] newArray(int size) {
			return new ChatMessage[size];
		}

		@Override
		public ChatMessage createFromParcel(Parcel source) {
			return new ChatMessage(source);
		}
	};

	@Override
	public int compareTo(ChatMessage another) {
		int flag=0;
		if(this.timestamp>another.getTime()){
			flag=1;
		}else if(this.timestamp==another.getTime()){
			flag=0;
		}else{
			flag=-1;
		}
		return flag;
	}

	
}
