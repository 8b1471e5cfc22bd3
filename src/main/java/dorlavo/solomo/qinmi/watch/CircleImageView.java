package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An item of CircleLayout: an image with a name, which the layout's listeners receive.
 */
public class CircleImageView extends ImageView {

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The item's name, taken from its content description; null when it has none.
	 */
	public String getName() {
		CharSequence description = getContentDescription();
		return description == null ? null : description.toString();
	}
}
