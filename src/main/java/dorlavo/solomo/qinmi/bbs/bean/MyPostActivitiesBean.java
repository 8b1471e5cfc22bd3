package dorlavo.solomo.qinmi.bbs.bean;

public class MyPostActivitiesBean extends PostBean {
	/**
	 * Keep this value fixed while the fields stay compatible. Changing it stops earlier serialized
	 * copies from being read back.
	 */
	private static final long serialVersionUID = 7568253220253476376L;
	private UserBean mCommentUserBean;
	/**
	 * Defaults keep replyContent non-null and tuid at 0 until they are set.
	 */
	private String replyContent = "";
	private long tuid = 0;	
	
	private boolean checked = false;

	/**
	 * @return the replyContent
	 */
	public String getReplyContent() {
		return replyContent;
	}

	/**
	 * @param replyContent
	 *            the replyContent to set
	 */
	public void setReplyContent(String replyContent) {
		this.replyContent = replyContent;
	}

	/**
	 * @return the tuid
	 */
	public long getTuid() {
		return tuid;
	}

	/**
	 * @param tuid
	 *            the tuid to set
	 */
	public void setTuid(long tuid) {
		this.tuid = tuid;
	}


	/**
	 * @return the userBean
	 */
	public UserBean getCommentUserBean() {
		return mCommentUserBean;
	}

	/**
	 * @param userBean the userBean to set
	 */
	public void setCommentUserBean(UserBean userBean) {
		this.mCommentUserBean = userBean;
	}

	/**
	 * @return the checked
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * @param checked
	 *            the checked to set
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
