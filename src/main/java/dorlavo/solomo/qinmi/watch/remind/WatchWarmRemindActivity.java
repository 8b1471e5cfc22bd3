/*
 * Shows the remind types returned by Helper.getDefaultWarmReminds as images in a circular layout
 * and sends the chosen one to a watch. initData builds the list and starts a background fetch,
 * then onCreate adds one image per entry in list order, so a list index and a child index of the
 * layout name the same item. Selecting an item enlarges it and stores its index in selected.
 * Tapping an item or the send image opens a confirmation dialog that sends the selected type for
 * wid. Replies arrive through WarmRemindCallback, which hides the waiting dialog and shows a
 * toast.
 */
package dorlavo.solomo.qinmi.watch.remind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import dorlavo.im.Donsonim;
import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.watch.CircleImageView;
import dorlavo.solomo.qinmi.watch.CircleLayout;
import dorlavo.solomo.qinmi.watch.GetWatchRemindRunnable;

import java.util.List;

public class WatchWarmRemindActivity extends CompatActivity {

    private CircleLayout    mCircleLayout;
    /**
     * Its order matches the layout's children, so selected indexes both.
     */
    private List<WatchRemindTypeModel>    mWarmRemindList;
    /** 当前选择的 */
    private int selected = 0;
    
    private GridView mRemindGridView;
    private ImageView mSendView;
    /**
     * Watch id sent with each remind, read from the "uid" extra and set to 10001 when the extra is
     * missing.
     */
    private long wid;
    private TextView mRemindTextView;

    @Override
    protected int getLayoutId() {
        return  R.layout.hardware_warm_remind;
    }

