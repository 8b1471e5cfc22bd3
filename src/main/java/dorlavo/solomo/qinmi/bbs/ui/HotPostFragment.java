/*
 * Shows the hottest-posts list. When the host BbsMainActivity is ready, the fragment builds a
 * PostsAdapter over mPostListBean, registers itself for item clicks and pull actions, and starts
 * the list for the host uid. Refresh and load-more each set isUpRefresh and send a
 * GetPostListHttpCallback request. The reply reaches MyHandler, which hides the waiting dialog and
 * passes the PostListBean to setPostList. setPostList merges the page into mPostListBean and,
 * while the activity is shown, pushes the list to the application cache and the adapter.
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

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.bean.PostListBean;
import dorlavo.solomo.qinmi.bbs.network.GetPostListHttpCallback;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants.PostType;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;

import java.lang.ref.WeakReference;

public class HotPostFragment extends AbstractPostFragment{
	private BbsMainActivity mainActivity;
	public HotPostFragment() {
		super(PostType.HOTTEST);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mHandler must be set before getPostList runs, because every request carries it as the
		// target for its reply.
		mHandler = new MyHandler(this);
		// The cast assumes the host is a BbsMainActivity, and the host uid is read from it.
		mainActivity = (BbsMainActivity)getActivity();
		long uid = mainActivity.getHostUid();
		
		mAdapter = new PostsAdapter(getActivity(),mPostListBean,imageLoader,options);
		xListView.setAdapter(mAdapter);
		xListView.setOnItemClickListener(this);
		xListView.setXListViewListener(this);
		// The list is started only after the adapter and both listeners are attached.
		initPostList(uid);
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mLog.d("onSaveInstanceState");
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The list position is shifted down by one before it is used as an index, so a tap at
		// position 1 opens post_index 0.
		startDetailActivity(position - 1,false);
	}
	
	/**
	 * 设置帖子列表
	 * @param bean
	 */
	private void setPostList(PostListBean bean){
		mLog.d("setPostList");
		// Both loading indicators stop first, whichever pull started the request.
		xListView.stopLoadMore();
		xListView.stopRefresh();
		
		// onLoadMore sets isUpRefresh and onRefresh clears it. A load-more page therefore goes to
		// addOldData and a refresh page to addNewData.
		if (isUpRefresh) {
			mPostListBean.addOldData(bean);
		} else {
			mPostListBean.addNewData(bean);
		
		}
		// While the activity is not shown, the merged data stays in mPostListBean but is neither
		// cached on the application nor handed to the adapter.
		if (mainActivity != null && mainActivity.isShow) {
			((QinmiApplication)mainActivity.getApplication()).setPostListBeanByType(mainActivity.getHostUid(), type, mPostListBean);
			mAdapter.setPostListBean(mPostListBean);
			mAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onRefresh() {
		mLog.d("onRefresh");
		isUpRefresh = false;
		getPostList(PostType.HOTTEST, 0, BbsConstants.POST_PAGE_COUNT, mainActivity.getHostUid());
	}
	
	@Override
	public void onLoadMore() {
		isUpRefresh = true;
		// The next page starts at the current list size. With 20 posts loaded, the request asks
		// for offset 20 and up to POST_PAGE_COUNT posts.
		getPostList(PostType.HOTTEST, mPostListBean.getSize(), BbsConstants.POST_PAGE_COUNT,mainActivity.getHostUid());
	}
	@Override
	protected void getPostList(PostType type, int offset, int max, long uid) {
		// The type's ordinal is sent as the numeric list type, and the reply is posted to
		// mHandler.
		new HttpNetwork().execute(new GetPostListHttpCallback(getActivity(), Api.getBbsPostList(type.ordinal(),offset, max, uid), type, mHandler));
	}
	/**
	 * The fragment is held only through a WeakReference, so a reply that arrives after the
	 * fragment is collected is dropped at the null check.
	 */
	private static class MyHandler extends Handler{
		WeakReference<HotPostFragment> fragmentReference;
		public MyHandler(HotPostFragment fragment){
			fragmentReference = new WeakReference<HotPostFragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			HotPostFragment fragment = fragmentReference.get();
			if (fragment == null) {
				return;
			}
			// The waiting dialog is hidden for every message before the switch; only
			// MSG_GET_POST_LIST does anything more.
			if (fragment.getActivity() != null) {
				((IBridgeActivity)fragment.getActivity()).hideWaitingDialog();
			}
			
			switch (msg.what) {
			// MSG_GET_POST_LIST carries a PostListBean in obj.
			case BbsConstants.MSG_GET_POST_LIST:
				PostListBean postListBean = (PostListBean)msg.obj;
				fragment.setPostList(postListBean);
				break;
			}
		}
		
	}
	
	@Override
	protected void startDetailActivity(int index,boolean showInput) {
		mLog.d("startDetailActivity " + index);
		Intent intent = new Intent();
		intent.setClass(getActivity(), BbsPostDetailActivity.class);
		intent.putExtra("post_index", index);
		intent.putExtra("post_show_input", showInput);
		// The extra identifies this fragment as the requester, and 4 is passed as the request code
		// for the result.
		intent.putExtra("post_request_by", BbsConstants.REQUEST_BY_HOT_POST);
		MobclickAgent.onEvent(getActivity().getApplicationContext(), "AC0704");
		startActivityForResult(intent, 4);
	}	
}
