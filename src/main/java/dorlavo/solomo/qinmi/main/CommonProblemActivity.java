/*
 * Shows a fixed set of collapsible question-and-answer entries filled from the server. onCreate
 * looks up the entry views, reads the host user from the intent extras and starts the question
 * request. The callback hides the waiting dialog and writes up to six titles and contents into the
 * views. Tapping a title toggles its answer and arrow. Two button handlers open the feedback chat,
 * passing the host user on, and the screen with more questions.
 */
package dorlavo.solomo.qinmi.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonProblemActivity extends CompatActivity {

	private String TAG = "FeedbackActivity";
	private User hostUser;
	/**
	 * Sized for eight entries, but initView fills only indexes 0 to 6 and the callback writes at
	 * most 0 to 5.
	 */
	private TextView titles[] = new TextView[8];
	private TextView contents[] = new TextView[8];
	private View spacesline[] = new View[8];
	private View spaces_line[] = new View[8];
	
	
	@Override
	protected int getLayoutId() {
		return R.layout.common_problem;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		
		Bundle bundle = this.getIntent().getExtras();
		// The host user is passed on unchanged to the chat screen in onFeedbackchatClick.
		hostUser = (User) bundle.getParcelable("HostUser");
		if (hostUser != null)
			Log.v(TAG, "HOSTUSER IS NO NULL");
		
		showWaitingDialog(true,R.string.msg_loading);
		try {
			HttpNetwork network = new HttpNetwork();
			// The callback hides the waiting dialog both on error and on any response.
			network.execute(new FeedbackQuestionCallback(getApplicationContext(), Api.getFeedbackQuestion(1)));
		} catch(Exception e) {
			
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
	
	// the title, separator and content views of each entry lie 4 ids apart
	private void initView() {
		// Covers seven entries, i from 0 to 6; for example, at i = 2 the title id is
		// common_default_title + 8.
		for(int i=0; i<=6; i++) {
			titles[i] = (TextView) findViewById(R.id.common_default_title + i*4);
			spacesline[i] = findViewById(R.id.common_spaces_line + i*4);
			contents[i] = (TextView) findViewById(R.id.common_default_content +i*4);
			spaces_line[i] = findViewById(R.id.common_spaces_line1+ i*4);
			titles[i].setOnClickListener(titlesClick);
		}
	}
	
	public void onFeedbackchatClick(View view) {
		Intent intent = new Intent();
		intent.setClass(this, FeedbackChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putParcelable("HostUser", hostUser);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	public void onLoadMoreProblem(View view) {
		Intent intent = new Intent();
		intent.setClass(this, CommonProblemMoreActivity.class);
		startActivity(intent);
		Log.v("CommonProblemClick", "CommonProblemClick");
	}
	
	/**
	 * setCompoundDrawables does not size a drawable itself, so the bounds are set here to the
	 * drawable's minimum size.
	 */
	private Drawable setBoundRight(boolean isopen) {
		Resources res = getResources();
		Drawable draw;
		if (isopen) {
			draw = res.getDrawable(R.drawable.item_arrow_up);
		}
		else {
			draw = res.getDrawable(R.drawable.item_arrow_down);
		}
		draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
		return draw;
	}
	
	//点击按钮显示相应
	private View.OnClickListener titlesClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
	
			// Reverses the id arithmetic of initView; for example, the id common_default_title +
			// 12 gives i = 3.
			int i = (v.getId()-R.id.common_default_title)/4;
			// The content view's visibility is the only record of whether an entry is open.
			if (contents[i].getVisibility() == View.GONE) {
				titles[i].setCompoundDrawables(null, null, setBoundRight(true), null);
				contents[i].setVisibility(View.VISIBLE);
				spaces_line[i].setVisibility(View.VISIBLE);
			}
			else {
				titles[i].setCompoundDrawables(null, null, setBoundRight(false), null);
				contents[i].setVisibility(View.GONE);
				spaces_line[i].setVisibility(View.GONE);
			}
		}
	};
	
	final class FeedbackQuestionCallback extends SimpleHttpCallback {
		public FeedbackQuestionCallback(Context context,String url) {
			super(context,url);
		}

		@Override
		public void onError(int code) {
			super.onError(code);
			hideWaitingDialog();
		}

		@Override
		public void handle(HttpResponse response) {

			hideWaitingDialog();
			// An unreadable body is treated as error 0, which hides the dialog again through
			// onError.
			JSONObject jsonObj = Helper.convertJSONObject(response);
			if (jsonObj == null) {
				onError(0);
				return;
			}

			// Only status 200 fills the entries; any other status leaves them as laid out.
			if (jsonObj.optInt("status") == 200) {

				JSONObject info = jsonObj.optJSONObject("info");
				mLog.v(""+info);
				final JSONArray array = info.optJSONArray("data");
				if (array != null) {
					// The view updates are posted to the UI thread.
					CommonProblemActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Stops after index 5: an array of 9 fills entries 0 to 5, and an
							// array of 3 fills 0 to 2. Titles and their first separators become
							// visible, while the content stays as it is until a title is tapped.
							for (int i=0; i<array.length(); i++) {
								JSONObject obj = array.optJSONObject(i);
								String title = obj.optString("title");
								String content = obj.optString("content");
								titles[i].setText(title);
								contents[i].setText(content);
								titles[i].setVisibility(View.VISIBLE);
								spacesline[i].setVisibility(View.VISIBLE);
								if (i >= 5)
									break;
							}
							
						}
					});
					
				} 

			} 
		}
	}
}
