/*
 * Backs the share list: each row shows a member's thumbnail, nickname and a checkbox that writes
 * straight into that UidNickname's shared flag. getShareList reads those flags back as uid
 * strings. Thumbnails are loaded by uid through Helper and kept in a byte-bounded LruCache.
 * mUserUids records every uid requested, so clearThumbCache can evict exactly those entries.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.UidNickname;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.utils.ThumbHelper;

import java.util.ArrayList;
import java.util.List;

public class WatchSetShareAdapter extends BaseAdapter{
    public Logcat mLog = new Logcat(getClass().getSimpleName()); 
    private Context mContext;
    /**
     * sizeOf counts each entry by its bitmap's bytes, so the cache holds up to 2 MB.
     */
    private LruCache<Long, Bitmap> mThumbCache = new LruCache<Long, Bitmap>(2 * 1024 * 1024) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            // A 100x100 ARGB_8888 bitmap counts 400 row bytes times 100 rows, which is 40,000
            // bytes. So about 52 such thumbnails fit before the least recently used entry is
            // evicted.
            return value.getRowBytes() * value.getHeight();
        }
    };
    private List<UidNickname> mListUsers;
    
    /**
     * Guarded by synchronizing on itself in both chatThumbInit and clearThumbCache.
     */
    private ArrayList<Long> mUserUids = new ArrayList<Long>();

    public WatchSetShareAdapter(Context context, List<UidNickname> list) {
        mContext = context;       
        mListUsers = list;
    }
    
    @Override
    public int getCount() {
        return mListUsers.size();
    }

    public void clearThumbCache() {
        // Removes only the cached uids this adapter recorded, then forgets them.
        synchronized (mUserUids) {
            int count = mUserUids.size();
            for (int i = 0; i < count; ++i) {
                try {
                    long uid = mUserUids.get(i);
                    mThumbCache.remove(uid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mUserUids.clear();
        }
    }
    
    public void refresh(){
        this.notifyDataSetChanged();
    }
    
    /**
     * Returns the uids of checked members as decimal strings in list order, or an empty list when
     * none are checked.
     */
    public List<String> getShareList(){
        List<String> rets = new ArrayList<String>();
        for (UidNickname user : mListUsers) {
            mLog.e("getShareList name = " + user.getNickname() + " share = " + user.isShared());
            if (user.isShared()){
                rets.add(String.valueOf(user.getUid()));
            }
        }
        return rets;
    }

    @Override
    public UidNickname getItem(int posi) {
        return mListUsers.get(posi);
    }

    @Override
    public long getItemId(int posi) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return posi;
    }
    
    private void chatThumbInit(long uid, ImageView thumb) {
        Resources res = mContext.getResources();
        if (res != null) {
            synchronized (mUserUids) {
                // The contains check keeps each uid listed once; the search is linear in the
                // number of uids seen.
                if (!mUserUids.contains(uid))
                    mUserUids.add(uid);
            }

            Bitmap srcThumb = mThumbCache.get(uid);
            if (srcThumb == null) {
                srcThumb = Helper.readUserThumb(uid);
                // With no stored thumbnail the default drawable is decoded. It is not cached, so
                // each bind decodes it again.
                if (srcThumb == null) {
                    res = mContext.getResources();
                    if (res == null) {
                        return;
                    }
                    srcThumb = BitmapFactory.decodeResource(res, R.drawable.thumb_icon_small);
                } else {
                    mThumbCache.put(uid, srcThumb);
                }
            }
            
            // Rounding runs on every bind, even for cached bitmaps.
            Bitmap thumbicon = ThumbHelper.getXiaomiRoundThumb(mContext, srcThumb);
            thumb.setImageBitmap(thumbicon);
        }
    }
    
    @Override
    public View getView(final int posi, View convertView, ViewGroup group) {
        final UidNickname user = getItem(posi);
        mLog.e("getView posi = " + posi + " name = " + user.getNickname());
        // A fresh row is inflated each time and convertView is ignored. A listener from a recycled
        // row therefore can never write into another user's flag.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.watch_set_share_item, null);
        
        ImageView imgThumb = (ImageView) convertView.findViewById(R.id.user_thumb);
        TextView txtName = (TextView) convertView.findViewById(R.id.user_name);
        CheckBox cbxShare = (CheckBox) convertView.findViewById(R.id.user_share);
        
        txtName.setText(user.getNickname());
        // The checked state is set before the listener is attached, so showing a row does not log
        // an event or change the model.
        cbxShare.setChecked(user.isShared());
        
        chatThumbInit(user.getUid(), imgThumb);
        
        cbxShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton cbx, boolean isCheck) {
                MobclickAgent.onEvent(mContext, "AW01010101");
                
                cbx.setChecked(isCheck);
                // The choice lives in the model, so it survives rows being rebuilt and is what
                // getShareList sees.
                user.setShared(isCheck);
            }
        });
        return convertView;
    }

}
