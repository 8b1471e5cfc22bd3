package dorlavo.solomo.qinmi.account;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Forum event of notice type 23: post id, reply id, post title and the event type.
 */
public class BbsMsg implements Parcelable {

	/**
	 * The server sends the ordinal as ptype, so the order is fixed.
	 */
	public enum BbsMsgType {
		POSTREPLY, POSTLIKE, POSTDELETED
	}

	private int pid;
	private int rid;
	private String title = "";
	private BbsMsgType type;

	public BbsMsg() {
	}

	/**
	 * Read order must match writeToParcel; -1 stands for no type.
	 */
	public BbsMsg(Parcel source) {
		pid = source.readInt();
		rid = source.readInt();
		title = source.readString();
		int ordinal = source.readInt();
		type = ordinal < 0 ? null : BbsMsgType.values()[ordinal];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(pid);
		dest.writeInt(rid);
		dest.writeString(title);
		dest.writeInt(type == null ? -1 : type.ordinal());
	}

	public static final Parcelable.Creator<BbsMsg> CREATOR = new Parcelable.Creator<BbsMsg>() {
		@Override
		public BbsMsg createFromParcel(Parcel source) {
			return new BbsMsg(source);
		}

		@Override
		public BbsMsg[] newArray(int size) {
			return new BbsMsg[size];
		}
	};

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public BbsMsgType getType() {
		return type;
	}

	public void setType(BbsMsgType type) {
		this.type = type;
	}
}
