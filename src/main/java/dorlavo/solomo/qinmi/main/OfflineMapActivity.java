/*
 * Shows the AMap offline map catalogue as an expandable list of provinces and cities, lets the
 * user start, pause, resume and delete downloads, and keeps a list of finished maps and an ongoing
 * progress notification in step. initData, posted after each resume, regroups the manager's
 * province list into provinceList and the static cityMap, and both adapters read these. Download
 * progress comes back through MyOfflineMapDownloadCallback, which updates the tracked city's state
 * and the notification. The click handlers, the notification receiver and that callback share
 * isStart, isPause and the static selected positions. The notification must be built before any of
 * them changes its views.
 */
package dorlavo.solomo.qinmi.main;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Logcat;
import dorlavo.solomo.qinmi.view.IphoneTreeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OfflineMapActivity extends CompatActivity {
	
	/**
	 * 定义 离线地图下载
	 */
	private static OfflineMapManager amapManager = null;
	private NotificationManager notificationManager;
	
	private IphoneTreeView expandableListView;
	/**
	 * One expanded flag per group, which getGroupView and configureTreeHeader read to pick the
	 * arrow. initData reallocates it after the groups are rebuilt, so its indexes match group
	 * positions.
	 */
	private boolean isOpen[];

	/**
	 * Keys 0, 1 and 2 hold the summary-map, municipality and Hong Kong/Macau groups; keys from 3
	 * hold the cities of the multi-city SDK provinces, in list order. Being static, the map
	 * outlives the activity.
	 */
	private static HashMap<Object, List<OfflineMapCity>> cityMap = new HashMap<Object, List<OfflineMapCity>>();
	private Logcat mLog = new Logcat(this.getClass().getSimpleName());

	private static final String TAG = OfflineMapActivity.class.getSimpleName();
	/**
	 * Replaced in initData by the manager's list, which then gets the three title groups inserted
	 * and its single-city provinces removed.
	 */
	private List<OfflineMapProvince> provinceList = new ArrayList<OfflineMapProvince>();
	/**
	 * Group and child of the city whose download is tracked. They are static, so they survive into
	 * a new activity instance. They are set from the "city" extra, by a successful start in
	 * handleChildClick, or by a callback while the group is still 0.
	 */
	private static int selectedGroupPosition;
	private static int selectedChildPosition;

	/**
	 * Becomes true once a download starts here or a callback reports status 0, and is cleared on
	 * status 4 or -1. While it is true, taps only pause or resume the selected row.
	 */
	private boolean isStart = false;
	private IphoneTreeViewAdapter mAdapter = new IphoneTreeViewAdapter();

	private HashMap<String, OfflineMapCity> mSpecialCityMap = new HashMap<String, OfflineMapCity>();

	private static boolean isLoading = false;
	private int completeCode;

	/**
	 * Built by showDownloadOffmapNotification. When it is non-null, onNotifClickReceiver has been
	 * registered, and onDestroy checks this before unregistering.
	 */
	private Notification mOfflineMapNotification;
	/**
	 * Whether the tracked download is paused. Tapping the selected row and the notification button
	 * both flip it, and getChildView reads it to choose the row icon.
	 */
	private boolean isPause = false;

	private ListView downLoadList;
	
	//自动下载变量
	private boolean autoDownLoad;
	private ImageView autoSwitch;
	
	/**
	 * Created in initData, so refreshDownLoadCity can only run after that delayed step has
	 * finished.
	 */
	private mDownLoadAdapter mDownLoadAdapter_2;
	/**
	 * Refetched from the manager by refreshDownLoadCity and again in every getView call, instead
	 * of being kept from initData.
	 */
	private List<OfflineMapCity> downLoadedCities;
	private WifiMonitorReceiver receiver;
	
	/**
	 * Handles the broadcast from the notification button. It flips isPause, swaps the button
	 * image, reposts the notification so the change shows, then pauses or restarts the manager on
	 * a new thread. Unlike handleChildClick, it leaves the row's state code as it is.
	 */
	private BroadcastReceiver onNotifClickReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if("dorlavo.qinmi.status.click.action".equals(intent.getAction())) {
				if(!isPause) {
					isPause = true;
					setNotificationButton(isPause);
					notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
					// The manager call runs off the main thread. The null check covers onDestroy
					// clearing the static manager before the thread runs.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
						    if(amapManager != null)
						    	amapManager.pause();
						}
					}).start();
				} else {
					isPause = false;
					setNotificationButton(isPause);
					notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							if(amapManager != null)
								amapManager.restart();
						}
					}).start();
				}
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_offlinemap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bindService();
		
		new MapView(this);
		
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// The SDK storage directory is set here, before initData fetches or creates the offline
		// manager.
		MapsInitializer.sdcardDir = AppUtils.getSdCacheDir(this);
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the groups are rebuilt whenever the activity comes back to the
		// foreground.
		initData();
		//注册监听网络的上线和下线的IntentFilter
				if (receiver == null) {
				// Registered at most once per instance, and onDestroy unregisters it.
				receiver = new WifiMonitorReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(receiver, filter);
				}
		
	}
	
	@Override
	protected void onStart() {
		mLog.v("onStart");
		super.onStart();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		mLog.v("onRestart");
	}

	@Override
    protected void onPause() {
    	super.onPause();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// onNotifClickReceiver is registered only when the first notification is built, so it is
		// unregistered only in that case. Unregistering a receiver that was never registered
		// throws.
		if (mOfflineMapNotification != null) {
			unregisterReceiver(onNotifClickReceiver);
		}
		// Clearing the static manager makes any pending pause or restart thread skip its call.
		amapManager = null;
	}

	
	/**
	 * Toggles the downloaded-maps list. The list stays hidden when it has no rows.
	 */
	public void onShowDownLoadList(View view) {
		expandableListView.clearFocus();
		if (downLoadList.getVisibility() == View.VISIBLE
				|| downLoadList.getCount() == 0) {
			downLoadList.setVisibility(View.GONE);
		} else {
			downLoadList.setVisibility(View.VISIBLE);
			mLog.v("onShowDownLoadList");

		}
	}
	private void initData() {
		// The Handler is created on the main thread, so this body runs there 200 ms after resume
		// and can touch views directly.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MyOfflineMapDownloadListener listener = MyOfflineMapDownloadListener
						.getInstance();
				// The application's shared manager is preferred. A new manager bound to the
				// singleton listener is created only when the shared one yields no provinces.
				amapManager = ((QinmiApplication) getApplication())
						.getOfflineMapManager();
				provinceList = amapManager.getOfflineMapProvinceList();
				if(provinceList == null || provinceList.size() == 0) {
					mLog.d("get amap manager null");
					amapManager = new OfflineMapManager(OfflineMapActivity.this,
							MyOfflineMapDownloadListener.getInstance());
					provinceList = amapManager.getOfflineMapProvinceList();
				}
				mDownLoadAdapter_2 = new mDownLoadAdapter();
				// The downloaded list and its adapter must exist before any child row renders,
				// because a finished row calls refreshDownLoadCity.
				downLoadedCities = amapManager.getDownloadOfflineMapCityList();
				downLoadList.setAdapter(mDownLoadAdapter_2);
				List<OfflineMapProvince> bigCityList = new ArrayList<OfflineMapProvince>();
				List<OfflineMapCity> cityList = new ArrayList<OfflineMapCity>();
				List<OfflineMapCity> gangaoList = new ArrayList<OfflineMapCity>();
				List<OfflineMapCity> gaiyaotuList = new ArrayList<OfflineMapCity>();
				/**
				 * 去除大城市数据
				 */
				
				for (int i = 0; i < provinceList.size(); i++) {
					// Each pass either turns the province into one city entry or stores its city
					// list under its final group key.
					OfflineMapProvince offlineMapProvince = provinceList.get(i);
					List<OfflineMapCity> city = new ArrayList<OfflineMapCity>();
					OfflineMapCity aMapCity = getCicy(offlineMapProvince);
					// A province with a single city is turned into one city entry and later leaves
					// the province groups; it gets no key of its own.
					if (offlineMapProvince.getCityList().size() == 1) {
						cityList.add(aMapCity);
						mSpecialCityMap.put(aMapCity.getCity(), aMapCity);
						bigCityList.add(offlineMapProvince);
					} else {
						// Example: provinces A (1 city), B (3), C (1) and D (5) give B the key
						// 1+3-1=3 and D the key 3+3-2=4. After the titles go in and A and C come
						// out, provinceList is [three titles, B, D], so B and D sit at groups 3
						// and 4.
						city.addAll(offlineMapProvince.getCityList());
						// Keys from 3 follow the multi-city provinces in order, leaving 0 to 2
						// free for the three title groups inserted below.
						cityMap.put(i + 3 - bigCityList.size(), city);
					}
				}

				// 添加概要图和特殊城市
				OfflineMapProvince title = new OfflineMapProvince();
				title.setProvinceName("概要图");
				// The titles go in before removeAll, so that once the single-city provinces leave,
				// each multi-city province lands on the index computed as its key.
				provinceList.add(0, title);

				OfflineMapProvince title1 = new OfflineMapProvince();
				title1.setProvinceName("直辖市");
				provinceList.add(1, title1);

				OfflineMapProvince title2 = new OfflineMapProvince();
				title2.setProvinceName("港澳");
				provinceList.add(2, title2);

				// Removal works because bigCityList holds the same province objects that are in
				// provinceList.
				provinceList.removeAll(bigCityList);
				for (OfflineMapProvince aMapProvince : bigCityList) {
					// New city objects are built again here, separate from the ones already placed
					// in cityList.
					OfflineMapCity city = getCicy(aMapProvince);
					if (aMapProvince.getProvinceName().contains("香港")
							|| aMapProvince.getProvinceName().contains("澳门")) {
						gangaoList.add(city);
						mSpecialCityMap.put(aMapProvince.getProvinceName(),
								city);
					} else if (aMapProvince.getProvinceName().contains("全国概要图")) {
						mSpecialCityMap.put(aMapProvince.getProvinceName(),
								city);
						gaiyaotuList.add(city);
					}
				}

				// Each remove at index 4 shifts the next entry down, so the three calls drop the
				// entries first at positions 4, 5 and 6. With seven entries a to g, a to d remain.
				// CheckState hardcodes four positions in group 1 and depends on this order.
				if (cityList.size() > 4) {
					cityList.remove(4);
					cityList.remove(4);
					cityList.remove(4);
				}

				cityMap.put(0, gaiyaotuList);
				cityMap.put(1, cityList);
				cityMap.put(2, gangaoList);

				//自动跳转到宿主界面所在城市
				String hostCity = getIntent().getStringExtra("city");
				// A city passed in the "city" extra is searched for across cityMap in the map's
				// iteration order, and the first match is selected. If nothing matches, the static
				// positions keep their earlier values.
				if(!TextUtils.isEmpty(hostCity)) {
					Iterator<Map.Entry<Object, List<OfflineMapCity>>> iter = cityMap.entrySet().iterator();
					while(iter.hasNext()) {
						Map.Entry<Object, List<OfflineMapCity>> entry = iter.next();
						// Every key put into cityMap is an int, so this cast holds.
						int key = (Integer) entry.getKey();
						List<OfflineMapCity> val = entry.getValue();
						boolean finded = false;
						for(int i = 0; i< val.size(); i++) {
							if(val.get(i).getCity().equals(hostCity)) {
								selectedGroupPosition = key;
								selectedChildPosition = i;
								finded = true;
								break;
							}
						}
						if(finded) break;
					}
					mLog.d("host city:" +hostCity+ " group:"+selectedGroupPosition+" child:"+selectedChildPosition);
				}
				
				// Allocated after the final group list is built, so every group starts collapsed.
				isOpen = new boolean[provinceList.size()];
				
				// Setting the adapter again makes the list rebuild from the new provinceList and
				// cityMap.
				expandableListView.setAdapter(mAdapter);
				
				// The listener is a shared singleton, so its callbacks are cleared here before
				// this activity adds its own on each resume.
				listener.clearCallback();
				MyOfflineMapDownloadCallback callback = new MyOfflineMapDownloadCallback();
				listener.addCallback(callback);
				//有定位城市时自动展开
				if(selectedGroupPosition > 0) {
					// This is skipped when the group is 0, which is also the value when nothing is
					// selected. A selection in the summary group is therefore not auto-expanded.
					runOnUiThreadAtDelayed(new Runnable() {
						public void run() {
							mLog.d("scroll to top:" + selectedGroupPosition);
							expandableListView.smoothScrollToPosition(selectedGroupPosition);
							expandableListView.expandGroup(selectedGroupPosition);//自动展开选中项
							isOpen[selectedGroupPosition] = true;
						};
					},500);
				}
			}
		}, 200);
	}

	private void initView() {
		// 包含离线地图启动下载
		expandableListView = (IphoneTreeView) findViewById(R.id.offline_city_list);
		expandableListView.setGroupIndicator(null);
		// The inflated group layout becomes the pinned header that configureTreeHeader fills in.
		expandableListView.setHeaderView(getLayoutInflater().inflate(R.layout.offlinemap_group, expandableListView, false));
		// Set before any data exists. initData sets it again once cityMap is filled.
		expandableListView.setAdapter(mAdapter);

		expandableListView
				.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
					
					@Override
					public void onGroupCollapse(int groupPosition) {
						// Keeps the arrow flag in step when a group collapses.
						isOpen[groupPosition] = false;
					}
				});
		expandableListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					@Override
					public void onGroupExpand(int groupPosition) {
						isOpen[groupPosition] = true;
						// Opening any group hides the downloaded-maps list.
						downLoadList.setVisibility(View.GONE);
					}
				});
		expandableListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, final int groupPosition,
							final int childPosition, long id) {
						Log.d(TAG, "setOnChildClickListener:"+groupPosition+" "+childPosition);
						handleChildClick(groupPosition, childPosition);
					    // Returning false leaves the click unconsumed.
					    return false;
					}
				});
		expandableListView
		.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The id is a packed position. Only child rows are handled, and only finished rows
				// (state 4) open the delete dialog. Every long press on a child is consumed by
				// returning true, while group rows are not.
				if (ExpandableListView.getPackedPositionType(id) ==
					    ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
					    int groupPosition = ExpandableListView
					        .getPackedPositionGroup(id);
					    int childPosition = ExpandableListView
					        .getPackedPositionChild(id);
					    Log.d(TAG, "group:"+groupPosition+" child:"+childPosition);
					    if(cityMap.get(groupPosition)
								.get(childPosition).getState() == 4) {
					    	showDeleteDialog(groupPosition, childPosition);//已完成的条目长按弹出删除对话框
					    }
					    return true;
					}
				return false;
			}
		});
		downLoadList = (ListView) findViewById(R.id.download_list);
		//获取数据，改变自动下载按钮的样式
		autoDownLoad = SharedHelper.getWifiAutoDownLoad(this);
		autoSwitch = (ImageView)findViewById(R.id.auto_down_switch);
		mLog.v(autoDownLoad+"zidongxiazai");
		if(autoDownLoad){
			autoSwitch.setImageResource(R.drawable.auto_download_map);
		}else{
			autoSwitch.setImageResource(R.drawable.auto_download_map2);
		}
	}
	/**
	 * Toggles the saved Wi-Fi auto-download preference and its switch image, and records a
	 * separate analytics event for switching off and for switching on.
	 */
	public void onAutoDownClick(View v){
		if(autoDownLoad){
			MobclickAgent.onEvent(getApplicationContext(), "AC05030502");
			autoSwitch.setImageResource(R.drawable.auto_download_map2);
			SharedHelper.setWifiAutoDownLoad(OfflineMapActivity.this, false);
			autoDownLoad = false;
		}else{
			MobclickAgent.onEvent(getApplicationContext(), "AC05030503");
			autoSwitch.setImageResource(R.drawable.auto_download_map);
			SharedHelper.setWifiAutoDownLoad(OfflineMapActivity.this, true);
			autoDownLoad = true;
		}
		mLog.v("zidongxiazai" + SharedHelper.getWifiAutoDownLoad(this));
	}
	/**
	 * Works in two modes. With no download started, groups 0 to 2, whose entries were built from
	 * province data, download by province name, and the other groups download by city name. A
	 * successful start builds the notification and records the row as selected. With a download
	 * started, only a tap on the selected row has an effect: it toggles isPause, sets the row to
	 * state 3 or 0, swaps the notification image, and pauses or restarts the manager on a new
	 * thread.
	 */
	private void handleChildClick(final int groupPosition,
					final int childPosition) {
				mLog.v("ChildClickStrat");
				try {
					if (!isStart) {//当前没有子项被开始下载
						MobclickAgent.onEvent(getApplicationContext(), "AC05030501");
						if (groupPosition == 0
								|| groupPosition == 1
								|| groupPosition == 2) {//为开始下载时根据下载菜单不同选择不同下载方法
							// The boolean result of the call becomes isStart, so a refused start
							// keeps the activity in the not-started mode.
							isStart = amapManager.downloadByProvinceName(cityMap
									.get(groupPosition).get(childPosition)
									.getCity());
						} else {
							isStart = amapManager.downloadByCityName(cityMap
									.get(groupPosition).get(childPosition)
									.getCity());
						}
						if(isStart) {
							showDownloadOffmapNotification(cityMap.get(groupPosition)
									.get(childPosition).getCity());
							mAdapter.notifyDataSetChanged();//自动刷新组视图
						}
						if(isStart) {
							// The selection is recorded only on success, so a failed start keeps
							// the previously tracked row.
							selectedGroupPosition = groupPosition;
							selectedChildPosition = childPosition;
						}
						Log.e(TAG, "start download:"+cityMap
								.get(groupPosition).get(childPosition).getCity() 
								+ "  " + isStart);
					} else if (selectedGroupPosition == groupPosition
							&& selectedChildPosition == childPosition) {
						// The notification exists at this point. isStart only becomes true after a
						// successful start has built it, or in the callback, which builds it first
						// when it is missing.
						if (isPause) {
							MobclickAgent.onEvent(getApplicationContext(), "AC0503050102");
							isPause = false;
							cityMap.get(groupPosition).get(childPosition).setState(0);
							mOfflineMapNotification.contentView.setImageViewResource(R.id.offlinemap_button, R.drawable.start_button_notif);
							notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
							mAdapter.notifyDataSetChanged();
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									amapManager.restart();
								}
							}).start();
						} else {
							MobclickAgent.onEvent(getApplicationContext(), "AC0503050101");
							isPause = true;
							cityMap.get(groupPosition).get(childPosition).setState(3);
							mOfflineMapNotification.contentView.setImageViewResource(R.id.offlinemap_button, R.drawable.stop_button_notif);
							notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
							mAdapter.notifyDataSetChanged();
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									amapManager.pause();
								}
							}).start();
						}
					}
				} catch (AMapException e) {
					// An SDK error from either download call is shown to the user as a toast with
					// its message.
					e.printStackTrace();
					asyncShowToast("离线地图下载失败：" + e.getErrorMessage());
					Log.e(TAG, "离线地图下载抛出异常" + e.getErrorMessage());
				}
				mLog.v("ChildClickend");
	}

	/**
	 * Asks for confirmation, then removes the map by the row's name. On success the row is reset
	 * to state 0 and completeCode 0. For groups 0 to 2, whose rows are separate objects made by
	 * getCicy, the manager's province item is reset as well. Both lists then refresh. On failure a
	 * toast names the city.
	 */
	private void showDeleteDialog(final int groupPosition,
			final int childPosition) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定删除离线地图吗？")
				.setTitle("删除")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								boolean result = amapManager
										.remove(cityMap.get(groupPosition)
												.get(childPosition).getCity());
								if (result) {
									MobclickAgent.onEvent(getApplicationContext(), "AC05080103");
									asyncShowToast("删除成功");
									cityMap.get(groupPosition).get(childPosition).setCompleteCode(0);
									cityMap.get(groupPosition).get(childPosition).setState(0);
									// 设置城市状态
									if (groupPosition > 2) {
									} else {
										// These rows are not the manager's own objects, so its
										// province item is looked up by name and reset too.
										amapManager.getItemByProvinceName(
												cityMap.get(groupPosition)
														.get(childPosition)
														.getCity()).setState(0);
										amapManager.getItemByProvinceName(
												cityMap.get(groupPosition)
														.get(childPosition)
														.getCity())
												.setCompleteCode(0);
										mLog.v("大城市数据删除"+groupPosition+"//"+childPosition);
									}
									mAdapter.notifyDataSetChanged();
									refreshDownLoadCity();
								} else {
									asyncShowToast("删除"
											+ cityMap.get(groupPosition)
													.get(childPosition)
													.getCity() + "地图失败");

								}
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * 使用省份信息填充城市信息
	 */
	public OfflineMapCity getCicy(OfflineMapProvince aMapProvince) {
		// Copies the name, size, progress, state and URL, so a single-city province can appear as
		// a child row and be found by name like any other city.
		OfflineMapCity aMapCity = new OfflineMapCity();
		aMapCity.setCity(aMapProvince.getProvinceName());
		aMapCity.setSize(aMapProvince.getSize());
		aMapCity.setCompleteCode(aMapProvince.getcompleteCode());
		aMapCity.setState(aMapProvince.getState());
		aMapCity.setUrl(aMapProvince.getUrl());
		return aMapCity;
	}

	/**
	 * Reads provinceList for groups and cityMap for children, so initData must set both together
	 * before the list can show data.
	 */
	public class IphoneTreeViewAdapter extends BaseExpandableListAdapter implements
	        IphoneTreeView.IphoneTreeHeaderAdapter {

		private HashMap<Integer, Integer> groupStatusMap = new HashMap<Integer, Integer>();
		@Override
		public int getGroupCount() {
			return provinceList.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return provinceList.get(groupPosition).getProvinceName();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A group with no cityMap entry shows no children.
			return cityMap == null ? 0
					: cityMap.get(groupPosition) == null ? 0 : cityMap.get(
							groupPosition).size();
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Children are exposed as city names, not as the city objects.
			return cityMap.get(groupPosition).get(childPosition).getCity();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are plain positions, and they are reported as stable.
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A recycled view is reused, and only its text and arrow change.
			if (convertView == null) {
				convertView = (RelativeLayout) RelativeLayout.inflate(
						OfflineMapActivity.this, R.layout.offlinemap_group,
						null);
			}
			TextView group_text = (TextView) convertView
					.findViewById(R.id.group_text);
			ImageView group_image = (ImageView) convertView
					.findViewById(R.id.group_image);
			group_text.setText(provinceList.get(groupPosition)
					.getProvinceName());
			if (isOpen[groupPosition]) {
				group_image.setImageDrawable(getResources().getDrawable(
						R.drawable.item_arrow_up));
			} else {
				group_image.setImageDrawable(getResources().getDrawable(
						R.drawable.item_arrow_down));
			}
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			// The row reads the live city object, so state written by the callback shows on the
			// next refresh.
			final OfflineMapCity city = cityMap.get(groupPosition).get(
					childPosition);
			ViewHolder holder = null;
			View view = null;
			if (convertView == null) {
				view = RelativeLayout
						.inflate(OfflineMapActivity.this,
								R.layout.offlinemap_child, null);
				holder = new ViewHolder(view);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// Views are recycled, so the optional parts are hidden first and each branch below
			// shows only what it needs.
			holder.progressBar.setVisibility(View.GONE);
			holder.cityRate.setVisibility(View.GONE);
			holder.cityDownloadedView.setVisibility(View.GONE);
			holder.cityName.setText(city.getCity());
			// Converts bytes to megabytes with one decimal: 15,728,640 bytes gives 15.0, shown as
			// "(15.0MB)".
			float size = city.getSize() / (1024 * 1024.f);
			holder.citySize.setText("(" + String.format("%.1f", size) + "MB)");
			
			// 状态：4 已完成，1 解压中，0 下载中，3 暂停
			if (city.getState() == 4) {
				holder.cityDown.setImageResource(R.drawable.delete_icon);
				holder.cityDownloadedView.setVisibility(View.VISIBLE);
				// Each bind of a finished row also refreshes the downloaded-maps list.
				refreshDownLoadCity();
				mLog.v("Success111");
			} else if (city.getState() != 0 && city.getState() != 3) {
				if (city.getState() == 1) {
					holder.cityRate.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.progressBar.setProgress(city.getcompleteCode());//百分比
					holder.cityRate.setText(city.getcompleteCode() + "%");
					mLog.v("Success222");
				}
			} else if( (selectedGroupPosition == groupPosition && selectedChildPosition == childPosition) && isStart) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.cityRate.setVisibility(View.VISIBLE);
				if(isPause) {
					holder.cityDown.setImageResource(R.drawable.start_icon);
				} else {
					holder.cityDown.setImageResource(R.drawable.stop_icon);
				}
				holder.progressBar.setProgress(city.getcompleteCode());//百分比
				holder.cityRate.setText((city.getcompleteCode() < 0 ? 0 : city.getcompleteCode() )+ "%");
			} else if(city.getcompleteCode() > 0) {
				holder.progressBar.setVisibility(View.VISIBLE);
				holder.cityRate.setVisibility(View.VISIBLE);
				holder.progressBar.setProgress(city.getcompleteCode());//百分比
				holder.cityRate.setText((city.getcompleteCode() < 0 ? 0 : city.getcompleteCode() )+ "%");
				holder.cityDown.setImageResource(R.drawable.start_icon);
			} else {
				// Otherwise the row has never been started and shows the download icon.
				holder.cityDown.setImageResource(R.drawable.download_icon);
			}
			// Set on every bind because a recycled view may now show another row. Finished rows
			// open the delete dialog, and other rows act like a row click.
			holder.cityDown.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (city.getState() == 4) {
						MobclickAgent.onEvent(getApplicationContext(), "AC0503050103");
						showDeleteDialog(groupPosition, childPosition);
					} else {
						handleChildClick(groupPosition, childPosition);
					}
				}
			});
			// The holder is stored with the view so the view can reuse it when recycled.
			view.setTag(holder);
			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public int getTreeHeaderState(int groupPosition, int childPosition) {
			// Returns 2 for the last child, 0 for the row of a collapsed group (child -1), and 1
			// otherwise. For a group with no children, childCount - 1 is -1, so its group row also
			// returns 2.
			final int childCount = getChildrenCount(groupPosition);
            if (childPosition == childCount - 1) {
                return 2;
            } else if (childPosition == -1 && !expandableListView.isGroupExpanded(groupPosition)) {
                return 0;
            } else {
                return 1;
            }
		}

		@Override
		public void configureTreeHeader(View header, int groupPosition,
				int childPosition, int alpha) {
			
			// Fills the pinned header the same way getGroupView fills a group row.
			TextView group_text = (TextView) header
					.findViewById(R.id.group_text);
			ImageView group_image = (ImageView) header
					.findViewById(R.id.group_image);
			group_text.setText(provinceList.get(groupPosition)
					.getProvinceName());
			if (isOpen[groupPosition]) {
				group_image.setImageDrawable(getResources().getDrawable(
						R.drawable.item_arrow_up));
			} else {
				group_image.setImageDrawable(getResources().getDrawable(
						R.drawable.item_arrow_down));
			}
		}

		@Override
		public void onHeadViewClick(int groupPosition, int status) {
			// Remembers the status reported for each header click. Groups never clicked report 0.
			this.groupStatusMap.put(groupPosition, status);
		}

		@Override
		public int getHeadViewClickStatus(int groupPosition) {
			if (groupStatusMap.containsKey(groupPosition)) {
                return groupStatusMap.get(groupPosition);
            } else {
                return 0;
            }
		}
		
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
		}

		class ViewHolder {
			TextView cityName;
			TextView citySize;
			ImageView cityDown;
			ProgressBar progressBar;
			TextView cityRate;
			TextView cityDownloadedView;

			public ViewHolder(View view) {
				cityName = (TextView) view.findViewById(R.id.city_name);
				citySize = (TextView) view.findViewById(R.id.city_size);
				cityDown = (ImageView) view.findViewById(R.id.city_down);
				progressBar = (ProgressBar) view
						.findViewById(R.id.offmap_progressbar);
				cityRate = (TextView) view.findViewById(R.id.city_rate);
				cityDownloadedView = (TextView) view
						.findViewById(R.id.city_downloaded);
			}
		};
	}

	/**
	 * Builds the download notification but does not post it; callers post it with notify. Its
	 * button sends the broadcast that onNotifClickReceiver handles. Tapping the notification
	 * reopens this activity with the city name, so initData selects that row.
	 */
	@SuppressWarnings("deprecation")
	private void showDownloadOffmapNotification(String city) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.custom_offlinemap_notification);
		builder
	    .setSmallIcon(R.drawable.ic_launcher)
	    .setAutoCancel(true)
	    .setContent(remoteViews);
		
		Intent buttonIntent = new Intent("dorlavo.qinmi.status.click.action");
		// Uses request code 0 and no flags, so every notification's button uses the same broadcast
		// PendingIntent.
		PendingIntent pendButtonIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.offlinemap_button, pendButtonIntent);
		Intent intent = new Intent(this, OfflineMapActivity.class);
		//携带城市名，从通知进入时自动定位到该城市
		intent.putExtra("city", city);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT replaces the extras, so the intent carries the latest city name.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 1701,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("dorlavo.qinmi.status.click.action");
		// The receiver is registered only on the first build, while the field is still null, so it
		// is never registered twice.
		if (mOfflineMapNotification == null) {
			registerReceiver(onNotifClickReceiver, filter);
		}

		mOfflineMapNotification = builder.build();
		// The ongoing flag is added after build, on this Notification object.
		mOfflineMapNotification.flags |= Notification.FLAG_ONGOING_EVENT;
	}
	
	/**
	 * Paused shows stop_button_notif and running shows start_button_notif, matching what
	 * handleChildClick sets. The notification must already be built.
	 */
	private void setNotificationButton(boolean isPause) {
		if(isPause) {
			mOfflineMapNotification.contentView.setImageViewResource(R.id.offlinemap_button, R.drawable.stop_button_notif);
		} else {
			mOfflineMapNotification.contentView.setImageViewResource(R.id.offlinemap_button, R.drawable.start_button_notif);
		}
	}
	/**
	 * Maps the seven special names to their fixed group and child, and any other name gives 100
	 * for both. For example, "天津" gives {1, 2}. These positions match groups 1 and 2 only while
	 * initData keeps the same order.
	 */
	private int[] CheckState(String name){
		int position[] = new int[2];
		int group = 100;
		int child = 100;
		if("全国概要图".equals(name)){
			group = 0;
			child = 0;
		}else if("北京".equals(name)){
			group = 1;
			child = 0;

		}else if("上海".equals(name)){
			group = 1;
			child = 1;
		}else if("天津".equals(name)){
			group = 1;
			child = 2;
		}else if("重庆".equals(name)){
			group = 1;
			child = 3;
		}else if("香港".equals(name)){
			group = 2;
			child = 0;
		}else if("澳门".equals(name)){
			group = 2;
			child = 1;
		}
		position[0] = group;
		position[1] = child;
		mLog.v("CheckState"+group+child);
		return position;
	}
	
	/**
	 * 刷新已下载列表
	 */
	private void refreshDownLoadCity(){
		// Refetches the manager's downloaded list and redraws it. postInvalidate requests the
		// redraw without needing the UI thread.
		expandableListView.clearFocus();
		downLoadedCities = amapManager.getDownloadOfflineMapCityList();
		mDownLoadAdapter_2.notifyDataSetChanged();
		downLoadList.postInvalidate();
		mLog.v("refreshDownLoadcity"+downLoadedCities.size());
	}
	 private class WifiMonitorReceiver extends BroadcastReceiver{
			@Override
			public void onReceive(Context context, Intent intent) {
				// Works out whether the active network is connected over Wi-Fi and logs either
				// outcome.
				String action = intent.getAction();
				if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
					ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
					boolean connected = ( networkInfo != null && networkInfo.isAvailable() 
							&& networkInfo.isConnected() );
					if(connected && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						Log.d(TAG, "is in wifi");
						   
					} else {
					     //断开连接
						Log.d("TAG", "wifi disconnect");
					}
				}
			
		}
	 }
	
	/**
	 * Receives progress that the SDK reports by map name and applies it to the tracked row and the
	 * notification.
	 */
	private class MyOfflineMapDownloadCallback implements MyOfflineMapDownloadListener.OfflineMapDownloadCallback {

		@Override
		public void onDownload(int status, int completeCode, String downName) {

			Log.d(TAG, "ondownload:"+downName+"  complete:"+completeCode+" status:"+status);
			// While the group is still 0, the reported name is searched across cityMap to find the
			// tracked row. If nothing matches, the previous positions stay.
			if(selectedGroupPosition == 0 && selectedGroupPosition==0) {//聚焦项目未在选中之前
				Iterator<Map.Entry<Object, List<OfflineMapCity>>> iter = cityMap.entrySet().iterator();
				while(iter.hasNext()) {
					Map.Entry<Object, List<OfflineMapCity>> entry = iter.next();
					int key = (Integer) entry.getKey();
					List<OfflineMapCity> val = entry.getValue();
					boolean finded = false;
					for(int i = 0; i< val.size(); i++) {
						if(val.get(i).getCity().equals(downName)) {
							selectedGroupPosition = key;
							selectedChildPosition = i;
							finded = true;
							break;
						}
					}
					if(finded) break;
				}
				Log.d(TAG, "ondownload group:"+selectedGroupPosition+" child:"+selectedChildPosition);
			}
			
			// A notification is built here when none exists yet, with its button showing the
			// running image, so the status branches below can update it.
			if(mOfflineMapNotification == null) {
				showDownloadOffmapNotification(downName);
				setNotificationButton(false);
			}
			
			// Once the group is nonzero, the row is taken from the selected positions rather than
			// from downName.
			final OfflineMapCity city = cityMap.get(selectedGroupPosition).get(
					selectedChildPosition);
			
			
			switch (status) {
			// Finished: tracking ends and the notification is removed.
			case 4:// 下载完成
				isStart = false;
				changeOfflineMapTitle(city, 4, completeCode);
				notificationManager.cancel(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE);
				
				break;
			// Downloading: the progress text, title and bar are updated, and the notification is
			// reposted.
			case 0:// 下载中
				isLoading = true;
				isStart = true;
				changeOfflineMapTitle(city, 0, completeCode);
				mOfflineMapNotification.contentView.setTextViewText(R.id.content_progress_text, completeCode + "%");
				mOfflineMapNotification.contentView.setTextViewText(R.id.notif_title, downName + "地图正在下载中");
				mOfflineMapNotification.contentView.setProgressBar(R.id.content_view_progress, 100, completeCode, false);
				//开始下载通知栏进度显示
				notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
				break;
			// Unzipping: the bar shows the code the SDK reports.
			case 1:// 解压中
				isLoading = false;
				changeOfflineMapTitle(city, 1, completeCode);
				mOfflineMapNotification.contentView.setTextViewText(R.id.content_progress_text, "正在解压");
				mOfflineMapNotification.contentView.setProgressBar(R.id.content_view_progress, 100, completeCode, false);
				notificationManager.notify(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE, mOfflineMapNotification);
				break;
			// Error: tracking ends, the notification is cancelled and the partial map is removed
			// by name. The row is reset to 0 only if the removal succeeds.
			case -1:// 出错
				isStart = false;
				notificationManager.cancel(CommonConstants.OFFLINEMAP_NOTIFICATION_CODE);
				if (amapManager != null) {
					boolean removed = amapManager.remove(downName);
					if (removed) {
						cityMap.get(selectedGroupPosition)
								.get(selectedChildPosition).setCompleteCode(0);
						cityMap.get(selectedGroupPosition)
								.get(selectedChildPosition)
								.setState(0);
						mAdapter.notifyDataSetChanged();//自动刷新组视图
					}
					mLog.d("down error remove " + downName + " " + removed);
				}
				break;
			default:
				break;
			}
			mAdapter.notifyDataSetChanged();//自动刷新组视图
		}

		/**
		 * State and progress are written only when completeCode is above 0. Status 4 with 100 sets
		 * state 4 and progress 100, while a report with 0 leaves the row as it was.
		 */
		private void changeOfflineMapTitle(OfflineMapCity city, int status,
				int completeCode) {
			Log.d(TAG, "change offline map:"+city.getCity()+"  "+status);
			if (completeCode > 0) {
				city.setCompleteCode(completeCode);
				city.setState(status);
			}
			mAdapter.notifyDataSetChanged();//自动刷新组视图
		}
	};
	
	/**
	 * Backs the downloaded-maps list. getView refetches the manager's list on each call and
	 * inflates a new row every time.
	 */
	private class mDownLoadAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return downLoadedCities.size();
		}

		@Override
		public Object getItem(int position) {
			return downLoadedCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			downLoadedCities = amapManager.getDownloadOfflineMapCityList();
			// With an empty list, the convertView that was passed in is returned unchanged.
			if (downLoadedCities.size() > 0) {
				mLog.v("downLoadedCity"+downLoadedCities.size());
				LayoutInflater layoutInflater = LayoutInflater
						.from(getApplicationContext());
				convertView = layoutInflater.inflate(
						R.layout.offlinemap_downloaded, null);
				TextView cityName = (TextView) convertView
						.findViewById(R.id.downloaded_city);
				TextView citySize = (TextView) convertView
						.findViewById(R.id.downloaded_city_size);
				final String str_name = downLoadedCities.get(position).getCity();
				mLog.v(String.valueOf(position) +"//"+str_name);
				cityName.setText(str_name);
				// CheckState gives the cityMap row to reset when the name is one of the hardcoded
				// special maps.
				final int[] positions = CheckState(str_name);
				float size = downLoadedCities.get(position).getSize()
						/ (1024 * 1024.f);

				citySize.setText("(" + String.format("%.1f", size) + "MB)");
				ImageView delete = (ImageView) convertView.findViewById(R.id.city_delete);
				mLog.v("contains"+str_name);
				delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes the map by name. On success the item is reset, the matching
						// cityMap row is reset when CheckState found one, and both lists refresh.
						boolean result = amapManager.remove(str_name);
						if (result) {
							asyncShowToast("删除成功");
							downLoadedCities.get(position).setCompleteCode(0);
							downLoadedCities.get(position).setState(0);
							// A value of 100 in either slot means the name is not a special map,
							// so no cityMap row is touched.
							if(positions[0] != 100 && positions[1] != 100){
							cityMap.get(positions[0])
									.get(positions[1]).setCompleteCode(0);
							cityMap.get(positions[0])
									.get(positions[1])
									.setState(0);
							mLog.v("positions"+positions[0]+positions[1]);
							}else{
								mLog.v("positionsxxxx"+positions[0]+positions[1]);
							}
							downLoadedCities.get(position).setState(0);
							downLoadedCities.get(position).setCompleteCode(0);
							mAdapter.notifyDataSetChanged();//自动刷新组视图
							refreshDownLoadCity();//刷新已下载地图
							
						} else {
							mLog.v("deletefail");
						}
					}
				});
			}
			return convertView;
		}
	}
}
