/*
 * A PostListBean that also carries a reply id rid and otherwise behaves like its parent for the
 * given post type.
 */
package dorlavo.solomo.qinmi.bbs.bean;

import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;

public class MyReplyedPostListBean extends PostListBean {

	private long rid;

	public MyReplyedPostListBean(BbsConstants.PostType type) {
		super(type);
	}

	public long getRid() {
		return rid;
	}

	public void setRid(long rid) {
		this.rid = rid;
	}

}
