/*
 * Draws a circular timer dial and turns touch drags into a minute value. onSizeChanged fits the
 * arc rectangle, slider oval, tick mark and text size to the view's size, and onDraw depends on
 * those values being set. Touch down and move convert the finger's angle into mCurrentValue and a
 * snapped mOldValue, then redraw. On release, mOldValue is reported to the registered callback.
 * All drawing shares one Paint whose style, shader, mask filter and shadow are changed step by
 * step within onDraw, so the order of the steps there decides how each part looks.
 */
package dorlavo.solomo.qinmi.share;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

public class RadialProgressView extends View {
	public Logcat mLog = new Logcat(getClass().getSimpleName());

	private float density = getResources().getDisplayMetrics().density;

	/**
	 * Raw value from the last touch and the same value snapped to the dial's steps; the snapped
	 * one is shown and reported.
	 */
	private int mCurrentValue = 60;
	private int mOldValue = 60;
	private int mMaxValue = 180;
	/**
	 * Set in onSizeChanged; 0 until the view has been measured.
	 */
	private float mRadius = 0;
	private int mDiameter = 200;
	private int mMaxSweepAngle = 360;

	private Paint mRadialWidgetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private RectF mDegreeRectF;
	private RectF mRadialScoreRect;
	private RectF mOvalRectF;
	private int mShadowColor = Color.parseColor("#fb5419");
	
	private int mBorderColor = Color.parseColor("#ffbb9e");
	private int mBorderWidth = 2;
	private int mScoreWidth = (int)(8 * density);

	private float mShadowRadius = (int) (7 * density);

	private float mCenterTextSize = 0;
	private float mSecondaryTextSize = 0;

	/**
	 * Clockwise angle from 12 o'clock, in degrees, of the last touch; drives both the arc sweep
	 * and the slider rotation.
	 */
	private int mAngle = 180;

	private OnRadialViewValueChanged mCallback;
	//画进度条的 颜色
	private SweepGradient mSweepGradient = new SweepGradient(0, 0, new int[]{Color.parseColor("#ffbb9e"), Color.parseColor("#ff7133")}, null);

	private BlurMaskFilter maskFilter = new BlurMaskFilter(7 * density, BlurMaskFilter.Blur.SOLID);


	public RadialProgressView(Context context) {
		super(context);
		initView();
	}

