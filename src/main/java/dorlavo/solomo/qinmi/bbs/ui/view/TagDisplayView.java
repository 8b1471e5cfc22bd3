/*
 * Overlays tags on a FrameLayout at positions given as fractions of its size. A tap on empty space
 * toggles the tags, and a tap on a tag reports voice-tag clicks. showTags inflates one view per
 * Tag in mTagList order, clamps it inside the view and keeps it in childViewList, so index i in
 * childViewList, in the children and in mTagList names the same tag. All touches are intercepted
 * here: onTouchEvent hit-tests children on down and calls performClick on up, which reaches
 * onClick through the listener each tag view gets. onSizeChanged stores the size the positions
 * depend on and lays out shown tags again.
 */
package dorlavo.solomo.qinmi.bbs.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.bbs.bean.Tag;

import java.util.ArrayList;
import java.util.List;

public class TagDisplayView extends FrameLayout implements View.OnClickListener{
	
	private float viewHeight;
	private float viewWidth;
	/**
	 * Index of the child hit on the last down, or -1; it is cleared on every up.
	 */
	private int mSelectView = -1;
	private ArrayList<Tag> mTagList = new ArrayList<Tag>();
	
	
	private int tagHeight;
	private int tagWidth; 
	private Context context;
	
	private String TAG =this.getClass().getSimpleName();
	
	public TagDisplayView(Context context) {
		super(context);
		init(context);
	}
	
