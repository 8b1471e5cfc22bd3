package dorlavo.solomo.qinmi.account;

/**
 * Friend entry with a mail address; only the add flag can change.
 */
public class FriendMail {
	private String mName;//好友姓名
	private String mMail;//邮箱号码
	private boolean mIsAdd;
	
	public FriendMail(String name,String mail,boolean isAdd){
		this.mName=name;
		this.mMail=mail;
		this.mIsAdd=isAdd;
	}
	
	public String GetName(){
		return mName;
	}
	
	public String GetMail(){
		return mMail;
	}
	
	public boolean IsAdd(){
		return mIsAdd;
	}
	
	public void SetAdd(boolean isAdd){
		this.mIsAdd=isAdd;
	}
}
