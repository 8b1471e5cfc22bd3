/*
 * Extends Site with a remark flag and a remark id, and carries both through a Parcel so the object
 * can be passed between Android components.
 */
package dorlavo.solomo.qinmi.database;

import android.os.Parcel;
import android.os.Parcelable;

import dorlavo.solomo.qinmi.account.Site;

public class RemarkSite extends Site implements Parcelable {
	private boolean remarked = false;
	private long remarkId;
	public static final Parcelable.Creator<RemarkSite> CREATOR = new Parcelable.Creator<RemarkSite>() {
		@Override
		public RemarkSite createFromParcel(Parcel source) {
			return new RemarkSite(source);
		}

		@Override
		public RemarkSite[] newArray(int size) {
			return new RemarkSite[size];
		}
	};

	public RemarkSite(long uid, double lat, double lng, boolean remarked,
			long remarkId) {
		super(uid, lat, lng);
		this.remarked = remarked;
		this.remarkId = remarkId;
	}

	/**
	 * Reads fields in the order writeToParcel wrote them: Site's fields first, then the flag byte,
	 * then the id; changing one side alone misreads everything after it.
	 */
	public RemarkSite(Parcel in) {
		super(in);
		remarked = in.readByte() != 0;
		remarkId = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// The boolean is written as byte 1 or 0, and any non-zero byte reads back as true.
		dest.writeByte((byte) (remarked ? 1 : 0));
		dest.writeLong(remarkId);
	}

	public boolean isRemarked() {
		return remarked;
	}

	public void setRemarked(boolean remarked) {
		this.remarked = remarked;
	}

	public long getRemarkId() {
		return remarkId;
	}

	public void setRemarkId(int remarkId) {
		this.remarkId = remarkId;
	}
}
