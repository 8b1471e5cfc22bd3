/*
 * Holds a list of posts of one type and the update time of the last page merged in. addNewData
 * takes over the incoming bean's ArrayList itself, while addOldData appends to the current list,
 * and both copy the incoming update time. getFirstId and getLastId give the ids at the two ends of
 * the list, or 0 when it is empty.
 */
package dorlavo.solomo.qinmi.bbs.bean;

import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;

import java.util.ArrayList;

public class PostListBean extends ListBean<PostBean, PostListBean> {
	private BbsConstants.PostType type;
	private ArrayList<PostBean> postBeanList = new ArrayList<PostBean>();

	private long updateTime;

	public PostListBean(BbsConstants.PostType type) {
		this.type = type;
	}

	/**
	 * @return the type
	 */
	public BbsConstants.PostType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(BbsConstants.PostType type) {
		this.type = type;
	}

	public PostBean getItem(int location) {
		return postBeanList.get(location);
	}

	public void setItem(int location, PostBean bean) {
		postBeanList.set(location, bean);
	}

	@Override
	public ArrayList<PostBean> getItemList() {
		// Returns the live list, not a copy, so changes made through it change this bean.
		return postBeanList;
	}

	@Override
	public void addNewData(PostListBean newValue) {
		// After this call both beans share one ArrayList, so a later add through either one shows
		// in both.
		this.postBeanList = newValue.getItemList();
		this.updateTime = newValue.updateTime;
	}

	@Override
	public void addOldData(PostListBean newValue) {
		this.postBeanList.addAll(newValue.getItemList());
		this.updateTime = newValue.updateTime;
	}

	/**
	 * 
	 * @return the first post's id, or 0 if the list is empty
	 */
	public long getFirstId() {
		if (this.postBeanList.size() > 0) {
			return this.postBeanList.get(0).getId();
		} else {
			return 0;
		}
	}

	/**
	 * For posts with ids 30, 20, 10, getFirstId gives 30 and getLastId gives 10.
	 */
	public long getLastId() {
		if (this.postBeanList.size() > 0) {
			return this.postBeanList.get(this.postBeanList.size() - 1).getId();
		} else {
			return 0;
		}

	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void add(PostBean post) {
		this.postBeanList.add(post);
	}

	@Override
	public int getSize() {
		return this.postBeanList.size();
	}

	@Override
	public void addList(ArrayList<PostBean> list) {
		this.postBeanList.addAll(list);
	}

	@Override
	public void removeAll() {
		// Swaps in a new list instead of clearing the old one, so a list taken earlier from
		// getItemList, or shared through addNewData, keeps its contents.
		this.postBeanList = new ArrayList<PostBean>();
	}

}
