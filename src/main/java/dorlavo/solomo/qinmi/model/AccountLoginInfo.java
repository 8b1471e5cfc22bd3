/*
 * Holds login credentials, tagged type_acc_login; accounttype decides which of phone, mail or
 * third-party key carries the identifier.
 */
package dorlavo.solomo.qinmi.model;

public final class AccountLoginInfo implements Delayedable {

	int accounttype = 1;
	String telphone;
	String password;
	String mail;
	String thirdkey;
	
	/**
	 * Type 1 stores editaddr as the phone, 2 as the mail and 3 as the third-party key. Any other
	 * type leaves all three null but still keeps the password.
	 */
	public AccountLoginInfo(int accounttype,String editaddr,String password){
		this.accounttype = accounttype;
		if(accounttype == 1){
			this.telphone = editaddr;
		}else if(accounttype == 2){
			this.mail = editaddr;
		}else if(accounttype == 3){
			this.thirdkey = editaddr;
		}
		this.password = password;
	}
	
	/**
	 * Leaves accounttype at its default of 1, the phone case.
	 */
	public AccountLoginInfo(String telphone, String password) {
		this.telphone = telphone;
		this.password = password;
	}
	
	@Override
	public int type() {
		return Delayedable.type_acc_login;
	}

	public int getAccountType(){
		return accounttype;
	}
	
	public String getTelphone() {
		return telphone;
	}
	
	public String getMail() {
		return mail;
	}
	
	public String getThirdkey() {
		return thirdkey;
	}
	
	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