	public TagDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TagDisplayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
		init(context);
	}
	private Animation animationIn ;
	private Animation animationOut ;
	private OnVoiceTagClickListener voiceTagClickListener;
	private void init(Context context){
		this.context = context;
		animationOut = AnimationUtils.loadAnimation(context, R.anim.bbs_tag_out_anim);
        animationIn = AnimationUtils.loadAnimation(context, R.anim.bbs_tag_in_anim);
 
	}
	
	
	/**
	 * Clears all children first; a null list leaves the view empty and keeps the previous
	 * mTagList.
	 */
	public void setTags(ArrayList<Tag> tags){
		Log.d(TAG,"setTags");
		removeAllViews();
		if(tags!=null){
		   Log.d(TAG,"setTags size:"+tags.size());
		   mTagList = tags;
		   showTags();
		}
	}
	private List<View> childViewList=new ArrayList<View>();
	public void showTags(){
		Log.d(TAG,"showTags");
		// Rebuilt alongside the children so indexes match mTagList. showTags does not remove old
		// children itself, so setTags and the touch toggle clear them before calling it.
		childViewList.clear();
		for(Tag tag:mTagList){
		
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View tmpView;
			// Text tags and voice tags use their own layouts, and any other type uses the location
			// layout; voice tags show their length followed by a double-quote mark.
			if(tag.getType()==Tag.TAG_TYPE.TAG_TEXT){
				tmpView = layoutInflater.inflate(R.layout.tag_text_dotleft, null);
				TextView tmpTextView = (TextView) tmpView.findViewById(R.id.tag_text);
				tmpTextView.setText(tag.getContent());
			}else if(tag.getType()==Tag.TAG_TYPE.TAG_VOICE){
				tmpView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.tag_voice, null);
				TextView tmpTextView = (TextView)tmpView.findViewById(R.id.tag_voice);
				tmpTextView.setText(tag.getVoiceLength()+"\"");
			}else{
				tmpView = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.tag_text_location, null);
				TextView tmpTextView = (TextView)tmpView.findViewById(R.id.tag_text);
				tmpTextView.setText(tag.getContent());
			}
				
				
			// Measured unconstrained so the natural size is known before layout.
			tagHeight = TagDisplayView.getCtrlHeight(tmpView);
			tagWidth = TagDisplayView.getCtrlWidth(tmpView);
			Log.v("编辑时文本标签宽高", tagWidth+" "+tagHeight);	
			
			FrameLayout.LayoutParams tmpParams = new FrameLayout.LayoutParams(
		                    FrameLayout.LayoutParams.WRAP_CONTENT,
		                    FrameLayout.LayoutParams.WRAP_CONTENT);
		    tmpParams.gravity = Gravity.LEFT | Gravity.TOP;
		    // Clamps the left edge so the tag's right edge stays inside: with width 1000, x 0.9
		    // and tag width 200, 900+200 > 1000 gives margin 800, while x 0.3 gives 300.
		    tmpParams.leftMargin = (int) (viewWidth * tag.getX() + tagWidth>viewWidth?viewWidth-tagWidth:viewWidth * tag.getX());
		    
		    // Centers the tag vertically on y: height 800, y 0.5 and tag height 60 give 370. A
		    // negative value is clamped to 0, and a tag within half its height of the bottom is
		    // pinned to height minus tag height.
		    int topMargin = (int) (viewHeight * tag.getY() - tagHeight/2 );

		    if ( topMargin < 0 ){
		    	
		    	topMargin = 0;
		    }else if(viewHeight-viewHeight * tag.getY()<tagHeight/2){ //靠近边界
		    	topMargin = (int) (viewHeight-tagHeight);
		    }
				
		    tmpParams.topMargin = topMargin;
		    
		
		    tmpView.setLayoutParams(tmpParams);
		
		    addView(tmpView);
		    // Both dot animations are single shared instances, started on every tag view.
		    tmpView.findViewById(R.id.tag_dot).startAnimation(animationOut);
		    tmpView.findViewById(R.id.tag_dot_center).startAnimation(animationIn);
		    tmpView.setOnClickListener(this);
		    
		    childViewList.add(tmpView);
		    
		
		}
		isTagsShow = true;
	}
	private boolean isTagsShow = false;
	/**
	 * Children are removed, but childViewList keeps its views until the next showTags.
	 */
	public void hideAllTags(){
		removeAllViews();
		isTagsShow = false;
	}
	private int voiceTagIndex =-1;
	
	private float startX;
	private float startY;
	
	private float currentX;
	private float currentY;
	
	private int dx,dy;
	
	/**
	 * Always true, so children never get touches directly and every gesture goes to onTouchEvent.
	 */
	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev )
    {
        ev.getAction();
        return true;
		}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = true;
		currentX = (int) event.getX();
		currentY = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = event.getX();
			startY = event.getY();
			Log.d(TAG, "action down select："+mSelectView);
			Log.d(TAG, "action down select -1");
			// A down inside a child selects it and records the offset into it; returning true
			// skips the show/hide toggle below.
			for (int i = 0; i < getChildCount(); i++) {
				Log.d(TAG, "action down child:" + i);
				View child = getChildAt(i);
				if (child.getLeft() < event.getX()
						&& event.getX() < child.getRight()
						&& child.getTop() < event.getY()
						&& event.getY() < child.getBottom()) {
					Log.d(TAG, "action down click child:" + i);
					mSelectView = i;
					dx = (int) (event.getX() - (child.getLeft()));
					dy = (int) (event.getY() - (child.getTop()));
					requestLayout();
					return true;
				}
			}
			Log.d(TAG, "isTags show:" + isTagsShow);
		
			// A down on empty space toggles between no tags and a fresh build from mTagList.
			if (isTagsShow) {
				hideAllTags();
			}else {
				showTags();
			}
		
			break;
		case MotionEvent.ACTION_UP:		
			// Clicks the child selected on down, wherever the finger lifts, which runs onClick
			// through its listener.
			if (mSelectView != -1) {
				View view = getChildAt(mSelectView);
				view.performClick();
			}
			mSelectView = -1;
		
			break;
		default:
			// Moves and other actions get FrameLayout's default handling.
			handled = super.onTouchEvent(event);
			break;
		}

		return handled;
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Log.d(TAG, "onSizeChanged w:" + w +" height:"+h);
		viewWidth = w;
		viewHeight = h;
		// Tags shown before this size was known are placed again for it.
		if (isTagsShow) {
			setTags(mTagList);
		}
	}
	
	  /**
     * 计算控件的宽度
     */
    public static int getCtrlWidth(View view) {
       // UNSPECIFIED specs let the view take its natural size; both helpers measure the view again
       // on each call.
       int      w  = View.MeasureSpec.makeMeasureSpec(0,
               View.MeasureSpec.UNSPECIFIED);
       int      h  = View.MeasureSpec.makeMeasureSpec(0,
               View.MeasureSpec.UNSPECIFIED);

       view.measure(w, h);

       int width = view.getMeasuredWidth();
      

       return width;
    }

    /**
     * 计算控件的高度
     */
    public static int getCtrlHeight(View view) {
       int      w  = View.MeasureSpec.makeMeasureSpec(0,
               View.MeasureSpec.UNSPECIFIED);
       int      h  = View.MeasureSpec.makeMeasureSpec(0,
               View.MeasureSpec.UNSPECIFIED);

       view.measure(w, h);

       int height =  view.getMeasuredHeight();
       return height;
    }

	public ArrayList<Tag> getTagList() {
		return mTagList;
	}

	public void setTagList(ArrayList<Tag> mTagList) {
		this.mTagList = mTagList;
	}
	
	/**
	 * True if any tag in the list is a text tag.
	 */
	public boolean hasTextTag(){
		for(Tag tag:mTagList){
			if(tag.getType()==Tag.TAG_TYPE.TAG_TEXT){
				return true;
			}
		}
		return false;
	}
	
	public interface OnVoiceTagClickListener{
		void onVoiceTagClick(TagDisplayView view,Tag voiceTag);
	}
	
	
	@Override
	public void onClick(View v) {
		Log.d(TAG, "onClick");
		// Matches the view by identity and uses the same index in mTagList; only voice tags with a
		// listener set produce a callback.
		for(int i=0;i<childViewList.size();i++){
			if(childViewList.get(i)==v){
				/**
				 * 语音标签的点击
				 */
				if(mTagList.get(i).getType()==Tag.TAG_TYPE.TAG_VOICE&&voiceTagClickListener!=null){
					Log.d(TAG,"onVoiceTagClick");
					voiceTagClickListener.onVoiceTagClick(this,mTagList.get(i));
				}
				break;
			}
		}
	}
	
	
	
	/**
	 * Status 1 and 2 pick play1 and play2, while 3 and any other value show play3; only the first
	 * voice tag's view changes.
	 */
	public void updateVoicePlayState(int status){
		
		View view = getVoiceTagView();
		if(view!=null){
			int resid = R.drawable.bbs_record_play3;
			if(status==1){
				resid = R.drawable.bbs_record_play1;
			}else if(status==2){
				resid = R.drawable.bbs_record_play2;
			}else if(status==3){
				resid = R.drawable.bbs_record_play3;
			}
			ImageView imageView = (ImageView) view.findViewById(R.id.tag_voice_play_state);
			imageView.setImageResource(resid);
		}
	}
	
	public View getVoiceTagView(){
		
		// Takes the view for the first voice tag from childViewList at the same index, so it
		// relies on showTags having built views for the current list.
		for(int i=0;i<mTagList.size();i++){
			if(mTagList.get(i).getType() == Tag.TAG_TYPE.TAG_VOICE){
				View view = childViewList.get(i);
				return view;
			}
		}
		return null;
	}
	public OnVoiceTagClickListener getVoiceTagClickListener() {
		return voiceTagClickListener;
	}
	public void setVoiceTagClickListener(OnVoiceTagClickListener voiceTagClickListener) {
		this.voiceTagClickListener = voiceTagClickListener;
	}
	
}
