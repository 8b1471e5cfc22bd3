/*
 * Holds one reply to a post. The id, time, user, content, like count and liked state go into
 * fields inherited from BaseBean. This class adds the floor index, post id pid, reply target rid,
 * the isToLZ flag, the replied user's name and real_uid. The shorter constructor leaves real_uid
 * at 0.
 */
package dorlavo.solomo.qinmi.bbs.bean;

public class PostReplyBean extends BaseBean {
	private int index;
	private long pid;
	private long rid;
	private long real_uid;
	private boolean isToLZ;
	private String replyUserName;

	public PostReplyBean(int id, long pid, long rid, long time, int index,
			UserBean bean, String content, int like, boolean isLike,
			boolean isLz, String replyUserName, long primitive) {
		this.id = id;
		this.pid = pid;
		this.rid = rid;
		this.time = time;
		this.index = index;
		this.user = bean;
		this.content = content;
		this.like = like;
		this.liked = isLike;
		this.isToLZ = isLz;
		this.replyUserName = replyUserName;
		// The primitive argument is kept as real_uid.
		this.real_uid = primitive;
	}
	
	public PostReplyBean(int id, long pid, long rid, long time, int index,
			UserBean bean, String content, int like, boolean isLike,
			boolean isLz, String replyUserName) {
		this.id = id;
		this.pid = pid;
		this.rid = rid;
		this.time = time;
		this.index = index;
		this.user = bean;
		this.content = content;
		this.like = like;
		this.liked = isLike;
		this.isToLZ = isLz;
		this.replyUserName = replyUserName;

	}

	/**
	 * @return the isToLZ
	 */
	public boolean isToLZ() {
		return isToLZ;
	}

	/**
	 * @param isToLZ
	 *            the isToLZ to set
	 */
	public void setToLZ(boolean isToLZ) {
		this.isToLZ = isToLZ;
	}

	/**
	 * @return the replyUserName
	 */
	public String getReplyUserName() {
		return replyUserName;
	}

	/**
	 * @param replyUserName
	 *            the replyUserName to set
	 */
	public void setReplyUserName(String replyUserName) {
		this.replyUserName = replyUserName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public long getPid() {
		return pid;
	}

	/**
	 * Takes an int and widens it to the long field.
	 */
	public void setPid(int pid) {
		this.pid = pid;
	}

	/**
	 * PostReplyAdapter treats rid > 0 as a reply to another reply and puts the replied user's name
	 * in front of the content.
	 */
	public long getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}
	
	/**
	 * Returns the decimal string of the long value; for example 42 gives "42", and it is "0" when
	 * the shorter constructor was used.
	 */
	public String getReal_uid() {
		return new StringBuilder(String.valueOf(real_uid)).toString();
	}

	public void setReal_uid(long primitive) {
		this.real_uid = primitive;
	}
	
	
}
