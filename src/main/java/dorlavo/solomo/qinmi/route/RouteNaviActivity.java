package dorlavo.solomo.qinmi.route;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.main.CompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 导航: follows the drive route from "site" to "othersite" one step at a time (back/forward),
 * with every step listed below; a tapped row becomes the current step.
 */
public class RouteNaviActivity extends CompatActivity implements RouteSearch.OnRouteSearchListener {
	private Site mStartSite, mDestSite;
	/**
	 * Start row, one row per drive step, end row, as in RouteOptionsNewActivity.
	 */
	private List<RouteStep> mRouteStepList = new ArrayList<RouteStep>();
	private int index = 0;

	private TextView mDetailView, mIndexView;
	private View mLeftView, mRightView;
	private ListView mDetailListView;
	private StepAdapter mAdapter = new StepAdapter();

	@Override
	protected int getLayoutId() {
		return R.layout.route_navi;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		mStartSite = getIntent().getParcelableExtra("site");
		mDestSite = getIntent().getParcelableExtra("othersite");

		mDetailView = (TextView) findViewById(R.id.navi_step_detail);
		mIndexView = (TextView) findViewById(R.id.navi_step_index);
		mLeftView = findViewById(R.id.navi_back_button);
		mRightView = findViewById(R.id.navi_forward_button);
		mDetailListView = (ListView) findViewById(R.id.navi_step_list);
		mDetailListView.setAdapter(mAdapter);
		mDetailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectStep(position);
			}
		});
		mLeftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectStep(index - 1);
			}
		});
		mRightView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectStep(index + 1);
			}
		});

		RouteSearch search = new RouteSearch(this);
		search.setRouteSearchListener(this);
		showWaitingDialog(true, R.string.msg_loading);
		RouteSearch.FromAndTo fat = new RouteSearch.FromAndTo(
				new LatLonPoint(mStartSite.lat(), mStartSite.lng()),
				new LatLonPoint(mDestSite.lat(), mDestSite.lng()));
		search.calculateDriveRouteAsyn(new RouteSearch.DriveRouteQuery(fat, 0, null, null, null));
	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
		hideWaitingDialog();
		if (result == null || result.getPaths() == null || result.getPaths().size() == 0) {
			asyncShowToast(R.string.tip_no_route);
			return;
		}
		// Only the first path is followed.
		DrivePath path = result.getPaths().get(0);
		mRouteStepList.clear();
		mRouteStepList.add(new RouteStep("", "", getString(R.string.route_start_station)));
		for (DriveStep step : path.getSteps()) {
			mRouteStepList.add(new RouteStep(step.getRoad(), step.getOrientation(), step.getInstruction()));
		}
		mRouteStepList.add(new RouteStep("", "", getString(R.string.route_final_station)));
		mAdapter.notifyDataSetChanged();
		selectStep(0);
	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int errorCode) {
	}

	/**
	 * Shows step pos (ignored outside the list) and hides the arrow that would leave the list.
	 */
	private void selectStep(int pos) {
		if (pos < 0 || pos >= mRouteStepList.size()) {
			return;
		}
		index = pos;
		mDetailView.setText(mRouteStepList.get(pos).getInstruction());
		mIndexView.setText((pos + 1) + "/" + mRouteStepList.size());
		mLeftView.setVisibility(pos == 0 ? View.INVISIBLE : View.VISIBLE);
		mRightView.setVisibility(pos == mRouteStepList.size() - 1 ? View.INVISIBLE : View.VISIBLE);
		mDetailListView.setItemChecked(pos, true);
		mDetailListView.setSelection(pos);
	}

	private class StepAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mRouteStepList.size();
		}

		@Override
		public Object getItem(int position) {
			return mRouteStepList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView item = (TextView) (convertView != null ? convertView
					: LayoutInflater.from(RouteNaviActivity.this).inflate(
							android.R.layout.simple_list_item_activated_1, parent, false));
			item.setText(mRouteStepList.get(position).getInstruction());
			return item;
		}
	}
}
