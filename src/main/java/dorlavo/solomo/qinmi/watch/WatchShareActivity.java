/*
 * Lets the user pick which members (excluding watches) may share a given watch, shown as a grid of
 * checkable avatars. onCreate builds the adapter and reads the watch uid from the intent. Once the
 * service bridge is up, onBridgeCreated requests the current share list and fills the grid with
 * every member unchecked; onWatchShareListLoad later rebuilds it with shared members first and
 * checked. Selection lives in mCheckArray, keyed by adapter position, and in mCheckedCount, which
 * the adapter's click handler keeps in step. onWatchShareClick turns the checked positions into
 * uid strings and sends them, and a watch parameter set result then closes the screen.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.UidNickname;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.security.ThumbCache;
import dorlavo.solomo.qinmi.service.IBridgeCallback;

import java.util.List;

public class WatchShareActivity extends CompatActivity
{
    private GridView mWatchGridView;
    private UserAdapter mWatchShareAdapter;
    /**
     * Checked state per grid position. It must use the same positions as the adapter, which
     * initData ensures by writing entries in the same order it adds items.
     */
    private SparseBooleanArray mCheckArray;

    //手表uid
    private long mWatchUid;
    //选中个数
    private int mCheckedCount = 0;


    @Override
    protected void onBridgeCreated()
    {
        showWaitingDialog(true, R.string.msg_later);
        //读取分享列表
        performGetWatchParam(mWatchUid, 3);
        //获取成员列表
        initData(null);
    }

    /**
     * Rebuilds the adapter from getMembersNoWatch: uids found in uidlist (compared as strings)
     * come first and checked, then the rest unchecked. Example: members A, B, C with uidlist
     * holding only C's uid give the order C, A, B, the check array {0: true, 1: false, 2: false}
     * and mCheckedCount 1. A null or empty uidlist leaves every member unchecked in its original
     * order.
     */
    private void initData(List<String> uidlist)
    {
        UserAdapter adapter = mWatchShareAdapter;
        adapter.clear();
        // Reset so the count matches only the entries marked true below.
        mCheckedCount = 0;
        int index = 0;
        List<UidNickname> list = getMembersNoWatch();

        //分享列表中存在
        if(uidlist != null && uidlist.size() != 0)
        {
            for(UidNickname uidnickname : list)
            {
                if(uidlist.contains(String.valueOf(uidnickname.getUid())))
                {
                    mCheckedCount++;
                    uidnickname.setShared(true);
                    mCheckArray.put(index++, true);
                    adapter.add(uidnickname);
                }
            }
            // The second pass appends unshared members after all shared ones, so checked entries
            // take the lowest positions.
            for(UidNickname uidnickname : list)
            {
                if(!uidlist.contains(String.valueOf(uidnickname.getUid())))
                {
                    uidnickname.setShared(false);
                    mCheckArray.put(index++, false);
                    adapter.add(uidnickname);
                }
            }
        }
        //分享列表为空
        else
        {
            for(UidNickname uidnickname : list)
            {
                uidnickname.setShared(false);
                mCheckArray.put(index++, false);
                adapter.add(uidnickname);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.watch_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bindService();

        mWatchShareAdapter = new UserAdapter(this.getApplicationContext());
        mWatchGridView = (GridView) findViewById(R.id.grid_view);
        mWatchGridView.setAdapter(mWatchShareAdapter);

        mCheckArray = new SparseBooleanArray(0);

        mCheckedCount = 0;
        //监听事件
        mWatchGridView.setOnItemClickListener(mWatchShareAdapter);
        //手表id
        mWatchUid = getIntent().getLongExtra("uid", 0);
    }

    @Override
    public void onPause()
    {
        mLog.v("onPause");
        super.onPause();
    }

    @Override
    protected IBridgeCallback getBridgeCallback()
    {
        return new IBridgeActivity.IbridgeCallbackImpl()
        {
            @Override
            public void popupCommonMsgDialog(String body)
                    throws RemoteException
            {
                super.popupCommonMsgDialog(body);
            }

            @Override
            public void onRecvChatMessagesLoad(int isloaded, boolean hasExist,
                                               long talkId, List<ChatMessage> msglist)
                    throws RemoteException
            {
                super.onRecvChatMessagesLoad(isloaded, hasExist, talkId, msglist);
            }

            @Override
            public void onMsgNeedHandle(Imsg msg)
                    throws RemoteException
            {
                super.onMsgNeedHandle(msg);
            }

            @Override
            public void onWatchParamSet(int paramid, int retCode) throws RemoteException
            {
                super.onWatchParamSet(paramid, retCode);
                // Closes the screen after any watch parameter set result, whatever retCode
                // reports.
                finish();
            }

            @Override
            public void onWatchShareListLoad(final int retCode, final List<String> userlist)
                    throws RemoteException
            {
                // The waiting dialog from onBridgeCreated is hidden on both success and failure.
                hideWaitingDialog();
                if(retCode == 200)
                {
                    // The rebuild goes through runOnUiThread because it touches the adapter, which
                    // Android requires on the main thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            initData(userlist);
                        }
                    });
                }
                else
                {
                    // Any code other than 200 keeps the grid as initData(null) left it, with
                    // everyone unchecked.
                    asyncShowToast(R.string.watch_get_fail);
                }
            }
        };
    }

    /**
     * Collects the uids at checked positions into an array sized by mCheckedCount. Example: three
     * entries with positions 0 and 2 checked give a count of 2 and a two-element array holding
     * those entries' uids. With nothing checked, null is sent instead of an empty array.
     */
    public void onWatchShareClick(View view)
    {
            MobclickAgent.onEvent(getApplicationContext(), "AW03040702");
            UserAdapter adapter = mWatchShareAdapter;
            //选中个数
            int size = mCheckedCount;
            mLog.e("onWatchShareClick mCheckedCount = " + mCheckedCount + " mCheckArray.size() = " + mCheckArray.size());
            if(mCheckedCount > 0)
            {
                // The array length relies on mCheckedCount equalling the number of true entries in
                // mCheckArray.
                String[] uids = new String[size];
                int uidindex = 0;
                long uid;
                for(int i = 0; i < mCheckArray.size(); i++)
                {
                    if(mCheckArray.get(i))
                    {
                        uid = adapter.getItem(i).getUid();
                        mLog.e("onWatchShareClick uid = " + uid);
                        uids[uidindex++] = String.valueOf(uid);
                        mLog.e("onWatchShareClick uids[" + uidindex + "] = " + String.valueOf(uid));
                    }
                }
                mLog.e("onWatchShareClick uids size = " + uids.length);
                showWaitingDialog(true, R.string.msg_later);
                performSetWatchShareList(mWatchUid, uids);
            }
            else
            {
                mLog.e("onWatchShareClick uids = null");
                showWaitingDialog(true, R.string.msg_later);
                performSetWatchShareList(mWatchUid, null);
            }
    }

    class UserAdapter extends ArrayAdapter<UidNickname> implements AdapterView.OnItemClickListener
    {
        ThumbCache cache = new ThumbCache();

        UserAdapter(Context context)
        {
            super(context, 0);
        }

        @Override
        public int getCount()
        {
            return super.getCount();
        }

        @Override
        public UidNickname getItem(int position)
        {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder viewhodler;
            // Only a recycled WatchCheckImageView is reused; anything else gets a freshly inflated
            // view.
            if(convertView != null && convertView instanceof WatchCheckImageView)
            {
                viewhodler = (ViewHolder) convertView.getTag();
            }
            else
            {
                // 利用ViewHolder模式
                viewhodler = new ViewHolder();

                // The layout's root must be a WatchCheckImageView, since it is cast directly.
                convertView = getLayoutInflater().inflate(R.layout.watch_share_check, null);
                WatchCheckImageView targetImageView = (WatchCheckImageView) convertView;
                // All cells share the adapter's single ThumbCache.
                targetImageView.setThumbCache(cache);
                viewhodler.imageView = targetImageView;

                convertView.setTag(viewhodler);
            }

            //初始化
            UidNickname uidNickname = getItem(position);
            if(uidNickname != null)
            {
                viewhodler.imageView.setInfo(uidNickname.getUid(), uidNickname.getNickname(), uidNickname.isShared());
            }
            else
            {
                // Empty placeholder for a missing item.
                viewhodler.imageView.setInfo(-1L, "", false);
            }
            // The checked state comes from mCheckArray, not from isShared, so user toggles show
            // without changing the item.
            viewhodler.imageView.setChecked(mCheckArray.get(position));

            return viewhodler.imageView;
        }

        class ViewHolder
        {
            WatchCheckImageView imageView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // SparseBooleanArray returns false for an absent key, so the first tap on an unset
            // position checks it.
            boolean checked = !mCheckArray.get(position);
            mCheckArray.put(position, checked);
            if(checked)
            {
                mCheckedCount++;
            }
            else
            {
                mCheckedCount--;
            }
            mLog.e("onItemClick position = " + position + " checked = " + checked + " mCheckedCount = " + mCheckedCount);

            // Redraws so getView picks up the new checked state.
            notifyDataSetChanged();
        }
    }

}