	public RadialProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public RadialProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * 初始化圆
	 * */
	private void initView() {
		// Placeholder arc bounds so the field is non-null before onSizeChanged replaces it with
		// centred bounds.
		Rect rect = new Rect(0, 0, mDiameter, mDiameter);
		mRadialScoreRect = new RectF(rect);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		mLog.e("onDraw");

		//画布坐标系 中心点移动到中间
		canvas.translate(getWidth()/2, getHeight()/2);
		//用canvas.save() 和canvas.restore()保护flg
		canvas.save();
		//设置画笔
		mRadialWidgetPaint.setAntiAlias(true);
		mRadialWidgetPaint.setStyle(Paint.Style.STROKE);
		//只对 fiter外面效果
		mRadialWidgetPaint.setMaskFilter(maskFilter);
		//作用域是 画笔 画出来的线的宽度
		mRadialWidgetPaint.setStrokeWidth(mBorderWidth);
		mRadialWidgetPaint.setColor(mBorderColor);
		//外圆
		canvas.drawCircle(0, 0, mRadius - mShadowRadius -1, mRadialWidgetPaint);
		//内圆，画布坐标系向里移是 score的宽度
		canvas.drawCircle(0, 0, mRadius - mShadowRadius - mScoreWidth -mBorderWidth * 2 + 1, mRadialWidgetPaint);
		double sweepAngle = 0;
		if (mAngle <= mMaxSweepAngle) {
			sweepAngle = mAngle;
			mLog.e("onDraw sweepAngle = " + sweepAngle);
			/**************************绘制圆弧效果开始****************************/

			canvas.rotate(-90);
			mRadialWidgetPaint.setShader(mSweepGradient);
			mRadialWidgetPaint.setStrokeWidth(mScoreWidth);
			mRadialWidgetPaint.setColor(mBorderColor);
			canvas.drawArc(mRadialScoreRect,3, (float) sweepAngle, false, mRadialWidgetPaint);
			/**************************绘制圆弧效果结束****************************/

			/**************************绘制白色的剩余圆弧*************************/
			mRadialWidgetPaint.setShader(null);
			mRadialWidgetPaint.setColor((Color.WHITE));
			mRadialWidgetPaint.setMaskFilter(null);
			// The white remainder starts at the sweep end and is 3 degrees longer than the rest of
			// the circle, so the coloured and white arcs together close the ring.
			canvas.drawArc(mRadialScoreRect, (float) sweepAngle, 360-((float) sweepAngle)+3, false, mRadialWidgetPaint);

			//画圆弧起点的圆点
			mRadialWidgetPaint.setColor(mBorderColor);
			mRadialWidgetPaint.setStyle(Paint.Style.FILL);
			// The round start cap is drawn only once the sweep has moved past the 3-degree offset
			// where the coloured arc begins.
			if (sweepAngle > 3) {
				canvas.save();

				canvas.rotate(3);//顺时针旋转
				canvas.drawCircle((int) mRadius - getPaddingRight() - (int) (9 * density) - mBorderWidth, 0, mScoreWidth/2, mRadialWidgetPaint);
				canvas.restore();
			}

		} else {
			mLog.e("Current value " + String.valueOf(mCurrentValue)
					+ " greater that maximum value " + String.valueOf(mMaxValue));
		}
		// Undoes the -90 rotation, so the slider below is rotated from 12 o'clock, where
		// mOvalRectF sits above the centre.
		canvas.restore();
		//创建滑块canvas
		canvas.save();
		mRadialWidgetPaint.setStrokeWidth(5 * density);
		// The paint still has FILL style from the arc step and keeps this shadow until the tick
		// step clears it.
		mRadialWidgetPaint.setShadowLayer(6 * density, 0, 0,Color.parseColor("#fb5419"));
		mRadialWidgetPaint.setColor(Color.parseColor("#f8a782"));
		//画滑块
		canvas.rotate((float) sweepAngle);
		canvas.drawOval(mOvalRectF, mRadialWidgetPaint);
		
		//取消创建滑块的画布
		canvas.restore();

		/**************************刻度线开始****************************/
		canvas.save();
		mRadialWidgetPaint.setStrokeWidth(1 * density);
		mRadialWidgetPaint.setStyle(Paint.Style.FILL);
		mRadialWidgetPaint.setShadowLayer(0, 0, 0, mBorderColor);
		// Twenty-four 15-degree turns place one tick every 15 degrees; the first tick lands at 15
		// degrees and the last at 360, which is the same as 0.
		for (int i = 0; i <= 23; i++) {
			//360/24，每15度一个刻度
			canvas.rotate(15);
			canvas.drawRoundRect(mDegreeRectF, 10 , 10 , mRadialWidgetPaint);
		}
		/**************************刻度线结束****************************/

		mRadialWidgetPaint.setTextSize(mCenterTextSize);
		mRadialWidgetPaint.setColor(mShadowColor);
		String text = "";
		
				mLog.d("old value:"+mOldValue);
				text = Helper.getTimeStringFromMin(mOldValue);
				float widthOfText = mRadialWidgetPaint.measureText(text);
				// Centres the text horizontally by shifting it left by half its measured width,
				// with the baseline a tenth of the radius below the centre.
				canvas.drawText(text, -(widthOfText / 2.0f), mRadius / 10, mRadialWidgetPaint);

		canvas.restore();

		mLog.e("onDraw mOldValue = " + mOldValue + " text = " + text);
		mLog.e("onDraw *************************************");
	}

	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mLog.e("onSizeChanged w, h, oldw, oldh = " + w +", " + h + ", " + oldw + ", " + oldh);
		// The smaller side sets the diameter. For example, a 400x600 view with no padding gives a
		// diameter of 400 and a radius of 200; with density 2, offset is 24 and the arc box runs
		// from -176 to 176.
		if (w > h) {
			mDiameter = h;
			mRadius = (mDiameter / 2)
					- (getPaddingTop() + getPaddingBottom());
		} else {
			mDiameter = w;
			mRadius = (mDiameter / 2)
					- (getPaddingLeft() + getPaddingRight());
		}
		
