/*
 * Shows the devices tied to the account as a grid of tappable labels, plus one button that opens
 * WatchActivity to add a device. The grid is built in onCreate and filled once the bridge is ready
 * (onBridgeCreated), then fully rebuilt on every onRestart through RefreshHardwareFragment. Both
 * fill paths add the add button first and then insert each device label just before it. Tapping a
 * device label opens WatchDetailActivity with a Site built from that user's data.
 */
package dorlavo.solomo.qinmi.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.view.FixedGridLayout;
import dorlavo.solomo.qinmi.watch.WatchActivity;
import dorlavo.solomo.qinmi.watch.WatchDetailActivity;

import java.util.List;

public class HardwareManagerActivity extends CompatActivity {

	private Logcat mLog = new Logcat(this.getClass());
	/**
	 * Created in onCreate and placed inside the scroll view, so onBridgeCreated and
	 * RefreshHardwareFragment rely on onCreate having run first.
	 */
	private FixedGridLayout mFixedGridLayout;
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_hw_manager;
	}

	@Override
	protected void onBridgeCreated() {
		mLog.e("onBridgeCreated");
		List<User> list = getBelongsHw();
		mLog.v("onActivityCreated getBelongsHw list size = "+list.size());
		// Middle alignment is turned on only when there are no devices, so the lone add button is
		// centred.
		mFixedGridLayout.setAlignMiddleEnabled(list.size() == 0);
		PutAddButton();
		for(User u : list){
			PutHardware(u);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.v("onCreate");
		bindService();
		ViewGroup scrollView = (ViewGroup)findViewById(R.id.scroll_view);
		// Clipping is disabled on both the scroll view and the grid so children are not cut off at
		// their parents' bounds.
		scrollView.setClipChildren(false);
		mFixedGridLayout = new FixedGridLayout(this);
		// -1, -1 is MATCH_PARENT for both width and height.
		scrollView.addView(mFixedGridLayout, new ViewGroup.LayoutParams(-1,-1));
		mFixedGridLayout.setClipChildren(false);
	}
	
	@Override
	public void onPause(){
		mLog.v("onPause");
		super.onPause();
	}

	@Override
	public void onResume() {
		mLog.v("onResume");
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Rebuilds the grid when the user comes back from another activity, so devices added or
		// removed there are shown.
		RefreshHardwareFragment();
	}
	
	@Override
	final public void onStop(){
		super.onStop();
		mLog.v("onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void RefreshHardwareFragment() {
		mLog.v("RefreshHardwareFragment");
		// All labels are removed before re-adding, so repeated refreshes do not duplicate entries.
		mFixedGridLayout.removeAllViews();
		List<User> list = getBelongsHw();
		mLog.v("RefreshHardwareFragment getBelongsHw list size = "+list.size());
		mFixedGridLayout.setAlignMiddleEnabled(list.size() == 0 );
		PutAddButton();
		for(User u : list){
			PutHardware(u);
		}
	}

	private void PutAddButton(){
			TextView addButton = (TextView)getLayoutInflater().inflate(R.layout.fence_add,null);
			addButton.setText(R.string.hw_add_new);
			addButton.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					startActivity(new Intent(HardwareManagerActivity.this, WatchActivity.class));
				}
			});
			// -2, -2 is WRAP_CONTENT; this must be added before any device label because
			// PutHardware inserts relative to the last child.
			mFixedGridLayout.addView(addButton,new ViewGroup.LayoutParams(-2,-2));
	}
	
	private void PutHardware(final User user){
			mLog.v("PutHardware user phone = "+user.getTelphone());
			TextView hardwareView = (TextView)getLayoutInflater().inflate(R.layout.fence_item,null);
			// The User is kept as the view's tag so code holding only the view can recover which
			// device it shows.
			hardwareView.setTag(user);
			hardwareView.setText(user.getNickname());
			hardwareView.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(HardwareManagerActivity.this, "AW03");
					// Only uid, lat, lng and sitename are copied into the Site that
					// WatchDetailActivity receives under the "site" extra.
					final Site site = new Site(user.getUid(), user.getLat(), user.getLng());
					site.setSitename(user.getSitename());
					Intent intent = new Intent(HardwareManagerActivity.this,WatchDetailActivity.class);
					intent.putExtra("site",  site );
					startActivity(intent);

				}
			});
			// keep the add button as the last child
			mFixedGridLayout.addView(hardwareView,mFixedGridLayout.getChildCount()-1);
	}
}
