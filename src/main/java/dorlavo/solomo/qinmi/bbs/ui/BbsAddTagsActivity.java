/*
 * Lets the user place tags (text, voice and location) on a chosen image and then pass them, with
 * the image path, to BbsPostImageActivity. onCreate builds the helpers and views and reads the
 * "image" extra. Once the bridge is created, onBridgeCreated either reuses the cached upload token
 * or requests one, and loads the saved text and location tag histories from PostTagHelper. A
 * single MyHandler receives both the token reply and recording-level updates, so a voice upload
 * can only happen after that token has arrived. Location suggestions come from an asynchronous
 * reverse-geocode whose points of interest feed LocationAdapter, and the location click handler
 * must use the same row layout as that adapter.
 */
package dorlavo.solomo.qinmi.bbs.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.database.PostTagHelper;
import dorlavo.solomo.qinmi.bbs.network.GetQiniuTokenHttpCallback;
import dorlavo.solomo.qinmi.bbs.ui.view.TagFrameLayout;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 添加标签页面
 */
public class BbsAddTagsActivity extends BbsBaseActivity implements TextWatcher,
		OnClickListener, OnEditorActionListener,OnGeocodeSearchListener {
	private TextView mNextView;
	private TextView mBackView;
	private ImageView mPostImageView;
	private TagFrameLayout mTagFrameLayout;
	private Button mAddTextTagButton;// 添加标签的按钮
	private Button mAddVoiceTagButton;
	private Button mAddLocationTagButton;
	private LinearLayout mTextTagMeshLayout;// 添加文字标签的遮罩

	private ListView mTextTagHistoryListView;// 添加标签的前面历史
	private EditText mTagAddTextView;// 添加标签的文字内容
	private TextView mTextTagCancelView;// 取消按钮
	private LinearLayout mTagAddLinearLayout;// 添加标签按钮布局
	private RelativeLayout mVoiceRecordLayout;
	private LinearLayout mLocationTagMeshLayout;
	private EditText mLocationTagAddTextView;
	private TextView mLocationTagCancelView;
	private ListView mLocationTagTipListView;
	private Button mRecordButton;
	private List<String> mLocationTotalTagList = new ArrayList<String>();// 历史加建议标签
	private List<String> mLocationTipTagList = new ArrayList<String>();// 建议标签
	/**
	 * Location tags saved earlier for the host user, reloaded by initAutoCompletes;
	 * LocationAdapter lists them after the nearby places, under a history header row.
	 */
	private List<String> mLocationHistoryTagList = new ArrayList<String>();// 历史标签
	/**
	 * Saved text tags for the host user, shown as-is while the text field is empty; null until
	 * onBridgeCreated runs initAutoCompletes.
	 */
	private List<String> mHistoryTagList;
	/**
	 * The same history with an extra slot at index 0, so list row 0 can hold the "add typed text"
	 * prompt and rows 1..n match mHistoryTagList entries 0..n-1.
	 */
	private List<String> mTotalTagList;
	private ArrayAdapter<String> mEditAdapter;
	/**
	 * Screen density, used to turn dp sizes such as the 14dp side margins and the 200dp slide
	 * distance into pixels.
	 */
	private float density;
	private String imagePath;
	/**
	 * Nearby places from the last successful reverse-geocode; while it is empty the location list
	 * shows its searching row and no place rows.
	 */
	private List<PoiItem> mPoiItems = new ArrayList<PoiItem>();
	private LocationAdapter mLocationAdapter = new LocationAdapter();
	private Handler mHandler;
	private ImageView mRecordStatusView;
	private RecordVoiceHelper recordVoiceHelper;
	private PostTagHelper tagHelper;
	/**
	 * Token for voice uploads; null until it comes from the application cache or from a
	 * MSG_BBS_GET_QINIU_TOKEN message, and the record button refuses to upload until then.
	 */
	private String mUploadToken;
	private UploadManager mUploadManager;
	private GeocodeSearch mGeocodeSearch;
	@Override
	protected int getLayoutId() {
		return R.layout.bbs_add_tags;
	}

	@Override
	protected IBridgeCallback getBridgeCallback() {
		return super.getBridgeCallback();
	}

	/**
	 * Both history lists are loaded only here, so mHistoryTagList and mTotalTagList stay null
	 * until this runs.
	 */
	@Override
	protected void onBridgeCreated() {

		mLog.d("onBridgeCreated");
		// The upload token is requested only when the application has none cached. The reply comes
		// back to mHandler as MSG_BBS_GET_QINIU_TOKEN.
		if (mAccount != null) {
			if (TextUtils
					.isEmpty(((QinmiApplication) getApplication()).getUploadToken())) {
				(new HttpNetwork())
						.execute(new GetQiniuTokenHttpCallback(
								BbsAddTagsActivity.this, Api.getQiniuToken(
										mAccount.getUid(), 0), mHandler, true));
			} else {
				mUploadToken = ((QinmiApplication) getApplication()).getUploadToken();
			}
		}
		initAutoCompletes();
	}

	/**
	 * Order matters: mHandler must exist before it is handed to the recording helper, and
	 * mGeocodeSearch gets its listener before onClick can start a location query. The activity
	 * also registers itself with the application, and onDestroy clears that registration.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mHandler = new MyHandler();
		tagHelper = new PostTagHelper(BbsAddTagsActivity.this);
		mAccount = ((QinmiApplication) getApplication()).getBbsAccount();
		// The recording helper is a shared instance, so this activity points its handler here, and
		// onDestroy detaches it again.
		recordVoiceHelper = RecordVoiceHelper.getInstance();
		recordVoiceHelper.setHandler(mHandler);
		mUploadManager = new UploadManager(Api.uploadConfig());
		mGeocodeSearch = new GeocodeSearch(this);
		mGeocodeSearch.setOnGeocodeSearchListener(this);
		initView();
		((QinmiApplication) getApplication()).setBbsAddTagsActivity(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Discards any recording in progress and removes the handler, so the shared helper stops
		// posting level updates to a destroyed activity.
		recordVoiceHelper.discardAudioRecord();
		recordVoiceHelper.setHandler(null);
		((QinmiApplication) getApplication()).setBbsAddTagsActivity(null);
	}

	private void initView() {
		density = getResources().getDisplayMetrics().density;
		mNextView = (TextView) findViewById(R.id.post_next);
		mNextView.setOnClickListener(this);
		mBackView = (TextView) findViewById(R.id.bbs_back);
		mBackView.setOnClickListener(this);

		mPostImageView = (ImageView) findViewById(R.id.post_tag_imageview);
		imagePath = getIntent().getStringExtra("image");
		// The image is decoded to a square whose side is the screen width minus 28dp, which
		// matches the 14dp margins set below. For example, a 1080px-wide screen at density 3 gives
		// 1080 − 84 = 996px.
		mPostImageView.setImageBitmap(AppUtils.createImageBitmap(imagePath,
				(int) (getResources().getDisplayMetrics().widthPixels - 28
						* density), (int) (getResources().getDisplayMetrics().widthPixels - 28
								* density)));
		View main = findViewById(R.id.post_main_layout);
		// The container is made exactly as tall as the square is wide, so the tag layer covers the
		// whole image and nothing more.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) (getResources().getDisplayMetrics().widthPixels - 28
						* density));
		layoutParams.setMargins((int) (14 * density), 0, (int) (14 * density),
				0);
		main.setLayoutParams(layoutParams);

		mTagFrameLayout = (TagFrameLayout) findViewById(R.id.post_tag_layout);
		mTagFrameLayout.setOnClickListener(this);
		mAddTextTagButton = (Button) findViewById(R.id.add_text_button);
		mAddVoiceTagButton = (Button) findViewById(R.id.add_voice_button);
		mAddLocationTagButton = (Button) findViewById(R.id.add_location_button);
		mAddTextTagButton.setOnClickListener(this);
		mAddVoiceTagButton.setOnClickListener(this);
		mAddLocationTagButton.setOnClickListener(this);

		mTextTagMeshLayout = (LinearLayout) findViewById(R.id.add_text_tag_mesh);
		mTagAddTextView = (EditText) findViewById(R.id.add_tag_textview);
		mTagAddTextView.setOnEditorActionListener(this);
		mTagAddTextView.addTextChangedListener(this);
		mTextTagHistoryListView = (ListView) findViewById(R.id.text_tag_history_listview);

		mLocationTagMeshLayout = (LinearLayout) findViewById(R.id.add_location_tag_mesh);
		mLocationTagAddTextView = (EditText) findViewById(R.id.add_location_tag_textview);
		
		mTextTagCancelView = (TextView) findViewById(R.id.text_tag_cancel);
		mTextTagCancelView.setOnClickListener(this);

		mLocationTagCancelView = (TextView) findViewById(R.id.location_tag_cancel);
		mLocationTagCancelView.setOnClickListener(this);

		mLocationTagTipListView = (ListView) findViewById(R.id.location_tag_listview);

		// Typing in the location field decides whether the "add this place" row exists, so the
		// adapter is refreshed to recompute its count and offsets.
		mLocationTagAddTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				mLocationAdapter.notifyDataSetChanged();	
			}
		});
		mLocationTagTipListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows follow LocationAdapter's layout: the typed-place row (only when the field
				// has text, which makes offset 1), the city row, a header, the places, a history
				// header, then the history entries. For example, with text typed and 3 places: 0
				// is the typed place, 1 the city, 2 the header, 3–5 the places, 6 the history
				// header and 7 onward the history.
				int offset = TextUtils.isEmpty(mLocationTagAddTextView.getText()) ? 0 : 1;
				
				// Only a typed place is saved to the location history; choosing the city, a nearby
				// place or a history entry adds the tag without saving it.
				if(!TextUtils.isEmpty(mLocationTagAddTextView.getText())&&position==0){
					// 添加地点
					mTagFrameLayout.addLocationTag(mLocationTagAddTextView.getText().toString());
					
					tagHelper.addPostTag(getHostUid(),mLocationTagAddTextView.getText().toString(), Tag.TAG_TYPE.TAG_LOCATION);
					mLocationTagAddTextView.setText("");
				}else if(position==offset){
					mTagFrameLayout.addLocationTag(getHostCity());
				}else if(position>offset+1){
					// Place rows lie between the header at offset+1 and the history header at
					// size+offset+2. A history row at position p maps to index p−size−3−offset, so
					// position 7 in the example above gives index 0.
					if(mPoiItems.size()>0&&position<(mPoiItems.size()+2+offset)){
						mTagFrameLayout.addLocationTag(mPoiItems.get(position-2-offset).getTitle());	
					}
					if(position>(mPoiItems.size()+2+offset)){
						mTagFrameLayout.addLocationTag(mLocationHistoryTagList.get(position-mPoiItems.size()-3-offset));
					}
					
				}
					// Every click, header rows included, closes the location panel and the
					// add-button bar.
					mLocationTagMeshLayout.setVisibility(View.GONE);
					mTagAddLinearLayout.setVisibility(View.GONE);
					hideInputMethod(mTagAddTextView);
			}
		});
		mTextTagHistoryListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// While the field is empty the list is bound to mHistoryTagList, so the position
				// indexes it directly. Once text is typed the list is bound to mTotalTagList,
				// whose row 0 is the "add typed text" prompt.
				String tag = "";
				if (!TextUtils.isEmpty(mTagAddTextView.getText())) {// 检测到输入内容

					if (position == 0) {
						tag = mTagAddTextView.getText().toString();
						// New text is saved and both lists are reloaded from the helper, keeping
						// the blank slot at index 0. Text already in the history is simply placed.
						if (!mHistoryTagList.contains(tag)) {
							tagHelper.addPostTag(getHostUid(),tag, Tag.TAG_TYPE.TAG_TEXT);
							mHistoryTagList = tagHelper.getPostTagListByType(getHostUid(),
									Tag.TAG_TYPE.TAG_TEXT);
							mTotalTagList.clear();
							mTotalTagList.add("");
							mTotalTagList.addAll(mHistoryTagList);
						}
					} else {
						tag = mTotalTagList.get(position);
					}
				} else {
					tag = mHistoryTagList.get(position);
				}
				mTagFrameLayout.addTag(tag);
				mTextTagMeshLayout.setVisibility(View.GONE);
				mTagAddLinearLayout.setVisibility(View.GONE);
				// Clearing the field triggers afterTextChanged, which rebinds the list to the
				// reloaded history.
				mTagAddTextView.setText("");
				hideInputMethod(mTagAddTextView);
			}
		});
		mTagAddLinearLayout = (LinearLayout) findViewById(R.id.add_tag_button_layout);
		mVoiceRecordLayout = (RelativeLayout) findViewById(R.id.add_voice_mesh);

		mRecordButton = (Button) findViewById(R.id.record_button);
		mRecordButton.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Holding the button starts recording and shows the level image, which MyHandler
				// updates from messages with what == 5.
				case MotionEvent.ACTION_DOWN:
					mRecordStatusView.setVisibility(View.VISIBLE);
					recordVoiceHelper.startAudioRecord();
					break;
				case MotionEvent.ACTION_UP:
					mLog.d("record button on action up");
					mVoiceRecordLayout.setVisibility(View.GONE);
					mTagAddLinearLayout.setVisibility(View.GONE);
					recordVoiceHelper.stopAudioRecord();
					final int recordLength = recordVoiceHelper.getRecordTimeLength();
					// A recording length of 1 or less counts as cancelled: nothing is uploaded and
					// no tag is added.
					if (recordLength > 1) {
						final File recordFile = recordVoiceHelper.getVoiceFile();
						// The key joins the host uid and the current time in seconds; for example,
						// uid 42 at time 1000 s gives bbs/voice/42_1000.amr.
						String key = "bbs/voice/"+getHostUid() + "_"
								+ System.currentTimeMillis() / 1000 + ".amr";
						// The tag is added once the file is uploaded under its key, which needs a
						// token that has already arrived.
						if(!TextUtils.isEmpty(mUploadToken)){
							mLog.d("upload record file");
							mUploadManager.put(recordFile, key, mUploadToken, new UpCompletionHandler() {
								@Override
								public void complete(String key, ResponseInfo info, JSONObject response) {
									mLog.d("isok:"+info.isOK()+" info:"+info+"  "+response);
									// The voice tag keeps the length, the local path and the
									// remote key, and it is added only after the upload succeeds.
									if(info.isOK()){
										mTagFrameLayout.addVoiceTag(recordLength, recordFile.getPath(),key);
									} else {
										asyncShowToast("语音上传失败，请重新录音");
									}
								}
							}, null);
						} else {
							asyncShowToast("语音上传失败，请重新录音");
						}
					} else {
						asyncShowToast("录音取消");
					}
					break;
				}
				// Returning false leaves the touch unconsumed, so the button's own touch handling
				// still runs.
				return false;
			}
		});
		mRecordStatusView = (ImageView) findViewById(R.id.record_status);
	}

	/**
	 * The text list starts bound to the bare history, because the input field is still empty at
	 * this point.
	 */
	private void initAutoCompletes() {
		mHistoryTagList = tagHelper.getPostTagListByType(getHostUid(),
				Tag.TAG_TYPE.TAG_TEXT);
		mTotalTagList = new ArrayList<String>();
		mTotalTagList.add("");
		mTotalTagList.addAll(mHistoryTagList);
		mEditAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.bbs_tag_text_item, mHistoryTagList);
		mTextTagHistoryListView.setAdapter(mEditAdapter);
		
		mLocationHistoryTagList = tagHelper.getPostTagListByType(getHostUid(),
				Tag.TAG_TYPE.TAG_LOCATION);
	}

	@Override
	public void onClick(View v) {
		mLog.d("onClick ");
		switch (v.getId()) {
		case R.id.bbs_back:
			onBackPressed();
			break;
		case R.id.post_next:
			// Going on requires at least one text tag; voice and location tags on their own don't
			// count. The tag list, with each tag's x and y, is passed on together with the image
			// path.
			if(mTagFrameLayout.hasTextTag()){
				Intent intent = new Intent();
				intent.setClass(BbsAddTagsActivity.this, BbsPostImageActivity.class);
				intent.putParcelableArrayListExtra("tag_list", mTagFrameLayout.getTagList());
				for(Tag tag:mTagFrameLayout.getTagList()){
					mLog.d("tag:"+tag.getContent()+" x:"+tag.getX()+" y:"+tag.getY());
				}
				intent.putExtra("image", imagePath);
				startActivity(intent);
			}else{
				asyncShowToast("至少添加一个文字标签哦~");
			}
			break;
		case R.id.post_tag_layout:
			if (mTagAddLinearLayout.isShown()) {
				mTagAddLinearLayout.setVisibility(View.GONE);
			} else {
				// Tapping the image toggles the add-button bar. When it opens, the three buttons
				// slide up from 200dp below with an overshoot, over 400, 500 and 600 ms.
				Animation animation = new TranslateAnimation(
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 200 * density, Animation.ABSOLUTE,
						0);
				Animation animation2 = new TranslateAnimation(
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 200 * density, Animation.ABSOLUTE,
						0);
				final Animation animation3 = new TranslateAnimation(
						Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
						Animation.ABSOLUTE, 200 * density, Animation.ABSOLUTE,
						0);
				// All three buttons are made visible when the longest of the three slides starts.
				animation3.setAnimationListener(new AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mAddTextTagButton.setVisibility(View.VISIBLE);
						mAddVoiceTagButton.setVisibility(View.VISIBLE);
						mAddLocationTagButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {

					}
				});
				animation.setInterpolator(new OvershootInterpolator());
				animation2.setInterpolator(new OvershootInterpolator());
				animation3.setInterpolator(new OvershootInterpolator());
				animation.setFillAfter(true);
				animation.setDuration(400);
				mAddTextTagButton.startAnimation(animation);
				animation2.setDuration(500);
				mAddVoiceTagButton.startAnimation(animation2);
				animation3.setDuration(600);
				mAddLocationTagButton.startAnimation(animation3);
				mTagAddLinearLayout.setVisibility(View.VISIBLE);
			}
			// Toggling the bar also hides the voice panel if it is showing.
			if (mRecordButton.isShown()) {
				mVoiceRecordLayout.setVisibility(View.GONE);

			}
			break;
		case R.id.add_text_button:
			// size() > 4 means five tags are already placed, which is the limit; the voice and
			// location buttons use the same check.
			if (mTagFrameLayout.getTagList().size() > 4) {
				asyncShowToast("最多添加5个标签哦~");
			} else {
				MobclickAgent.onEvent(getApplicationContext(), "AC070203");
				mTextTagMeshLayout.setVisibility(View.VISIBLE);
				mTagAddLinearLayout.setVisibility(View.GONE);
				mTagAddTextView.requestFocus();
				showInputMethod(mTagAddTextView);
			}
			break;
		case R.id.add_voice_button:
			if (mTagFrameLayout.getTagList().size() > 4) {
				asyncShowToast("最多添加5个标签哦~");
			} else if(mTagFrameLayout.hasVoiceTag()){
				asyncShowToast("只能添加一个语音标签哦~");
			}else{
				MobclickAgent.onEvent(getApplicationContext(), "AC070204");
				mVoiceRecordLayout.setVisibility(View.VISIBLE);
				mTagAddLinearLayout.setVisibility(View.GONE);
				mRecordStatusView.setVisibility(View.GONE);	
			}
			
			break;
		case R.id.add_location_button:
			if (mTagFrameLayout.getTagList().size() > 4) {
				asyncShowToast("最多添加5个标签哦~");
			} else if(mTagFrameLayout.hasLocationTag()){
				asyncShowToast("只能添加一个地点标签哦~");
			}else{
				MobclickAgent.onEvent(getApplicationContext(), "AC070205");
				mLocationTagMeshLayout.setVisibility(View.VISIBLE);
				mTagAddLinearLayout.setVisibility(View.GONE);
				mLocationTagTipListView.setAdapter(mLocationAdapter);
				// Reverse-geocodes the host user's stored coordinates with a radius of 100. The
				// places arrive in onRegeocodeSearched, which refreshes this list.
				LatLonPoint latLonPoint = new LatLonPoint(getHostUser().getLat(), getHostUser().getLng());
			    RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 100,"autonavi");
			    mGeocodeSearch.getFromLocationAsyn(query);
			}
			break;
		case R.id.text_tag_cancel:
			mTextTagMeshLayout.setVisibility(View.GONE);
			hideInputMethod(mTagAddTextView);
			break;
		case R.id.location_tag_cancel:
			mLocationTagMeshLayout.setVisibility(View.GONE);
			hideInputMethod(mLocationTagAddTextView);
			break;
		}
	}

	/**
	 * Maps the level in db to an image in steps of four: 0 or below shows tag_record0, 1–7
	 * tag_record1, 8–11 tag_record2, 12–15 tag_record3, 16–19 tag_record4, and 20 or more
	 * tag_record5.
	 */
	private void updateVoiceRecordState(int db) {
		if (mRecordStatusView != null) {
			int id = R.drawable.tag_record0;
			if (db == 0) {
				id = R.drawable.tag_record0;
			} else if (db > 0) {
				switch (db / 4) {
				case 0:
					id = R.drawable.tag_record1;
					break;
				case 1:
					id = R.drawable.tag_record1;
					break;
				case 2:
					id = R.drawable.tag_record2;
					break;
				case 3:
					id = R.drawable.tag_record3;
					break;
				case 4:
					id = R.drawable.tag_record4;
					break;
				case 5:
					id = R.drawable.tag_record5;
					break;
				default:
					id = R.drawable.tag_record5;
				}
			}
			mRecordStatusView.setImageResource(id);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		mLog.d("onTextChanged");
	}

	/**
	 * Non-empty text rewrites slot 0 of mTotalTagList as a prompt, for example typing cat gives
	 * 添加"cat"标签, and the list switches to mTotalTagList. Empty text switches back to the bare
	 * history. A new adapter is built each time so the list changes its backing list.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		mLog.d("afterTextChanged:" + s.toString());
		if (!TextUtils.isEmpty(s)) {
			mTotalTagList.set(0, "添加\"" + s.toString() + "\"标签");
			mEditAdapter = new ArrayAdapter<String>(getApplicationContext(),
					R.layout.bbs_tag_text_item, mTotalTagList);

		} else {
			mEditAdapter = new ArrayAdapter<String>(getApplicationContext(),
					R.layout.bbs_tag_text_item, mHistoryTagList);
		}
		mTextTagHistoryListView.setAdapter(mEditAdapter);
	}

	/**
	 * Returning false leaves editor actions such as Done to the default handling; text tags are
	 * added only by tapping a list row.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

	/**
	 * Stores the token reply in the field and also in the application, so the next onBridgeCreated
	 * reuses it instead of requesting again. Messages with what == 5 carry the recording level in
	 * arg1.
	 */
	private class MyHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BbsConstants.MSG_BBS_GET_QINIU_TOKEN:{
				mLog.d("get qiniu token");
				String token = (String) msg.obj;
				mUploadToken = token;
				((QinmiApplication)getApplication()).setUploadToken(mUploadToken);
				
				break;
			}
			case 5:
				updateVoiceRecordState(msg.arg1);
				break;

			default:
				break;
			}

		}

	}

	private class LocationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is the optional typed row, plus the city row, the two header rows and
			// every place and history entry. For example, 3 places, 2 history entries and typed
			// text give 3 + 2 + 3 + 1 = 9 rows.
			int offset = TextUtils.isEmpty(mLocationTagAddTextView.getText()) ? 0 : 1;
			return mPoiItems.size()+mLocationHistoryTagList.size()+3+offset;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) BbsAddTagsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLog.d("getView:"+position);
			
			View view = null;
			
			int offset = TextUtils.isEmpty(mLocationTagAddTextView.getText()) ? 0 : 1;
			
			// The text in the field decides whether row 0 is the typed place; that is why the
			// field's watcher refreshes this adapter on every change.
			if(!TextUtils.isEmpty(mLocationTagAddTextView.getText())&&position==0){
				// 第一个为添加用户输入的地点
				view = vi.inflate(R.layout.bbs_tag_location_item, null);
				TextView mTextView = (TextView) view.findViewById(R.id.text);
				mTextView.setText("添加一个地点:"+mLocationTagAddTextView.getText());
				
			}else if(position==offset){
				// 接下来是当前地点
				view = vi.inflate(R.layout.bbs_tag_location_item, null);
				TextView mTextView = (TextView) view.findViewById(R.id.text);
				mTextView.setText("当前位置:"+getHostCity());
				
			}else if(position==(offset+1)){
				// 如果有地点渲染正在搜寻
					view = vi.inflate(R.layout.bbs_tag_search_item, null);
					ProgressBar mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
					TextView mTextView = (TextView) view.findViewById(R.id.text);
				// The header at offset+1 shows a spinner and "searching" until places arrive, then
				// hides the spinner and labels the nearby list.
				if(mPoiItems.size()>0){
					mProgressBar.setVisibility(View.GONE);
					mTextView.setText("附近地点：");
				}else{
					mTextView.setText("搜索中...");
				}
				
			}else{
				view = vi.inflate(R.layout.bbs_tag_location_item, null);
				TextView mTextView = (TextView) view.findViewById(R.id.text);
				// With places, those rows start at offset+2 and the history header follows them.
				if(mPoiItems.size()>0){
					if(position>(offset+1)&&position<(mPoiItems.size()+offset+2)){
						mTextView.setText(mPoiItems.get(position-2-offset).getTitle());
					}else if(position==(mPoiItems.size()+offset+2)){
						mTextView.setText("历史记录:");
					}else{
						mTextView.setText(mLocationHistoryTagList.get(position-mPoiItems.size()-offset-3));
					}
				}else{
					if(position==(offset+2)){
						mTextView.setText("历史记录:");
					}else{
						mTextView.setText(mLocationHistoryTagList.get(position-offset-3));
					}
				}
			}
			return view;
		}

	}

	/**
	 * Only reverse-geocode queries are issued, so this forward-geocode callback has nothing to do.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only rCode 0 with a formatted address replaces the places; otherwise the list keeps its
		// current rows, and its searching row if no places have arrived.
		if (rCode == 0) {
		    if (result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
		    	
		    	mPoiItems = result.getRegeocodeAddress().getPois();	
		    	mLocationAdapter.notifyDataSetChanged();
		    } 
		}
	}
}