		//绘制圆弧效果
		int offset = (int) (11 * density) + mBorderWidth;
		Rect rect = new Rect(-(int)mRadius + offset, -(int)mRadius + offset,(int)mRadius -offset, (int)mRadius-offset);
		mRadialScoreRect = new RectF(rect);
		
		//定时文字
		mCenterTextSize = mRadius / 5;
		mSecondaryTextSize = mRadius / 5;

		//刻度
		Rect degreeRect=new Rect((int)(-(density+1)/2), (int) (-getHeight() / 2  + 26 * density),(int) ((density+1)/2), (int) (-getHeight() / 2  + 30 * density));
		mDegreeRectF=new RectF(degreeRect);
		
		//绘制滑块
		float x = mRadius - offset;
		float x1 = 8 * density;
		// Slider oval straddles the arc's radius at 12 o'clock. With radius 200, density 2 and
		// offset 24, it spans x -14..14 and y -192..-160.
		Rect rect2 = new Rect((int)(-7 * density), (int)(0 -x - x1), (int)(7 * density),(int)(0-x + x1));
		mOvalRectF = new RectF(rect2);

		mLog.e("onSizeChanged mDiameter = " + mDiameter + " mRadius = " + mRadius);
		mLog.e("onSizeChanged mCenterTextSize = " + mCenterTextSize + " mSecondaryTextSize = " + mSecondaryTextSize);
	}

	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int newValue = 0;

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				// The angle is measured at the centre between the top-middle point and the finger,
				// clockwise from 12 o'clock: a touch to the right gives 90 and one below gives
				// 180.
				mAngle = getAngleABC(new Point(getWidth() / 2, 0), new Point(getWidth() / 2, getHeight() / 2),
						new Point((int) event.getX(), (int) event.getY()));

				// The first half turn maps to 0-59 at 3 degrees per unit, and the second half to
				// 60-179 at 1.5 degrees per unit. For example, 90 gives 30 and 270 gives 60 +
				// 90*2/3 = 120.
				if (mAngle < 180) {
					newValue = mAngle / 3;
				} else {
					newValue = 60 + (mAngle - 180) * 2 / 3;
				}

				mLog.e("ACTION_MOVE Angle " + mAngle);
				mLog.e("ACTION_MOVE mCurrentValue " + mCurrentValue + " newValue = " + newValue);
				mCurrentValue = newValue;
				// Snaps down in steps of 5 below 60 and steps of 10 from 60 on. For example, 37
				// becomes 35 and 127 becomes 60 + 6*10 = 120.
				mOldValue = (int) (mCurrentValue < 60 ? (Math.floor(mCurrentValue / 5)) * 5 : 60 + (Math.floor((mCurrentValue - 60) / 10) * 10));

				invalidate();
				break;
			// Release does not recompute anything; it reports the value snapped during the last
			// down or move event.
			case MotionEvent.ACTION_UP:
				mLog.e("ACTION_UP mOldValue " + String.valueOf(mOldValue));
				if (mCallback != null) {
					mCallback.onValueChanged(mOldValue);
				}

		}
		// Returning true for every event keeps the view receiving the move and up events of the
		// gesture.
		return true;
	}

	/**
	 * Gets the signed angle between vectors b-a and b-c from atan2(cross, dot), then shifts
	 * negative results by 360, so the result lies from 0 to 359.
	 */
	private int getAngleABC(Point a, Point b, Point c) {
		Point ab = new Point(b.x - a.x, b.y - a.y);
		Point cb = new Point(b.x - c.x, b.y - c.y);

		// dot product
		float dot = (ab.x * cb.x + ab.y * cb.y);
		float cross = ab.x * cb.y - ab.y * cb.x;

		float alpha = (float) Math.atan2(cross, dot);

		return (int) Math.toDegrees(alpha) < 0 ? (int) Math.toDegrees(alpha) + 360 : (int) Math.toDegrees(alpha);
	}

	public void setOnRadialViewValueChanged(OnRadialViewValueChanged callBack) {
		mCallback = callBack;
	}

	public interface OnRadialViewValueChanged {
		void onValueChanged(int value);
	}




}
