/*
 * Lists transit route options from the site in the "site" extra to the one in "othersite", and
 * opens the chosen route on a map. onCreate reads both sites and the city from the launching
 * intent, wires the mode selector and the expandable list, and sends an asynchronous bus query.
 * onBusRouteSearched fills mBusPaths and the flattened mBusList, which RouteListAdapter renders as
 * one group per path and one child per walk or bus leg. Picking another mode runs the query again,
 * and a tap on a group or child passes that path, the child index and the result's endpoints to
 * RouteMapActivity.
 */
package dorlavo.solomo.qinmi.route;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.BusStep;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteBusLineItem;
import com.amap.api.services.route.RouteBusWalkItem;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.view.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class BusesOptionsActivity extends CompatActivity implements
        AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener,
        RadioGroup.OnCheckedChangeListener, RouteSearch.OnRouteSearchListener {
    /**
     * Both sites come from intent extras; othersite must be present because onCreate reads its
     * name at once, and doSearch converts both to points.
     */
    private Site mysite, othersite;
    private String city;
    private ExpandableListView mBusListView;
    private BaseExpandableListAdapter mAdapter;
    private RouteSearch search;
    private SegmentedRadioGroup mSegmentedRadioGroup;
    private int resid = R.id.buses_change;
    /**
     * Mode of the query in use; onCheckedChanged compares against it, so picking the mode already
     * in use sends no second query.
     */
    private int mBusMode = RouteSearch.BusLeaseChange;
    /**
     * Last successful result, kept so startMapActivity can pass its start and target positions.
     */
    private BusRouteResult mRouteResult = null;
    /**
     * Paths of the last successful result; null before any result and after a failed search, and
     * getGroupCount treats null as zero groups, so group and child taps only happen while it holds
     * paths.
     */
    private List<BusPath> mBusPaths = null;
    /**
     * One list per path, parallel to mBusPaths by index, holding RouteBusWalkItem and BusStep
     * entries in travel order; child positions index this flattened list, not BusPath.getSteps().
     */
    private List<List<Object>> mBusList = new ArrayList<List<Object>>();

    @Override
    protected int getLayoutId() {
        return R.layout.buses_options;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService();
        mysite = getIntent().getParcelableExtra("site");
        othersite = getIntent().getParcelableExtra("othersite");
        city = getIntent().getStringExtra("city");

        TextView destination = findViewById(R.id.destination_text);
        destination.setText(othersite.getSitename());
        mBusListView = findViewById(R.id.buses_listview);
        mSegmentedRadioGroup = findViewById(R.id.tools_options);
        mSegmentedRadioGroup.setOnCheckedChangeListener(this);
        mAdapter = new RouteListAdapter();
        mBusListView.setAdapter(mAdapter);
        mBusListView.setOnGroupClickListener(this);
        mBusListView.setOnChildClickListener(this);
        // With the built-in indicators removed, the route_group_arrow view in each group row is
        // the only expand control, because onGroupClick consumes group taps.
        mBusListView.setGroupIndicator(null);
        mBusListView.setChildIndicator(null);
        search = new RouteSearch(getApplicationContext());
        // The listener is registered before doSearch sends the first query, so its answer reaches
        // onBusRouteSearched.
        search.setRouteSearchListener(this);
        doSearch();
    }


    /**
     * 公交路线查询
     */
    private void doSearch() {
        RouteSearch.FromAndTo fat = new RouteSearch.FromAndTo(mysite.toLatLonPoint(), othersite.toLatLonPoint());
        RouteSearch.BusRouteQuery query = new RouteSearch.BusRouteQuery(fat, mBusMode, city, 0);// 第一个参数表示路径规划的起点和终点，第二个参数表示公交查询模式，第三个参数表示公交查询城市区号，第四个参数表示是否计算夜班车，0表示不计算
        // Returns at once; the list only changes when onBusRouteSearched runs with the answer.
        search.calculateBusRouteAsyn(query);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    /**
     * Group rows read mBusPaths and child rows read mBusList, and both lists share the same group
     * index. Every row is inflated fresh; convertView is not reused.
     */
    class RouteListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mBusList != null ? mBusList.get(groupPosition).get(
                    childPosition) : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mBusList != null ? mBusList.get(groupPosition).size() : 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            LinearLayout item = (LinearLayout) LayoutInflater.from(
                    BusesOptionsActivity.this).inflate(
                    R.layout.expand_listview_child_item, null);
            TextView title = item.findViewById(R.id.buses_listview_child_title);
            Object step = mBusList.get(groupPosition).get(childPosition);
            // Walk entries show the walking distance cut to a whole number, e.g. 356.8 shows as
            // 356.
            if (step instanceof RouteBusWalkItem) {
                RouteBusWalkItem walk = (RouteBusWalkItem) step;
                title.setText(getString(R.string.route_walk_step,
                        (int) walk.getDistance()));
            }
            // Bus entries show the line name, the passed-station count plus one (3 passed stations
            // show as 4) and the arrival station name.
            if (step instanceof BusStep) {
                BusStep busstep = (BusStep) step;
                RouteBusLineItem segmentBusline = busstep.getBusLine();
                if (segmentBusline != null) {
                    title.setText(getString(R.string.route_busline_station,
                            segmentBusline.getBusLineName(),
                            segmentBusline.getPassStationNum() + 1,
                            segmentBusline.getArrivalBusStation().getBusStationName()));
                }
            }
            return item;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mBusPaths.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return mBusPaths != null ? mBusPaths.size() : 0;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
            LinearLayout item = (LinearLayout) LayoutInflater.from(BusesOptionsActivity.this)
                    .inflate(R.layout.expand_listview_group_item, null);
            final BusPath bus = mBusPaths.get(groupPosition);
            TextView index = item.findViewById(R.id.buses_listview_group_index);
            TextView title = item.findViewById(R.id.buses_listview_group_title);
            LinearLayout indicatorLayout = item.findViewById(R.id.route_group_arrow);
            // isExpanded is the state at the moment this row was built; the arrow collapses an
            // expanded group and expands a collapsed one.
            indicatorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isExpanded) {
                        mBusListView.collapseGroup(groupPosition);
                    } else {
                        mBusListView.expandGroup(groupPosition);
                    }
                }
            });
            // Positions 0 to 8 get a leading zero and a trailing space, e.g. position 0 shows "01.
            // " while position 9 shows "10.".
            index.setText(groupPosition > 8 ? (groupPosition+1) + "." : "0" + (groupPosition+1) + ". ");
            StringBuilder linesname = new StringBuilder();
            // Only steps with a bus line add a name, so walk-only steps leave no gap, and an arrow
            // separates consecutive names.
            for (int i = 0; i < bus.getSteps().size(); i++) {
                if (bus.getSteps().get(i).getBusLine() != null) {
                    if (linesname.length() > 0) linesname.append("→");
                    String busName = bus.getSteps().get(i).getBusLine().getBusLineName();
                    int index2 = busName.indexOf("(");
                    if (index2 > 0) busName = busName.substring(0, index2);
                    linesname.append(busName);
                }
            }
            title.setText(linesname);
            return item;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int errorCode) {
        // Any errorCode other than 0 empties the list and shows a message.
        if (errorCode == 0) {
            if (result != null && result.getPaths() != null
                    && result.getPaths().size() > 0) {
                mRouteResult = result;
                mBusPaths = mRouteResult.getPaths();
                mBusList.clear();
                // Each step adds its walk first and then itself if it has a bus line, so steps
                // [walk plus bus A, walk only] give children [walk, step A, walk].
                for (BusPath path : mBusPaths) {
                    List<Object> stepsList = new ArrayList<Object>();
                    for (BusStep temp : path.getSteps()) {
                        if (temp.getWalk() != null) stepsList.add(temp.getWalk());
                        if (temp.getBusLine() != null) stepsList.add(temp);
                    }
                    mBusList.add(stepsList);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // An empty or null path list keeps the routes already shown and only shows the
                // message.
                Toast.makeText(BusesOptionsActivity.this, R.string.msg_no_bus_route, Toast.LENGTH_SHORT).show();

            }
        } else {
            mBusPaths = null;
            mBusList.clear();
            mAdapter.notifyDataSetChanged();
            Toast.makeText(BusesOptionsActivity.this, R.string.msg_no_bus_route, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int errorCode) {
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // An id outside the three buttons falls back to the default mode.
        int mode = RouteSearch.BusDefault;
        switch (checkedId) {
            case R.id.buses_time:
                mode = RouteSearch.BusDefault;
                break;

            case R.id.buses_change:
                mode = RouteSearch.BusLeaseChange;
                break;
            case R.id.buses_walking:
                mode = RouteSearch.BusLeaseWalk;
                break;
        }
        if (mode != mBusMode) {
            mBusMode = mode;
            doSearch();
        }

    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v,
                                int groupPosition, long id) {
        // Returning true consumes the tap, so a group tap opens the map at child 0 instead of
        // expanding the group.
        startMapActivity(groupPosition, 0);
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        startMapActivity(groupPosition, childPosition);
        return false;
    }

    /**
     * "path_index" is a position in the flattened child list, counting walk and bus entries
     * separately, so it differs from the BusStep index once a step adds both.
     */
    private void startMapActivity(int groupPosition, int childPosition) {
        Intent intent = new Intent();
        intent.putExtra("path", mBusPaths.get(groupPosition));
        intent.putExtra("path_index", childPosition);
        intent.putExtra("startp", mRouteResult.getStartPos());
        intent.putExtra("endp", mRouteResult.getTargetPos());
        intent.putExtra("routetype", CommonConstants.ROUTE_BUSES);
        intent.setClass(BusesOptionsActivity.this, RouteMapActivity.class);
        startActivity(intent);
    }

}
