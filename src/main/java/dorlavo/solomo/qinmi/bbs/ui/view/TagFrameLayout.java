/*
 * Places movable tags over a frame. Each add method records a Tag whose position is a fraction of
 * the layout size, inflates a matching child view, and places that view at the last touch. Touch
 * handling keeps every event from the children. A press hit-tests the children and a drag moves
 * the picked child while updating its stored fraction. A release without movement clicks the
 * child, which opens a dialog that deletes both the Tag and its view. mTagList, childViewList and
 * the child views are kept in the same order, because a child's index is used to look up its Tag.
 */
package dorlavo.solomo.qinmi.bbs.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.bbs.bean.Tag;
import dorlavo.solomo.qinmi.bbs.bean.Tag.TAG_TYPE;

import java.util.ArrayList;
import java.util.List;

public class TagFrameLayout extends FrameLayout implements View.OnClickListener {
    private Context context;
	private int dx;//触点相对于控件的X，Y偏移量
	private int dy;
	private int mSelectView = -1;//点击的控件索引
	private ArrayList<Tag> mTagList = new ArrayList<Tag>();
	/**
	 * Last touch point, cut to whole pixels; setLayoutParams places each newly added tag here.
	 */
	private float currentX; 
	private float currentY; 
	/**
	 * Where the latest press went down; the add methods turn it into the Tag's stored fraction,
	 * and isMove measures drag distance from it.
	 */
	private float startX;
	private float startY;
	/**
	 * Natural size of the most recently added tag view, as measured in setLayoutParams.
	 */
	private int tagWidth;
	private int tagHeight;
	/**
	 * Layout size copied in onSizeChanged; both stay 0 until the first size change.
	 */
	private float viewWidth;
	private float viewHeight;
	private String TAG = this.getClass().getSimpleName();
	private Animation animationOut;
	private Animation animationIn;
	/**
	 * Child views in the order they were added, parallel to mTagList, so index i in one matches
	 * index i in the other when a tag is deleted.
	 */
	private List<View> childViewList = new ArrayList<View>();
	/**
	 * Set while the current drag is more than 10 px from the press point; on release it decides
	 * whether the press counts as a click.
	 */
	private boolean isTagMove = false;

