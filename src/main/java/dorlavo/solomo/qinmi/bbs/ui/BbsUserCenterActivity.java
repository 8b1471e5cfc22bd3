/*
 * Shows a forum user's profile screen: a rounded avatar over a randomly chosen background, an
 * editable nickname, a gender toggle, and a two-page pager of the user's activities and posts kept
 * in step with a segmented control. Name and gender edits are sent as a ModifyUserInfoCallback run
 * by HttpNetwork. An avatar picked from the albums or the camera is cropped and then uploaded
 * through UploadThumbCallback. Both report back through MyHandler, which writes the staged values
 * in mPreEditable and mPreGender to the account only on the success message, so those fields must
 * be set before each request. onCreate needs an account on the application before initView runs,
 * otherwise the activity finishes at once.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.adapter.MyFragmentPagerAdapter;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.database.BbsAccountHelper;
import dorlavo.solomo.qinmi.bbs.network.ModifyUserInfoCallback;
import dorlavo.solomo.qinmi.bbs.network.UploadThumbCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;
import dorlavo.solomo.qinmi.view.SegmentedRadioGroup;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class BbsUserCenterActivity extends BbsBaseActivity implements ViewPager.OnPageChangeListener,
        View.OnClickListener {
    /**
     * Avatar radius in dp; setThumb multiplies it by the screen density, e.g. 60 at density 2.0
     * gives a 120-pixel radius.
     */
    private static final int THUMB_RADIUS = 60; // dp
    private ImageView mBackView;
    private ImageView mThumbView;
    private ImageView mbackgroundView;
    private EditText mNameEditText;
    private ImageView mNameEditStateView;
    private ViewPager viewPager;
    private List<Fragment> fragmentList;
    private AbstractPostFragment myActivitiesFragment;
    private AbstractPostFragment myPostFragment;
    /**
     * Tracks what the toggle currently shows and flips at the end of each toggle animation, while
     * isDefaultMale keeps the gender the icon was laid out for and picks the animation's
     * direction.
     */
    private boolean isMale = true;
    private ImageView mGenderChangeView;
    private boolean isDefaultMale = true;

    private final String TAG = getClass().getSimpleName();
    
    /**
     * True while the nickname is in edit mode; the state icon's click submits when true and opens
     * the keyboard when false. Only a success message resets it to false.
     */
    private boolean isInEdit = false;
    
    private RelativeLayout mGenderLayout;
    private SegmentedRadioGroup postGroup;

    /**
     * Nickname staged for saving; copied right before each modify request and written to the
     * account by MyHandler on success.
     */
    private Editable mPreEditable;

    /**
     * Gender staged for saving, paired with mPreEditable in the same success step.
     */
    private UserBean.Gender mPreGender;

    /**
     * Set when a child screen returns the refresh code, so onBackPressed passes that code on to
     * the caller.
     */
    private boolean dataChanged = false;

    /**
     * initView picks one of these at random as the header background each time the screen is
     * created.
     */
    private int[] mBackImages = new int[] { R.drawable.bbs_ucenter_bg, R.drawable.bbs_ucenter_bg2, R.drawable.bbs_ucenter_bg3,
            R.drawable.bbs_ucenter_bg4, R.drawable.bbs_ucenter_bg5, R.drawable.bbs_ucenter_bg6
    };
    
    @Override
    protected int getLayoutId() {
        return R.layout.bbs_user_center;
    }

    @Override
    protected void onBridgeCreated() {
        super.onBridgeCreated();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLog.d("onCreate");
        bindService();
        mAccount = ((QinmiApplication) getApplication()).getBbsAccount();
        if (mAccount == null) {
            finish();
            return;
        }
        mHandler = new MyHandler(this);


        initView();

    }

    @Override
    public void onBackPressed() {
        // setResult must come before super.onBackPressed finishes the activity; without a change
        // no result is set here.
        if (dataChanged) {
            setResult(BbsConstants.RESULT_CODE_REFRESH);
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause to the analytics agent, paired with the call in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.d("onActivityResult:" + resultCode + " request:" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        mLog.e("onActivityResult");
        if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS_19) {
            // picked from albums (document uri)
            mLog.e("onActivityResult code_from_albums_19");
            if (data == null) {
                return;
            }
            uri = data.getData();//得到uri，后面就是将uri转化成file的过程。
            Log.d("tag", "uri=" + uri);
            // The newer album picker returns a document uri, so it is turned into a file path and
            // back into a file uri before cropping.
            String path = getPath(this, uri);
            File file = new File(path);
            cropPicture(this, Uri.fromFile(file), uploadThumbHelper.check());
        } else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_ALBUMS) {
            // picked from albums
            mLog.e("onActivityResult code_from_albums");
            if (data == null) {
                return;
            }
            uri = data.getData();
            cropPicture(this, uri, uploadThumbHelper.check());
        } else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CROP) {
            // cropped picture is ready, upload it
            File uploadFile = uploadThumbHelper.check();
            // If the cropped file is missing, nothing is uploaded and no message will reach
            // MyHandler.
            if (uploadFile != null && uploadFile.exists()) {
                HttpNetwork network = new HttpNetwork();
                UploadThumbCallback callback = new UploadThumbCallback(
                        getApplicationContext(),
                        mHandler, mAccount.getUserBean().getUid(),
                        uploadThumbHelper);
                network.execute(callback);
            }
        } else if (requestCode == CommonConstants.REQUEST_CODE_THUMB_FROM_CAMERA) {
            mLog.d("code from camera");
            // The camera result is read from a fixed file name in the app directory and cropped
            // only if that file exists.
            File tar = new File(Helper.getQinmiDir(), "tempphoto.jpg");
            if (tar.exists() && tar.isFile()) {
                cropPicture(this, Uri.fromFile(tar), uploadThumbHelper.check());

            }
        }else if(resultCode==BbsConstants.RESULT_CODE_REGET){
            mLog.d("publish post request refresh");
            if (myPostFragment!=null) {
                myPostFragment.refreshDataFromNetwork(getHostUid());
            }
        }else {
            if (resultCode == BbsConstants.RESULT_CODE_REFRESH) {
                dataChanged = true;
                if (myPostFragment!=null) {
                    myPostFragment.refresh(getHostUid());
                }
            }
            // Runs for every result code that reaches this branch, not only the refresh code.
            if (myActivitiesFragment!=null) {

                myActivitiesFragment.refresh(getHostUid());
            }
        }
    }
    private void setThumb(){
        // Looks up the cached avatar by the uid joined with the thumb stamp, so each new stamp
        // names a new cached bitmap. E.g. uid 42 and stamp "abc" give the key "42abc".
        int thumbRadius = (int) (THUMB_RADIUS * getResources().getDisplayMetrics().density);
        Bitmap bitmap = Helper.readBbsUserThumb(mAccount.getUid()
                + mAccount.getUserBean().getThumbStamp());
        if (bitmap == null) {
            // With no cached avatar, the bundled square icon is rounded instead.
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_icon_rect);
        }
        mThumbView.setImageBitmap(ThumbHelper.toRegularRoundThumbEdit(bitmap, null, thumbRadius));
    }

    private void initView() {
        mBackView = (ImageView) findViewById(R.id.bbs_back);
        mBackView.setOnClickListener(this);
        mThumbView = (ImageView) findViewById(R.id.settings_user_thumb);
        
        mbackgroundView = (ImageView) findViewById(R.id.bbs_user_center_bg);
        // nextInt of the array length yields 0 to 5, always a valid index into the six images.
        mbackgroundView.setImageResource(mBackImages[new Random().nextInt(mBackImages.length)]);

        setThumb();
        mThumbView.setOnClickListener(this);
        mGenderChangeView = (ImageView) findViewById(R.id.gender_check_button);
        mGenderChangeView.setOnClickListener(this);
        mGenderLayout = (RelativeLayout) findViewById(R.id.gender_layout);
        mGenderLayout.setOnClickListener(this);


        mNameEditText = (EditText) findViewById(R.id.bbs_user_name);
        mNameEditStateView = (ImageView) findViewById(R.id.bbs_name_edit_state);
        mNameEditText.setText(mAccount.getUserBean().getNickName());
        // A separate copy of the initial name, so later typing in the field does not change the
        // staged value.
        mPreEditable = Editable.Factory.getInstance().newEditable(mNameEditText.getText());
        mNameEditText.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only warns on an empty name and returns false so the key is not consumed.
                if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){

                    if(TextUtils.isEmpty(mNameEditText.getText())){
                        asyncShowToast(R.string.edit_nickname_tip);
                    }
                    // The same Enter press then reaches onEditorAction, which sends the name.
                }
                return false;
            }
            
        });
        // The watcher is added after setText, so loading the initial name does not enter edit
        // mode; any later change does.
        mNameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mNameEditStateView.setImageResource(R.drawable.edit_ok_white);
                isInEdit = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAG, "edittext onFocusChange:" + hasFocus);
                // Both gaining and losing focus switch to edit mode here.
                mNameEditStateView.setImageResource(R.drawable.edit_ok_white);
                isInEdit = true;

            }
        });
        mNameEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the Done action or a raw Enter key; event can be null for editor
                // actions, hence the null check before reading its key code.
                if (actionId == EditorInfo.IME_ACTION_DONE || event != null
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if(TextUtils.isEmpty(mNameEditText.getText())){
                        asyncShowToast(R.string.edit_nickname_tip);
                        
                        // Returning true marks the action handled, so no default handling follows
                        // while the name is empty.
                        return true;
                    }
                    showWaitingDialog(true, R.string.msg_loading);
                    // The name is copied before sending and the account's current gender ordinal
                    // is sent with it, so the success message saves this name with mPreGender.
                    mPreEditable = Editable.Factory.getInstance().newEditable(mNameEditText.getText());
                    HttpNetwork network = new HttpNetwork();
                    ModifyUserInfoCallback callback = new ModifyUserInfoCallback(BbsUserCenterActivity.this, Api.setBbsUserInfo(mAccount
                            .getUserBean().getUid(), mNameEditText.getText().toString(),mAccount.getUserBean().getGender().ordinal()), mHandler);
                    network.execute(callback);

                    // The icon returns to the idle state at once, though isInEdit stays true until
                    // the success message arrives.
                    mNameEditStateView.setImageResource(R.drawable.edit_state_white);
                }
                return false;
            }
        });
        mNameEditStateView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Three cases: an empty name only warns; in edit mode it hides the keyboard and
                // sends the same request as the Done action; otherwise it opens the keyboard, puts
                // the cursor at the end and enters edit mode.
                if(TextUtils.isEmpty(mNameEditText.getText())){
                    asyncShowToast(R.string.edit_nickname_tip);
                }
                else if (isInEdit) {
                    hideInputMethod(mNameEditText);
                    showWaitingDialog(true, R.string.msg_loading);
                    mPreEditable = Editable.Factory.getInstance().newEditable(mNameEditText.getText());
                    HttpNetwork network = new HttpNetwork();
                    ModifyUserInfoCallback callback = new ModifyUserInfoCallback(BbsUserCenterActivity.this, Api.setBbsUserInfo(mAccount
                            .getUserBean().getUid(), mNameEditText.getText().toString(),mAccount.getUserBean().getGender().ordinal()), mHandler);
                    network.execute(callback);
                }else{
                    showInputMethod(mNameEditText);
                    mNameEditText.requestFocus();
                    if (!TextUtils.isEmpty(mNameEditText.getText())) {
                        // A selection at the text length places the cursor after the last
                        // character; skipped for empty text.
                        mNameEditText.setSelection(mNameEditText.getText().length());
                    }
                    mNameEditStateView.setImageResource(R.drawable.edit_ok_white);
                    isInEdit = true;
                }
            }
        });

        
        viewPager = (ViewPager) findViewById(R.id.post_pager);
        myPostFragment = new MyPostFragment();
        myActivitiesFragment = new MyActivitiesFragment();
        fragmentList = new ArrayList<Fragment>();
        // Page 0 is activities and page 1 is posts; onPageSelected and the radio listener below
        // both rely on this order.
        fragmentList.add(myActivitiesFragment);
        fragmentList.add(myPostFragment);

        viewPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager(), fragmentList));
        viewPager.setOnPageChangeListener(this);

        viewPager.setCurrentItem(0);

        postGroup = (SegmentedRadioGroup) findViewById(R.id.posts_options);
        postGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the posts option shows page 0.
                if (checkedId == R.id.option_post) {
                    viewPager.setCurrentItem(1, true);
                } else {
                    viewPager.setCurrentItem(0, true);
                }
            }
        });
        
        initGender();

    }

    private void initGender(){
        // For a female account the icon is given a 23 dp width aligned right, and both flags
        // become false; any other gender keeps the XML layout and both flags true.
        mPreGender = mAccount.getUserBean().getGender();
        if(mAccount.getUserBean().getGender() == UserBean.Gender.FEMALE){
            mGenderChangeView.setImageResource(R.drawable.female);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) (23*getResources().getDisplayMetrics().density),RelativeLayout.LayoutParams.MATCH_PARENT
            );
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mGenderChangeView.setLayoutParams(layoutParams);
            isMale = false;
            isDefaultMale = false;
        }
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the segmented control in step when the user swipes between pages.
        if (position == 0) {
            postGroup.check(R.id.option_activity);
        } else {
            postGroup.check(R.id.option_post);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void changeGender() {
        // The icon moves by a translate animation that keeps its end position while its layout
        // stays put, so the start and end offsets depend on both the current gender and the one it
        // was laid out for. E.g. a 40-pixel icon at density 2, laid out male, slides from 0 to 36
        // px; the next toggle slides from 36 back to 0.
        TranslateAnimation animation;
        float density = getResources().getDisplayMetrics().density;
        if (isMale) {
            if (isDefaultMale) {
                animation = new TranslateAnimation(0, mGenderChangeView.getWidth()
                        - 2 * density, 0, 0);

            } else {
                animation = new TranslateAnimation(2 * density - mGenderChangeView.getWidth(), 0, 0, 0);
            }
        } else {

            if (isDefaultMale) {
                animation = new TranslateAnimation(mGenderChangeView.getWidth() - 2 * density, 0, 0,
                        0);
            } else {
                animation = new TranslateAnimation(0, 2 * density - mGenderChangeView.getWidth(),0, 0);
            }
        }
        animation.setDuration(300);
        animation.setFillAfter(true);
        mGenderChangeView.startAnimation(animation);
        // Set right after startAnimation; the animation runs on later frames, so the end callback
        // is still delivered.
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // isMale flips here whatever the request's outcome; an error message only shows a
                // toast.
                isMale = !isMale;
                if (isMale) {
                    mGenderChangeView.setImageResource(R.drawable.male);
                } else {
                    mGenderChangeView.setImageResource(R.drawable.female);
                }
                mPreGender = isMale?UserBean.Gender.MALE:UserBean.Gender.FEMALE;
                // Resends the nickname stored on the account, not the field's text, so unsaved
                // typing is not sent with a gender change; mPreEditable is reset to match.
                mPreEditable = Editable.Factory.getInstance().newEditable(mAccount.getUserBean().getNickName());
                showWaitingDialog(true, R.string.msg_loading);
                HttpNetwork network = new HttpNetwork();
                ModifyUserInfoCallback callback = new ModifyUserInfoCallback(BbsUserCenterActivity.this, Api.setBbsUserInfo(mAccount
                        .getUserBean().getUid(), mAccount.getUserBean().getNickName(),mPreGender.ordinal()), mHandler);
                network.execute(callback);
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Both the gender row and the icon itself toggle the gender.
        switch (v.getId()) {
            case R.id.bbs_back:
                onBackPressed();
                break;
            case R.id.gender_layout:
            case R.id.gender_check_button:
                changeGender();
                break;
            case R.id.settings_user_thumb:
                onModifyThumb();
                break;

        }
    }
    
    public void onModifyThumb(){
        // A new helper is made per tap; onActivityResult and MyHandler read the target file
        // through its check(), so it must be set before modifyThumb runs.
        uploadThumbHelper = new UploadThumbHelper(this, mAccount.getUid());
        modifyThumb(mAccount.getUid());
    }

    private void updateNickName(String nickname,UserBean.Gender gender){
        // Updates the in-memory user bean, then persists it through saveAccount; called only from
        // MyHandler on the success message.
        mAccount.getUserBean().setNickName(nickname);
        mAccount.getUserBean().setGender(gender);
        saveAccount();
    }
    
    /**
     * Holds the activity weakly so a pending network message does not keep a finished activity
     * reachable; each message first hides the waiting dialog, then branches on msg.what.
     */
    private static class MyHandler extends Handler {
        private WeakReference<BbsUserCenterActivity> mActivity;

        public MyHandler(BbsUserCenterActivity activity) {
            mActivity = new WeakReference<BbsUserCenterActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BbsUserCenterActivity activity = mActivity.get();
            // A message that arrives after the activity has been collected is dropped.
            if (activity == null) {
                return;
            }
            mActivity.get().hideWaitingDialog();
            switch (msg.what) {
                // modifying user info failed
                case BbsConstants.MSG_MODIFY_BBS_USER_ERROR:
                    mActivity.get().asyncShowToast("修改失败");
                    break;
                // user info modified
                case BbsConstants.MSG_MODIFY_BBS_USER_INFO:
                    // Commits the values staged before the request, then the field loses focus and
                    // edit mode ends.
                    mActivity.get().updateNickName(mActivity.get().mPreEditable.toString(),mActivity.get().mPreGender);
                    mActivity.get().hideWaitingDialog();

                    mActivity.get().mNameEditText.clearFocus();
                    mActivity.get().mNameEditStateView.setImageResource(R.drawable.edit_state_white);
                    mActivity.get().isInEdit = false;
                    mActivity.get().asyncShowToast("修改成功");
                    break;
                // thumb upload finished, arg1 holds the status
                case BbsConstants.MSG_UPLOAD_THUMB: {

                    // arg1 carries the upload status and, for 200, obj carries the new thumb stamp
                    // string.
                    int status = msg.arg1;
                    Log.e(mActivity.get().TAG, "upload thumb status:" + status);
                    switch (status) {
                        case 200: {
                            activity.asyncShowToast("头像上传成功");
                            long uid = activity.mAccount.getUid();
                            String thumbStamp = (String) msg.obj;
                            // The stamp is set on the bean before the file copy and before
                            // setThumb, which builds its lookup key from the same stamp; a failed
                            // database save is only logged.
                            activity.mAccount.getUserBean().setThumbStamp(thumbStamp);
                            Helper.copyBbsThumbsrc(
                                    activity.uploadThumbHelper.check(), uid, thumbStamp);
                            BbsAccountHelper helper = new BbsAccountHelper(activity);
                            if (!helper.updateThumb(uid, thumbStamp)) {
                                activity.mLog.e("save thumb stamp error:" + thumbStamp);
                            }
                            activity.setThumb();
                        }
                            break;

                        // For 2101 and for unlisted codes the cropped file is deleted; for 3004 it
                        // is kept.
                        case 2101:
                            mActivity.get().asyncShowToast(R.string.msg_thumb_fail);
                            mActivity.get().uploadThumbHelper.check().delete();
                            break;
                        case 3004:
                            mActivity.get().asyncShowToast(R.string.msg_thumb_format_error);
                            break;
                        default:
                            activity.asyncShowToast("头像上传失败:"+status);
                            mActivity.get().uploadThumbHelper.check().delete();
                            break;
                    }
                    break;
                }
                case BbsConstants.MSG_VOICE_PLAY_END_NOTIFY:
                    // End and error both set play state 3 on the tag view, while the playing
                    // message passes arg1 through.
                    activity.tagDisplayView.updateVoicePlayState(3);
                    break;
                // arg1 holds the play state
                case BbsConstants.MSG_VOICE_PLAYING_NOTIFY:
                    activity.tagDisplayView.updateVoicePlayState(msg.arg1);
                    break;
                case BbsConstants.MSG_VOICE_PLAY_ERROR_NOTIFY:
                    activity.tagDisplayView.updateVoicePlayState(3);
                    break;
                // voice tag downloaded
                case BbsConstants.MSG_VOICE_DOWN_NOTIFY:
                    // obj carries the downloaded Tag, which is passed with the tag display view to
                    // onVoiceTagClick.
                    Tag tag = (Tag) msg.obj;
                    activity.onVoiceTagClick(activity.tagDisplayView,tag);
                    break;
            }
        }
    }

}
