/*
 * Shows the host user's own comments in a pull-to-refresh list and keeps it up to date from the
 * server. onActivityCreated turns on both pull directions, starts the first load through
 * initPostList and binds a MyReplyAdapter to mMergedListBean. onRefresh and onLoadMore set
 * isUpRefresh and request a page through getPostList, which runs a GetMyCommentHttpCallback on an
 * HttpNetwork. The callback answers through MyHandler, and on success setPostList merges the page
 * into mPostListBean, rebuilds a duplicate-free list for the adapter and may store it in the
 * application.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.adapter.MyReplyAdapter;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.network.GetMyCommentHttpCallback;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

public class MyCommentsFragment extends AbstractMyPostFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * Set by casting getActivity() in onCreateView, so a host activity of any other type throws
	 * ClassCastException there. It supplies the host uid and the toasts.
	 */
	private BbsUserCenterActivity mActivity;
	/**
	 * The list the adapter actually shows. setPostList replaces it with a new object on each
	 * update and points the adapter at the new one.
	 */
	private PostListBean mMergedListBean = new PostListBean(BbsConstants.PostType.MYCOMMENT);

	public MyCommentsFragment() {
		super(BbsConstants.PostType.MYCOMMENT);
	}

	@Override
	protected void setRootView(LayoutInflater inflater, ViewGroup container) {
		mRootView = inflater.inflate(R.layout.bbs_my_posts_fragment, container,
				false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = (BbsUserCenterActivity) getActivity();
		// Created before any request is made, so every GetMyCommentHttpCallback built in
		// getPostList already has a target.
		mHandler = new MyHandler(this);
		return super
				.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		initPostList(mActivity.getHostUid());
		mAdapter = new MyReplyAdapter(getActivity(), mMergedListBean, imageLoader,
				options);
		xListView.setAdapter(mAdapter);
		xListView.setOnItemClickListener(this);
		xListView.setXListViewListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Intent intent = new Intent();
		intent.putExtra("post_request_by", BbsConstants.REQUEST_BY_MY_COMMENT);
		// The index sent is one less than the clicked row position, so row 1 opens post_index 0.
		// The detail screen is started with request code 3.
		intent.putExtra("post_index", position - 1);
		intent.setClass(getActivity(), BbsPostDetailActivity.class);
		startActivityForResult(intent, 3);
	}

	private void getReplyList(int offset) {
		// Each request asks for at most BbsConstants.POST_PAGE_COUNT comments, starting at offset.
		getPostList(type, offset, BbsConstants.POST_PAGE_COUNT, mActivity.getHostUid());
	}

	private void setPostList(PostListBean bean) {
		// isUpRefresh is read when the reply arrives, not when it was requested. It therefore
		// reflects whichever of onRefresh or onLoadMore ran last.
		if (isUpRefresh) {
			mPostListBean.addNewData(bean);
		} else {
			mPostListBean.addOldData(bean);
		}

		mMergedListBean = new PostListBean(type);
		// The set keeps only the first occurrence of each bean as defined by PostBean's equals and
		// hashCode, and the order of mPostListBean is preserved.
		Set<PostBean> set = new HashSet<PostBean>();
		for (int i = 0; i < mPostListBean.getSize(); i++) {
			PostBean mBean = mPostListBean.getItem(i);
			if (set.add(mBean)) {
				mMergedListBean.add(mBean);
			}
		}
		mMergedListBean.setUpdateTime(mPostListBean.getUpdateTime());
		mAdapter.setPostListBean(mMergedListBean);
		mAdapter.notifyDataSetChanged();
		
		// The merged list is stored in the application only while the host activity, cast to
		// BbsBaseActivity, reports isShow.
		if(getActivity() != null && ((BbsBaseActivity)getActivity()).isShow){
			((QinmiApplication) getActivity().getApplication()).setPostListBeanByType(
					mActivity.getHostUid(), type, mMergedListBean);
		}

	}

	@Override
	public void onRefresh() {
		isUpRefresh = true;
		getReplyList(0);
	}

	@Override
	public void onLoadMore() {
		isUpRefresh = false;
		// The offset is the count held in mPostListBean before duplicates are removed. With 20
		// held, the next page starts at 20.
		getReplyList(mPostListBean.getSize());
	}
	
	@Override
	protected void getPostList(BbsConstants.PostType type, int offset, int max,
			long hostUid) {
		HttpNetwork network = new HttpNetwork();
		network.execute(new HttpCallback[]{new GetMyCommentHttpCallback(getActivity(), Api
				.bbsGetMyReplyList(hostUid, offset, max), mHandler)});
	}
	
	/**
	 * Static, and holding the fragment only weakly, so queued messages do not keep the fragment
	 * alive. Once it has been collected, messages are ignored.
	 */
	private static class MyHandler extends Handler {

		WeakReference<MyCommentsFragment> fragment;

		public MyHandler(MyCommentsFragment fragment) {
			this.fragment = new WeakReference<MyCommentsFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyCommentsFragment mFragment = fragment.get();
			if (mFragment == null) {
				return;
			}
			switch (msg.what) {
			// MSG_GET_POST_LIST_ERROR is sent by GetMyCommentHttpCallback.onError, and both pull
			// indicators stop before the toast.
			case BbsConstants.MSG_GET_POST_LIST_ERROR:
				mFragment.xListView.stopLoadMore();
				mFragment.xListView.stopRefresh();
				mFragment.mActivity.asyncShowToast("获取评论失败");
				break;
			case BbsConstants.MSG_GET_POST_LIST:
				mFragment.xListView.stopLoadMore();
				mFragment.xListView.stopRefresh();

				PostListBean bean = (PostListBean) msg.obj;
				// A null list is skipped, but both pull indicators have already been stopped
				// above.
				if (bean != null) {
					mFragment.setPostList(bean);
				}
				break;
			// The delete results only show a toast and leave the list as it is.
			case BbsConstants.MSG_DELETE_POST_SUCCESS:
				mFragment.mActivity.asyncShowToast("删除评论成功");
				break;
			case BbsConstants.MSG_DELETE_POST_ERROR:
				mFragment.mActivity.asyncShowToast("删除评论失败");
				break;
			}
		}
	}
}
