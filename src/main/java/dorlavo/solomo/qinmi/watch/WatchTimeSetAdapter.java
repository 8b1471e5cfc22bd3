package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows 00 to count - 1 for an hour or minute wheel; a row's position is its value.
 */
public class WatchTimeSetAdapter extends BaseAdapter {
	private final Context mContext;
	private final int mCount;

	public WatchTimeSetAdapter(Context context, int count) {
		mContext = context;
		mCount = count;
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = new TextView(mContext);
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(20);
			textView.setTextColor(0xff333333);
			textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					(int) (40 * mContext.getResources().getDisplayMetrics().density)));
		}
		textView.setText(String.format("%02d", position));
		return textView;
	}
}
