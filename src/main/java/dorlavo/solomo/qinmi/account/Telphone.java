/*
 * Holds one contact's phone number and display names, plus the pinyin data and usage counts used
 * to sort and group contacts. convert turns the nickname into one pinyin entry per character
 * (letters), a string of first letters (initials) and a group index. toString joins letters, and
 * compareTo sorts by frequency, highest first, falling back to that joined string when neither
 * contact has a positive frequency. count and frequency form a pending and a committed pair: plus
 * raises count, and save copies it into frequency.
 */
package dorlavo.solomo.qinmi.account;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import dorlavo.solomo.qinmi.utils.Hanzi2Pinyin;

public final class Telphone implements Parcelable,Comparable<Telphone>{

	String telphone;
	String nickname = "";
	boolean hasRegister;//标示该手机号是否已经注册
	/**
	 * Committed usage count. Zero makes isFirst true and lets convert derive index from the name;
	 * compareTo sorts larger values first.
	 */
	int frequency;
	boolean isInvited;
	/**
	 * Pending counter, raised by plus and committed into frequency by save.
	 */
	int count;
	String realname = "";
	/**
	 * One entry per nickname character, either its pinyin or the character itself, or just "#" for
	 * an empty name. toString and writeToParcel both read it, so it must be set by a constructor
	 * or by convert before either runs.
	 */
	String[] letters;
	/**
	 * First letter of each character's pinyin, limited to a to z; the contact filter searches it.
	 */
	String initials = "";
	public static final Parcelable.Creator<Telphone> CREATOR = new Parcelable.Creator() {
        public Telphone createFromParcel(Parcel in) {
            return new Telphone(in);
        }

        public Telphone[] newArray(int size) {
            return new Telphone[size];
        }
	};
	/**
	 * Group index from 0 to 27, set by convert; -1 until convert runs.
	 */
	int index=-1;
	String version;
	private Telphone(int fre){
		frequency = fre;
		count=fre;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. realname, initials, hasRegister
	 * and version are not in the parcel, so they keep their field defaults here.
	 */
	private Telphone(Parcel source){
		count = source.readInt();
		index = source.readInt();
		frequency = source.readInt();
		isInvited = source.readInt()==1;
		telphone = source.readString();
		nickname = source.readString();
		int size = source.readInt();
		letters = new String[size];
		for(int i=0;i<size;i++){
			letters[i] = source.readString();
		}
	}
	
	/**
	 * realname and nickname start equal. A null name becomes an empty nickname with letters "#",
	 * while realname stays null.
	 */
	public Telphone(String tel, String name, boolean invited){
		this(0);
		realname = name;
		nickname = name;
		isInvited = invited;
		telphone = tel;
		if(nickname == null){
			nickname = "";
			letters = new String[]{"#"};
		}
	}

	/**
	 * Also gives an empty-string name the "#" letters, which the three-argument constructor does
	 * only for null.
	 */
	public Telphone(String tel, String name, boolean hasRegister, boolean invited){
		this(tel,name,invited);
		this.hasRegister = hasRegister;
		if(nickname == null || nickname.length()==0){
			letters = new String[]{"#"};
		}
	}
	
	public Telphone(int fre, String phone){
		this(fre);
		isInvited = false;
		telphone = phone;
	}

	
	public void writeToParcel(Parcel dest, int flags){
		dest.writeInt(count);
		dest.writeInt(index);
		dest.writeInt(frequency);
		dest.writeInt(isInvited?1:0);
		dest.writeString(telphone);
		dest.writeString(nickname);
		dest.writeInt(letters.length);
		for(String s:letters){
			dest.writeString(s);
		}
	}
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Builds the two-line "name\nnumber" form; other code takes the part before the newline as the
	 * name.
	 */
	public void normalize(){
		nickname = realname+"\n"+telphone;
	}
	@SuppressLint("DefaultLocale")
	public void convert(Hanzi2Pinyin hp){
		// An empty name is filed under index 0 and shown as "#".
		if(nickname == null || nickname.length()==0){
			index=0;
			nickname="#";
			letters = new String[]{"#"};
			return;
		}
		char[] cn = nickname.toLowerCase().toCharArray();
		// The index comes from the first character, and only for a contact with zero frequency: a
		// to z map to 1 to 26 because 'a' is 97. For example, "Li" gives 'l' (108) minus 96, which
		// is 12. A character that has pinyin uses the pinyin's first letter instead.
		if(frequency==0){
			String hans = hp.hanzi2Pinyin(cn[0]);
			if(hans!=null){
				index = hans.charAt(0)-96;
			}else if(cn[0]>96 && cn[0]<123){
				index = cn[0]-96;
			}else{
				index = 0;
			}
		}else{
			index = 0;
		}
		// The letters array is rebuilt with one entry per character, so it stays aligned with the
		// lowercased nickname.
		letters = new String[cn.length];
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<cn.length;i++){
			String hans = hp.hanzi2Pinyin(cn[i]);
			if(hans!=null){
				letters[i] = hans;
				char c = hans.charAt(0);
				if(c>96 && c<123)
					sb.append(c);
			}else{
				letters[i] = String.valueOf(cn[i]);
			}
		}
		initials = sb.toString();
		// Keeps index within 0 to 27; for example, a pinyin starting with a non-letter can give a
		// value outside that range.
		if(index<0 || index>27){
			index = 0;
		}
	}
	
	public boolean isEquivalence(String str){
		return str.equals(telphone);
	}
	
	public boolean equals(Object o){
		if(!(o instanceof Telphone)){
			return false;
		}
		Telphone t = (Telphone)o;
		// Two contacts are equal when their real names match, null matching null, and their
		// numbers match. telphone must be non-null on this object.
		return (realname == null ? t.getRealname() == null : realname.equals(t.getRealname())) && telphone.equals(t.getTelphone());
	}
	public void setName(String name){
		realname = name;
		nickname = name;
	}
	
	boolean isFirst(){
		return frequency==0;
	}
	void plus(){
		count++;
	}
	void save(){
		frequency=count;
	}

	/**
	 * For example, frequencies 5 and 2 give 2 - 5 = -3, so the contact with 5 sorts first.
	 */
	public int compareTo(Telphone another) {
		if(frequency<=0 && another.frequency<=0){
			// Neither contact has been used, so they are ordered alphabetically by joined pinyin.
			return toString().compareTo(another.toString());
		}
		return another.frequency-frequency;
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer(letters.length);
		for(String s:letters){
			sb.append(s);
		}
		return sb.toString();
	}

	public String getTelphone() {
		return telphone;
	}

	public String getNickname() {
		return nickname;
	}

	public boolean isHasRegister() {
		return hasRegister;
	}

	public void setHasRegister(boolean hasRegister) {
		this.hasRegister = hasRegister;
	}

	public int getCount() {
		return count;
	}

	public boolean isInvited() {
		return isInvited;
	}

	public void setInvited(boolean isInvited) {
		this.isInvited = isInvited;
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public String getRealname() {
		return realname;
	}

	public void setRealname(String realname) {
		this.realname = realname;
	}

	public String getInitials() {
		return initials;
	}

	public void setInitials(String initials) {
		this.initials = initials;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	
}
