package dorlavo.solomo.qinmi.bbs.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A forum user. Gender and type are stored and sent as their ordinals.
 */
public class UserBean implements Serializable, Parcelable {
	private static final long serialVersionUID = 1L;

	public enum Gender {
		MALE, FEMALE
	}

	/**
	 * USER_UNACTIVED has not signed up on the forum yet; USER_FAKE is an admin's sock puppet;
	 * USER_ADMIN may post as those.
	 */
	public enum UserType {
		USER_NORMAL, USER_UNACTIVED, USER_FAKE, USER_ADMIN
	}

	private long uid;
	private String nickName;
	private Gender gender;
	private UserType userType;
	/**
	 * Changes whenever the avatar changes; part of the avatar URL and file name.
	 */
	private String thumbStamp;

	public UserBean(long uid, String nickName, Gender gender, UserType userType, String thumbStamp) {
		this.uid = uid;
		this.nickName = nickName;
		this.gender = gender;
		this.userType = userType;
		this.thumbStamp = thumbStamp;
	}

	public long getUid() {
		return uid;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public UserType getUserType() {
		return userType;
	}

	public String getThumbStamp() {
		return thumbStamp;
	}

	public void setThumbStamp(String thumbStamp) {
		this.thumbStamp = thumbStamp;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(uid);
		dest.writeString(nickName);
		dest.writeInt(gender.ordinal());
		dest.writeInt(userType.ordinal());
		dest.writeString(thumbStamp);
	}

	public static final Parcelable.Creator<UserBean> CREATOR = new Parcelable.Creator<UserBean>() {
		@Override
		public UserBean createFromParcel(Parcel source) {
			return new UserBean(source.readLong(), source.readString(),
					Gender.values()[source.readInt()], UserType.values()[source.readInt()],
					source.readString());
		}

		@Override
		public UserBean[] newArray(int size) {
			return new UserBean[size];
		}
	};
}
