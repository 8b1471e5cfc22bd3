// Stand-in for the AMap SDK's Inputtips: the one suggestion for what was typed is the text itself.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Answers reach the listener on the main thread. */
public class Inputtips {

	public interface InputtipsListener {
		void onGetInputtips(List<Tip> tipList, int rCode);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final InputtipsListener mListener;

	public Inputtips(Context context, InputtipsListener listener) {
		mListener = listener;
	}

	public void requestInputtips(String keyword, String city) {
		final List<Tip> tips = new ArrayList<Tip>();
		tips.add(new Tip(keyword));
		mHandler.post(() -> mListener.onGetInputtips(tips, 0));
	}
}
