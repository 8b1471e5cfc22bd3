/*
 * A vertical bar for jumping by letter. It divides its height into one block per ALPHABET
 * character, draws each character centered in its block and, while touched, highlights the block
 * under the finger. onMeasure caches the half widths of the glyphs and the block height that
 * onDraw and calculateIndex rely on. A touch reports the clamped block index to the listener;
 * lifting or cancelling ends the highlight and sends onTouchUp.
 */
package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;

import dorlavo.solomo.qinmi.R;

public final class RapidIndexBar extends SpaceLine {
	/**
	 * Half the measured width of each ALPHABET character, filled in by onMeasure and used to
	 * center the character horizontally.
	 */
	private final float[] halfCharWidths;
	 public static final String ALPHABET =
	            "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private final Rect block;
	private final Paint charpaint;
	private final Paint blockpaint;
	private int charsize;
	private OnIndexSelectedListener listener;
	private int touchIndex = 0;
	private boolean isTouching = false;
	private int blockheight;
	private int space;//字母上方的留白
	public RapidIndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		halfCharWidths = new float[ALPHABET.length()];
		block = new Rect();
		charpaint = new Paint();
		blockpaint = new Paint();
		
		setClickable(true);
		charpaint.setAntiAlias(true);
		charpaint.setColor(0xff645a51);
		charpaint.setTypeface(Typeface.MONOSPACE);
		charsize = context.getResources().getDimensionPixelSize(R.dimen.font_alphabet_size);
		charpaint.setTextSize(charsize);
		
		blockpaint.setColor(0xffff8e4a);
	}

	public void setOnIndexSelectedListener(OnIndexSelectedListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Requesting a layout after a size change makes onMeasure recompute blockheight and space
		// from the new height.
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int len = ALPHABET.length();
		char[] alphabets = ALPHABET.toCharArray();
		final float[] halfCharWidths = this.halfCharWidths;
		final Paint paint = charpaint;
		for(int i=0;i != len;i++){
			halfCharWidths[i] = paint.measureText(alphabets,i,1) / 2 ;
		}
		// The 27 characters share the height equally. A height of 540 gives blocks of 20 pixels,
		// and with a charsize of 14 the space is 3.
		blockheight = (getBottom() - getTop()) / len;
		space = (blockheight - charsize) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = canvas.save();
		int left = getLeft();
		int right = getRight();
		int bh = blockheight;
		//画操作块
		if(isTouching){
			Rect block = this.block;
			// The highlight spans the full width of the block at touchIndex.
			int bt = touchIndex * bh;
			block.set(0,bt,right - left,bt+bh);
			canvas.drawRect(block, blockpaint);
		}
		final Paint paint = charpaint;
		final int len = ALPHABET.length();
		char[] alphabets = ALPHABET.toCharArray();
		final float[] halfCharWidths = this.halfCharWidths;
		float xPos = (right - left)>>1 ;
		// The first baseline is space plus one text size from the top, which centers the glyph
		// vertically in its block; each later baseline is one block lower.
		float yPos = space + charsize;//第一个
		for(int i=0;i != len;i++){
			canvas.drawText(alphabets, i, 1, xPos - halfCharWidths[i], yPos, paint);
			yPos += bh;
		}
		canvas.restoreToCount(count);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Stops the parent from intercepting the gesture while the finger is on the bar.
		this.getParent().requestDisallowInterceptTouchEvent(true);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A translucent background marks the bar as active until onOutTouch clears it.
			setBackgroundColor(0x88ff8e4a);
			calculateIndex(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			calculateIndex(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			onOutTouch();
			break;
		}
		return true;
	}
	
	private void onOutTouch() {
		// onTouchUp is sent only if a block was touched since the last release.
		if (isTouching) {
			isTouching = false;
			if (listener != null) {
				listener.onTouchUp();
			}
		}
		setBackgroundColor(0x00000000);
	}
	
	private void calculateIndex(MotionEvent ev) {
		isTouching = true;
		float y = ev.getY();
		// Index of the block under the finger. With y 30 and blockheight 20 this gives 1; the
		// value sent to the listener is clamped to 0..26.
		int section = (int) y / blockheight;
		// touchIndex keeps the unclamped value for drawing, while section is clamped before it is
		// reported.
		touchIndex = section;
		if (section >= ALPHABET.length()) {
			section = ALPHABET.length() - 1;
		}
		if (section < 0) {
			section = 0;
		}
		// Redraws so that the highlight follows the finger.
		invalidate();
		if (listener != null) {
			listener.onIndexSelected(section);
		}
	}
	
	public interface OnIndexSelectedListener {
		void onIndexSelected(int index);
		void onTouchUp();
	}
}