	public TagFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public TagFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);	
	}
	
	public TagFrameLayout(Context context) {
		super(context);
		init(context);	
	}
	
	private void init(Context context){
		this.context = context;
		animationOut = AnimationUtils.loadAnimation(context, R.anim.bbs_tag_out_anim);
		animationIn = AnimationUtils.loadAnimation(context, R.anim.bbs_tag_in_anim);
	}

	public void addTag(String tagText){
		Tag tag = new Tag();
		tag.setContent(tagText);
		tag.setType(TAG_TYPE.TAG_TEXT);
		// Rounds to two decimals: startX 100 on a layout 300 px wide gives 0.3333; times 100
		// rounds to 33, so the stored value is 0.33.
		tag.setX(Math.round((startX/getWidth()) * 100) /100f);
		tag.setY(Math.round((startY/getHeight()) *100)/100f);
		mTagList.add(tag);
		
		View tmpView = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tmpView = mInflater.inflate(R.layout.tag_text_dotleft, null);
		TextView tmpTextView = (TextView) tmpView.findViewById(R.id.tag_text);
		tmpTextView.setText(tagText);

		// Passing a View selects the private setLayoutParams(View) overload below, not View's own
		// setLayoutParams(ViewGroup.LayoutParams).
		this.setLayoutParams(tmpView);
		this.addView(tmpView);

		tmpView.setOnClickListener(this);
		childViewList.add(tmpView);
	}
	
	/**
	 * Measures the tag, puts its left edge at the touch point and its vertical center on it, and
	 * pulls it inward if it would cross the right or bottom edge. Example: viewWidth 1080,
	 * currentX 1000 and tagWidth 200 leave 80 < 200, so leftMargin becomes 880. currentY 30 with
	 * tagHeight 80 gives -10, which is clamped to 0.
	 */
	private void setLayoutParams(View tmpView){
		this.tagHeight = getCtrlHeight(tmpView);
		this.tagWidth = getCtrlWidth(tmpView);
		Log.v("编辑时文本标签宽高", tagWidth + " " + tagHeight);
		LayoutParams tmpParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);//初始化
		tmpParams.gravity = Gravity.LEFT| Gravity.TOP;
		tmpParams.leftMargin = (int) ((viewWidth - currentX) < tagWidth ? (viewWidth - tagWidth) : currentX);
		int topMargin = (int) (currentY - tagHeight/2);
		if(topMargin < 0){
			topMargin = 0;
		}else if((viewHeight - currentY) < (tagHeight /2)){
			topMargin = (int) (viewHeight - tagHeight);
		}
		tmpParams.topMargin = topMargin;
		tmpView.setLayoutParams(tmpParams);
		tmpView.requestLayout();
		// Every inflated tag layout needs views with the ids tag_dot and tag_dot_center, because
		// both are animated here without a null check.
		tmpView.findViewById(R.id.tag_dot).startAnimation(animationOut);
		tmpView.findViewById(R.id.tag_dot_center).startAnimation(animationIn);
	}
	
	public void addVoiceTag(int second, String path, String content){
		Tag tag = new Tag();
		tag.setContent(content);
		tag.setPath(path);
		tag.setType(TAG_TYPE.TAG_VOICE);
		tag.setX(Math.round((startX/getWidth()) * 100) /100f);
		tag.setY(Math.round((startY/getHeight()) *100)/100f);
		tag.setVoiceLength(second);
		mTagList.add(tag);
		
		View tmpView = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tmpView = mInflater.inflate(R.layout.tag_voice, null);
		TextView tmpTextView = (TextView) tmpView.findViewById(R.id.tag_voice);
		// Shows the length in seconds followed by a double quote, so 12 becomes 12".
		tmpTextView.setText(second + "\"");
		setLayoutParams(tmpView);
		this.addView(tmpView);

		tmpView.setOnClickListener(this);
		childViewList.add(tmpView);
		}
	
	public void addLocationTag(String tagText){
		Tag tag = new Tag();
		tag.setContent(tagText);
		tag.setType(TAG_TYPE.TAG_LOCATION);
		tag.setX(Math.round((startX/getWidth()) * 100) /100f);
		tag.setY(Math.round((startY/getHeight()) *100)/100f);
		mTagList.add(tag);
		
		View tmpView = null;
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tmpView = mInflater.inflate(R.layout.tag_text_location, null);
		TextView tmpTextView = (TextView) tmpView.findViewById(R.id.tag_text);
		tmpView.setVisibility(VISIBLE);
		tmpTextView.setText(tagText);
		setLayoutParams(tmpView);
		this.addView(tmpView);

		tmpView.setOnClickListener(this);
		childViewList.add(tmpView);
	}
	
	@Override  
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {  
			return true;  
        }else if(action == MotionEvent.ACTION_DOWN){  
        	return true;
        }else{  
        	return true;  
        }
		
    }  
	
       
    @Override  
    public boolean onTouchEvent(MotionEvent event){  
    	Log.d(TAG, "ontouchEvent:" + event.getAction() + " x:" + event.getX() + " y:" + event.getY());
        currentX = (int)event.getX(); 
        currentY = (int)event.getY(); 
        boolean toEnd = false;  
        switch (event.getAction()){  
            case MotionEvent.ACTION_DOWN:  
            	startX = event.getX();
            	startY = event.getY();
                // If a child is still selected, a new press keeps it and only resets the start
                // point.
                if(mSelectView != -1){  
                    break;  
                }  
                // Scans children from index 0 and takes the first one whose bounds strictly
                // contain the point. It stores the grab offset so the tag keeps its place under
                // the finger instead of jumping.
                for(int i=0 ; i<getChildCount() ; i++){  
                	View child = getChildAt(i);  
                	if( child.getLeft() < event.getX() && event.getX() < child.getRight() && child.getTop() < event.getY() && event.getY() < child.getBottom() ){
                    	getChildAt(i).getId(); 
                        mSelectView = i;  
                        dx = (int)event.getX() - child.getLeft(); 
                        dy = (int)event.getY() - child.getTop();
                        int dr = child.getRight() - (int)event.getX();
                        toEnd = true;  
                        requestLayout();  
                        return true;  
                    }  
                }  
                break;  
            case MotionEvent.ACTION_MOVE:  
                    if(mSelectView != -1){  
                    	// Recomputed on every move from the press point, so it reflects only the
                    	// latest position: a finger that wanders off and comes back within 10 px
                    	// is still treated as a click.
                    	isTagMove = isMove(event.getX(), event.getY(), startX, startY);
                    	if(getChildAt(mSelectView) == null){
                    		return true;
                    	}
                    	Log.d(TAG, "ontouch move:" + mSelectView + " ismove:" + isTagMove);
                        onChildMove(event.getX(),event.getY(),mSelectView);  
                    }  
                    break;
            case MotionEvent.ACTION_UP:  
            		if(mSelectView != -1){  
            			if(!isTagMove){
            				// The click reaches onClick below and opens the delete dialog.
            				getChildAt(mSelectView).performClick();
            			}
            			isTagMove = false;
                        mSelectView = -1;  
                        toEnd = true;  
                    }  
                break;  
        }  
        if(toEnd){  
            return true;  
        }else{  
            return super.onTouchEvent(event);  
        } 
    }  
    
    /**
     * Straight-line distance from the press point. Example: an offset of (6, 8) gives exactly 10,
     * which is not above 10, so it still counts as no movement.
     */
    private boolean isMove(float thisX, float thisY, float lastDownX, float lastDownY){
    	double dis = Math.sqrt((thisX - lastDownX) * (thisX - lastDownX) +  (thisY - lastDownY) * (thisY - lastDownY));
    	return dis > 10;
    }
      
    /**
     * Keeps the grab offset and clamps the margins to [0, height − childHeight] vertically and [0,
     * width − 1 − childWidth] horizontally. It then stores x as the left edge and y as the
     * vertical center, both as unrounded fractions of the layout size; for example, leftMargin 250
     * in a layout 1000 px wide stores 0.25.
     */
    private void onChildMove(float pX,float pY,int pChild){  
        LayoutParams l = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);//初始化  
        l.gravity = Gravity.LEFT| Gravity.TOP;  
        l.leftMargin = (int)pX - dx;  
        l.topMargin = (int)pY - dy;  
        if(pX - dx<0){  
            l.leftMargin = 0;  
        }
        if(pY - dy<0){  
            l.topMargin = 0;  
        }
        if(pY - dy > this.getHeight() - getCtrlHeight(getChildAt(mSelectView))){
        	l.topMargin = this.getHeight() - getCtrlHeight(getChildAt(mSelectView));
        }
        if(pX - dx > this.getWidth()-1 - getCtrlWidth(getChildAt(mSelectView))){
        	l.leftMargin = this.getWidth()-1 - getCtrlWidth(getChildAt(mSelectView));
        }
        getChildAt(pChild).setLayoutParams(l);  
        getChildAt(pChild).requestLayout();
        // The child index doubles as the mTagList index, which holds only while both keep the same
        // order.
        mTagList.get(pChild).setX(((float)l.leftMargin/(float)getWidth()));
        mTagList.get(pChild).setY(((float)(l.topMargin + getCtrlHeight(getChildAt(mSelectView))/2  ))/getHeight());
        this.requestLayout();  
    }  


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			Log.d(TAG, "onSizeChanged w:" + w + " height:" + h);
			this.viewWidth = w;
			this.viewHeight = h;
	}
	
	
	/**
	 * Measures with UNSPECIFIED specs to get the view's natural width regardless of its parent;
	 * the call to measure replaces the view's earlier measured size.
	 */
	public static int getCtrlWidth(View view){
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int width = view.getMeasuredWidth();
		return width;
	}
	
	/**
	 * Same measuring as getCtrlWidth, returning the natural height.
	 */
	public static int getCtrlHeight(View view) {
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		view.measure(w, h);
		int height = view.getMeasuredHeight();
		return height;
	}

	
	/**
	 * Returns the live list, so a caller's changes show up in what this layout later moves or
	 * deletes.
	 */
	public ArrayList<Tag> getTagList() {
		return mTagList;
	}

	/**
	 * Replaces only the Tag list; the child views and childViewList are left untouched, so index
	 * pairing depends on the list given.
	 */
	public void setTagList(ArrayList<Tag> tagList) {
		this.mTagList = tagList;
	}
	
	/**
	 * Stops at the first text tag; an empty list gives false, and the voice and location checks
	 * below work the same way.
	 */
	public boolean hasTextTag(){
		for(Tag tag : mTagList){
			if( tag.getType() == TAG_TYPE.TAG_TEXT)
			return true;
		}
		return false;
	}
	
	public boolean hasVoiceTag(){
		for(Tag tag : mTagList){
			if( tag.getType() == TAG_TYPE.TAG_VOICE)
			return true;
		}
		return false;
	}
	
	public boolean hasLocationTag(){
		for(Tag tag : mTagList){
			if( tag.getType() == TAG_TYPE.TAG_LOCATION)
			return true;
		}
		return false;
	}

	@Override
	public void onClick(final View v) {
		Log.d(TAG, "onClick");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dialog_title_common)
				.setMessage("确定删除此标签？")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Finds the view by identity and removes that index from both
								// lists, keeping them aligned; if the view isn't found, only the
								// view itself is removed.
								for(int i = 0; i < childViewList.size() ; i++){
									if(childViewList.get(i) == v){
										mTagList.remove(i);
										childViewList.remove(i);
										break;
									}
								}
								removeView(v);
							}
						}).setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
		// Touching outside the dialog does not dismiss it.
		builder.show().setCanceledOnTouchOutside(false);
	}

}
