package dorlavo.solomo.qinmi.bbs.bean;

import java.io.Serializable;

/**
 * Fields shared by posts and replies. Beans are cached with Java serialization (see
 * SerializableInterface), so every field type must be Serializable.
 */
public abstract class BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The server sends the ordinal as "status".
	 */
	public enum Status {
		NORMAL, DELETED, OWNER_DELETED
	}

	protected long id;
	/**
	 * Epoch seconds.
	 */
	protected long time;
	protected UserBean user;
	protected String content;
	protected int like;
	protected boolean liked;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public UserBean getUser() {
		return user;
	}

	public void setUser(UserBean user) {
		this.user = user;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLike() {
		return like;
	}

	public void setLike(int like) {
		this.like = like;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}
}
