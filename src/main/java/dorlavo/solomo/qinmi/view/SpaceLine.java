package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the lines and strips placed in layouts (Divider, RapidIndexBar, RestRotateBlock): a plain
 * view that draws its background and whatever its subclass paints.
 */
public class SpaceLine extends View {

	public SpaceLine(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
