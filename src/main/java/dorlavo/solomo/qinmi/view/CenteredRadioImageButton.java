package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * RadioButton showing only an image: the drawable given as android:button is drawn in the middle of
 * the button instead of at its left, following the checked and pressed states.
 */
public class CenteredRadioImageButton extends RadioButton {
	private Drawable mImage;

	public CenteredRadioImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImage = getButtonDrawable();
		setButtonDrawable(null);
		if (mImage != null) {
			mImage.setState(getDrawableState());
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Also runs from the super constructor, before mImage is set.
		if (mImage != null) {
			mImage.setState(getDrawableState());
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mImage != null) {
			int w = mImage.getIntrinsicWidth();
			int h = mImage.getIntrinsicHeight();
			int left = (getWidth() - w) / 2;
			int top = (getHeight() - h) / 2;
			mImage.setBounds(left, top, left + w, top + h);
			mImage.draw(canvas);
		}
	}
}
