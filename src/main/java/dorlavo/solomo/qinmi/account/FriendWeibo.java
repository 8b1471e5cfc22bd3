package dorlavo.solomo.qinmi.account;

/**
 * Friend entry by name; only the add flag changes.
 */
public class FriendWeibo {
	private String mName;//好友姓名
	private boolean mIsAdd;
	
	public FriendWeibo(String name,boolean isAdd){
		this.mName=name;
		this.mIsAdd=isAdd;
	}
	
	public String GetName(){
		return mName;
	}
	
	public boolean IsAdd(){
		return mIsAdd;
	}
	
	public void SetAdd(boolean isAdd){
		this.mIsAdd=isAdd;
	}
}
