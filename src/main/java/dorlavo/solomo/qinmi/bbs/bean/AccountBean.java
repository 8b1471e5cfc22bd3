package dorlavo.solomo.qinmi.bbs.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The host's forum account. register is true once the account came from the server or the local
 * store, or the sign-up succeeded.
 */
public class AccountBean implements Parcelable {
	private boolean register;
	private UserBean userBean;

	public AccountBean(boolean register) {
		this.register = register;
	}

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}

	public UserBean getUserBean() {
		return userBean;
	}

	public void setUserBean(UserBean userBean) {
		this.userBean = userBean;
	}

	/**
	 * 0 while no user is set.
	 */
	public long getUid() {
		return userBean != null ? userBean.getUid() : 0;
	}

	public boolean isAdmin() {
		return userBean != null && userBean.getUserType() == UserBean.UserType.USER_ADMIN;
	}

	/**
	 * A stored row of a user who never signed up (BbsAccountHelper.saveUnactivedUser) loads as
	 * registered but is not usable for posting.
	 */
	public boolean isAvailableAccount() {
		return register && userBean != null
				&& userBean.getUserType() != UserBean.UserType.USER_UNACTIVED;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(register ? 1 : 0);
		dest.writeParcelable(userBean, flags);
	}

	public static final Parcelable.Creator<AccountBean> CREATOR = new Parcelable.Creator<AccountBean>() {
		@Override
		public AccountBean createFromParcel(Parcel source) {
			AccountBean account = new AccountBean(source.readInt() == 1);
			account.userBean = source.readParcelable(UserBean.class.getClassLoader());
			return account;
		}

		@Override
		public AccountBean[] newArray(int size) {
			return new AccountBean[size];
		}
	};
}
