/*
 * Draws a bitmap spinning about the view's centre, with the number of turns still left printed
 * over it, and counts down from 10 to zero one full turn at a time. onDraw calls calculate first,
 * rotates by 8 degrees per frame and invalidates itself to keep going. When a turn completes,
 * calculate pauses the spin, vibrates and posts driver on the handler to resume after 200 ms. At
 * zero the listener's onTimeEnd runs and nothing more is drawn; cancel stops the spin and removes
 * any pending resume.
 */
package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;

import dorlavo.solomo.qinmi.R;

/** 
 * @Description: 旋转提示控件，倒计时结束后通知监听者
 */
public final class RestRotateBlock extends SpaceLine {
    // 转动的动画图片
    private Bitmap bitmap;
    // 每次转动的角度
    private final float rotateStep = 8f;
    // 文字画笔
    private final Paint paint = new Paint();
    /**
     * Created with no Looper argument, so it uses the constructing thread's Looper and driver runs
     * there.
     */
    private final Handler handler = new Handler();
    // 转动控制者
    private Runnable driver;
    // 关闭事件通知
    private OnCountDownListener listener;
    private Vibrator vibrator;
    // 当前转动的角度
    private float degrees = 0;
    // 文字的纵向偏移
    private int textOffset;
    // 是否运行中
    private boolean running = true;
    // 是否需要继续转动
    private boolean rotating = true;
    // 剩余转动的圈数
    private int number = 10;

    public RestRotateBlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        bitmap = BitmapFactory.decodeResource(res, R.drawable.danger_beam);
        int fontsize = res.getDimensionPixelSize(R.dimen.font_count_down);
        paint.setAntiAlias(true);
        paint.setTextSize(fontsize);
        paint.setColor(0xffffffff);
        paint.setFakeBoldText(true);
        textOffset = fontsize / 4;
        // Resumes spinning after the pause that follows each turn; it does nothing once cancel has
        // cleared running or the count has reached zero.
        driver = new Runnable() {
            @Override
            public void run() {
                if (running && number > 0) {
                    // 设置继续转
                    rotating = true;
                    // 重绘制
                    invalidate();
                }
            }
        };
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // A turn ends once degrees reaches 360, which takes 45 frames at 8 degrees each (0, 8, …,
        // 352, then 360).
        calculate();
        if (number > 0) {
            // 横向中点
            int half = getWidth() >> 1;
            // 纵向中点
            int vhalf = getHeight() >> 1;
            // 需要继续转动
            if (rotating) {
                // 保存当前状态
                int count = canvas.save();
                // 旋转画布
                canvas.rotate(degrees, half, vhalf);
                // 实际的x开始坐标
                int x = half - (bitmap.getWidth() >> 1);
                // 实际的y开始坐标
                int y = vhalf - (bitmap.getHeight() >> 1);
                // 画图片
                canvas.drawBitmap(bitmap, x, y, null);
                // 角度增加
                degrees += rotateStep;
                // 恢复画布
                canvas.restoreToCount(count);
                // 重绘制
                invalidate();
            }
            // The number is drawn on every frame, also while paused, and already shows the
            // decrement calculate may have just made.
            String text = String.valueOf(number);
            float xoffset = paint.measureText(text) / 2f;
            // drawText takes a baseline y, so adding a quarter of the font size moves the digits
            // down toward the vertical centre; with a 40 px font that is 10 px.
            canvas.drawText(text, half - xoffset, vhalf + textOffset, paint);
        }
    }

    /**
     * 运算动画的信息
     */
    private void calculate() {
        if (number > 0 && degrees >= 360f) {
            // 圈数减少
            number--;
            // 角度复原
            degrees = 0f;
            // 暂停
            rotating = false;
            // Rotation stays off until driver fires 200 ms later; meanwhile each redraw shows only
            // the number.
            if (number > 0) {
                // 定时再播放
                handler.postDelayed(driver, 200);
                // 振动提示
                vibrator.vibrate(400);
            } else {
                // Reached on the frame that completes the tenth turn; the listener is called once,
                // since calculate's number > 0 check fails on every later frame.
                vibrator.cancel();
                // 通知时间结束
                if (listener != null) {
                    listener.onTimeEnd();
                }
            }
        }
    }

    /**
     * 取消动画
     */
    public void cancel() {
        // 圈数归零
        number = 0;
        // 停止运行
        running = false;
        // 停止转动
        rotating = false;
        // 移除timer
        handler.removeCallbacks(driver);
        // 停止振动
        vibrator.cancel();
    }

    /**
     * 设置倒数监听事件
     */
    public void setOnCountDownListener(OnCountDownListener listener) {
        this.listener = listener;
    }

    /**
     * 倒计时结束监听
     */
    public interface OnCountDownListener {
        void onTimeEnd();
    }
}
