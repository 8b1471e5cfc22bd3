/*
 * Drives the watch binding screen. Its button reports an analytics event and starts
 * WatchScanCodeActivity for a result. A second handler fetches an introduction page address over
 * HTTP and opens it in an external viewer. The action-bar menu leads to the unbind record list.
 * The waiting dialog shown before the HTTP request is hidden by WatchIntroduceCallback on success
 * and on error, so each request path must end in handle or onError.
 */
package dorlavo.solomo.qinmi.watch;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class WatchActivity extends CompatActivity {

	private ImageView qrImgImageView;

	private TextView resultTextView;

	/**
	 * Last introduction address returned by the server; only WatchIntroduceCallback.handle writes
	 * it.
	 */
	private String mUrl;

	@Override
	protected int getLayoutId() {
		return R.layout.watch_bind;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		resultTextView = (TextView) findViewById(R.id.watch_boot_tips);
		qrImgImageView = (ImageView) findViewById(R.id.watch_boot_image);
		Button button = (Button) findViewById(R.id.watch_boot_ok);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "AW0101");
				Intent intent = new Intent(WatchActivity.this,
						WatchScanCodeActivity.class);
				// Started for a result with request code 0; this class defines no onActivityResult
				// of its own.
				WatchActivity.this.startActivityForResult(intent, 0);
			}
		});

	}

	/**
	 * Takes a View, so it can be bound as a click handler from the layout; the dialog it shows
	 * stays up until the callback hides it.
	 */
	public void onWatchIntroduce(View view) {

		MobclickAgent.onEvent(getApplicationContext(), "AW0102");

		// 获取手表介绍页
		showWaitingDialog(true, R.string.msg_loading);
		new HttpNetwork().execute(new HttpCallback[] { new WatchIntroduceCallback(
				getApplicationContext(), Api.getWatchIntroduce()) });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.watch_top_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item other than action_record goes to the superclass, so items this class does not
		// handle keep their inherited behaviour.
		boolean ret = false;

		switch (item.getItemId()) {
		case R.id.action_record:
			Intent intent = new Intent();
			intent.setClass(this, WatchUnbindRecordActivity.class);
			startActivity(intent);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Handles the introduction response by parsing the body as JSON and opening its "url" field
	 * with ACTION_VIEW.
	 */
	final class WatchIntroduceCallback extends SimpleHttpCallback {

		public WatchIntroduceCallback(Context context, String url) {
			super(context, url);
		}

		@Override
		public void handle(HttpResponse resp) {
			hideWaitingDialog();
			JSONObject obj = Helper.convertJSONObject(resp);
			// A body that cannot be converted to JSON goes through onError(0), which also runs the
			// SimpleHttpCallback error handling.
			if (obj == null) {
				onError(0);
				return;
			}
			mUrl = obj.optString("url");

			// A missing or empty address ends the request without any visible result; the dialog
			// was already hidden above.
			if (mUrl != null && !mUrl.isEmpty()) {
				Uri uri = Uri.parse(mUrl);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);

			} else {
				return;
			}
		}

		@Override
		public void onError(int code) {
			super.onError(code);
			hideWaitingDialog();
		}
	}
}
