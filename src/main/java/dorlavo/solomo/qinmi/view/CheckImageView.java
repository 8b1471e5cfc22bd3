/*
 * Shows either a report icon or a user's round thumbnail, and the image follows the checked state.
 * Callers set the ThumbCache and the uid and nickname first, because setChecked reads all three
 * when it picks and builds the image. A uid of zero or below picks the selected or normal report
 * icon. A positive uid looks its bitmap up in the cache, or uses the small default thumb, and
 * passes it with an edge bitmap to ThumbHelper: an orange edge and toRoundIcon when checked, a
 * white edge and toRoundGrayIcon when not.
 */
package dorlavo.solomo.qinmi.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.security.ThumbCache;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

public final class CheckImageView extends ImageView implements Checkable {
	private boolean checked;
	private long uid;
	private String nickname;
	private ThumbCache mCache;
	private Paint paint;
	private int nicknamePadding;
	
	public CheckImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CheckImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CheckImageView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * The paint is white, anti-aliased and sized from font_size_thumb. It is passed with
	 * nicknamePadding to ThumbHelper so the nickname can be drawn onto the built icon.
	 */
	private void init(Context context){
		paint = new Paint();
		Resources res = context.getResources();
		nicknamePadding = res.getDimensionPixelSize(R.dimen.thumb_safety_nickname);
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(res.getDimensionPixelSize(R.dimen.font_size_thumb));
	}
	
	public void setThumbCache(ThumbCache cache){
		mCache = cache;
	}

	public void setInfo(long uid, String nickname) {
		this.uid = uid;
		this.nickname = nickname;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// A uid of zero or below means there is no user thumbnail, so only the two report icons
		// are used.
		if (uid <= 0) {
			if (checked) {
				setImageResource(R.drawable.report_safety_icon_selected);
			} else {
				setImageResource(R.drawable.report_safety_icon_normal);
			}
		} else {
			// Without a cache no per-user bitmap can be looked up, so the small default thumb is
			// shown unchanged whatever the checked state.
			if (mCache == null){
				setImageResource(R.drawable.thumb_icon_small);
			}else{
				Bitmap icon = mCache.get(uid);
				if (checked) {
					if (icon != null) {
						Bitmap bp = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_mesh_orange_edge);
						Bitmap newicon = ThumbHelper.toRoundIcon(icon,bp,nickname,paint,nicknamePadding);
						setImageBitmap(newicon);
					} else {
						// If the cache has no bitmap for this uid, the default thumb is decoded
						// and given the same orange edge treatment.
						icon = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_icon_small);
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_mesh_orange_edge);
						Bitmap newicon = ThumbHelper.toRoundIcon(icon,bm,nickname,paint,nicknamePadding);
						setImageBitmap(newicon);
					}
				} else {
					if (icon != null) {
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_mesh_white_edge);
						Bitmap newicon = ThumbHelper.toRoundGrayIcon(icon,bm,nickname,paint,nicknamePadding);
						setImageBitmap(newicon);
					} else {
						icon = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_icon_small);
						Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_mesh_white_edge);
						Bitmap newicon = ThumbHelper.toRoundGrayIcon(icon,bm,nickname,paint,nicknamePadding);
						setImageBitmap(newicon);
					}
				}
			}
		}
	}
	

	@Override
	public void toggle() {
		// Only the flag changes here; the shown image is rebuilt only through setChecked.
		this.checked = !checked;
	}
}
