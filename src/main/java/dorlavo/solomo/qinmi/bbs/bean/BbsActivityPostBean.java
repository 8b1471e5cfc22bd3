package dorlavo.solomo.qinmi.bbs.bean;

/**
 * A banner post on the forum's front page.
 */
public class BbsActivityPostBean extends PostBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Banner image path under the forum's banner_image folder.
	 */
	private String imageUrl;
	private boolean showTitle;

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}
}
