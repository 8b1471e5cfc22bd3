/*
 * Lists the host user's own posts in the user center and lets the user delete a post by
 * long-pressing it. Refresh and load-more set isUpRefresh and call getPostList. The
 * GetMyPostListHttpCallback reply reaches the fragment's main MyHandler, and setPostList merges
 * it, toggles the guide view and caches the list on the application. A confirmed delete sends
 * DeleteMyPostCallback with a separate MyHandler whose deleting field names the post, so the
 * success reply removes exactly that post from the list.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.adapter.MyPostsAdapter;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.network.DeleteMyPostCallback;
import dorlavo.solomo.qinmi.bbs.network.GetMyPostListHttpCallback;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants.PostType;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;

import java.lang.ref.WeakReference;

public class MyPostFragment extends AbstractMyPostFragment implements
AdapterView.OnItemClickListener {

	private BbsUserCenterActivity mActivity;
	public MyPostFragment() {
		super(PostType.MYPOST);
	}

	@Override
	protected void setRootView(LayoutInflater inflater, ViewGroup container) {
		mRootView = inflater.inflate(R.layout.bbs_my_posts_fragment, container, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mActivity and mHandler are set before the superclass builds the view, so both exist when
		// onActivityCreated starts the list.
		mActivity = (BbsUserCenterActivity) getActivity();
		mHandler = new MyHandler(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initPostList runs before the adapter is built from mPostListBean.
		initPostList(mActivity.getHostUid());
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		mAdapter = new MyPostsAdapter(mActivity, mPostListBean, imageLoader);
		xListView.setAdapter(mAdapter);
		// PauseOnScrollListener pauses image loading while the list is scrolled or flung.
		xListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
		xListView.setOnItemClickListener(this);
		xListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view , final int position,
					long id) {
				// 长按删除帖子
				showDeleteDialog(position-1);
				// Returning true consumes the long press, so it does not also act as a click that
				// opens the detail screen.
				return true;
			}
		});
		xListView.setXListViewListener(this);
	}

	private void showDeleteDialog(final int position) {
		// Each delete request gets its own handler holding the post it removes on success.
		new AlertDialog.Builder(mActivity)
		.setTitle(R.string.dialog_title_common)
		.setMessage(getString(R.string.msg_delete_post))
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The post is looked up only when OK is pressed, using the index taken at
				// long-press time (the position minus one).
				PostBean bean = mPostListBean.getItem(position);
				MyHandler handler = new MyHandler(MyPostFragment.this);
				handler.deleting = bean;
				// The request names the post's author uid and the post id, with 0L as the third
				// argument.
				new HttpNetwork().execute(new DeleteMyPostCallback(mActivity, Api.bbsDeletePost(bean.getUser().getUid(), bean.getId(), 0L), handler));
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// post_index is the position minus one, and 2 is the request code.
		intent.putExtra("post_request_by", BbsConstants.REQUEST_BY_MY_POST);
		intent.putExtra("post_index", position - 1);
		intent.setClass(mActivity, BbsPostDetailActivity.class);
		startActivityForResult(intent, 2);
	}

	private void setPostList(PostListBean bean) {
		// A null result changes nothing, because the handler has already stopped the indicators.
		if (bean != null) {
			// onRefresh sets isUpRefresh, so a refresh page goes to addNewData and a load-more
			// page to addOldData.
			if (isUpRefresh) {
				mPostListBean.addNewData(bean);
			} else {
				mPostListBean.addOldData(bean);
			}
			mAdapter.setPostListBean(mPostListBean);
			// The guide view is shown only when the merged list is empty.
			if (mPostListBean.getSize() == 0) {
				showGuideView(true);
			}else {
				showGuideView(false);
			}
			mAdapter.notifyDataSetChanged();
			((QinmiApplication) mActivity.getApplication()).setPostListBeanByType(mActivity.getHostUid(), type, mPostListBean);
		}
	}

	private void getPostList(int offset) {
		getPostList(type, offset, BbsConstants.POST_PAGE_COUNT, mActivity.getHostUid());
	}

	@Override
	protected void getPostList(PostType type, int offset, int max, long uid) {
		// The request also carries the account's user bean; the type parameter is not used.
		new HttpNetwork().execute(new GetMyPostListHttpCallback(mActivity, Api.bbsGetMyPostList(uid, offset, max),mActivity.getAccount().getUserBean(), mHandler));
	}
	@Override
	public void onRefresh() {
		isUpRefresh = true;
		getPostList(0);
	}

	@Override
	public void onLoadMore() {
		isUpRefresh = false;
		// With 10 posts loaded, the next request starts at offset 10.
		int offset = mPostListBean.getSize();
		getPostList(offset);
	}
	private static class MyHandler extends Handler{
		private WeakReference<MyPostFragment> fragment;
		/** The post a delete request was sent for; null on the list handler. */
		private PostBean deleting;
		public MyHandler(MyPostFragment fragment){
			this.fragment = new WeakReference<MyPostFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyPostFragment mFragment = fragment.get();
			if (mFragment == null) {
				return;
			}
			// Every reply, for the list or for a delete, hides the waiting dialog first.
			if (mFragment.getActivity() != null) {
				((IBridgeActivity)mFragment.getActivity()).hideWaitingDialog();
			}
			switch (msg.what) {
			case BbsConstants.MSG_GET_POST_LIST:
				mFragment.xListView.stopLoadMore();
				mFragment.xListView.stopRefresh();
				PostListBean bean  = (PostListBean)msg.obj;
				mFragment.setPostList(bean);
				break;
			// A list error stops both indicators and shows a toast.
			case BbsConstants.MSG_GET_POST_LIST_ERROR:
				mFragment.xListView.stopLoadMore();
				mFragment.xListView.stopRefresh();
				mFragment.mActivity.asyncShowToast("获取帖子列表失败");
				break;
			case BbsConstants.MSG_DELETE_POST_SUCCESS:
				// Removes the post this request deleted, changing the backing list in place before
				// the adapter is refreshed.
				mFragment.mPostListBean.getItemList().remove(deleting);
				// The same list object is handed back to the adapter before it is notified.
				mFragment.mAdapter.setPostListBean(mFragment.mPostListBean);
				mFragment.mAdapter.notifyDataSetChanged();
				mFragment.mActivity.asyncShowToast("删除帖子成功");
				break;
			case BbsConstants.MSG_DELETE_POST_ERROR:
				mFragment.mActivity.asyncShowToast("删除帖子失败");
				break;
			}
		}
	}

}
