/*
 * Abstract form of a paged list of beans. T is the item type and K is the type of a page that
 * addNewData or addOldData merges in.
 */
package dorlavo.solomo.qinmi.bbs.bean;

import java.util.ArrayList;

/**
 * @param <T>
 *            列表项类型
 * @param <K>
 *            列表自身类型
 */
public abstract class ListBean<T extends BaseBean, K> {

	public abstract T getItem(int position);

	public abstract void setItem(int position, T t);

	public abstract ArrayList<T> getItemList();

	/**
	 * Implementations decide how a newer page is merged; PostListBean replaces its list with the
	 * new one, while addOldData appends.
	 */
	public abstract void addNewData(K newValue);

	public abstract void addOldData(K newValue);

	public abstract int getSize();

	public abstract void addList(ArrayList<T> list);

	public abstract void removeAll();

}
