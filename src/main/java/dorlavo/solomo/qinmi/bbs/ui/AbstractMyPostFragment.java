/*
 * Base for "my posts" list fragments that can swap the post list for a guide image and button.
 * onCreateView must run before showGuideView, since it looks up both guide views and picks the
 * drawable by post type.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import dorlavo.solomo.qinmi.R;

public abstract class AbstractMyPostFragment extends AbstractPostFragment {
	protected ImageView mGuideImageView;
	protected Button mGuideButton;

	public AbstractMyPostFragment(BbsConstants.PostType type) {
		super(type);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mGuideImageView = (ImageView) mRootView
				.findViewById(R.id.post_guide_image);
		mGuideButton = (Button) mRootView.findViewById(R.id.post_guide_button);

		// MYACTIVITIES gets post_guide2, and every other type gets post_guide1.
		if (type == BbsConstants.PostType.MYACTIVITIES) {
			mGuideImageView.setImageResource(R.drawable.post_guide2);
		} else {
			mGuideImageView.setImageResource(R.drawable.post_guide1);
		}
		return v;
	}

	protected void showGuideView(boolean show) {
		if (show) {
			mGuideImageView.setVisibility(View.VISIBLE);
			mGuideButton.setVisibility(View.VISIBLE);
			xListView.setVisibility(View.GONE);
			// A new listener is set each time the guide is shown, replacing the previous one; the
			// button opens BbsMainActivity.
			mGuideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), BbsMainActivity.class);
					startActivity(intent);
				}
			});
		} else {
			// INVISIBLE rather than GONE keeps the guide views' layout space while the list is
			// visible.
			mGuideImageView.setVisibility(View.INVISIBLE);
			mGuideButton.setVisibility(View.INVISIBLE);
			xListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Empty here, so a subclass that does not override it opens nothing.
	 */
	protected void startDetailActivity(int index, boolean showInput) {

	}
}
