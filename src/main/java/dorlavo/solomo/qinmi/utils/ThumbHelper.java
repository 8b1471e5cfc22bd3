package dorlavo.solomo.qinmi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * 头像合成: round avatars on frames ("mesh"), with status marks ("bar"), counters and nicknames.
 * A null avatar leaves the frame empty; a null mark is not drawn.
 */
public final class ThumbHelper {

	private ThumbHelper() {}

	/**
	 * src cropped to its centre square and scaled into a circle of the given diameter.
	 */
	private static Bitmap circle(Bitmap src, int diameter, boolean gray) {
		Bitmap out = Bitmap.createBitmap(Math.max(diameter, 1), Math.max(diameter, 1), Bitmap.Config.ARGB_8888);
		if (src == null) {
			return out;
		}
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		if (gray) {
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);
			paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		}
		int side = Math.min(src.getWidth(), src.getHeight());
		int left = (src.getWidth() - side) / 2;
		int top = (src.getHeight() - side) / 2;
		canvas.drawBitmap(src, new Rect(left, top, left + side, top + side), new Rect(0, 0, diameter, diameter), paint);
		return out;
	}

	/**
	 * The frame with the avatar in a circle padding pixels inside its width.
	 */
	private static Bitmap framed(Bitmap src, Bitmap mesh, int padding, boolean gray) {
		if (mesh == null) { // the screen that decodes the frames has closed
			return circle(src, src == null ? 1 : Math.min(src.getWidth(), src.getHeight()), gray);
		}
		Bitmap out = Bitmap.createBitmap(mesh.getWidth(), mesh.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(mesh, 0, 0, null);
		canvas.drawBitmap(circle(src, mesh.getWidth() - 2 * padding, gray), padding, padding, null);
		return out;
	}

	/**
	 * pic with text centred under it.
	 */
	private static Bitmap labelled(Bitmap pic, String text, Paint paint) {
		if (text == null || text.length() == 0) {
			return pic;
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);
		int width = Math.max(pic.getWidth(), (int) Math.ceil(paint.measureText(text)));
		Bitmap out = Bitmap.createBitmap(width, pic.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(pic, (width - pic.getWidth()) / 2f, 0, null);
		canvas.drawText(text, (width - paint.measureText(text)) / 2f, pic.getHeight() - metrics.ascent, paint);
		return out;
	}

	private static void drawAt(Canvas canvas, Bitmap mark, float x, float y) {
		if (mark != null) {
			canvas.drawBitmap(mark, x, y, null);
		}
	}

	// the avatar as a plain circle
	public static Bitmap getXiaomiRoundThumb(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return circle(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()), false);
	}

	/**
	 * The folded member list: three overlapping avatars followed by the edit icon.
	 */
	public static Bitmap getUserListThumb(Context context, Bitmap edit, Bitmap thumb1, Bitmap thumb2,
			Bitmap thumb3, float density) {
		int diameter = (int) (36 * density);
		int step = diameter * 2 / 3;
		int editWidth = edit == null ? 0 : edit.getWidth();
		int height = Math.max(diameter, edit == null ? 0 : edit.getHeight());
		Bitmap out = Bitmap.createBitmap(2 * step + diameter + editWidth, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Bitmap[] thumbs = { thumb3, thumb2, thumb1 };
		for (int i = 0; i < thumbs.length; i++) {
			if (thumbs[i] != null) {
				canvas.drawBitmap(circle(thumbs[i], diameter, false), (2 - i) * step, (height - diameter) / 2f, null);
			}
		}
		drawAt(canvas, edit, 2 * step + diameter, (height - (edit == null ? 0 : edit.getHeight())) / 2f);
		return out;
	}

	/**
	 * text centred on a copy of bitmap.
	 */
	public static Bitmap projText2Bitmap(Bitmap bitmap, String text, int textSize) {
		Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFFFFFF);
		paint.setTextSize(textSize);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		canvas.drawText(text, (out.getWidth() - paint.measureText(text)) / 2f,
				(out.getHeight() - metrics.ascent - metrics.descent) / 2f, paint);
		return out;
	}

	public static Bitmap toChatThumbBitmap(Bitmap bitmap) {
		return circle(bitmap, Math.min(bitmap.getWidth(), bitmap.getHeight()), false);
	}

	/**
	 * A round avatar of the given diameter with edit, if any, at its lower right.
	 */
	public static Bitmap toRegularRoundThumbEdit(Bitmap bitmap, Bitmap edit, int size) {
		Bitmap out = circle(bitmap, size, false);
		if (edit != null) {
			Canvas canvas = new Canvas(out);
			canvas.drawBitmap(edit, size - edit.getWidth(), size - edit.getHeight(), null);
		}
		return out;
	}

	public static Bitmap toRoundIcon(Bitmap icon, Bitmap mesh, String nickname, Paint paint, int padding) {
		return labelled(framed(icon, mesh, padding, false), nickname, paint);
	}

	// not checked: the avatar in gray
	public static Bitmap toRoundGrayIcon(Bitmap icon, Bitmap mesh, String nickname, Paint paint, int padding) {
		return labelled(framed(icon, mesh, padding, true), nickname, paint);
	}

	/**
	 * A map marker: the nickname above the frame holding the avatar.
	 */
	public static Bitmap toRoundMark(Bitmap bitmap, Bitmap mesh, String nickname, Paint paint, int padding,
			float density) {
		Bitmap pic = framed(bitmap, mesh, padding, false);
		Paint.FontMetrics metrics = paint.getFontMetrics();
		int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent + 2 * density);
		int width = Math.max(pic.getWidth(), (int) Math.ceil(paint.measureText(nickname)));
		Bitmap out = Bitmap.createBitmap(width, pic.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawText(nickname, (width - paint.measureText(nickname)) / 2f, -metrics.ascent, paint);
		canvas.drawBitmap(pic, (width - pic.getWidth()) / 2f, textHeight, null);
		return out;
	}

	public static Bitmap toRoundTrackMark(Bitmap bitmap, Bitmap mesh, String nickname, Paint paint, int padding) {
		return toRoundMark(bitmap, mesh, nickname, paint, padding, 1);
	}

	/**
	 * A member of the list: the framed avatar, its mark at the lower right (upper right while
	 * editing), and the nickname under it.
	 */
	public static Bitmap toRoundMember(Bitmap bitmap, Bitmap mesh, Bitmap bar, String nickname, Paint paint,
			float density, boolean isEdit) {
		Bitmap pic = framed(bitmap, mesh, (int) (2 * density), false);
		if (bar != null) {
			Canvas canvas = new Canvas(pic);
			canvas.drawBitmap(bar, pic.getWidth() - bar.getWidth(), isEdit ? 0 : pic.getHeight() - bar.getHeight(), null);
		}
		return labelled(pic, nickname, paint);
	}

	/**
	 * A member with unread chat messages: the count on countBg at the upper right.
	 */
	public static Bitmap toRoundMemberForChat(Bitmap bitmap, Bitmap mesh, Bitmap bar, Bitmap countBg, String nickname,
			int count, Paint paint, float density, int countTextSize) {
		Bitmap pic = framed(bitmap, mesh, (int) (2 * density), false);
		Canvas canvas = new Canvas(pic);
		drawAt(canvas, bar, pic.getWidth() - (bar == null ? 0 : bar.getWidth()),
				pic.getHeight() - (bar == null ? 0 : bar.getHeight()));
		if (countBg != null) {
			float left = pic.getWidth() - countBg.getWidth();
			canvas.drawBitmap(countBg, left, 0, null);
			Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			countPaint.setColor(0xFFFFFFFF);
			countPaint.setTextSize(countTextSize);
			String text = count > 99 ? "99+" : String.valueOf(count);
			Paint.FontMetrics metrics = countPaint.getFontMetrics();
			canvas.drawText(text, left + (countBg.getWidth() - countPaint.measureText(text)) / 2f,
					(countBg.getHeight() - metrics.ascent - metrics.descent) / 2f, countPaint);
		}
		return labelled(pic, nickname, paint);
	}

	/**
	 * A member in the watch sharing list: gray when not chosen, share mark at the lower right.
	 */
	public static Bitmap toRoundMemberForShared(Bitmap bitmap, Bitmap mesh, Bitmap share, String nickname,
			Paint paint, float density, boolean gray) {
		Bitmap pic = framed(bitmap, mesh, (int) (2 * density), gray);
		if (share != null) {
			new Canvas(pic).drawBitmap(share, pic.getWidth() - share.getWidth(), pic.getHeight() - share.getHeight(), null);
		}
		return labelled(pic, nickname, paint);
	}

	/**
	 * The large avatar: a circle filling bg, with edit at the lower right.
	 */
	public static Bitmap toRoundThumbEdit(Bitmap bitmap, Bitmap bg, Bitmap edit) {
		Bitmap out = bg.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(out);
		int diameter = Math.min(out.getWidth(), out.getHeight());
		canvas.drawBitmap(circle(bitmap, diameter, false), (out.getWidth() - diameter) / 2f,
				(out.getHeight() - diameter) / 2f, null);
		drawAt(canvas, edit, out.getWidth() - (edit == null ? 0 : edit.getWidth()),
				out.getHeight() - (edit == null ? 0 : edit.getHeight()));
		return out;
	}

	public static Bitmap toRoundThumbModify(float density, Bitmap src, Bitmap mesh) {
		return framed(src, mesh, (int) (4 * density), false);
	}

	/**
	 * The invitation picture: avatar in the middle of the background, logo at the bottom.
	 */
	public static Bitmap toShareBitmap(Bitmap bg, Bitmap avatar, Bitmap logo) {
		Bitmap out = bg.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(out);
		int diameter = Math.min(out.getWidth(), out.getHeight()) / 3;
		if (avatar != null) {
			canvas.drawBitmap(circle(avatar, diameter, false), (out.getWidth() - diameter) / 2f,
					(out.getHeight() - diameter) / 2f, null);
		}
		if (logo != null) {
			canvas.drawBitmap(logo, (out.getWidth() - logo.getWidth()) / 2f, out.getHeight() - logo.getHeight(), null);
		}
		return out;
	}
}
