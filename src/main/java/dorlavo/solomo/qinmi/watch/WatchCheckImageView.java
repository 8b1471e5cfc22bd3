/*
 * Checkable member image whose picture is rebuilt in setChecked from the stored uid, share state
 * and thumbnail cache. setThumbCache and setInfo must be called before setChecked for the avatar
 * to be used. Without a positive uid it shows a plain safety icon, and without a cache a small
 * default thumbnail. The composed avatar comes from ThumbHelper.toRoundMemberForShared, which
 * receives the nickname and the text paint configured in init.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.security.ThumbCache;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

public final class WatchCheckImageView extends ImageView implements Checkable {

	private boolean checked;
	private long uid;
	private ThumbCache mCache;
	private Resources mResources;
	private Context mContext;
	private String nickname;
	private boolean shared;
	/**
	 * Text paint, made anti-aliased, opaque black and sized from font_size_thumb in init.
	 */
	private Paint paint = new Paint();

	public WatchCheckImageView(Context context) {
		super(context);
		// init reads resources only from its argument. mContext is assigned afterwards and is
		// needed later for the density in setChecked.
		init(context);
		mContext = context;
	}

	public WatchCheckImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		mContext = context;
	}

	public WatchCheckImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
		mContext = context;
	}

	private void init(Context context) {
		mResources = context.getResources();
		int textsize = mResources.getDimensionPixelSize(R.dimen.font_size_thumb);
		paint.setAntiAlias(true);
		paint.setColor(0xff000000);
		paint.setTextSize(textsize);
	}

	public void setThumbCache(ThumbCache cache) {
		mCache = cache;
	}

	/**
	 * Only stores the values; the image is not redrawn until the next setChecked call.
	 */
	public void setInfo(long uid, String nickname, boolean shared) {
		this.uid = uid;
		this.nickname = nickname;
		this.shared = shared;
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// A uid of zero or below shows the safety icon in its selected or normal form, ignoring
		// cache and share state.
		if (uid <= 0) {
			if (checked) {
				setImageResource(R.drawable.report_safety_icon_selected);
			} else {
				setImageResource(R.drawable.report_safety_icon_normal);
			}
			return;
		}
		if (mCache == null) {
			setImageResource(R.drawable.thumb_icon_small);
			return;
		}
		// Uses the cached avatar for the uid, or the default small thumbnail when the cache has
		// none.
		Bitmap bitmap = mCache.get(uid);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(mResources,
					R.drawable.thumb_icon_small);
		}
		// Overlays depend on share and check state. Shared and checked keeps watch_share_checked
		// plus watch_shared. Shared and unchecked swaps both for their cancel variants. Unshared
		// and checked keeps the checked mesh without a share badge. Unshared and unchecked uses
		// the cancel mesh and no badge.
		Bitmap mesh = BitmapFactory.decodeResource(mResources,
				R.drawable.watch_share_checked);
		Bitmap share = BitmapFactory.decodeResource(mResources,
				R.drawable.watch_shared);
		if (shared && !checked) {
			mesh = BitmapFactory.decodeResource(mResources,
					R.drawable.watch_share_cancel);
			share = BitmapFactory.decodeResource(mResources,
					R.drawable.watch_shared_cancel);
		} else if (!shared && checked) {
			share = null;
		} else if (!shared && !checked) {
			share = null;
			mesh = BitmapFactory.decodeResource(mResources,
					R.drawable.watch_share_cancel);
		}

		float density = Helper.getDensity(mContext);

		Bitmap icon = ThumbHelper.toRoundMemberForShared(bitmap, mesh, share,
				nickname, paint, density, !checked);

		setImageBitmap(icon);
	}

	@Override
	public void toggle() {
		// Only flips the flag; unlike setChecked, it does not redraw the image.
		checked = !checked;
	}

}
