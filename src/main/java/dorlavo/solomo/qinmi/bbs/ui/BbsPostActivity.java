/*
 * Lets the user write a forum post with a title, a body, emoji and one optional image, then
 * publishes it. onCreate resolves the forum account and binds the bridge, and onBridgeCreated then
 * asks the server for an upload token. An image picked from the camera or an album is shown as a
 * thumbnail and uploaded on a worker thread once that token is known, whichever comes first. The
 * key of a finished upload is sent with the publish request. Network replies arrive as messages on
 * MyHandler, which changes the activity's account, token, upload and dialog state on the UI
 * thread.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.database.BbsAccountHelper;
import dorlavo.solomo.qinmi.bbs.network.GetQiniuTokenHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.GetUserInfoCallback;
import dorlavo.solomo.qinmi.bbs.network.PublishPostHttpCallback;
import dorlavo.solomo.qinmi.view.swipeout.SwipeBackActivity;
import dorlavo.solomo.qinmi.chat.ChatEmotionAdapter;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description: post publish activity
 */
public class BbsPostActivity extends SwipeBackActivity implements View.OnClickListener
{
    
    /**
     * Copies of the BbsConstants message codes, used as case labels in MyHandler's switch next to
     * the codes it reads from BbsConstants directly.
     */
    public static final int MSG_PUBLISH_POST        = BbsConstants.MSG_PUBLISH_POST;
    public static final int MSG_PUBLISH_POST_ERROR  = BbsConstants.MSG_PUBLISH_POST_ERROR;
    
    private EditText        mTitleView;
    /**
     * The EditText that emoji are appended to and deleted from, and whose window token is used to
     * hide the keyboard. It starts as the title and switches when the title or the body is
     * touched.
     */
    private EditText        mCurrentEditText;
    private EditText        mContentView;
    private ImageView       mGestureImageView;
    private RelativeLayout  mThumbnaiLayout;
    private ProgressBar     mProgressBar;
    private ImageView       mImageUploadButton;
    private ImageView       mThumbnailView;
    private ImageView       mDeleteButton;
    private ImageView       mThumbFrame;
    private TextView        mBackView;
    private TextView        mPublishView;
    private AccountBean     mAccount;
    private UploadManager   mUploadManager;
    private Bitmap          mThumbnailBitmap;
    private Bitmap          mBigBitmap;
    private Animation       mNarrowAnimation, mEnlargeAnimation;
    private InputMethodManager imm;
    private View            mEmojiView;
    private GridView        mEmojiGridView;
    private ImageView       mEmojiButton;
    private List<String>    mEmojiList;
    private LinearLayout    mEmojiChangeLayout;
    /**
     * Last height gap measured between the window's root view and the activity root in the layout
     * listener, in pixels.
     */
    private int heightDiff;
    
    private String          mUploadToken;
    /**
     * Local path of the image being shown and uploaded. It is null at first, "" after the image is
     * deleted, and otherwise an album path or the fixed camera file path.
     */
    private String          mUploadImagePath;
    private String          mUploadImageName;
    /**
     * Path whose full-size bitmap is held in mBigBitmap, so the preview decodes again only when
     * the path changes. It is reset to null after each camera shot because the camera always
     * writes to the same path.
     */
    private String          mLastImagePath;
    /**
     * Key of the upload in progress, or null when none is current. The upload callback compares
     * its own key with this to tell whether its result still applies.
     */
    private String          mUploadingImageName;
    /**
     * Created as a field so it is bound to the main looper, and handed to every HTTP callback as
     * the target for its reply messages.
     */
    private Handler mHandler = new MyHandler(this);
    /**
     * False until the emoji grid height has been set from the first large height gap. After that,
     * a large gap hides the grid instead of resizing it.
     */
    private boolean hasMeasureInput = false;
    private boolean isUploadingImage;
    private boolean isGettingAccount;
    
