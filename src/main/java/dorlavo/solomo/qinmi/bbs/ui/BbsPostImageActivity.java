/*
 * Composes a forum post around one picked image: it shows a thumbnail, lets the user type text
 * with an emoji grid, and offers at most one share target. The image is compressed and uploaded to
 * Qiniu storage on a background thread as soon as an upload token is known, either cached on the
 * application or fetched over HTTP. Network results come back as messages to MyHandler, which
 * starts the upload, clears the busy flag or finishes the post. isUploadingImage blocks publishing
 * while a token request or upload is in flight, and the post then carries the storage key saved in
 * mUploadImageName, or null if no upload succeeded.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.bean.PostBean;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.network.GetQiniuTokenHttpCallback;
import dorlavo.solomo.qinmi.bbs.network.PublishPostHttpCallback;
import dorlavo.solomo.qinmi.chat.ChatEmotionAdapter;
import dorlavo.solomo.qinmi.chat.ChatEmotionUtils;
import dorlavo.solomo.qinmi.model.UserIntegralInfo;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BbsPostImageActivity extends BbsBaseActivity implements View.OnClickListener{

	/**
	 * Qiniu upload token, taken from the application cache or from the token request's reply.
	 */
	private String mUploadToken;
	private UploadManager mUploadManager;
	private String mUploadImagePath;
    private Handler mHandler=new MyHandler(this);
    /**
     * Storage key of the uploaded image; set only when an upload reports success, then sent with
     * the post.
     */
    private String mUploadImageName;

    private RadioGroup mShareRadioGroup;
    private RadioButton mWechatButton;
    private RadioButton mWeiboButton;
    private RadioButton mQzoneButton;
                 
	private TextView mBackView;
	private TextView mPublishView;
	private EditText mContentEditText;

	/**
	 * Replaced in onCreate by the list passed in the "tag_list" intent extra.
	 */
	private ArrayList<Tag> mTagList=new ArrayList<Tag>();

	private ImageView mThumbnailView;
	
	private View mEmojiView;
	private ImageView mEmojiButton;
	private GridView mEmojiGridView;
	private List<String> mEmojiList;
	private InputMethodManager imm;// InputMethdoMannager 实例对象
	
    /**
     * Screen root height minus activity root height, in pixels; above 100 the layout listener
     * treats the soft keyboard as open.
     */
    private int heightDiff;
    /**
     * Volatile because the upload thread and its completion callback clear it while click handling
     * on the UI thread reads it.
     */
    private volatile boolean isUploadingImage=false;
    /**
     * Set after the first keyboard opening has sized the emoji grid, so the size is computed only
     * once.
     */
    private boolean hasMeasureInput = false;

    /**
     * Id of the share button last checked through a click, or -1 when none is; a click on the
     * button it names clears the group.
     */
    private int radioCheckedId=-1;
    
	@Override
	protected int getLayoutId() {
		return R.layout.bbs_publish_post_image;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return super.getBridgeCallback();
	}

	@Override
	protected void onBridgeCreated() {
		mLog.d("onBridgeCreated");
		mUploadToken=((QinmiApplication)this.getApplication()).getUploadToken();
		// The flag is raised before the token request so publishing waits for the token too;
		// MyHandler lowers it if the request fails. With no account and no cached token, nothing
		// is uploaded.
		if(mAccount!=null&&TextUtils.isEmpty(mUploadToken)){
			isUploadingImage=true;
			new HttpNetwork().execute(new HttpCallback[]{
					new GetQiniuTokenHttpCallback(this,
							Api.getQiniuToken(mAccount.getUid(),0),
							mHandler, true)});
		}
		// With a cached token the upload starts here; otherwise it starts when the token message
		// reaches MyHandler.
		if(!TextUtils.isEmpty(mUploadToken)){
			uploadImage(mUploadToken,new File(imagePath));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mUploadManager=new UploadManager(Api.uploadConfig());
		mAccount=((QinmiApplication)getApplication()).getBbsAccount();
		mTagList=getIntent().getParcelableArrayListExtra("tag_list");
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);// 获取InputMethdoMannager
		initView();
	}
	
	private void initView(){
		mBackView=(TextView)findViewById(R.id.bbs_back);
		mPublishView=(TextView)findViewById(R.id.post_publish_button);
		mBackView.setOnClickListener(this);
		mPublishView.setOnClickListener(this);
		
		mContentEditText=(EditText)findViewById(R.id.edit_post_content);
		//初始化表情布局
		mEmojiView=findViewById(R.id.emoji_view);
		mEmojiButton=(ImageView)mEmojiView.findViewById(R.id.emoji_button);
		mEmojiButton.setOnClickListener(this);
		mEmojiGridView=(GridView)mEmojiView.findViewById(R.id.emoji_gridview);
		final View activityRootView = findViewById(R.id.activityRoot);
				
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Example: root 1920 px and activity 1100 px give 820; with density 3 the
						// grid gets 820 - 75 = 745 px, so the emoji panel fills about the
						// keyboard's space.
						heightDiff = activityRootView
								.getRootView().getHeight()
								- activityRootView.getHeight();
						if (heightDiff > 100) {
							// Every later keyboard opening hides the grid, so the two never show
							// together.
							if (!hasMeasureInput) {
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										heightDiff
												- (int) (25 * getResources()
														.getDisplayMetrics().density));
								mEmojiGridView
										.setLayoutParams(params);
								hasMeasureInput = true;
							} else {
								mEmojiGridView.setVisibility(View.GONE);
							}
						}
					}
				});
		
		mEmojiList = AppUtils.getExpressionRes(29);
		// 初始化grildview
		getGridChildView();
		
		imagePath=getIntent().getStringExtra("image");
		mThumbnailView=(ImageView)findViewById(R.id.post_thumbnail);
		// Thumbnail bitmap is requested at 88 dp square.
		Bitmap mThumbnailBitmap=AppUtils.createImageBitmap(imagePath, (int)(88*density), (int)(88*density));
		mThumbnailView.setImageBitmap(mThumbnailBitmap);

		mShareRadioGroup=(RadioGroup)findViewById(R.id.share_group);
		mWechatButton=(RadioButton)findViewById(R.id.share_circle);
		mWeiboButton=(RadioButton)findViewById(R.id.share_sina);
		mQzoneButton=(RadioButton)findViewById(R.id.share_qzone);
		
		mWechatButton.setOnClickListener(this);
		mWeiboButton.setOnClickListener(this);
		mQzoneButton.setOnClickListener(this);
		
		
		// Checked before the group listener is attached, so radioCheckedId is set by hand to
		// match.
		mWechatButton.setChecked(true);
		radioCheckedId=R.id.share_circle;
		
		// Opens the keyboard after 500 ms.
		runOnUiThreadAtDelayed(new Runnable() {
			
			@Override
			public void run() {
				showInputMethod(mContentEditText);
			}	
		}, 500);
		
		mShareRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				mLog.d("onCheckedChanged:"+checkedId);
				// Only a cleared group (-1) changes state here: it resets radioCheckedId to -1 so
				// the next click on any button checks it again. Checks made from onClick run this
				// before radioCheckedId is updated and leave it alone.
				if(checkedId==-1||radioCheckedId==checkedId){
					if(radioCheckedId!=-1){
						radioCheckedId=checkedId;
					}
					return;
				}
			}
		});
	}

	
	private View getGridChildView() {
		
		// The delete entry is always the last cell of the grid.
		mEmojiList.add("delete_expression");
		mLog.e("getGridChildView list size = "+mEmojiList.size());
		final ChatEmotionAdapter emitionAdapter = new ChatEmotionAdapter(this, mEmojiList);
		mEmojiGridView.setAdapter(emitionAdapter);
		// 设置表情的监听
		mEmojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				String filename = emitionAdapter.getItem(position);
				mLog.e("getGridChildView onItemClick filename = "+filename);
				
				try {
					
					// An emoji cell names a public static String field of ChatEmotionUtils; its
					// value is turned into a Spannable and appended at the end of the text, not at
					// the cursor.
					if (filename != "delete_expression") { // 不是删除键，显示表情
						// 这里用的反射，所以混淆的时候不要混淆ChatEmotionUtils这个类
						Class clz = Class.forName("dorlavo.solomo.qinmi.chat.ChatEmotionUtils");
						Field field = clz.getField(filename);
						mLog.e("getGridChildView 显示 field = "+field.toString());
						String strField = (String) field.get(null);
						Spannable smiledSpannable = ChatEmotionUtils.getSmiledText(BbsPostImageActivity.this, strField);
						mLog.e("getGridChildView 显示 strField = "+strField);
						mLog.e("getGridChildView 显示 smiledSpannable = "+smiledSpannable.toString());
						mContentEditText.append(smiledSpannable);
					} else { // 删除文字或者表情
						mLog.e("getGridChildView 删除文字或者表情 ");
						if (!TextUtils.isEmpty(mContentEditText.getText())) {
							
                            // At cursor 0 there is nothing before it to delete, so nothing
                            // happens.
                            int selectionStart = mContentEditText.getSelectionStart();// 获取光标的位置
                            if (selectionStart > 0) {
                                String body = mContentEditText.getText().toString();
                                mLog.e("getGridChildView 删除 body = "+body);
                                String tempStr = body.substring(0, selectionStart);
                                // Example: with text "ab[x]" and the cursor at 5, the last "[" is
                                // at 2; if "[x]" is a ChatEmotionUtils key, characters 2 to 5 go,
                                // otherwise only the character before the cursor.
                                int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
                                if (i != -1) {
                                	CharSequence cs = tempStr.substring(i, selectionStart);
                                    if (ChatEmotionUtils.containsKey(cs.toString()))
                                    	mContentEditText.getEditableText().delete(i, selectionStart);
                                    else
                                    	mContentEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                                }else{
                                	mContentEditText.getEditableText().delete(selectionStart - 1, selectionStart);
                                }
                            }
						}

					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}

			}

		});

		// Always null.
		return null;
	}

	private void uploadImage(final String token,final File file){
		mLog.d("upload image:"+file.getPath());
		// Key is the uid plus the time in whole seconds, e.g. uid 42 at 1234567 ms gives
		// "bbs/post/42_1234".
		final String fileName="bbs/post/"+getHostUid()+"_"+System.currentTimeMillis()/1000;
		isUploadingImage=true;
		// Compression and upload run off the UI thread.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mLog.d("compress image start");
				byte[] data = AppUtils.compressPostBitmap(file.getPath());
				mLog.d("compress image over");
				mUploadManager.put(data, fileName, token, new UpCompletionHandler(){

					@Override
					public void complete(String key, ResponseInfo info,
							JSONObject response) {
						mLog.d("isok:" + info.isOK() + " info:" + info + "  " + response);
						// On failure the key stays unset, so a later publish sends no image name.
						if (info.isOK()) {
							mUploadImageName=fileName;
						} else {
							asyncShowToast("图片上传失败，请重新上传");
						}
						// Cleared on success and failure alike, which re-enables publishing.
						isUploadingImage=false;
					}	
				}, null);
			}
		}).start();
	}
	
	/**
	 * Runs after the publish request succeeds, with mPostBean already built by the publish click.
	 */
	private void onPostSuccess(Long pid) {
		performAddUserIntegral(UserIntegralInfo.USER_TASK_TYPE.TASK_BBS_PUBLISH_POST.ordinal());
		hideWaitingDialog();
		hideInputMethod(mContentEditText);
		mPostBean.setId(pid);
		//分享到选中的平台
		if (mShareRadioGroup.getCheckedRadioButtonId() == mWechatButton.getId()) {
			onShareToCircle();
		} else if (mShareRadioGroup.getCheckedRadioButtonId() == mWeiboButton.getId()) {
			onShareToSina();
		} else if (mShareRadioGroup.getCheckedRadioButtonId() == mQzoneButton.getId()) {
			onShareToQzone();
		} 
		// Closes the tag-picking screen if the application still holds it, then opens the main
		// screen with "reget" true and finishes this one.
		if (((QinmiApplication) getApplication()).getBbsAddTagsActivity() != null) {
			((QinmiApplication) getApplication()).getBbsAddTagsActivity().finish();
		}
		Intent intent = new Intent();
		intent.setClass(BbsPostImageActivity.this, BbsMainActivity.class);
		intent.putExtra("reget", true);
		startActivity(intent);
		finish();
	}

	@Override
	protected Bitmap getShareBitmap() {
		// Share image is an 80 px square of the picked image, or the bundled drawable when there
		// is no path or decoding returns null.
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(imagePath)) {
			bitmap = AppUtils.createImageBitmap(imagePath, 80, 80);
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.bbs_share_wechat);
		}
		return bitmap;
	}

	@Override
	public void onShareCompleteListener(int resId) {
		super.onShareCompleteListener(resId);
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive; messages
	 * arriving after it is collected are dropped.
	 */
	private static class MyHandler extends Handler {
		WeakReference<BbsPostImageActivity> mActivity;

		public MyHandler(BbsPostImageActivity activity) {
			mActivity = new WeakReference<BbsPostImageActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final BbsPostImageActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case BbsConstants.MSG_BBS_GET_QINIU_TOKEN: {
				activity.mLog.d("get qiniu token");
				String token = (String) msg.obj;
				// The token is also cached on the application, so the next post can skip the token
				// request.
				activity.mUploadToken=token;
				((QinmiApplication)activity.getApplication()).setUploadToken(token);
				activity.uploadImage(token, new File(activity.imagePath));
				break;
			}
			case BbsConstants.MSG_BBS_GET_QINIU_TOKEN_ERROR: {
				int errorCode = msg.arg1;
				activity.mLog.d("get qiniu token error:" + errorCode);
				// Publishing is allowed again, and the post then goes out without an image.
				activity.isUploadingImage=false;
				break;
			}
			case BbsConstants.MSG_PUBLISH_POST: {
				Long pid = (Long) msg.obj;
				activity.onPostSuccess(pid);
				break;
			}
			case BbsConstants.MSG_PUBLISH_POST_ERROR: {
				int error = msg.arg1;
				activity.hideWaitingDialog();
				Toast.makeText(activity, "发帖失败：" + error, Toast.LENGTH_LONG).show();
				break;
			}
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bbs_back:
			this.onBackPressed();
			break;
		case R.id.post_publish_button:
			// Publishing waits until any token request or upload has finished.
			if(isUploadingImage){
				Toast.makeText(this, "别着急，让图片再飞一会~", Toast.LENGTH_LONG).show();
				return;
			}
			showWaitingDialog(true, R.string.msg_sending);
			String city = getHostCity();
			// A trailing "市" is removed from the city, e.g. "北京市" becomes "北京".
			if (!TextUtils.isEmpty(city) && city.endsWith("市")) {
				city = city.substring(0, city.length() - 1);
			}
			// Kept in a field so onPostSuccess can set the returned id on it for sharing.
			mPostBean = new PostBean();
			mPostBean.setContent(mContentEditText.getText().toString());
			mPostBean.setUser(mAccount.getUserBean());
			new HttpNetwork().execute(new HttpCallback[]{new PublishPostHttpCallback(
					this, Api.publishPost(), mAccount.getUserBean().getUid(), "", mContentEditText.getText().toString(), city,mUploadImageName, mTagList, mHandler)});
			break;
		case R.id.emoji_button:
			// Grid open: show the keyboard and make the grid INVISIBLE, which keeps its space,
			// then GONE after 200 ms.
			if (mEmojiGridView.isShown()) {
				mEmojiButton.setImageResource(R.drawable.chat_emotion_off);
				mEmojiGridView.setVisibility(View.INVISIBLE);
				imm.showSoftInput(mContentEditText, InputMethodManager.SHOW_FORCED);
				runOnUiThreadAtDelayed(new Runnable() {

					@Override
					public void run() {
						mEmojiGridView.setVisibility(View.GONE);
					}
				}, 200);
			} else {
				// Grid closed: hide the keyboard first and show the grid after 100 ms.
				mEmojiButton.setImageResource(R.drawable.chat_emotion);
				imm.hideSoftInputFromWindow(mContentEditText.getWindowToken(),0);
				runOnUiThreadAtDelayed(new Runnable() {
					
					@Override
					public void run() {
						mEmojiGridView.setVisibility(View.VISIBLE);
					}
				}, 100);
			}
			break;
		case R.id.share_circle:
		    mLog.d("share circle");
		    // The RadioButton stays checked after its own click, so a second click on the
		    // remembered button clears the group, which lets the user share nowhere.
		    if(radioCheckedId==mWechatButton.getId()){
		        mShareRadioGroup.clearCheck();
		    }else{
		    	mLog.d("on check circle");
			    mShareRadioGroup.check(R.id.share_circle);
			    mWechatButton.setChecked(true);
			    radioCheckedId=R.id.share_circle;
		    }
			break;
		case R.id.share_sina:
		    mLog.d("share sina");
			// Same toggle as above, for the Weibo button.
			if(radioCheckedId==mWeiboButton.getId()){
		        mShareRadioGroup.clearCheck();
		    }else{
		    	mLog.d("on check sina");
			    mShareRadioGroup.check(R.id.share_sina);
			    mWeiboButton.setChecked(true);
			    radioCheckedId=R.id.share_sina;
		    }
			break;
		case R.id.share_qzone:
		    mLog.d("share qzone");
			// Same toggle, for the Qzone button.
			if(radioCheckedId==mQzoneButton.getId()){
		        mShareRadioGroup.clearCheck();
		    }else{
		    	mLog.d("on check qzone");
			    mShareRadioGroup.check(R.id.share_qzone);
			    mQzoneButton.setChecked(true);
			    radioCheckedId=R.id.share_qzone;
		    }
			break;
		default:
			break;
		}
		
	}
}
