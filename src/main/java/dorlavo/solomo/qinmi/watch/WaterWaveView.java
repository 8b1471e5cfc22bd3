/*
 * Draws a round gauge: a ring, a filled circular segment whose chord height follows the percentage
 * in mRemain, a moving sine wave along that chord, and a label with the percentage. startWave must
 * run before the first draw, because init is what creates the paints, the path and the Handler
 * that onDraw and the animation loop rely on. While mStarted is true, the handler invalidates the
 * view every 60 ms. Each onDraw call advances phase by one, which shifts the wave sideways.
 * stopWave ends the loop. phase is kept across instance-state saves through SavedState.
 */
package dorlavo.solomo.qinmi.watch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class WaterWaveView extends View {
	
	
	public Logcat mLog = new Logcat(getClass().getSimpleName());

	private Context mContext;

	private Path mPath;

	private Paint mRingPaint;
	private Paint mTextPaint;
	private Paint mWavePaint;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Also feeds mInnerPadding, which is computed once at construction, so later changes to this
	 * field or to mPadding do not move the arc.
	 */
	private int mRingSTROKEWidth = 12;
	
	private Handler mHandler;
	
	private long phase = 0;
	private boolean mStarted = false;
	
	/**
	 * Fraction of one wave period the wave moves per frame: with one period per view width, each
	 * frame shifts it by 0.033 of the width, so a full period takes about 30 frames, or about 1.8
	 * s at 60 ms per frame.
	 */
	private final float flowSpeed = 0.033f;


	/**
	 * Wave height in pixels above the water line; the vertical wave strokes also reach this far
	 * below it.
	 */
	private float mAmplitude = 10f;

	/**
	 * Fill percentage; getAngle expects 0..100, because beyond that mSinA exceeds 1 and mCosA
	 * becomes NaN.
	 */
	private int mRemain = 70;

	private String mFlowString = "";

	private float mStartAngle;
	private float mSweepAngle;
	private int mPadding = 20;
	/**
	 * 20 + 12/3 = 24 with the defaults; this is the inset of the arc's bounding oval.
	 */
	private int mInnerPadding = mPadding + mRingSTROKEWidth/3;
	private int mR = 0;
	private List<Float> mSinKeys;
	/**
	 * Distance of the water line from the centre, as a fraction of the radius; mCosA is half the
	 * chord width on the same scale.
	 */
	private float mSinA;
	private float mCosA;

	public WaterWaveView(Context context) {
		super(context);
		mContext = context;

	}

	public WaterWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

	}

	public WaterWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

	}
	
	/**
	 * Turns mRemain into water-line geometry. Example with mRemain 70: mSinA = 0.4, mCosA ≈ 0.917;
	 * the first table sine ≥ 0.4 is sin 24° ≈ 0.4067, so key = 24. The previous entry, sin 23° ≈
	 * 0.3907, is within 0.017 of mSinA, so the start becomes 23. Since 70 > 50, the sweep is 180 +
	 * 46 = 226 and the start is 360 − 23 = 337.
	 */
	private void getAngle() {
		mSinKeys = new ArrayList<Float>();
		for (int i = 0; i <= 90; i++) {
			float degree = (float) Math.sin(Math.toRadians(i));
			mSinKeys.add(degree);
		}
	
		// At 50 this gives 0, so key is 0, the start angle is −1 and the sweep is 182.
		mSinA = mRemain>=50? (mRemain-50)/50f :(50-mRemain)/50f;
		mCosA = (float) Math.sqrt(1-Math.pow(mSinA, 2));
		
		int key = 0;
		for (int i = 0; i <= 90; i++) {
			if (mSinA<=mSinKeys.get(i)) {
				key = i;
				break;
			}
		}
		
		// For key 0 or 1 the comparison uses entry 0.
		float preValue = mSinKeys.get(key>1?key-1:0);
		if((mSinA-preValue)>0.017) {
			mStartAngle = key;
		} else {
			mStartAngle = key -1;
		}
		// Canvas angles run clockwise from 3 o'clock. Below half, the arc starts mStartAngle below
		// the horizontal and spans the part under the chord; above half, it starts mStartAngle
		// above the horizontal on the right and wraps round through the bottom.
		mSweepAngle = 180 - mStartAngle*2;
		if (mRemain>50) {
			mSweepAngle  = 180 + mStartAngle*2;
			mStartAngle = 360 - mStartAngle;
		}
		mLog.e("init mSinA = "+mSinA +" mStartAngle = "+mStartAngle +" mSweepAngle = "+mSweepAngle);
	}

	private void init(Context context) {
		// 圆环
		mRingPaint = new Paint();
		mRingPaint.setColor(mContext.getResources().getColor(
				R.color.holo_purple));
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setAntiAlias(true);
		mRingPaint.setStrokeWidth(mRingSTROKEWidth);

		// 本月剩余
		mTextPaint = new Paint();
		mTextPaint.setColor(mContext.getResources().getColor(
				R.color.orange_translucent));
		mTextPaint.setStyle(Paint.Style.FILL);
		mTextPaint.setAlpha(255);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(24f);
		

		// 波浪
		mWavePaint = new Paint();
		mWavePaint.setStrokeWidth(1.0F);
		mWavePaint.setColor(mContext.getResources().getColor(R.color.holo_purple));
		mWavePaint.setAlpha(200);
		
		mPath = new Path();
		getAngle();
		// The no-argument Handler binds to the looper of the thread calling startWave. Each tick
		// posts the next message only while mStarted is true, so clearing the flag stops the loop
		// after at most one more frame.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					invalidate();
					
					if (mStarted) {
						mHandler.sendEmptyMessageDelayed(0, 60);
					}
				}
			}
			
		};
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measure(widthMeasureSpec, true);
		int height = measure(heightMeasureSpec, false);

		// Keep the view square, using the smaller side.
		if (width < height) {
			setMeasuredDimension(width, width);
		} else {
			setMeasuredDimension(height, height);
		}
	}
	
	/**
	 * Determines the width or height of this view
	 * 
	 * @param measureSpec
	 *            A measureSpec packed into an int
	 * @param isWidth
	 *            True if width measure, default height. If false it we are
	 *            measure height.
	 * @return The size of the view, honoring constraints from measureSpec
	 */
	private int measure(int measureSpec, boolean isWidth) {
		int result = 0;

		// Decode the measurement specifications.
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int padding = 0;

		if (isWidth) {
			padding = getPaddingLeft() + getPaddingRight();
		} else {
			padding = getPaddingTop() + getPaddingBottom();
		}

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// Start with the suggested minimum size, then add the padding
			if (isWidth) {
				result = this.getSuggestedMinimumWidth();
			} else {
				result = this.getSuggestedMinimumHeight();
			}
			result += padding;

			// Respect AT_MOST value if that was what is called for by
			// measureSpec
			if (specMode == MeasureSpec.AT_MOST) {
				// Uses max, so under AT_MOST the view takes the whole offered size unless its
				// minimum plus padding is larger; onMeasure then squares it.
				result = Math.max(result, specSize);
			}
		}

		return result;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mScreenWidth =w;
		mScreenHeight =h;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// 画圆
		canvas.drawCircle(mScreenWidth/2, mScreenHeight/2, mScreenWidth/2-mPadding, mRingPaint);
		
		
		// mWavePaint keeps the default FILL style, so drawArc without the centre fills the segment
		// between the chord and the arc, below the water line.
		RectF oval = new RectF(mInnerPadding, mInnerPadding, mScreenWidth - mInnerPadding, mScreenHeight - mInnerPadding);
		canvas.drawArc(oval, mStartAngle, mSweepAngle, false, mWavePaint);
		
		
		// The wrap keeps phase far below the int range, so the int cast in onSaveInstanceState
		// cannot overflow.
		if(phase >= 0x7fffff) {
			phase = 0;
		}
		phase++;
		
		mR = mScreenWidth/2 - mInnerPadding;

		// Screen y grows downward, so a level below half puts the line under the centre and a
		// level above half puts it over the centre.
		float innerheight = mScreenHeight/2f + mR*mSinA;
		if (mRemain>50) {
			innerheight = mScreenHeight/2f - mR*mSinA;
		}
		// lower end of each vertical wave line
		int top = (int) (mAmplitude + innerheight);
		
		mPath.reset();

		// The strokes span exactly the chord at the water line, from centre − mR·mCosA to centre +
		// mR·mCosA, one pixel apart. They overlap the filled segment by mAmplitude, so no gap
		// shows between the wave and the fill.
		float startX = mScreenWidth/2f - mR*mCosA;
		float stopX = mScreenWidth/2 + mR*mCosA;
		while(startX<stopX) {
			// One sine period per view width. Each frame adds phase·width·0.033 to x, which slides
			// the crest sideways without the wave changing shape.
			float startY = (float) (innerheight - mAmplitude * Math.sin(2.0F*Math.PI * (startX + phase * mScreenWidth * flowSpeed) / mScreenWidth));
			canvas.drawLine(startX, startY, startX, top, mWavePaint);
			startX++;
		}
		// 绘制本月剩余字串
		mTextPaint.setTextSize(36f);
		mFlowString = "本月剩余";
		float tFlowWidth = mTextPaint.measureText(mFlowString);
		// Both strings are centred horizontally by their measured width; the label's baseline sits
		// at 3/8 + 1/20 of the height, and the percentage's at 5/8.
		canvas.drawText(mFlowString, mScreenWidth * 4 / 8 - tFlowWidth / 2,
				mScreenHeight * 3 / 8 + mScreenHeight / 20, mTextPaint);
	
		
		// 绘制剩余百分比数字
		mTextPaint.setTextSize(96f);
		mFlowString = mRemain+"%";
		tFlowWidth = mTextPaint.measureText(mFlowString);
		canvas.drawText(mFlowString, mScreenWidth * 4 / 8 - tFlowWidth / 2,
				mScreenHeight /2 + mScreenHeight / 8, mTextPaint);
		

		canvas.restore();
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.progress = (int)phase;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		phase = ss.progress;
	}
	
	static class SavedState extends BaseSavedState {
		int progress;
		
		SavedState(Parcelable superState){
			super(superState);
		}
		
		private SavedState(Parcel in) {
			super(in);
			progress = in.readInt();
		}
		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(progress);
		}
		
		public static final Parcelable.Creator<SavedState> CREATOR = 
				new Parcelable.Creator<SavedState>(){

					@Override
					public SavedState createFromParcel(Parcel in) {
						return new SavedState(in);
					}

					@Override
					public SavedState[] newArray(int size) {
						return new SavedState[size];
					}
		};
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	/**
	 * A remain of 0 keeps the previous value, which starts at 70. Each call re-runs init, so a
	 * call while the wave is running redraws the new level. Phase is only reset on a
	 * stopped-to-started transition.
	 */
	public void startWave(int remain) {
		if (remain != 0) {
			mRemain = remain;
		}
		init(mContext);
		if (!mStarted) {
			phase = 0;
			mStarted = true;
			mHandler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Resets phase so the next start begins at the same wave position.
	 */
	public void stopWave() {
		if (mStarted) {
			phase = 0;
			mStarted = false;
			mHandler.removeMessages(0);
		}
	}
}
