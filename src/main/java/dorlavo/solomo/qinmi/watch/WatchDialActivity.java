/*
 * Lets the user pick a watch dial from a horizontal Gallery of thumbnails, two built-in drawables
 * followed by images whose paths come from Helper.getWatchDialBitmapNames, and shows the selected
 * one large in an ImageSwitcher. onCreate reads the watch uid and current dial code from the
 * intent and fills the adapter. The selection listener and the switcher's view factory are
 * attached only in onBridgeCreated. mPicIndex is shared by the selection listener, the adapter's
 * highlight and onSaveClick, which sends the selected dial's code to the watch through
 * performSetWatchBase.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatchDialActivity extends CompatActivity {
	
	private Gallery mWatchGallery = null;
	private ImageSwitcher mImageSwitcher = null;
	/**
	 * Selected Gallery position: 0 and 1 are the built-in dials, and 2 and above map to
	 * mWatchDialImageList at position minus 2.
	 */
	private int mPicIndex = 0;
	private WatchGalleryAdapter mWatchAdapter;
	private List<String> mWatchDialImageList = null;
    private long mWatchId;
    /**
     * Dial code from the intent; nothing here changes it, so onBackPressed hands it back exactly
     * as received.
     */
    private String mWatchDial;
    
	@Override
	protected int getLayoutId() {
		return R.layout.watch_dial_set;

	}

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.watch_top_bar,null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		Intent intent = getIntent();
		mWatchId = intent.getLongExtra("uid", 0);
		mWatchDial = intent.getStringExtra("watchdial");
		mWatchGallery = (Gallery)findViewById(R.id.watch_gallery);
		mImageSwitcher = (ImageSwitcher)findViewById(R.id.watch_switcher);
		mWatchDialImageList = Helper.getWatchDialBitmapNames();
		// An absent list becomes an empty one, leaving only the two built-in dials.
		if(mWatchDialImageList == null){
			mWatchDialImageList  = new ArrayList<String>();
		}
		mWatchAdapter = new WatchGalleryAdapter(this,mWatchDialImageList);
		mWatchGallery.setAdapter(mWatchAdapter);
	}
	
	@Override
	protected void onBridgeCreated() {
		// Until onBridgeCreated runs, selecting a thumbnail changes neither mPicIndex nor the
		// switcher.
		mWatchGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adater, View view,
					int index, long id) {
				mLog.e("onItemSelected index = "+index+", id = "+id);
				// Clears the highlight from every thumbnail created so far, then marks the chosen
				// one.
				List<ImageView> list = mWatchAdapter.getList();
				for(ImageView img:list){
					img.setBackgroundResource(R.drawable.watch_dial_normal);
				}
				view.setBackgroundResource(R.drawable.watch_dial_select);
				mPicIndex = index;
				mLog.e("onItemSelected mPicIndex = "+mPicIndex);
				if(index == 0){
					mImageSwitcher.setImageResource(R.drawable.watch_dial_01);
				}else if(index == 1){
					mImageSwitcher.setImageResource(R.drawable.watch_dial_02);
				}else if(index > 1 && 
						mWatchDialImageList!=null && 
						mWatchDialImageList.size()>0){
					// Example: with three stored images the Gallery has five positions, and
					// position 4 shows stored entry 2.
					mImageSwitcher.setImageURI(Uri.parse(mWatchDialImageList.get(index-2)));
				}
				mLog.d("Gallery onItemClick index = "+index);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
		// Must be set before the first setImageResource below, since ImageSwitcher builds its two
		// child views from this factory.
		mImageSwitcher.setFactory(new  ViewSwitcher.ViewFactory(){

			@Override
			public View makeView() {
				ImageView imgView = new ImageView(WatchDialActivity.this);
				imgView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT));
				imgView.setScaleType(ImageView.ScaleType.FIT_XY);
				return imgView;
			}});
		
		mImageSwitcher.setImageResource(R.drawable.watch_dial_01);
		mImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));  
		mImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));
	}
	
	/**
	 * Serves the thumbnails. It makes one ImageView per position in cells and decodes each stored
	 * image once into bitmapCache, keyed by position, so scrolling back does not decode the file
	 * again.
	 */
	class WatchGalleryAdapter extends BaseAdapter{
		private Context context = null;
		private List<String> listPath = null;
		private List<ImageView> imageViews = new ArrayList<ImageView>();
		private SparseArray<Bitmap> bitmapCache = new SparseArray<Bitmap>();
		private SparseArray<ImageView> cells = new SparseArray<ImageView>();

		public WatchGalleryAdapter(Context con,List<String> paths){
			context = con;
			listPath = paths;
		}
		
		// two built-in dials come before the stored dial images
		@Override
		public int getCount() {
			return (listPath.size()+2);
		}
        public List<ImageView> getList(){
        	return imageViews;
        }
		@Override
		public ImageView getItem(int posi) {
			return imageViews.get(posi);
		}

		@Override
		public long getItemId(int posi) {
			return posi;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int posi, View v, ViewGroup par) {
			mLog.e("getView posi = "+posi);
			// Gallery never passes a recycled view, so each position keeps one ImageView, made on
			// first use; only new ones are appended to imageViews.
			ImageView imageView = cells.get(posi);
			boolean isNew = imageView == null;
			if(isNew){
				imageView = new ImageView(context);
				cells.put(posi, imageView);
			}
			if(posi == 0){
				imageView.setImageResource(R.drawable.watch_dial_01);
			}else if(posi == 1){
				imageView.setImageResource(R.drawable.watch_dial_02);
			}
			else if(listPath!=null&&listPath.size()>0){
				BitmapFactory.Options opt=new BitmapFactory.Options(); 
	            // Decodes at a quarter of width and height: a 480 by 480 file becomes 120 by 120,
	            // the cell width set below.
	            opt.inSampleSize = 4;
				Bitmap bm = bitmapCache.get(posi);
				// A failed decode stores null, so that position tries the file again next time.
				if(bm == null){
					bm = BitmapFactory.decodeFile(listPath.get(posi-2), opt);
					bitmapCache.put(posi, bm);
				}
				imageView.setImageBitmap(bm);
			}
			// Reapplied on every call, so a reused cell also shows the current selection
			// highlight.
			imageView.setLayoutParams(new Gallery.LayoutParams(120,Gallery.LayoutParams.FILL_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setBackgroundResource(R.drawable.watch_dial_normal);
			if(mPicIndex == posi){
				imageView.setBackgroundResource(R.drawable.watch_dial_select);
			}
			if(isNew){
				imageViews.add(imageView);
			}
			return imageView;
		}
		
	}
	
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("watchdial", mWatchDial);
		this.setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	/**
	 * Each override only delegates to the superclass, so bridge replies, including the one to a
	 * dial save, get no handling of their own here.
	 */
	private class WatchSetCallback extends IBridgeActivity.IbridgeCallbackImpl {

		@Override
		public void popupCommonMsgDialog(String msg) throws RemoteException {
			super.popupCommonMsgDialog(msg);
		}

		@Override
		public void onRecvChatMessagesLoad(int result, boolean more, long uid,
				List<ChatMessage> msgs) throws RemoteException {
			super.onRecvChatMessagesLoad(result, more, uid, msgs);
		}

		@Override
		public void onMsgNeedHandle(Imsg msg) throws RemoteException {
			super.onMsgNeedHandle(msg);
		}
		@Override
		public void onWatchParamSet(int type, int result)
				throws RemoteException {
			super.onWatchParamSet(type, result);
		} 

	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new WatchSetCallback();
	}

    public void onSaveClick(View view){
    	MobclickAgent.onEvent(getApplicationContext(), "AW02");
    	showWaitingDialog(true, R.string.msg_later);
    	// Sends parameter type 3 with the selected dial's code: the two built-in dials carry the
    	// codes WatchDialNewActivity gives the same images, and a stored dial image is named by its
    	// code.
    	String dial = mPicIndex == 0 ? "020001" : mPicIndex == 1 ? "020002"
    			: new File(mWatchDialImageList.get(mPicIndex - 2)).getName().split("\\.")[0];
    	// Example: a stored image named 030101.png is split at its dots, leaving 030101 as the
    	// code sent.
    	performSetWatchBase(mWatchId, 3, dial);
    }

}
