/*
 * Backs a list of ActivityItem rows, each showing a name, a date range, a running or ended label
 * and a banner image. Clicking the banner or the row opens ActivityDetailActivity with the item's
 * page path, id and type. The list passed in is held by reference, so clear and addList change the
 * caller's list as well. Banners load through the given image loader and fade in only the first
 * time each address finishes loading.
 */
package dorlavo.solomo.qinmi.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActivityListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	public Logcat mLog = new Logcat(getClass().getSimpleName());
	private Context mContext;
	private List<ActivityItem> mListActivityItems;
	private ImageLoader mBannerImageLoader;
	private DisplayImageOptions mBannerOptions;
	private ImageLoadingListener mImageLoadingListener = new ImageDisplayListener();
	
	public ActivityListAdapter(Context context, List<ActivityItem> datas, ImageLoader bannerImageLoader,
			DisplayImageOptions bannerOptions) {
		mContext = context;
		mListActivityItems = datas;
		mBannerImageLoader = bannerImageLoader;
		mBannerOptions = bannerOptions;
	}
	
	/**
	 * Does not notify the view, so call refresh afterwards to redraw.
	 */
	public void clear() {
		mListActivityItems.clear();
	}
	@Override
	public int getCount() {
		return mListActivityItems.size();
	}

	
	public void refresh( ) {
		notifyDataSetChanged();
	}
	
	public void addList(List<ActivityItem> list) {
		mListActivityItems.addAll(list);
		notifyDataSetChanged();
	}
	
	@Override
	public ActivityItem getItem(int position) {
		// Returns null for an empty list or a position at or past the end.
		return mListActivityItems==null||mListActivityItems.size()==0|| (position >= mListActivityItems.size()) ? null : mListActivityItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call instead of reusing convertView.
		View view = null;
		final ActivityItem item = getItem(position);
		if(item != null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.activity_list_item, null);
			final ImageView imgBanner = (ImageView) view.findViewById(R.id.activity_banner);
			TextView txtActivityName = (TextView) view.findViewById(R.id.activity_name);
			TextView txtDate = (TextView) view.findViewById(R.id.activity_date);
			TextView txtState = (TextView) view.findViewById(R.id.activity_state);
			txtActivityName.setText(item.getActivityName());
			// The date line reads as "start~end".
			txtDate.setText(new StringBuilder().append(item.getStartDate()).append("~").append(item.getEndDate()).toString());
			// Ended items get the "ended" label and gray text; running items get the "in progress"
			// label in the modify_nickname color.
			if(item.isOutOfDate()) {
				txtState.setText("已结束");
				txtState.setBackgroundResource(R.color.gray);
				txtActivityName.setTextColor(mContext.getResources().getColor(R.color.gray));
			}  else {
				txtState.setText("进行中");
				txtState.setBackgroundResource(R.color.modify_nickname);
				txtActivityName.setTextColor(mContext.getResources().getColor(R.color.modify_nickname));
			}
			// The banner address is prefixed with the forum base address.
			String banner_url_encode = new StringBuilder().append(Api.bbsHttp()).append(item.getBannerAddr()).toString();

			mBannerImageLoader.displayImage(banner_url_encode, imgBanner, mBannerOptions, mImageLoadingListener);
			ViewTreeObserver vto = imgBanner.getViewTreeObserver(); 
			// keep the banner at a 3:1 aspect ratio once its width is known
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
				
				@Override
				public void onGlobalLayout() {
					 imgBanner.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
					 LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) imgBanner.getLayoutParams();
					 linearParams.width = imgBanner.getMeasuredWidth();
					 // The listener removes itself first so it runs once per row; for example, a
					 // measured width of 900 gives a height of 300.
					 linearParams.height = linearParams.width / 3;
					 imgBanner.setLayoutParams(linearParams);
				}
			});
			
			imgBanner.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ActivityDetailActivity.class);
					intent.putExtra("acturl", item.getActivityAddr());
					intent.putExtra("activityid", item.getId());
					intent.putExtra("activitytype", item.getType());
					mLog.d("activityurl:"+item.getActivityAddr()+" type:"+item.getType());
					mContext.startActivity(intent);
				}
			});
		}
		
		
		return view;
	}
	
	
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked position is shifted down by one before lookup, so position 1 maps to the
		// first item.
		ActivityItem item = getItem(position-1);
		if(item != null) {
			mLog.d("onitem click "+item.getActivityAddr()+" type:"+item.getType());
			// Records an analytics event before opening the detail screen.
			MobclickAgent.onEvent(mContext, "AC0901");
			Intent intent = new Intent(mContext, ActivityDetailActivity.class);
			intent.putExtra("acturl", item.getActivityAddr());
			intent.putExtra("activityid", item.getId());
			intent.putExtra("activitytype", item.getType());
			mContext.startActivity(intent);
		}
	}

	private static class ImageDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so it is shared by every adapter and by the image loader's
		 * threads, and each address fades in only once per process.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// The first completed load of an address runs a 500 ms fade and records the
				// address; later loads of the same address show without the fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
}