    /**
     * @Description: OnCreate
     * @param savedInstanceState     
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // bindService is called first so that onBridgeCreated can later request the upload token.
        // That request reads mAccount, which initAccount sets below.
        super.onCreate(savedInstanceState);
        bindService();
        
        mUploadManager = new UploadManager(Api.uploadConfig());
        
        mAccount       = ((QinmiApplication)getApplication()).getBbsAccount();
        initAccount();
        
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        
        mPublishView       = (TextView)findViewById(R.id.post_publish_button);
        mPublishView.setOnClickListener(this);
        mThumbnailView     = (ImageView)findViewById(R.id.post_thumbnail);
        mThumbnailView.setOnClickListener(this);
        
        mTitleView = (EditText)findViewById(R.id.edit_post_title);
        mContentView = (EditText)findViewById(R.id.edit_post_content);
        
        mBackView          = (TextView)findViewById(R.id.bbs_back);
        mBackView.setOnClickListener(this);
        mImageUploadButton = (ImageView)findViewById(R.id.image_upload_button);
        mImageUploadButton.setOnClickListener(this);
        mProgressBar       = (ProgressBar)findViewById(R.id.thumbnail_progress);
        
        mThumbnaiLayout    = (RelativeLayout)findViewById(R.id.post_thumbnail_layout);
        mThumbnaiLayout.setOnClickListener(this);
        mThumbFrame = (ImageView)findViewById(R.id.post_thumbnail_frame);
        
        mEmojiView = findViewById(R.id.emoji_view);
        mEmojiButton = (ImageView)mEmojiView.findViewById(R.id.emoji_button);
        mEmojiButton.setOnClickListener(this);
        mEmojiGridView = (GridView)mEmojiView.findViewById(R.id.emoji_gridview);
        
        mDeleteButton = (ImageView)findViewById(R.id.post_thumbnail_delete);
        mDeleteButton.setOnClickListener(this);
        
        final View activityRootView = findViewById(R.id.activityRoot);
        // On each layout pass, heightDiff is the part of the window not covered by the activity
        // root. When it is over 100 px the first time, the grid is given that height minus 25 dp,
        // so a gap of 800 px at density 2 gives 800 - 50 = 750 px. Any later gap over 100 px hides
        // the grid instead.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {           
            @Override
            public void onGlobalLayout() {
                heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                if (heightDiff > 100) {
                    if(!hasMeasureInput){
                        int textHeight = (int) (25 * getResources().getDisplayMetrics().density);  
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(  
                                LinearLayout.LayoutParams.MATCH_PARENT, heightDiff - textHeight);  
                        mEmojiGridView.setLayoutParams(params);  
                        hasMeasureInput = true;
                    }else{ 
                        mEmojiGridView.setVisibility(View.GONE);
                    }
                }
            }
        });
        
        // The title is the default target, so emoji chosen before any field is touched go into the
        // title.
        mCurrentEditText = mTitleView;
        mEmojiList = AppUtils.getExpressionRes(29);
        // The return value is not used. The call only installs the emoji adapter and the item
        // click listener on mEmojiGridView.
        getGridChildView();
        
        // Returning false lets the EditText still handle the touch itself, so focus and cursor
        // placement work as usual. Before that, it becomes the emoji target and the grid is hidden
        // in favour of the keyboard.
        mTitleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                
                mCurrentEditText = mTitleView;
                mEmojiGridView.setVisibility(View.GONE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });
        
        mContentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCurrentEditText = mContentView;
                mEmojiGridView.setVisibility(View.GONE);
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                return false;
            }
        });
        
        mGestureImageView = (ImageView) findViewById(R.id.post_big_image);
        mGestureImageView.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        
        // Requests 19 and 10 come from fromAlbums and 20 comes from fromCamera. Any other code
        // goes to the superclass.
        mLog.d("onActivityResult");
        
        // 19: album (KitKat and later), 10: album, 20: camera
        if (requestCode == 19 || requestCode == 10) {
            if (resultCode == RESULT_OK && data != null) {
                String path = selectImage(this, data);
                mLog.d("onActivityResult CODE_FROM_ALBUM_KITKAT:" + path);
                // Picking the same path as the current image again is ignored, so the same file is
                // not uploaded twice. The upload starts now if the token has already arrived, and
                // otherwise when the token arrives.
                if (!TextUtils.isEmpty(path) && !path.equals(mUploadImagePath)) {
                    mUploadImagePath = path;
                    mThumbnailView.setVisibility(View.VISIBLE);
                    mDeleteButton.setVisibility(View.VISIBLE);
                    mThumbFrame.setVisibility(View.VISIBLE);
                    
                    if (mThumbnailBitmap != null && !mThumbnailBitmap.isRecycled()) {
                        mThumbnailBitmap.recycle();
                    }
                    // The old thumbnail is recycled before it is replaced, and the new one is
                    // decoded at the thumbnail view's current size. The path is stored first, so
                    // the token handler can upload it later if no token is known yet.
                    mThumbnailBitmap = AppUtils.createImageBitmap(path, mThumbnailView.getWidth(), mThumbnailView.getHeight());
                    mThumbnailView.setImageBitmap(mThumbnailBitmap);
                    if (!TextUtils.isEmpty(mUploadToken)) {
                        uploadImage(mUploadToken, new File(path));
                    }
                }
            }
        } else if (requestCode == 20) {
            mLog.d("onActivityResult from camera");
            if (resultCode == RESULT_OK) {
                // fromCamera tells the camera to write to this same file. The path is stored even
                // if the file is missing, but the thumbnail and the upload happen only when the
                // file exists.
                File tar = new File(Environment.getExternalStorageDirectory(), "tempimage.jpg");
                mUploadImagePath = tar.getPath();
                // The camera reuses one file name, so the preview would otherwise keep showing the
                // bitmap of an earlier shot. Clearing this forces the preview to decode the file
                // again.
                mLastImagePath = null;
                if (tar.exists() && tar.isFile()) {
                    
                    if (mThumbnailBitmap != null && !mThumbnailBitmap.isRecycled()) {
                        mThumbnailBitmap.recycle();
                    }
                    mThumbnailView.setVisibility(View.VISIBLE);
                    mDeleteButton.setVisibility(View.VISIBLE);
                    mThumbFrame.setVisibility(View.VISIBLE);
                    
                    mThumbnailBitmap = AppUtils.createImageBitmap(mUploadImagePath, mThumbnailView.getWidth(), mThumbnailView.getHeight());
                    mThumbnailView.setImageBitmap(mThumbnailBitmap);
                    if (!TextUtils.isEmpty(mUploadToken)) {
                        uploadImage(mUploadToken, tar);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @SuppressWarnings("deprecation")
    public String selectImage(Context context, Intent data)
    {
        String picturePath = null;  
        Uri selectedImage = data.getData();  
        if (selectedImage != null) {
            String uriStr = selectedImage.toString();
            String path = uriStr.substring(10, uriStr.length());
            if (path.startsWith("com.sec.android.gallery3d")) {
                mLog.d("It's auto backup pic path:" + selectedImage.toString());
                return null;
            }
        }
        String[] filePathColumn = { MediaStore.Images.Media.DATA };  
        Cursor cursor = context.getContentResolver().query(selectedImage,  
                filePathColumn, null, null, null);  
        
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex >= 0) {
                    picturePath = cursor.getString(columnIndex);
                }
            }
        } finally {
            cursor.close();
        }
        return picturePath;
    }
    
    /**
     * Fills the emoji grid and handles its taps. A normal cell appends its emoji to
     * mCurrentEditText. The last cell deletes the emoji token or the single character just before
     * the cursor.
     */
    private View getGridChildView() {
            
            // Appended after the emoji names, so the delete key is always the last cell of the
            // grid.
            mEmojiList.add("delete_expression");
            mLog.e("getGridChildView list size = " + mEmojiList.size());
            
            final ChatEmotionAdapter emitionAdapter = new ChatEmotionAdapter(this, mEmojiList);
            mEmojiGridView.setAdapter(emitionAdapter);
            mEmojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    
                    String filename = emitionAdapter.getItem(position);
                    
                    mLog.e("getGridChildView onItemClick filename = " + filename);
                    
                    if (filename != "delete_expression") { // 不是删除键，显示表情
                                                    // 这里用的反射，所以混淆的时候不要混淆ChatEmotionUtils这个类
                        Class<?> clz;
                        try {
                            // The adapter item is the name of a public static String field of
                            // ChatEmotionUtils. Its value is turned into a spannable and appended
                            // at the end of the current field, not at the cursor. A failure of any
                            // of the four caught kinds is only printed, and nothing is inserted.
                            clz = Class.forName("dorlavo.solomo.qinmi.chat.ChatEmotionUtils"); 
                            Field field = clz.getField(filename);
                            mLog.e("getGridChildView 显示 field = " + field.toString());
                            String strField = (String) field.get(null);
                            Spannable smiledSpannable = ChatEmotionUtils.getSmiledText(BbsPostActivity.this, strField);
                            mLog.e("getGridChildView 显示 strField = " + strField);
                            mLog.e("getGridChildView 显示 smiledSpannable = " + smiledSpannable.toString());
                            mCurrentEditText.append(smiledSpannable);
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (NoSuchFieldException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    } else {
                        mLog.e("getGridChildView 删除文字或者表情 ");
                        if (!TextUtils.isEmpty(mCurrentEditText.getText())) {
    
                            // Deletes back from the cursor. For text "ab[k]" with the cursor at 5,
                            // the last "[" before it is at 2 and "[k]" is tested. If it is an
                            // emoji key, characters 2 to 5 are removed as one unit. Otherwise, or
                            // with no "[", only the character at 4 goes. Nothing happens at cursor
                            // 0 or on empty text.
                            int selectionStart = mCurrentEditText.getSelectionStart();
                            if (selectionStart > 0) {
                                String body = mCurrentEditText.getText().toString();
                                mLog.e("getGridChildView 删除 body = " + body);
                                String tempStr = body.substring(0, selectionStart);
                                int i = tempStr.lastIndexOf("[");
                                if (i != -1) {
                                    CharSequence cs = tempStr.substring(i, selectionStart);
                                    if (ChatEmotionUtils.containsKey(cs.toString()))
                                        mCurrentEditText.getEditableText().delete(i, selectionStart);
                                    else
                                        mCurrentEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                                } else {
                                    mCurrentEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                                }
                            }
                        }
    
                    }
                }
    
                
            });
            
