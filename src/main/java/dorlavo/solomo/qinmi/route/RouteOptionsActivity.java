/*
 * Lets the user choose a destination and a travel mode, then opens a screen showing a route to it.
 * When Helper.CheckIsInChina() returns true, typing in the edit box feeds AMap input tips,
 * geocoding and POI search, and the search results fill a list. Tapping a list row or the top
 * button plans a drive or walk route through RouteSearch, or hands a bus trip to
 * BusesOptionsActivity. Otherwise the edit box is hidden, and the top button sends a Google
 * Directions request for the fixed destination through RouteParseCallbackImpl. The checked mode is
 * kept in resid, and defSite holds the site the top button will use.
 */
package dorlavo.solomo.qinmi.route;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.AMapUtils;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.google.android.gms.maps.model.LatLng;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Imsg;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.chat.ChatMessage;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.view.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.List;

public class RouteOptionsActivity extends CompatActivity implements TextWatcher,
		AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,  TextView.OnEditorActionListener,
		GeocodeSearch.OnGeocodeSearchListener, RouteSearch.OnRouteSearchListener{
	private PoiSearch poiSearch;
	private static final String TAG = RouteOptionsActivity.class
			.getSimpleName();
	/**
	 * The most recent POI query. onPoiSearched drops any result whose query is not equal to this
	 * one, so answers from replaced searches are ignored.
	 */
	private PoiSearch.Query query;// 查询条件
	ArrayAdapter<Site> adapter;
	private AutoCompleteTextView mEditText;
	private TextView mDestinationText;
	/**
	 * Defaults to the bus option until onCheckedChanged stores another radio id, so a tap before
	 * any mode change plans a bus route.
	 */
	private int resid = R.id.option_buses;
	private Site desSite;
	private Site mysite;
	/**
	 * Starts as the destination from the intent. It is set to null while a typed name is being
	 * geocoded, and replaced by the first geocode address on success.
	 */
	private Site defSite;//第一项
	/**
	 * The destination's original name. It also labels every Site built from POI results, and
	 * unchanged text equal to it skips geocoding.
	 */
	String sitename;
	private RouteSearch mRouteSearch;
	private ArrayAdapter<String> mEditAdapter;
	/**
	 * Makes the tips dropdown open by itself only for the first tip response; later responses just
	 * swap the adapter.
	 */
	private boolean showDropdown = false;
	
	private SegmentedRadioGroup segmentedRadioGroup;

	@Override
	protected int getLayoutId() {
		return R.layout.route_options;
	}
	
	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.top_bar_image_single, null);
	}
	
	@Override
	protected IBridgeCallback getBridgeCallback() {
		return new RouteCallbackimpl();
	}
	
	@Override
	protected void onBridgeCreated() {
		super.onBridgeCreated();
		// Starts the first POI search with the destination's name, so the list has entries before
		// the user types anything.
		doSearchQuery(desSite.getSitename());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		
		// Both extras are read with no null check, so a caller must always supply "othersite" and
		// "site".
		desSite = getIntent().getParcelableExtra("othersite");
		defSite = desSite;
		sitename = desSite.getSitename();
		mysite = getIntent().getParcelableExtra("site");
		mEditText = (AutoCompleteTextView) findViewById(R.id.destination_text);
		mDestinationText = (TextView) findViewById(R.id.destination_text2);
		segmentedRadioGroup = (SegmentedRadioGroup)findViewById(R.id.tools_options);
		segmentedRadioGroup.setOnCheckedChangeListener(this);
		// True selects the AMap search UI; false switches to a fixed destination label and the
		// Directions background, and no RouteSearch or list adapter is created.
		if(Helper.CheckIsInChina()) {
			mEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 选择输入提示之后，查询地理编码
					getGeocode(mEditText.getText().toString());
					hideInputMethod(mEditText);
				}
			});
			mEditText.setOnEditorActionListener(this);
			mEditText.addTextChangedListener(this);
			// Setting the text fires onTextChanged, but no tips are requested because the text is
			// a prefix of the destination name.
			mEditText.setText(sitename);
			mEditText.setSelection(sitename.length());//光标移到末尾
			ListView view = (ListView) findViewById(R.id.list_view);
			mRouteSearch = new RouteSearch(this);
			mRouteSearch.setRouteSearchListener(this);
			adapter = new ArrayAdapter<Site>(getApplicationContext(),
					R.layout.text_view_single);
			view.setAdapter(adapter);
			view.setOnItemClickListener(this);
		} else {
			mEditText.setVisibility(View.GONE);
			mDestinationText.setVisibility(View.VISIBLE);
			mDestinationText.setText(sitename);
			findViewById(R.id.route_near_list).setVisibility(View.GONE);
			findViewById(R.id.route_option_bg).setVisibility(View.VISIBLE);
		}

	}// create

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int index,
			long id) {
		// Plans a route to the POI row the user tapped, using the currently checked mode.
		Site site = adapter.getItem(index);
		dealRouteQuery(site);
	}

	/**
	 * Routes from mysite to the given site by mode. Taxi and walking start async AMap searches
	 * that finish in onDriveRouteSearched or onWalkRouteSearched; bus opens BusesOptionsActivity
	 * straight away. A null site, for example defSite while a geocode is pending, only shows a
	 * toast.
	 */
	private void dealRouteQuery(Site site) {
		if (site != null) {
			switch (resid) {
			case R.id.option_taxi:
				// 出租车路线规划
				showWaitingDialog(true, R.string.msg_loading);
				RouteSearch.FromAndTo fat2 = new RouteSearch.FromAndTo(
						mysite.toLatLonPoint(), site.toLatLonPoint());
				RouteSearch.DriveRouteQuery query2 = new RouteSearch.DriveRouteQuery(
						fat2, 0, null, null, null);
				mRouteSearch.calculateDriveRouteAsyn(query2);
				break;
			// A straight-line distance under 400 (AMap gives metres) blocks the bus screen: sites
			// 350 apart show a toast and return, while 400 or more goes on to
			// BusesOptionsActivity.
			case R.id.option_buses:
				// 公交路线规划
				if (AMapUtils.calculateLineDistance(mysite.toLatLng(),
						site.toLatLng()) < 400f) {
					// 两点相距过近时提示没有公交路线
					Toast.makeText(RouteOptionsActivity.this,
							R.string.msg_no_bus_route, Toast.LENGTH_SHORT)
							.show();
					return;
				}
				Intent intent = new Intent(getApplicationContext(),
						BusesOptionsActivity.class);
				intent.putExtra("site", mysite);
				intent.putExtra("othersite", site);
				intent.putExtra("city", getHostCity());
				startActivity(intent);
				break;
			case R.id.option_walking:
				// 步行路线规划
				showWaitingDialog(true, R.string.msg_loading);
				RouteSearch.FromAndTo fat = new RouteSearch.FromAndTo(
						mysite.toLatLonPoint(), site.toLatLonPoint());
				RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fat, 0);
				mRouteSearch.calculateWalkRouteAsyn(query);
				break;

			}
		} else {
			Toast.makeText(this, "没找到路径信息", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Submit is either a hardware Enter key down or, when no key event is given, the IME Done
		// action.
		boolean actiondone = false;

		// A hardware Enter key or the IME action EditorInfo.IME_ACTION_DONE counts as submit.
		if (event != null) {
			// An Enter key event other than key-down is consumed without submitting, so one press
			// does not trigger two geocode requests.
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN)
				return true;
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				actiondone = true;
		} else if (actionId == EditorInfo.IME_ACTION_DONE) {
			actiondone = true;
		}
		if (actiondone) {
			String name = mEditText.getText().toString();
			// Unchanged text returns false and starts no search, so defSite keeps its current
			// value.
			if (sitename.equals(name)) {
				return false;
			}
			// Cleared so the top button cannot route to the old site before the new geocode answer
			// arrives.
			defSite = null;
			showWaitingDialog(true, R.string.msg_loading);
			
			hideInputMethod(mEditText);

			mEditText.dismissDropDown();
			getGeocode(name);
			return true;
		}

		return false;
	}

	@Override
	public void onTopBtnClick(View view) {
		if(Helper.CheckIsInChina()){
			// Uses defSite, which may be the original destination, the latest geocoded address, or
			// null.
			dealRouteQuery(defSite);

		} else {
			// The Directions request always goes from mysite to desSite, because this path has no
			// search UI.
			showWaitingDialog(true, R.string.msg_loading);
			switch (resid) {
			case R.id.option_taxi:
				new HttpNetwork().execute(
						new RouteParseCallbackImpl(RouteOptionsActivity.this, new LatLng(mysite.lat(), mysite.lng()),
								new LatLng(desSite.lat(), desSite.lng()), "driving")
						);
				break;
			case R.id.option_walking:
				new HttpNetwork().execute(
						new RouteParseCallbackImpl(RouteOptionsActivity.this, new LatLng(mysite.lat(), mysite.lng()),
								new LatLng(desSite.lat(), desSite.lng()), "walking")
						);
				break;
			// Any mode other than taxi or walking, including buses, asks for a transit route. The
			// departure time is in whole seconds: 5,000 ms becomes 5.
			default:
				new HttpNetwork().execute(
						new RouteParseCallbackImpl(RouteOptionsActivity.this, new LatLng(mysite.lat(), mysite.lng()),
								new LatLng(desSite.lat(), desSite.lng()), System.currentTimeMillis() / 1000l)
						);
			}
		}
	}

	private class RouteParseCallbackImpl extends RouteParseCallback {
		/**
		 * The mode string passed on to RouteGmapActivity as "routetype"; the time-based
		 * constructor always uses "transit".
		 */
		private String route_mode;
		public RouteParseCallbackImpl(Context context, LatLng start,
				LatLng end, String mode) {
			super(context, start, end, mode);
			route_mode = mode;
		}
		public RouteParseCallbackImpl(Context context, LatLng start,
				LatLng end, long time) {
			super(context, start, end, time);
			route_mode = "transit";
		}

		@Override
		void onParsed(ArrayList<GmapRouteStep> steps, LatLng start, LatLng end) {
			// Opens the map only if AppUtils.isActivityShow reports this activity as showing, so a
			// late answer does not open a screen the user has left.
			if (AppUtils.isActivityShow(RouteOptionsActivity.this, RouteOptionsActivity.class.getName())) {
				hideWaitingDialog();
				Intent intent = new Intent(getApplicationContext(),
						RouteGmapActivity.class);
				intent.putExtra("startp", new LatLng(mysite.lat(), mysite.lng()));
				intent.putParcelableArrayListExtra("path", steps);
				intent.putExtra("endp", new LatLng(desSite.lat(), desSite.lng()));
				intent.putExtra("routetype", route_mode);
				startActivity(intent);
			}
		}
		@Override
		public void onError(int code) {
			super.onError(code);
			// 异常处理
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Wrapped in runOnUiThread so the dialog and toast are handled on the UI
					// thread.
					hideWaitingDialog();
					Toast.makeText(RouteOptionsActivity.this, getString(R.string.tip_no_route), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private class RouteCallbackimpl extends IBridgeActivity.IbridgeCallbackImpl {
		@Override
		public void popupCommonMsgDialog(final String msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showCommonMsgDialog(msg);
				}
			});
		}
		
		@Override
		public void onRecvChatMessagesLoad(int code, boolean isonline, long am_id, List<ChatMessage> msgs) throws RemoteException {

			// A notification is shown only when the activity is not paused, the code is 200 and at
			// least one message arrived.
			if(!mIsPause) {
				if(code == 200) {
					if(msgs != null && msgs.size() != 0) {
						showChatNotification(am_id, msgs, true);
					}
				}
			}
		}
		@Override
		public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Only message types 1 and 9 are handled; any other type is ignored.
					switch (msg.type()) {
					case 1:
					case 9:
						handleInvited(msg);
						break;
					}
				}
			});
		}
	}
	
	private void doSearchQuery(String key) {
		// Each call replaces the query field, so results still pending for an older query are
		// discarded on arrival.
		Log.d(TAG, "do query:"+key+" city:"+getHostCity());
		query = new PoiSearch.Query(key, "", getHostCity());// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域
		query.setPageSize(20);// 设置每页最多返回多少条poiitem
		query.setPageNum(0);// 设置查第一页

		poiSearch = new PoiSearch(getApplicationContext(), query);
		poiSearch.setOnPoiSearchListener(new OnPoiSearchListenerImpl());
		poiSearch.searchPOIAsyn();// 异步搜索
	}

	class OnPoiSearchListenerImpl implements PoiSearch.OnPoiSearchListener {

		@Override
		public void onPoiItemDetailSearched(PoiItemDetail poiDetail, int code) {
		}

		@Override
		public void onPoiSearched(PoiResult result, int code) {
			// Only code 0 is treated as success. Text of one character or fewer also discards the
			// result, matching the minimum length used for input tips.
			if (code == 0) {
				if (mEditText.getText() == null
						|| mEditText.getText().toString().length() <= 1) {
					return;
				}
				if(result != null 
						&& result.getQuery() != null 
						&& result.getQuery().equals(query)) {
					
					List<PoiItem> poiItems = result.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					List<Site> list = new ArrayList<Site>();
					if (poiItems != null && poiItems.size() > 0) {
						for (PoiItem poi : poiItems) {
							// Every POI gets the original destination name as its sitename, and
							// its own title and snippet through set.
							if(sitename != null && sitename.length() > 0) {
								LatLonPoint llp = poi.getLatLonPoint();
								Site site = new Site(0l, llp.getLatitude(), llp.getLongitude());
								site.setSitename(sitename);
								site.set(poi.getTitle(), poi.getSnippet(), null);
								list.add(site);
							}
						}
						// The list is replaced only when POIs were returned; an empty result
						// leaves the previous rows in place.
						adapter.clear();
						for (Site item : list) {
							adapter.add(item);
						}
						adapter.notifyDataSetChanged();
					}// if


				}
			}
		}
	}

	@Override
	public void onBusRouteSearched(BusRouteResult result, int rCode) {

	}

	@Override
	public void onDriveRouteSearched(DriveRouteResult result, int rCode) {
		hideWaitingDialog();
		// Only the first drive path is shown. Empty results show a toast through syncShowToast
		// instead.
		if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
			DrivePath drivePath = result.getPaths().get(0);
			Intent intent = new Intent(getApplicationContext(),
					RouteMapActivity.class);
			intent.putExtra("startp", result.getStartPos());
			intent.putExtra("endp", result.getTargetPos());
			intent.putExtra("path", drivePath);
			// ROUTE_TAXI marks a drive path here and ROUTE_WALKING a walk path, for RouteMapActivity.
			intent.putExtra("routetype", CommonConstants.ROUTE_TAXI);
			startActivity(intent);
		}else{
			syncShowToast("没找到导航信息");
		}

	}

	@Override
	public void onWalkRouteSearched(WalkRouteResult result, int rCode) {
		hideWaitingDialog();
		if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
			// Only the first walk path is passed on, together with the start and target positions
			// from the result.
			WalkPath walkPath = result.getPaths().get(0);
			Intent intent = new Intent(getApplicationContext(),
					RouteMapActivity.class);
			intent.putExtra("startp", result.getStartPos());
			intent.putExtra("path", walkPath);
			intent.putExtra("endp", result.getTargetPos());
			intent.putExtra("routetype", CommonConstants.ROUTE_WALKING);
			startActivity(intent);
		}else{
			Toast.makeText(this, "没找到路径信息", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only stores the mode; the route is planned on the next row tap or top-button press.
		resid = checkedId;

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String newText = s.toString().trim();
		// Empty or blank text clears the POI list; adapter is null outside China mode, hence the
		// check.
		if (newText == null || newText.length() == 0) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();

			}
		} else if (!desSite.getSitename().startsWith(newText) 
				&& newText != null && newText.length() > 1) {
			// Tips are requested only when the text has more than one character and is not a
			// prefix of the destination name. For a destination "Park Road", typing "Park"
			// requests nothing, but "Parks" requests tips.
			adapter.clear();
			adapter.notifyDataSetChanged();
			Inputtips inputTips = new Inputtips(this, new Inputtips.InputtipsListener() {

				@Override
				public void onGetInputtips(List<Tip> tipList, int rCode) {
					// Each successful response builds a new adapter from the tip names, replacing
					// the old one.
					if (rCode == 0) {
						List<String> listString = new ArrayList<String>();
						for (int i = 0; i < tipList.size(); i++) {

							listString.add(tipList.get(i).getName());
						}
						mEditAdapter = new ArrayAdapter<String>(
								getApplicationContext(),
								R.layout.text_view_single, listString);
						mEditText.setAdapter(mEditAdapter);// 设置适配器
						if (!showDropdown) {
							mEditText.showDropDown();
							showDropdown = true;
						}

						mEditAdapter.notifyDataSetChanged();
					}
				}
			});

			try {
				// Tips are limited to the host city; any exception from the request is only
				// printed.
				inputTips.requestInputtips(newText, getHostCity());// 查询输入字符串

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	private void getGeocode(String name) {
		// The geocode answer arrives in onGeocodeSearched, which dismisses the waiting dialog.
		GeocodeSearch geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		Log.d(TAG, "get host city:"+getHostCity());
		GeocodeQuery query = new GeocodeQuery(name, getHostCity());// 第一个参数表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode
		geocoderSearch.getFromLocationNameAsyn(query);// 设置异步地理编码请求
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		Log.d(TAG, "geocode searched");
		hideWaitingDialog();
		// On success the first address both starts a POI search and becomes defSite. A success
		// with no addresses leaves defSite unchanged, which is null after an editor submit.
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null
					&& result.getGeocodeAddressList().size() > 0) {
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				// 通过地址搜索POI
				doSearchQuery(address.getFormatAddress());
				defSite = new Site(address.getLatLonPoint().getLatitude(),
						address.getLatLonPoint().getLongitude(),
						address.getFormatAddress());
			}

		} else {
			// On failure the top button has no site until a later geocode succeeds.
			defSite = null;
			Toast.makeText(this, getString(R.string.tip_no_route), Toast.LENGTH_SHORT).show();
		}
	}

}//class
