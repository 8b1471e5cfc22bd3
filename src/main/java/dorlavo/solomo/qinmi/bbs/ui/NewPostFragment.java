/*
 * Shows the newest-posts list in BbsMainActivity, using the NEWEST type. onActivityCreated creates
 * the reply handler, takes the host activity and starts the list for its host uid, then attaches
 * the PostsAdapter and the listeners. Refresh and load-more send GetPostListHttpCallback requests.
 * MyHandler passes each reply to setPostList, which merges it into mPostListBean and, while the
 * activity is shown, publishes it to the application cache and the adapter.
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

public class NewPostFragment extends AbstractPostFragment {
	private BbsMainActivity mainActivity;

	public NewPostFragment() {
		super(PostType.NEWEST);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler must exist before any request, since getPostList hands mHandler to the
		// callback.
		mHandler = new MyHandler(this);
		mainActivity = (BbsMainActivity) getActivity();
		// initPostList is called before the adapter is created and the listeners are attached.
		initPostList(mainActivity.getHostUid());
		mAdapter = new PostsAdapter(getActivity(), mPostListBean, imageLoader,
				options);
		xListView.setAdapter(mAdapter);
		xListView.setOnItemClickListener(this);
		xListView.setXListViewListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is reduced by one, so a tap at position 1 opens index 0.
		startDetailActivity(position - 1, false);

	}

	private void setPostList(PostListBean listBean) {
		xListView.stopRefresh();
		xListView.stopLoadMore();
		// onLoadMore sets isUpRefresh, so a load-more page goes to addOldData; onRefresh clears
		// it, so a refresh page goes to addNewData.
		if (isUpRefresh) {
			mPostListBean.addOldData(listBean);
		} else {
			mPostListBean.addNewData(listBean);
		}
		// When the activity is not shown, the page is merged but neither cached on the application
		// nor shown.
		if (mainActivity.isShow) {
			((QinmiApplication) mainActivity.getApplication())
					.setPostListBeanByType(mainActivity.getHostUid(), type,
							mPostListBean);

			mAdapter.setPostListBean(mPostListBean);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onRefresh() {
		mLog.d("onRefresh");
		isUpRefresh = false;
		// A refresh that arrives before onActivityCreated has set mainActivity sends no request.
		if (mainActivity != null) {
			getPostList(type, 0, BbsConstants.POST_PAGE_COUNT, mainActivity.getHostUid());
		}
	}

	@Override
	public void onLoadMore() {
		isUpRefresh = true;
		// The offset is the current list size, so with 20 posts loaded the request starts at 20.
		getPostList(type, mPostListBean.getSize(), BbsConstants.POST_PAGE_COUNT, mainActivity.getHostUid());
	}

	@Override
	protected void getPostList(PostType type, int offset, int max, long uid) {
		// The request uses the host activity as context and the type's ordinal as the list type,
		// and replies go to mHandler.
		new HttpNetwork().execute(new GetPostListHttpCallback(mainActivity, Api.getBbsPostList(
				type.ordinal(), offset, max, uid), type, mHandler));
	}

	@Override
	protected void startDetailActivity(int index, boolean showInput) {
		mLog.d("startDetailActivity " + index);
		Intent intent = new Intent();
		intent.putExtra("post_index", index);
		intent.putExtra("post_request_by", BbsConstants.REQUEST_BY_NEW_POST);
		// The extra is added only when showInput is true, so a call with false leaves it absent.
		if (showInput) {
			intent.putExtra("post_show_input", showInput);
		}
		MobclickAgent.onEvent(getActivity().getApplicationContext(), "AC0704");
		intent.setClass(getActivity(), BbsPostDetailActivity.class);
		// 5 is passed as the request code for the detail screen's result.
		startActivityForResult(intent, 5);
	}

	/**
	 * The fragment is held only through a WeakReference, so replies that arrive after it is
	 * collected are ignored.
	 */
	private static class MyHandler extends Handler {
		private WeakReference<NewPostFragment> fragmentReference;

		public MyHandler(NewPostFragment fragment) {
			fragmentReference = new WeakReference<NewPostFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			NewPostFragment fragment = fragmentReference.get();
			if (fragment == null) {
				return;
			}
			// The waiting dialog is hidden for every message, and only MSG_GET_POST_LIST updates
			// the list.
			if (fragment.getActivity() != null) {
				((IBridgeActivity)fragment.getActivity()).hideWaitingDialog();
			}
			switch (msg.what) {
			// MSG_GET_POST_LIST carries the new PostListBean in obj.
			case BbsConstants.MSG_GET_POST_LIST:
				PostListBean newPosts = (PostListBean) msg.obj;
				fragment.setPostList(newPosts);
				break;

			}
		}

	}

}