    @Override
    protected IBridgeCallback getBridgeCallback() {
        return new WarmRemindCallback();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the service whose replies go to the callback returned by getBridgeCallback.
        bindService();
        
        wid = getIntent().getLongExtra("uid", 10001L);
        initData();
        mCircleLayout = (CircleLayout) findViewById(R.id.main_circle_layout);
        mSendView = (ImageView) findViewById(R.id.warm_remind_send);
        mRemindTextView = (TextView) findViewById(R.id.watch_warm_remind_text);
                
        for(int i = 0; i < mWarmRemindList.size(); i++){
            WatchRemindTypeModel typeModel = mWarmRemindList.get(i);
            
            CircleImageView imageView = (CircleImageView) getLayoutInflater().inflate(R.layout.watch_warm_remind_image_item, null);
            // An image id of 0 means the type has no bundled resource, so its picture is decoded
            // from the stored file path instead.
            if(typeModel.getImageId() == 0) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(typeModel.getImagePath()));
            } else {
                imageView.setImageResource(typeModel.getImageId());
            }
            mCircleLayout.addView(imageView);
        }        
                
        // Selection only animates and records the index; nothing is sent until the dialog is
        // confirmed.
        mCircleLayout.setOnItemSelectedListener(new CircleLayout.OnItemSelectedListener() {
            
            @Override
            public void onItemSelected(View view, int pos, long id, String name) {
                startAnim(view, pos);                
            }
        });        
        
        mCircleLayout.setOnItemClickListener(new CircleLayout.OnItemClickListener() {
            
            @Override
            public void onItemClick(View view, int pos, long id, String name) {
                showDialog();
            }
        });
        
        // Scrolling hides the send image and description; they reappear when the next selection's
        // scale animation ends.
        mCircleLayout.setOnScrollListener(new CircleLayout.OnScrollListener() {
            
            @Override
            public void onScroll() {
                mSendView.setVisibility(View.GONE);
                mRemindTextView.setVisibility(View.GONE);
            }
        });
        
        mSendView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showDialog();                
            }
        });       
    }
    
    /**
     * The index is read when the dialog opens and again on OK, so the type sent is the last one
     * selected before OK is pressed.
     */
    private void showDialog() {
        mSendView.setVisibility(View.VISIBLE);
        mRemindTextView.setVisibility(View.VISIBLE);
        new AlertDialog.Builder(this)
        .setTitle(R.string.dialog_title_common)
        .setMessage(getString(R.string.msg_send_warm_remind, mWarmRemindList.get(selected).getDescription()))
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The waiting dialog stays up until a callback calls hideWaitingDialog.
                showWaitingDialog(true, R.string.msg_sending);
                WatchRemindTypeModel typeModel = mWarmRemindList.get(selected);
                performSetWatchWarmTips(wid, typeModel.getTypeId(), typeModel.getDescription(), typeModel.getNumString());
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .show();
    }
    
    /**
     * The scale drops by 12% of 2.1 for each entry beyond five: 5 entries give 2.1, and 7 entries
     * give a coefficient of 0.24 and a scale of 2.1 × 0.76 = 1.596. Fewer than five entries give a
     * scale above 2.1.
     */
    private float getScale() {
        float coefficient = (mWarmRemindList.size() - 5) * 0.12f;
        return 2.1f * (1.0f - coefficient);
    }
    
    private void startAnim(View view, int pos) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, getScale(), 1.0f, getScale(), Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        // fillAfter keeps the item enlarged after the animation instead of letting it snap back.
        scaleAnimation.setFillAfter(true);
        
        // Set before the animation runs, so a dialog opened mid-animation already uses the new
        // item.
        selected = pos;
        
        WatchRemindTypeModel typeModel = mWarmRemindList.get(pos);
        mRemindTextView.setText(typeModel.getDescription());
        
        view.startAnimation(scaleAnimation);   
        
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // The views come back only once the scale finishes, which undoes the hiding done
                // on scroll.
                mSendView.setVisibility(View.VISIBLE);
                mRemindTextView.setVisibility(View.VISIBLE);
            }
        });
    } 
    
    private void initData() {
        mWarmRemindList = Helper.getDefaultWarmReminds(this); 
        List<WatchRemindTypeModel> downloadReminds = Helper.getDownloadReminds(this, 1);
        
        // Start id for the background fetch is the count of default types, or the type id of the
        // last downloaded remind when any exist. For example, six defaults and no downloads give
        // 6.
        int startTypeId = mWarmRemindList.size();
        
        if(downloadReminds.size() > 0) {
            WatchRemindTypeModel type = downloadReminds.get(downloadReminds.size() - 1);
            startTypeId = type.getTypeId();
        }
        
        // 启动异步线程
        new Thread(new GetWatchRemindRunnable(1, startTypeId)).start();
               
    }
    
    /**
     * Handles service replies. Dialog and invite handling is posted to the UI thread with
     * runOnUiThread, while toasts go through asyncShowToast.
     */
    private class WarmRemindCallback extends IBridgeActivity.IbridgeCallbackImpl {
        @Override
        public void rsp(int reqCmd, int resCode) throws RemoteException {
            hideWaitingDialog();
            // Only 200 counts as success; any other code is shown in the failure toast.
            if(resCode == 200) {
                asyncShowToast(R.string.msg_send_successfully);
            } else {
                asyncShowToast("发送失败："+resCode) ;
            }
        }
        
        @Override
        public void onWatchParamSet(int tType, int resCode)
                throws RemoteException {
            super.onWatchParamSet(tType, resCode);
            hideWaitingDialog();
            // The waiting dialog is hidden for every parameter reply, but a toast appears only for
            // the warm-tip command.
            if(tType == Donsonim.Cmd.CMD_SetWatchWarmTips.getNumber()){
                mLog.d("onWatchParamSet set warm tip:" + resCode);
                if(resCode == 200) {
                    asyncShowToast(R.string.chat_voice_send_success);
                } else {
                    asyncShowToast(R.string.chat_voice_send_failed);
                }
            }
        }

        @Override
        public void popupCommonMsgDialog(final String msg)
                throws RemoteException {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCommonMsgDialog(msg);
                }
            });
        }

        @Override
        public void onRecvChatMessagesLoad(int cnt, boolean isLoading, long lmid, List<ChatMessage> msgs) throws RemoteException {
            // A notification is shown only while the screen is not paused, and only for a load
            // with cnt 200 and at least one message.
            if(!mIsPause){
                // 屏幕处于活动状态
                if(cnt != 200 || msgs == null || msgs.size() == 0) {
                    return;
                }
                showChatNotification(lmid, msgs, true);
            }
        }

        @Override
        public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int type = msg.type();
                    switch (type){
                        // Types 1 and 9 both go to handleInvited; other types are ignored.
                        case 1:
                        case 9:
                            handleInvited(msg);
                        break;
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Every start re-runs the scale on the selected child after 300 ms, starting with index 0.
        // The chosen item is enlarged again and the send views reappear when the animation ends.
        mBridgeHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnim(mCircleLayout.getChildAt(selected), selected);
            };
        }, 300);
    }
}
