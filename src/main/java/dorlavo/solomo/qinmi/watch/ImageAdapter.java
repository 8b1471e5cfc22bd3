/*
 * Adapter that shows one image per remind type held in a SparseArray, in the array's ascending key
 * order, with position mapped through keyAt and valueAt. Keys above 7 load a bitmap from the
 * model's image path, and the others use the model's resource id. getItem and getItemId both
 * return the position, so callers read the model from the array themselves.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.watch.remind.WatchRemindTypeModel;

public class ImageAdapter extends BaseAdapter {
	int mGalleryItemBackground;
	private Context mContext;
	private SparseArray<WatchRemindTypeModel> mRemindTypeList;
	public ImageAdapter(Context c, SparseArray<WatchRemindTypeModel> remindTypeList) {
		mContext = c;
		mRemindTypeList=remindTypeList;
	}

	public int getCount() {
		 return mRemindTypeList.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call because convertView is not reused.
		View rowView = mInflater.inflate(R.layout.gallery_item, null);
	
		ImageView i = (ImageView) rowView.findViewById(R.id.remind_item_image);
		// keys above 7 are custom reminds loaded from a file; the rest use bundled resources
		int keyAt=mRemindTypeList.keyAt(position);
		if(keyAt>7){
			// decodeFile returns null when the file is missing or unreadable, which leaves the
			// image empty.
			Bitmap bitmap=BitmapFactory.decodeFile(mRemindTypeList.valueAt(position).getImagePath());
			i.setImageBitmap(bitmap);
		}else{
			i.setImageResource(mRemindTypeList.valueAt(position).getImageId());
		}
		i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		return rowView;

	}

	public float getScale(boolean focused, int offset) {
		/* Formula: 1 / (2 ^ |offset|) */
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}
}
