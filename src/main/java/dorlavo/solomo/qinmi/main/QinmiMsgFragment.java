/*
 * Shows the host user's messages in an expandable tree. onCreateView builds the view and adapter
 * around the shared msgGroup list, then calls refreshQinmiMsg. refreshQinmiMsg schedules
 * getMessages 200 ms later. getMessages rebuilds msgGroup into runs of same-date messages, expands
 * each group, pushes the list to the adapter and clears the host's message count.
 */
package dorlavo.solomo.qinmi.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.view.IphoneTreeView;

import java.util.ArrayList;
import java.util.List;

public class QinmiMsgFragment extends Fragment {
	private Logcat mLog = new Logcat(getClass().getSimpleName());
	private View mRootView;
	private HomeActivity mHomeActivity;

	private IphoneTreeView msgTreeView;
	private IphoneTreeViewAdapter mMsgAdapter;
	private List<List<Imsg>> msgGroup = new ArrayList<List<Imsg>>();

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		mLog.v("onCreate");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mLog.v("onCreateView");
		// The cast requires the fragment to be hosted by HomeActivity. getHostUid and
		// clearMsgCount are called on it later.
		mHomeActivity = (HomeActivity) getActivity();
		mRootView = inflater.inflate(R.layout.fragment_qinmi_msg, container,
				false);

		// get all msgs and show
		msgTreeView = (IphoneTreeView) mRootView.findViewById(R.id.msg_listview);
		msgTreeView.setHeaderView(mHomeActivity.getLayoutInflater().inflate(R.layout.qinmi_msg_header, msgTreeView, false));
		mMsgAdapter = new IphoneTreeViewAdapter(mHomeActivity, msgGroup,
				msgTreeView);
		msgTreeView.setAdapter(mMsgAdapter);
		msgTreeView.setOnChildClickListener(mMsgAdapter);
		refreshQinmiMsg();
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstance) {
		super.onActivityCreated(savedInstance);
		mLog.v("onActivityCreated");
	}

	@Override
	public void onPause() {
		mLog.v("onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		mLog.v("onResume");
		super.onResume();
	}

	@Override
	public final void onStop() {
		super.onStop();
		mLog.v("onStop");
	}

	@Override
	public void onDestroyView() {
		mLog.v("onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		mLog.v("onDetach");
		super.onDetach();
	}

	@Override
	public void onAttach(Activity activity) {
		mLog.v("onAttach");
		super.onAttach(activity);
	}

	public void refreshQinmiMsg() {
		mLog.v("RefreshQinmiMsg");
		// When the uid is zero or negative, nothing is loaded and the list keeps its previous
		// contents.
		final long uid = mHomeActivity.getHostUid();
		if (uid > 0) {
			// new Handler() binds to the calling thread's Looper, so getMessages runs later on
			// that same thread.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					getMessages(uid);
				}
			}, 200);
		}

	}

	private void getMessages(long uid) {
		List<Imsg> msgs = DatabaseBridge.getMsgs(
				mHomeActivity.getApplicationContext(), uid);
		mLog.v("msgs.size" + (msgs == null ? 0 : msgs.size()) + "//" + uid);
		msgGroup.clear();
		List<Imsg> preMsglList = null;
		Imsg preImsg = null;
		// With no stored messages, the tree still shows one group holding a single welcome message
		// dated now.
		if (msgs == null || msgs.size() == 0) {
			preMsglList = new ArrayList<Imsg>();
			preImsg = new Imsg(4, 0);
			preImsg.setMsg("", mHomeActivity.getString(R.string.welcome_to_qinmi));
			preImsg.setDate(Helper.getDate(System.currentTimeMillis(), false));
			preMsglList.add(preImsg);
			msgGroup.add(preMsglList);
		} else {
			// group consecutive messages by date
			for (int i = 0; i < msgs.size(); i++) {
				Imsg imsg = msgs.get(i);
				if (preImsg != null) {
					if (imsg.getDate().equals(preImsg.getDate())) {
						preMsglList.add(imsg);
						if (i == msgs.size() - 1) {
							msgGroup.add(preMsglList);
						}
					} else {
						msgGroup.add(preMsglList);
						preMsglList = new ArrayList<Imsg>();
						preMsglList.add(imsg);
						if (i == msgs.size() - 1) {
							msgGroup.add(preMsglList);
						}
					}
				} else {
					preMsglList = new ArrayList<Imsg>();
					preMsglList.add(imsg);
					if (i == msgs.size() - 1) {
						msgGroup.add(preMsglList);
					}
				}
				preImsg = imsg;
			}
		}
		mLog.e("getMessages msgs size = " + (msgs == null ? 0 : msgs.size()) + " msgGroup size = "
				+ msgGroup.size());
		// Expanding each group keeps every message visible, since the tree would otherwise show
		// headers only.
		for (int i = 0; i < msgGroup.size(); i++) {
			msgTreeView.expandGroup(i);
		}
		mMsgAdapter.setMsgGroup(msgGroup);
		mMsgAdapter.notifyDataSetChanged();
		mHomeActivity.clearMsgCount();
	}
}
