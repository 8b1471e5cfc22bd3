/*
 * Fragment that inflates the fragment_faq layout and, shortly after attaching, makes the
 * faq_container view in the host activity visible; the other lifecycle overrides only log.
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
import dorlavo.solomo.qinmi.utils.Logcat;

public class FaqFragment extends Fragment {
	/**
	 * The logging tag is the runtime class name, so subclasses log under their own name.
	 */
	private Logcat mLog = new Logcat(getClass().getSimpleName());
	private View mRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		mRootView = inflater.inflate(R.layout.fragment_faq, container, false);

		return mRootView;
	}

	@Override
	public void onAttach(Activity activity) {
		mLog.d("onAttach");
		super.onAttach(activity);
		// The no-argument Handler posts to the thread that called onAttach. After 300 ms it shows
		// faq_container through getActivity(), and does nothing if the fragment is detached by then.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Activity current = getActivity();
				if (current == null) {
					return;
				}
				current.findViewById(R.id.faq_container).setVisibility(
						View.VISIBLE);
			}
		}, 300);
	}

	@Override
	public void onDetach() {
		mLog.d("onDetach");
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		mLog.d("onDestroy");
		super.onDestroy();
	}
}
