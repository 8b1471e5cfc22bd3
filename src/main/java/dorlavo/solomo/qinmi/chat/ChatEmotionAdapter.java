package dorlavo.solomo.qinmi.chat;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Grid of emotion images; each item is a drawable name such as "ee_1" or "delete_expression".
 */
public class ChatEmotionAdapter extends ArrayAdapter<String> {

	public ChatEmotionAdapter(Context context, List<String> names) {
		super(context, 0, names);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(getContext());
			imageView.setAdjustViewBounds(true);
		}
		imageView.setImageResource(getContext().getResources().getIdentifier(getItem(position),
				"drawable", getContext().getPackageName()));
		return imageView;
	}
}
