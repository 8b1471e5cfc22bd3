/*
 * Loads question-and-answer entries from the server and shows them as a vertical stack of styled
 * blocks inside a scroll view. onCreate builds an empty vertical LinearLayout inside the layout's
 * ScrollView, shows a waiting dialog and starts a FeedbackQuestionCallback request. The callback
 * hides the dialog and reads info.data from a status-200 JSON reply. Then, on the UI thread, it
 * calls AddTextTitle and then AddTextContent for each entry; both append to the shared layout
 * field.
 */
package dorlavo.solomo.qinmi.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonProblemMoreActivity extends CompatActivity{
	/**
	 * Vertical container that every AddTextTitle and AddTextContent call appends to; it is the
	 * single child of sv.
	 */
	private LinearLayout layout;
	private ScrollView sv;

	@Override
	protected int getLayoutId() {
		return R.layout.common_problem_more;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets the content view from getLayoutId, so findViewById for the scroll
		// view only works after this call.
		super.onCreate(savedInstanceState);
		layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		sv = (ScrollView) findViewById(R.id.content);
		sv.addView(layout);
		// Both handle and onError hide this dialog, so each reply path closes it.
		showWaitingDialog(true, R.string.msg_loading);
		try {
			new HttpNetwork().execute(new FeedbackQuestionCallback(
					getApplicationContext(),
					Api.getFeedbackQuestion(2)));
		} catch (Exception e) {
		}
	}

	final class FeedbackQuestionCallback extends SimpleHttpCallback {
		public FeedbackQuestionCallback(Context context, String url) {
			super(context, url);
		}

		@Override
		public void onError(int code) {
			super.onError(code);
			hideWaitingDialog();
		}

		@Override
		public void handle(HttpResponse resposne) {
			hideWaitingDialog();
		
			final JSONObject json = Helper.convertJSONObject(resposne);
			// A reply that cannot be parsed as JSON goes to onError with code 0, which hides the
			// dialog again through the override above.
			if (json == null) {
				onError(0);
				return;
			}
			// Any other status leaves the list empty; the dialog was already hidden above.
			if (json.optInt("status") == 200) {
				JSONObject jsoninfo=json.optJSONObject("info");
			mLog.v(""+jsoninfo);
			 final JSONArray array=jsoninfo.optJSONArray("data");
			 if(array==null)
				 return;
			  // Views are added through runOnUiThread so the additions happen on the UI thread
			  // whichever thread calls handle.
			  runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Each entry adds four children in order: title block, divider, content
						// block, divider; two entries give eight children. Missing title or
						// content keys give empty text through optString rather than an exception.
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.optJSONObject(i);
							String text_title = object.optString("title");
							String text_content = object.optString("content");
							
							AddTextTitle(text_title);
							AddTextContent(text_content);
	}
					}
					});

				}
			}
		}
	@Override
			  protected void onDestroy() {
				  super.onDestroy();
			  }
			  
	@Override
			  protected void onPause() {
				  super.onPause();
			  }
			
			    /**
			     * Wraps the title in a LinearLayout with a light background. The text is 17 sp
			     * with 15 px side margins and 10 px top and bottom margins, and a divider image is
			     * appended below it.
			     */
			    public void AddTextTitle(String con)
			    {
			        LinearLayout layout_content = new LinearLayout(this);
			        layout_content.setBackgroundColor(Color.parseColor("#fffbf8"));
			        LayoutParams params_content = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			        TextView textview_Title = new TextView(this);
			        textview_Title.setText(con);
			        textview_Title.setTextSize(17);
			        textview_Title.setTextColor(Color.parseColor("#fe7735"));
			        textview_Title.setGravity(Gravity.CENTER_VERTICAL);
			        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			        param.setMargins(15,10, 15, 10);
			        layout_content.addView(textview_Title, param);
			        layout.addView(layout_content,params_content);
			        ImageView imageView = new ImageView(this);
			        imageView.setBackgroundResource(R.drawable.divideline_red);
			        layout.addView(imageView);
			    }
			    /**
			     * Same structure as AddTextTitle but on white, at 14 sp, with 40 px side margins
			     * and a 30 px bottom margin that separate the answer from the next title.
			     */
			    public void AddTextContent(String con)
			    {   
			        LinearLayout layout_content = new LinearLayout(this);
			        layout_content.setBackgroundColor(Color.parseColor("#ffffff"));
			        LayoutParams params_content = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			        TextView textview_Content = new TextView(this);
			        textview_Content.setText(con);
			        
			        textview_Content.setTextSize(14);
			        textview_Content.setTextColor(Color.parseColor("#3c3c3c"));
			        textview_Content.setGravity(Gravity.CENTER_VERTICAL);
			        LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			        param.setMargins(40, 10, 40, 30);
			        layout_content.addView(textview_Content, param);
			        layout.addView(layout_content,params_content);    
			        ImageView imageView = new ImageView(this);
			        imageView.setBackgroundResource(R.drawable.divideline_red);
			        layout.addView(imageView);
			    }
}