            return null;
        }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        
        // Hides the keyboard when the activity leaves the foreground, using the field that last
        // had the emoji focus.
        imm.hideSoftInputFromWindow(mCurrentEditText.getWindowToken(), 0);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Both bitmaps are recycled and nulled here because recycling happens only when they are
        // replaced or the activity is destroyed.
        if (mThumbnailBitmap != null && !mThumbnailBitmap.isRecycled()) {
            mThumbnailBitmap.recycle();
            mThumbnailBitmap = null;
        }
        
        if (mBigBitmap != null && !mBigBitmap.isRecycled()) {
            mBigBitmap.recycle();
            mBigBitmap = null;
        }
    }
    
    /**
     * @Description: click listener of widget
     * @param v     
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            
            case R.id.bbs_back: {
                onBackPressed();
                break;
            }
            
            case R.id.emoji_button: {
                // When the grid is open, the keyboard is shown and the grid becomes INVISIBLE, so
                // it keeps its space, and it becomes GONE 200 ms later. When the grid is closed,
                // the keyboard is hidden first and the grid is shown 100 ms later. The button icon
                // is swapped in both cases.
                if (mEmojiGridView.isShown()) {
                    
                    mEmojiButton.setImageResource(R.drawable.chat_emotion_off);
                    mEmojiGridView.setVisibility(View.INVISIBLE);
                    imm.showSoftInput(mCurrentEditText, InputMethodManager.SHOW_IMPLICIT);
                    
                    runOnUiThreadAtDelayed(new Runnable() {
                        public void run() {
                            mEmojiGridView.setVisibility(View.GONE);
                        }
                    }, 200);
                    
                } else {
                    
                    mEmojiButton.setImageResource(R.drawable.chat_emotion);
                    imm.hideSoftInputFromWindow(mCurrentEditText.getWindowToken(), 0);
                    
                    runOnUiThreadAtDelayed(new Runnable(){
                        public void run() {
                            mEmojiGridView.setVisibility(View.VISIBLE);
                        }
                        
                    }, 100);
                }
                
                  break;
            }
            
            case R.id.image_upload_button: {
                showUploadDialog();
                break;
            }
            
            case R.id.post_thumbnail: {
                showEditThumbDialog();
                break;
            }
            
            case R.id.post_publish_button: {
                
                // The checks run in order and the first one that fails shows its toast: a title or
                // body is empty, the title is under 3 characters, the body is under 5, or an image
                // is still uploading. Only when all pass does the request go out.
                if (TextUtils.isEmpty(mTitleView.getText()) ||
                    TextUtils.isEmpty(mContentView.getText())) {
                    
                    Toast.makeText(this, "请输入标题和内容", Toast.LENGTH_LONG).show();
                    
                } else
                
                if (mTitleView.getText().length() < 3) {
                    
                    Toast.makeText(this, "亲，标题不能少于3个字哦。", Toast.LENGTH_LONG).show();
                    
                } else if (mContentView.getText().length() < 5) {
                    
                    Toast.makeText(this, "亲，内容不能少于5个字哦。", Toast.LENGTH_LONG).show();
                    
                } else if (isUploadingImage) {
                    
                    Toast.makeText(this, "别着急，让图片再飞一会~", Toast.LENGTH_LONG).show();
                    
                } else {
                    
                    // The waiting dialog stays up until MyHandler gets the publish success or
                    // error message. mUploadImageName is sent as it is: null if no upload ever
                    // finished, "" after a delete or failed upload, or the uploaded key.
                    showWaitingDialog(true, R.string.msg_sending);
                    
                    // A trailing 市 character is removed from the city name, so a three-character
                    // value becomes two. An empty or null city is passed through unchanged.
                    String hostCity = getHostCity();
                    if (!TextUtils.isEmpty(hostCity) && hostCity.endsWith("市")) {
                        hostCity = hostCity.substring(0, hostCity.length()-1);
                    }
                    
                    // 发帖时用一个用户的id
                    new HttpNetwork().execute(new PublishPostHttpCallback(this, 
                            Api.publishPost(), mAccount.getUserBean().getUid(),
                            mTitleView.getText().toString(),
                            mContentView.getText().toString(),
                            hostCity,
                            mUploadImageName,
                            mHandler));
                }
                break;
            }
            
            case R.id.post_thumbnail_delete: {
                if (mThumbnailView.isShown()) {
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.delete)  
                           .setMessage(R.string.msg_delete_photo)  
                           .setPositiveButton(R.string.ok,   
                                   new DialogInterface.OnClickListener() {  
                                      
                                       @Override  
                                       public void onClick(DialogInterface dialog, int which) {  
    
                                           // Clearing mUploadingImageName makes a running upload's
                                           // callback fail its key check and do nothing. An empty
                                           // mUploadImageName means no image key is sent, and an
                                           // empty mUploadImagePath lets the same file be picked
                                           // again.
                                           mUploadImageName = "";
                                           mUploadImagePath = "";
                                           mUploadingImageName = null;
                                           
                                           isUploadingImage = false;
                                           
                                           mProgressBar.setVisibility(View.GONE);
                                           mThumbnailView.setVisibility(View.INVISIBLE);
                                           mDeleteButton.setVisibility(View.GONE);
                                           mThumbFrame.setVisibility(View.INVISIBLE);
                                       }  
                                  })  
                           .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override  
                                public void onClick(DialogInterface dialog, int which) {  
                                    
                                }  
                           });  
                    
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
                break;
            }
            
            case R.id.post_big_image: {
                // Closes the full-screen preview. The shrink animation is loaded once and reused,
                // and full-screen mode is left before the view is hidden.
                if (mNarrowAnimation == null) {
                    mNarrowAnimation = AnimationUtils.loadAnimation(this, R.anim.bbs_photo_dismiss);
                }
                mGestureImageView.startAnimation(mNarrowAnimation);
                fullScreen(false);
                
                mGestureImageView.setVisibility(View.GONE);
                break;
            }
            
            default: {
                break;
            }
        }
    }
    
    /**
     * Offers preview, camera and album for an image that is already shown. The indices 0, 1 and 2
     * in the switch follow the order of items.
     */
    private void showEditThumbDialog() {
        
        CharSequence[] items = {getString(R.string.preview_photo), getString(R.string.text_from_photo), 
                                getString(R.string.text_from_albums)};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_photo)
               .setItems(items, new DialogInterface.OnClickListener() {
                   
                   @Override
                   public void onClick(DialogInterface dialog, int which) {

                       switch (which) {
                           case 0:
                               mLog.d("upload path:" + mUploadImagePath + " last path:" + mLastImagePath);
                               // The full-size bitmap is decoded at screen size only for a
                               // non-empty path that differs from the last previewed one.
                               // Otherwise the bitmap already held is shown again.
                               if (!TextUtils.isEmpty(mUploadImagePath) && (!mUploadImagePath.equals(mLastImagePath))) {
                                   
                                   if (mBigBitmap != null && !mBigBitmap.isRecycled()) {
                                       mBigBitmap.recycle();
                                   }
                                           
                                   mBigBitmap = AppUtils.createImageBitmap(mUploadImagePath,
                                                                     getResources().getDisplayMetrics().widthPixels,
                                                                     getResources().getDisplayMetrics().heightPixels);
                               }
                               
                               if (mEnlargeAnimation == null) {
                                   mEnlargeAnimation = AnimationUtils.loadAnimation(BbsPostActivity.this, R.anim.bbs_photo_display);
                               }
                               imm.hideSoftInputFromWindow(mCurrentEditText.getWindowToken(), 0);
                               mGestureImageView.startAnimation(mEnlargeAnimation);
                               fullScreen(true);
                               
                               mGestureImageView.setVisibility(View.VISIBLE);
                               
                               mGestureImageView.setImageBitmap(mBigBitmap);
                               // Records the previewed path, so that opening the preview again for
                               // the same image skips decoding.
                               mLastImagePath = mUploadImagePath;
                               break;
                               
                           case 1:
                               fromCamera();
                               break;
                               
                           case 2:
                               fromAlbums();
                               break;
                           default:
                               break;
                       }
                   }
        });
        
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Item 0 opens the camera and any other item opens the albums, matching the two entries in
     * items.
     */
    private void showUploadDialog() {
        
        CharSequence[] items = {getString(R.string.text_from_photo), 
                                getString(R.string.text_from_albums)};
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_photo)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == 0) {
                            fromCamera();
                        } else {
                            fromAlbums();
                        }
                    }
        });
         
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
    
    /**
     * Both branches use ACTION_GET_CONTENT for any image type. From KitKat on, CATEGORY_OPENABLE
     * is added and request code 19 is used. If no activity can handle the chooser, the exception
     * is printed and nothing else happens.
     */
    private void fromAlbums() {
        
        // 10: album request, 19: album request on KitKat and later
        int code = 10;
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            code = 19;
        }
        intent.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_icon)),
                code);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Asks the camera to write its photo to a fixed file in the external storage root, the same
     * file onActivityResult reads for request 20. If no camera activity exists, the exception is
     * only printed.
     */
    @Override
    public void fromCamera() {
        try {
            Intent intent1 = new Intent("android.media.action.IMAGE_CAPTURE"); 
            intent1.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "tempimage.jpg")));
            // 20: camera request
            startActivityForResult(intent1, 20);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Starts an upload of file under a new key and shows the progress bar. Compression and the put
     * run on a new thread, and the result is applied on the UI thread. It is called from
     * onActivityResult when a token is known, or from the token message for an image waiting for
     * one.
     */
    private void uploadImage(final String token, final File file) {
        mLog.d("upload image:" + file.getPath());
        // The key combines the host uid with the current time in whole seconds. With uid 42 and a
        // clock reading of 5000 ms it is "bbs/post/42_5", so two uploads started within one second
        // get the same key.
        final String fileName = "bbs/post/" + getHostUid() + "_" + (System.currentTimeMillis()/1000);
        
        mProgressBar.setVisibility(View.VISIBLE);
        
        /* 上传时，弹出软键盘，用户体验好，如果不需要弹出，删除 */
        runOnUiThreadAtDelayed(new Runnable(){
            public void run() {
                showInputMethod(mCurrentEditText);
            }
            
        }, 500);
        
        // Compression and upload run off the UI thread. isUploadingImage is already true while
        // compression runs, and mUploadingImageName marks which upload is the current one.
        mUploadImageName = "";
        mUploadingImageName = fileName;
        isUploadingImage = true;
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                mLog.d("compress image start");
                // Decoding and compressing run on this worker thread, and the compressed bytes,
                // not the file, are what is uploaded.
                byte[] data = AppUtils.compressPostBitmap(file.getPath());
                mLog.d("compress image over");
                
                mUploadManager.put(data, fileName, token, new UpCompletionHandler() {

                    @Override
                    public void complete(String key, final ResponseInfo info, JSONObject response) {

                        mLog.d("isok:" + info.isOK() + " info:" + info + "  " + response);
                        // Only a successful upload sets mUploadImageName, and that key is what
                        // publishing sends as the image. Before any upload it is null, and while
                        // an upload runs or after the image is deleted it is "".
                        // The callback touches the image state and the progress bar only through
                        // runOnUiThread, so they are changed on the UI thread. A result for an
                        // image that was deleted or replaced meanwhile is ignored.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!fileName.equals(mUploadingImageName)) {
                                    return;
                                }
                                mUploadingImageName = null;
                                if (info.isOK()) {
                                    mUploadImageName = fileName;
                                } else {
                                    asyncShowToast("图片上传失败，请重新上传");
                                }
                                isUploadingImage = false;
                                mProgressBar.setVisibility(View.GONE);
                            }
                        });
                        
                    }
                    
                }, null);
            }
        }).start();
    }
    
    
    /**
     * Adds the publish-post task credit, closes the waiting dialog, and finishes with
     * BbsConstants.RESULT_CODE_REGET so the calling screen receives that result code.
     */
    private void onPostSuccess() {
        performAddUserIntegral(UserIntegralInfo.USER_TASK_TYPE.TASK_BBS_PUBLISH_POST.ordinal());
        
        Toast.makeText(this, "发帖成功", Toast.LENGTH_LONG).show();
        
        hideWaitingDialog();
        
        setResult(BbsConstants.RESULT_CODE_REGET);
        finish();
    }
    
    /**
     * Builds a local account from the host user's uid and nickname with a fixed gender and
     * unactivated type. It is used when the server reports the user as unregistered, and is stored
     * in the application so later screens reuse it.
     */
    private void setDefaultAccount() {
        User user = ((QinmiApplication)getApplication()).getHostUser(this);
        AccountBean account = new AccountBean(false);
        UserBean userBean = new UserBean(user.getUid(), user.getNickname(), UserBean.Gender.FEMALE, UserBean.UserType.USER_UNACTIVED, "");
        account.setUserBean(userBean);
        
        mAccount = account;
        ((QinmiApplication)getApplication()).setBbsAccount(mAccount);
    }
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.bbs_publish_post;
    }

    /**
     * Requests the upload token once the bridge exists, but only when an account is already known.
     * The reply arrives as MSG_BBS_GET_QINIU_TOKEN or its error message on mHandler.
     */
    @Override
    protected void onBridgeCreated() {
        mLog.d("onBridgeCreated");
        
        if (mAccount != null) {
            new HttpNetwork().execute(new GetQiniuTokenHttpCallback(this, 
                                                     Api.getQiniuToken(mAccount.getUid(), 0), 
                                                     mHandler, true));
        }
    }
    
    @Override
    protected IBridgeCallback getBridgeCallback() {
        return super.getBridgeCallback();
    }
    
    /**
     * While the full-size preview is visible, back closes it and leaves full-screen mode instead
     * of finishing the activity.
     */
    @Override
    public void onBackPressed() {
        
        if (mGestureImageView.isShown()) {

            mGestureImageView.setVisibility(View.GONE);
            fullScreen(false);
            
        } else {

            super.onBackPressed();
        }
    }
    
    
    /**
     * Keeps the application's cached account only when it belongs to the current host uid.
     * Otherwise it loads the account from the local database, and if that gives none or an
     * unavailable one, it fetches it from the server. The reply then sets mAccount through
     * MSG_GET_BBS_ACCOUNT.
     */
    private void initAccount() {
        long uid = ((QinmiApplication)getApplication()).getHostUser(this).getUid();
        mLog.d("initAccount:" + uid);
        if (mAccount == null || mAccount.getUid() != uid) {
            BbsAccountHelper helper = new BbsAccountHelper(this);
            mAccount = helper.getByUid(uid);
            
            if (mAccount == null || !mAccount.isAvailableAccount()) {
                
                isGettingAccount = true;
                new HttpNetwork().execute(new GetUserInfoCallback(this, Api.getBbsUserInfo(uid), mHandler));
            }
        }
        
    }
    
    /**
     * Holds the activity through a WeakReference, so queued replies do not keep a destroyed
     * activity alive. A message that arrives after the activity has been collected is dropped.
     */
    private static class MyHandler extends Handler {
        
        WeakReference<BbsPostActivity> mActivity;
        
        public MyHandler(BbsPostActivity activity) {
            mActivity = new WeakReference<BbsPostActivity>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            BbsPostActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            
            switch (msg.what) {
            
                // bbs user info loaded: the server's account, or the default one when unregistered
                case BbsConstants.MSG_GET_BBS_ACCOUNT: {
                    // Only code 200 and the unregistered code change mAccount. Any other code
                    // leaves it as it was, and the in-progress flag is cleared either way.
                    activity.isGettingAccount = false;
                    if (msg.arg1 == 200) {
                        activity.mAccount = (AccountBean) msg.obj;
                    } else if (msg.arg1 == BbsConstants.BBS_ACCOUNT_UNREGISTER) {
                        activity.setDefaultAccount();
                    }
                    break;
                }
                
                // qiniu upload token received
                case BbsConstants.MSG_BBS_GET_QINIU_TOKEN: {
                    activity.mLog.d("get qiniu token");
                    String token = (String)msg.obj;
                    // An image chosen before the token arrived and not uploaded yet is uploaded now.
                    activity.mUploadToken = token;
                    if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(activity.mUploadImagePath)
                            && TextUtils.isEmpty(activity.mUploadImageName) && !activity.isUploadingImage
                            && new File(activity.mUploadImagePath).isFile()) {
                        activity.uploadImage(token, new File(activity.mUploadImagePath));
                    }
                    
                    
                    break;
                }
                
                // qiniu upload token request failed
                case BbsConstants.MSG_BBS_GET_QINIU_TOKEN_ERROR: {
                    // The error is only logged. mUploadToken stays empty, so images picked
                    // afterwards are shown but not uploaded, and the post is published without an
                    // image key.
                    int errorCode = msg.arg1;
                    activity.mLog.d("get qiniu token error:" + errorCode);
                    
                    
                    break;
                }
                case MSG_PUBLISH_POST: {
                    activity.onPostSuccess();
                    break;
                }
                
                case MSG_PUBLISH_POST_ERROR: {
                    
                    int error = msg.arg1;
                    
                    // After a failure the dialog is closed and the code is shown, and the activity
                    // stays open with its text and image so the user can publish again.
                    activity.hideWaitingDialog();
                    Toast.makeText(activity, "发帖失败："+error, Toast.LENGTH_LONG).show();
                    break;
                }
                default:
                    break;
            }
            
        }
    }
    
}
