/*
 * Lists the host user's activities in the user center and remembers, for each activity rid,
 * whether the user has opened it. initPostList loads that rid-to-checked map from
 * MyActivitiesStatusHelper before the list starts. setPostList applies the map to each incoming
 * page, onItemClick sets an entry to true, and onDestroy writes the whole map back under the host
 * uid. Refresh and load-more go through GetMyPostActivitiesHttpCallback, and MyHandler turns the
 * replies into list updates or toasts.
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
import dorlavo.solomo.qinmi.bbs.adapter.MyActivitiesAdapter;
import dorlavo.solomo.qinmi.bbs.bean.MyPostActivitiesBean;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.database.MyActivitiesStatusHelper;
import dorlavo.solomo.qinmi.bbs.network.GetMyPostActivitiesHttpCallback;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants.PostType;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MyActivitiesFragment extends AbstractMyPostFragment implements
		AdapterView.OnItemClickListener {
	private BbsUserCenterActivity mActivity;
	/**
	 * Maps activity rid to its checked flag. It is filled in initPostList, grows in setPostList
	 * and onItemClick, and is saved in onDestroy.
	 */
	private HashMap<Long, Boolean> mActivityStatusMap;

	public MyActivitiesFragment() {
		super(PostType.MYACTIVITIES);
	}

	@Override
	protected void setRootView(LayoutInflater inflater, ViewGroup container) {
		mRootView = inflater.inflate(R.layout.bbs_my_posts_fragment, container, false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mActivity and mHandler are set before the superclass builds the view, so both are ready
		// when onActivityCreated starts the list.
		mActivity = (BbsUserCenterActivity) getActivity();
		mHandler = new MyHandler(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		xListView.setPullLoadEnable(true);
		xListView.setPullRefreshEnable(true);
		// initPostList runs before the adapter is built from mPostListBean, and it also loads
		// mActivityStatusMap, which setPostList and onItemClick both read.
		initPostList(mActivity.getHostUid());
		mAdapter = new MyActivitiesAdapter(getActivity(), mPostListBean,
				imageLoader,options);
		xListView.setAdapter(mAdapter);
		xListView.setOnItemClickListener(this);
		xListView.setXListViewListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Persists the map under the host uid, including any entries added or set to true during
		// this session.
		MyActivitiesStatusHelper activitiesStatusHelper = new MyActivitiesStatusHelper(mActivity);
		activitiesStatusHelper.saveActivityList(mActivity.getHostUid(), mActivityStatusMap);
	}

	@Override
	protected void initPostList(long uid) {
		MyActivitiesStatusHelper activitiesStatusHelper = new MyActivitiesStatusHelper(mActivity);
		// The map is read before super.initPostList is called.
		mActivityStatusMap = activitiesStatusHelper.getActivityListByUid(mActivity.getHostUid());
		super.initPostList(uid);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent();
		// The literal 3 identifies this fragment as the requester and is also used as the request
		// code below.
		intent.putExtra("post_request_by", 3);
		intent.putExtra("post_index", position - 1);
		intent.setClass(getActivity(), BbsPostDetailActivity.class);
		// The row is marked checked on its bean and in the map, and the list is stored on the
		// application before the detail screen opens. The index is the position minus one, so
		// position 1 is item 0.
		MyPostActivitiesBean checkedActivitiesBean = (MyPostActivitiesBean)mPostListBean.getItem(position - 1);
		checkedActivitiesBean.setChecked(true);
		mActivityStatusMap.put(checkedActivitiesBean.getRid(), true);
		((QinmiApplication) getActivity().getApplication()).setPostListBeanByType(mActivity.getHostUid(), type, mPostListBean);
		startActivityForResult(intent, 3);
	}
	
	private void getReplyList(int offset) {
		getPostList(type, offset, BbsConstants.POST_PAGE_COUNT, mActivity.getHostUid());
	}

	private void setPostList(PostListBean bean) {
		ArrayList<PostBean> postBeans = bean.getItemList();
		// Every item in the page is cast to MyPostActivitiesBean. A known rid gets its saved flag
		// back, and an unseen rid is recorded as unchecked so that it is saved on destroy.
		for (PostBean activitiesBean : postBeans) {
			MyPostActivitiesBean myPostActivitiesBean = (MyPostActivitiesBean)activitiesBean;
			if (mActivityStatusMap.containsKey(myPostActivitiesBean.getRid())) {
				myPostActivitiesBean.setChecked( mActivityStatusMap.get(myPostActivitiesBean.getRid()));
			}else{
				mActivityStatusMap.put(myPostActivitiesBean.getRid(), false);
			}
		}
		// Here onRefresh sets isUpRefresh, so a refresh page goes to addNewData and a load-more
		// page to addOldData.
		if (isUpRefresh) {
			mPostListBean.addNewData(bean);
		} else {
			mPostListBean.addOldData(bean);
		}
		// The guide view is shown only while the merged list is empty.
		if (mPostListBean.getSize() == 0) {
			showGuideView(true);
		}else{
			showGuideView(false);
		}
		mAdapter.setPostListBean(mPostListBean);
		mAdapter.notifyDataSetChanged();
		// The adapter is updated whether or not the activity is shown; only the copy kept on the
		// application waits for isShow.
		if (mActivity.isShow) {
			((QinmiApplication) mActivity.getApplication()).setPostListBeanByType(mActivity.getHostUid(), type, mPostListBean);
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
		// Load-more continues from the current size, so with 15 items loaded the request starts at
		// offset 15.
		getReplyList(mPostListBean.getSize());
	}

	@Override
	protected void getPostList(PostType type, int offset, int max, long uid) {
		// The type parameter is not used; the request is built from the uid, the offset and max
		// alone.
		new HttpNetwork().execute(new GetMyPostActivitiesHttpCallback(getActivity(), Api.bbsGetMyActivities(uid, offset, max),mHandler));
	}
	private static class MyHandler extends Handler{
		WeakReference<MyActivitiesFragment> fragment ;
		public MyHandler(MyActivitiesFragment fragment){
			this.fragment = new WeakReference<MyActivitiesFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MyActivitiesFragment mFragment = fragment.get();
			if (mFragment == null) {
				return;
			}
			if (mFragment.getActivity() != null) {
				((IBridgeActivity)mFragment.getActivity()).hideWaitingDialog();
			}
			switch (msg.what) {
			case BbsConstants.MSG_GET_POST_LIST:
				// Both indicators stop on any list reply. A null list then leaves the data and the
				// adapter untouched.
				mFragment.xListView.stopLoadMore();
				mFragment.xListView.stopRefresh();
				PostListBean bean  = (PostListBean)msg.obj;
				if (bean != null) {
					mFragment.setPostList(bean);
				}
				break;
			// An error also stops both indicators and shows a toast through the activity.
			case BbsConstants.MSG_GET_POST_LIST_ERROR:
				mFragment.xListView.stopLoadMore();
				mFragment.xListView.stopRefresh();
				mFragment.mActivity.asyncShowToast("获取动态失败");
				break;
			// The delete results only show a toast; the list is not changed here.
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
