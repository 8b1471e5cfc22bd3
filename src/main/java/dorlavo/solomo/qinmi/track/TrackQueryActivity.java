/*
 * Shows one user's tracks for a chosen day as a vertical timeline and lets the viewer step between
 * days, open a map, or remark a stop. onCreate reads the TrackForm and date holder from the
 * intent, and once the bridge is created a span request fetches the earliest browsable date into
 * minh. showTrack receives a day's tracks and hands them to pushTo, which turns them into Scale
 * rows for TrackAdapter. Tracks without a POI are reverse-geocoded asynchronously, and each answer
 * fills in its track and rebuilds the rows on the UI thread. The date navigation callbacks refresh
 * the header and request the newly selected day.
 */
package dorlavo.solomo.qinmi.track;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Track;
import dorlavo.solomo.qinmi.database.RemarkSite;
import dorlavo.solomo.qinmi.database.TrackRemarkHelper;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.PoiHelper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.view.GradientTextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The SimpleDateFormat lint warning is suppressed because both formats use fixed numeric patterns.
 */
@SuppressLint("SimpleDateFormat")
public class TrackQueryActivity extends AbsTrackActivity implements GeocodeSearch.OnGeocodeSearchListener{
	private TextView mDateYear;
	private TextView mDateMonth;
	private TextView mDateDay;
	private TextView mDateNote;
	private TextView mDateMonthName;
	private TextView mDateYearName;
	private TextView mEnDateMonth;

	private TrackAdapter mAdapter;
	private ListView mListView;

	/**
	 * Pixel sizes read in onCreate; convert(begin, end) divides a track's duration in seconds by
	 * trackmultiple and clamps the result between the min and max heights, while gaps always get
	 * trackblankheight.
	 */
	private int trackmultiple;
	private int trackminheight;
	private int trackmaxheight;
	private int trackblankheight;
	private final Random random = new Random();

	private final DateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
	private final DateFormat datetimeformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private GeocodeSearch mGeocodeSearch;
	private PoiHelper mPoiHelper;
	/**
	 * Maps each pending reverse-geocode query to the track it was issued for, so
	 * onRegeocodeSearched can find which track to update; entries are only cleared in onDestroy.
	 */
	private HashMap<RegeocodeQuery, Track> mRegeocodeQueryMap=new HashMap<RegeocodeQuery, Track>();
	/**
	 * Last list given to showTrack, kept so geocode results can rebuild the rows from the same
	 * tracks.
	 */
	private List<Track> trackList;
	
	@Override
	protected int getLayoutId() {
		return R.layout.track_query;
	}

	@Override
	boolean isRequestCurrentTrackEnabled() {
		return true;
	}

	@Override
	protected void onBridgeCreated() {
		mLog.e("onBridgeCreated");
		// onCreate may already have finished the activity when the intent had no form, so nothing
		// is requested then.
		if (trackform == null) {
			return;
		}
		mHostUser=getHostUser();
		requestTracks(new SpanTrackCallbackImpl(getApplicationContext()));
	}

	@Override
	protected View getCustomView() {
		return getLayoutInflater().inflate(R.layout.track_top_bar, null);
	}

	private void initIntent() {
		trackRemarkHelper=new TrackRemarkHelper(TrackQueryActivity.this);
		final Intent intent = getIntent();
		// Without a form there is nothing to show, so the activity finishes; otherwise the date
		// comes from the passed ItemHolder, or today when none was passed.
		trackform = intent.getParcelableExtra("form");

		if (trackform == null) {
			finish();
		} else {
			mLog.e("initIntent dst = " + trackform.dstuid + " host = " + trackform.hostuid + " name = " + trackform.nickname);

			ItemHolder item = intent.getParcelableExtra("itemholder");
			if (item == null) {
				helper.init(h);
			} else {
				h.reset(item);
			}
			// minh is the earliest date that can be browsed; July 2013 is its default until
			// SpanTrackCallbackImpl replaces it with the server's value.
			minh.year=2013;
			minh.month=7;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.e("onCreate");
		bindService();
		mPoiHelper=new PoiHelper();
		mGeocodeSearch=new GeocodeSearch(TrackQueryActivity.this);
		mGeocodeSearch.setOnGeocodeSearchListener(TrackQueryActivity.this);
		// initIntent must run before the views are set up, since the English month label and
		// updateDate read the date in h.
		initIntent();
		if (trackform == null) {
			return;
		}

		mListView = (ListView) findViewById(R.id.list_view);

		mDateYear = (TextView) findViewById(R.id.date_year);
		mDateMonth = (TextView) findViewById(R.id.date_month);
		mDateMonthName = (TextView) findViewById(R.id.date_month_name);
		mDateYearName = (TextView) findViewById(R.id.date_year_name);

		// In English mode the month is shown as a name from month_array, indexed by the 1-based
		// month minus one, and the numeric month and the year/month labels are hidden.
		if (AppUtils.isEn(this)) {
			mEnDateMonth = (TextView)findViewById(R.id.date_month_en);
			mEnDateMonth.setVisibility(View.VISIBLE);
			mDateMonth.setVisibility(View.INVISIBLE);
			mDateMonthName.setVisibility(View.INVISIBLE);
			mDateYearName.setVisibility(View.INVISIBLE);
			String[] month= getResources().getStringArray(R.array.month_array);
			mEnDateMonth.setText(month[Integer.valueOf(h.month())-1]);
		}
		mDateDay = (TextView) findViewById(R.id.date_day);
		mDateNote = (TextView) findViewById(R.id.track_notetag);
		// Paint for the nickname text that ThumbHelper draws onto the round marker.
		Paint contentPaint = new Paint();
		contentPaint.setAntiAlias(true);
		contentPaint.setColor(Color.WHITE);
		contentPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_thumb));

		final Resources res = getResources();
		trackmultiple = res.getDimensionPixelSize(R.dimen.track_multiple);
		trackminheight = res.getDimensionPixelSize(R.dimen.track_min_height);
		trackmaxheight = res.getDimensionPixelSize(R.dimen.track_max_height);
		trackblankheight = res.getDimensionPixelSize(R.dimen.track_blank_height);

		ImageView siteIcon = (ImageView) findViewById(R.id.user_icon);
		Bitmap thumb = Helper.readUserThumb(trackform.dstuid);
		// Falls back to the bundled thumb icon when no saved thumbnail exists for the target user.
		if (thumb == null) {
			thumb = BitmapFactory.decodeResource(res, R.drawable.thumb_icon);
		}
		Bitmap out = BitmapFactory.decodeResource(getResources(), R.drawable.track_icon_mesh);
		final int edgeSize = res.getDimensionPixelSize(R.dimen.marker_padding);

		siteIcon.setImageBitmap(ThumbHelper.toRoundTrackMark(thumb, out, trackform.nickname, contentPaint, edgeSize));
		updateDate();

		mAdapter = new TrackAdapter(getApplicationContext());
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mLog.e("onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
		switch (requestCode) {
		case 1:
			// Only a cancelled result from TrackRemarkActivity (request code 1) triggers a reload:
			// the list is cleared, then the selected day is requested again, passing the negated
			// current-day flag.
			if (resultCode == RESULT_CANCELED) {
				dealRemarkAndShowTrack(null);
				boolean currday = isCurrentDay();
				TrackInfo i = new TrackInfo(trackform.hostuid, trackform.dstuid, helper.formatDate(h), !currday);
				showWaitingDialog(true, R.string.dialog_title_load_track, R.string.msg_receiving);
				performRequest(new SpanTrackCallbackImpl(getApplicationContext()), i);

			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		int from = getIntent().getIntExtra("start_from_push", 0);
		if (from > 0) {
			MobclickAgent.onEvent(getApplicationContext(), "AP00601");
		}
	}

	@Override
	void onBackFromCalendar() {
		// The note tag is shown only when the calendar selection allows moving to a later day.
		if (helper.canMoveNextDay(h)) {
			updateNoteTag();
		}
		updateDate();
	}

	/**
	 * 更新上方显示时间
	 */
	void updateDate() {
		if (AppUtils.isEn(this)) {
			String[] month = getResources().getStringArray(R.array.month_array);
			mEnDateMonth.setText(month[Integer.valueOf(h.month()) - 1]);
		} else {
			mDateMonth.setText(h.month());
		}
		mDateYear.setText(h.year());
		mDateDay.setText(h.day());
	}

	private void updateNoteTag() {
		// The note is set only when it becomes visible, so repeated calls keep the first maxDay
		// text until something hides it again.
		if (mDateNote.getVisibility() != View.VISIBLE) {
			mDateNote.setVisibility(View.VISIBLE);
			mDateNote.setText(String.valueOf(helper.maxDay()));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.clear();
		}
		mRegeocodeQueryMap.clear();
	}

	/**
	 * 点击回到当天，日历中,"回到当天"点击事件
	 * @param v
	 */
	public void jumpCurrDay(View v) {
		// Resets h to today, then reloads and hides the note tag because today has no later day.
		helper.init(h);
		updateDate();
		requestTracks(null);
		mDateNote.setVisibility(View.GONE);
		MobclickAgent.onEvent(getApplicationContext(), "AC03040403");
	}

	/**
	 * 轨迹中点击地球按钮,进入轨迹地图页面
	 * @param v
	 */
	public void onEarthClick(View v) {
		mLog.e("onEarthClick dst = " + trackform.dstuid + " host = " + trackform.hostuid + " name = " + trackform.nickname);
		ItemHolder item = new ItemHolder(trackform.dstuid, h);
		Intent intent = new Intent(getApplicationContext(), TrackMapActivity.class);
		intent.putExtra("year", minh.year);
		intent.putExtra("month", minh.month);
		// The map screen gets a clone of the form, the earliest browsable year/month, and the
		// selected date; the adapter's track list is added only for the current day.
		TrackForm dstform = trackform.clone();
		intent.putExtra("form", dstform);
		intent.putExtra("itemholder", item);
		if (helper.isCurrentDay(h)) {
			for (Track t : mAdapter.tracks) {
				mLog.e("initIntent track = " + t.getPoi());
			}
			intent.putParcelableArrayListExtra("tracklist", mAdapter.tracks);//从mAdapter中获取数据并转成ArrayList类型,可序列化的传递给TrackMapActivity
		}
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always goes to HomeActivity and finishes this screen, and the key is still passed
		// on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	void onEndForward() {
		updateDate();
		updateNoteTag();
		requestTracks(null);
		// After stepping forward onto today the note tag is hidden again.
		if (helper.isCurrentDay(h)) {
			mDateNote.setVisibility(View.GONE);
		}
	}

	@Override
	void onEndBackward() {
		updateDate();
		updateNoteTag();
		requestTracks(null);
	}

	@Override
	void showTrack(List<Track> list) {
		mLog.e("showTrack");
		// A null list empties the timeline instead of keeping the previous day's rows.
		if (list == null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			return;
		}
		trackList=list;
		pushTo(mAdapter, list);
//逆地理编码，获取地址
		for (Track track : trackList) {
			String poi = track.getPoi();
			if (TextUtils.isEmpty(poi)) {
				LatLonPoint llp=new LatLonPoint(track.lat(), track.lng());
				RegeocodeQuery rgq=new RegeocodeQuery(llp, 50F, GeocodeSearch.AMAP);
				mRegeocodeQueryMap.put(rgq, track);
				mGeocodeSearch.getFromLocationAsyn(rgq);
			}
		}
		
	}

	private int convert(long begin, long end) {
		// The duration is cast to int before dividing; with, say, trackmultiple 20, min 40 and max
		// 300, a 3600-second stop gives 3600/20 = 180, a 600-second stop 30, raised to 40.
		return Math.min(trackmaxheight, Math.max((int) (end - begin) / trackmultiple, trackminheight));
	}

	/**
	 * Turns epoch seconds into zero-padded "HH:mm"; for example 9:05 gives "09:05" and 14:00 gives
	 * "14:00".
	 */
	private String convert(long time) {
		final Calendar c = helper.get();
		time *= 1000;
		c.setTimeInMillis(time);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		String h = String.valueOf(hour);
		if (hour < 10) {
			h = "0" + h;
		}
		return minute == 0 ? h + ":00" : minute < 10 ? h + ":0" + minute : h + ":" + minute;
	}

	private Scale create(int index, boolean hastrack, long begin, long end, String sitename, int type, Scale sc) {
		mLog.e("create index = " + index + " sitename = " + sitename);
		// Track rows take their height from the duration, gap rows a fixed blank height; only
		// track rows carry a type and site name.
		int d = hastrack ? convert(begin, end) : trackblankheight;
		Scale scale = new Scale(hastrack, d, index, sc);
		scale.pair = new Pair<String, String>(convert(begin), convert(end));

		if (hastrack) {
			scale.type = type;
			scale.sitename = sitename;
		}
		return scale;
	}

	private Scale createZero(long begin) {
		final Calendar c = helper.get();
		// h.month is 1-based, Calendar months 0-based, hence the minus one; the result is midnight
		// of the selected day in seconds.
		c.set(h.year, h.month - 1, h.day, 0, 0, 0);
		long time = c.getTimeInMillis() / 1000;
		Scale scale = null;
		// A leading gap row from "00:00" to the first begin is made only when the first track
		// starts after midnight; otherwise null is returned.
		if (begin > time) {
			scale = new Scale(false, trackblankheight, 0, null);
			scale.pair = new Pair<String, String>(convert(time), convert(begin));
		}
		return scale;
	}

	private void pushTo(TrackAdapter adapter, List<Track> list) {
		mLog.e("pushTo list size = " + list.size());
		adapter.clear();
		adapter.pushAll(list);

		// Rows are built in time order: an optional midnight gap, then for each track a gap row
		// whenever the previous end is earlier than its begin, followed by the track row. For
		// example tracks 08:00–09:00 and 10:00–11:00 give gap 00:00–08:00, track, gap 09:00–10:00,
		// track.
		if (list.size() > 0) {
			List<Scale> scalelists = new ArrayList<Scale>();
			Track t = list.get(0);
			long end = t.end();
			final long begin = t.begin();
			Scale zero = createZero(begin);
			if (zero != null) {
				scalelists.add(zero);
			}
			Scale scale = null;
			for (int k = 0; k < list.size(); k++) {
				Track track = list.get(k);
				final long begintmp = track.begin();
				if (end < begintmp) {
					scalelists.add(create(0, false, end, begintmp, "", 0, null));
				}
				end = track.end();
				// Track rows chain from the previous track row so their colours cycle; gap rows
				// and the first track row pass null and get a random colour.
				scale = create(k, true, begintmp, end, getSitename(track), track.getType(), scale);
				scalelists.add(scale);
			}

			for (Scale scale2 : scalelists) {
				adapter.add(scale2);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * 获取时间段轨迹的class
	 * 
	 */
	class SpanTrackCallbackImpl extends SimpleHttpPostCallback {

		SpanTrackCallbackImpl(Context context) {
			super(context, Api.getSpanTrack());
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> out) {
			out.add(new BasicNameValuePair("uid", String.valueOf(trackform.dstuid)));
		}

		@Override
		public void handle(HttpResponse response) {
			JSONObject j = Helper.convertJSONObject(response);
			mLog.e("handle response = " + response.toString());
			// On status 200 the "min" date under info.data, parsed as yyyy-MM-dd, becomes the
			// earliest browsable date; a parse failure leaves minh unchanged.
			if (j != null && j.optInt("status") == 200) {
				String min = j.optJSONObject("info").optJSONObject("data").optString("min");
				try {
					Calendar c = helper.get();
					c.setTime(dateformat.parse(min));
					// The three fields are written under minh's lock so code that also
					// synchronizes on minh sees them change together.
					synchronized (minh) {
						minh.day = c.get(Calendar.DAY_OF_MONTH);
						minh.month = c.get(Calendar.MONTH) + 1;
						minh.year = c.get(Calendar.YEAR);
						// Dates before July 2013 are raised to July 2013 while the day is kept:
						// "2012-03-10" becomes 2013-07-10, "2013-05-02" becomes 2013-07-02,
						// "2013-08-01" stays.
						if (minh.year<=2013) {
							if (minh.year<2013 || minh.month<7) {
								minh.month=7;
							}
						}
						if (minh.year<2013) {
							minh.year=2013;
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One timeline row, either a track or a gap; index points into TrackAdapter.tracks for track
	 * rows and is 0 for gaps, and multiple is the row height.
	 */
	class Scale {
		boolean hasTrack;
		int type;
		String sitename;
		int multiple;
		int index;
		Pair<String, String> pair;
		int colorIndex;

		Scale(boolean has, int dur, int index, Scale sc) {
			hasTrack = has;
			this.index = index;
			multiple = dur;
			// colorIndex is always 0, 1 or 2: random without a predecessor, else the predecessor's
			// plus one wrapping 2 back to 0.
			if (sc == null) {
				colorIndex = random.nextInt(3);
			} else {
				colorIndex = sc.colorIndex + 1;
				if (colorIndex > 2) {
					colorIndex = 0;
				}
			}
		}
	}
	/**
	 * Holds Scale rows for display and, separately, the raw tracks that track rows point to by
	 * index.
	 */
	class TrackAdapter extends ArrayAdapter<Scale> implements AdapterView.OnItemClickListener{
		ArrayList<Track> tracks = new ArrayList<Track>();
		TrackAdapter(Context context) {
			super(context, 0);
		}
		void pushAll(List<Track> list) {
			tracks.clear();
			tracks.addAll(list);
		}
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		@Override
		public boolean isEnabled(int position) {
			return getItem(position).hasTrack;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field of the GradientTextView is set on each call; gap
			// rows get no icon (-1) and an empty name.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.track_item, null);
			}
			GradientTextView view = (GradientTextView) convertView;
			Scale s = getItem(position);
			if (s.hasTrack) {
				view.setContent(siteType.toResId(s.type), s.sitename);
			} else {
				view.setContent(-1, "");
			}
			view.scale(s.multiple);
			view.setParams(s.pair.first, s.pair.second, s.hasTrack, s.colorIndex);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Scale s = getItem(position);
			// The remark screen gets the host user, the track's position, remark state and id,
			// plus the nickname, site name and the track time formatted from seconds; it is
			// started with request code 1, which onActivityResult handles.
			Track track = tracks.get(s.index);
			final DateFormat format=datetimeformat;
			Intent intent=new Intent(getApplicationContext(),TrackRemarkActivity.class);
			RemarkSite data=new RemarkSite(trackform.hostuid, track.lat(), track.lng(), track.isRemarked(), track.getRemarkId());
			mLog.d("onItemClick remarkid = "+track.getRemarkId());
			data.set(trackform.nickname, getSitename(track), format.format(new Date(track.time()*1000L)));
			
			intent.putExtra("site", data);
			startActivityForResult(intent, 1);
			MobclickAgent.onEvent(getApplicationContext(), "AC03040406");
		}
	}

	@Override
	public void onGeocodeSearched(GeocodeResult codeResult, int rCode) {
		
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// A failure is only logged; updates happen only for code 0 with an address.
		if (null==result||rCode!=0) {
			mLog.e("onRegeocodeSearched rCode = "+rCode);
		}
		if (rCode==0&&null!=result&&null!=result.getRegeocodeAddress()) {
			String city=result.getRegeocodeAddress().getCity();
			// The province replaces an empty city, though the value is only logged.
			if (null==city||city.equals("")) {
				city=result.getRegeocodeAddress().getProvince();
			}
			String dis=result.getRegeocodeAddress().getDistrict();
			mLog.e("onRegeocodeSearched city = "+city+" dis = "+dis);
			List<PoiItem> list=result.getRegeocodeAddress().getPois();
			if (null!=list&&list.size()>0) {
				// PoiHelper picks one POI from the list; its type description is cut to at most
				// two characters.
				PoiItem item=mPoiHelper.poiSelect(list);
				String typeDes=item.getTypeDes();
				if (typeDes.length()>2) {
					typeDes=typeDes.substring(0, 2);
				}
				String poiTitle=item.getTitle();
				// Strips a leading district name before prepending it, so the title carries it
				// exactly once: with district "D", both "DX" and "X" become "DX".
				if (poiTitle.startsWith(dis)) {
					poiTitle=poiTitle.substring(dis.length());
				}
				poiTitle=dis+poiTitle;
			
				// The track is found by the query the result carries; each geocoded answer
				// rebuilds the whole timeline, on the UI thread because the adapter is changed.
				Track track=mRegeocodeQueryMap.get(result.getRegeocodeQuery());
				if (null!=track) {
					track.setPoi(poiTitle);
					track.setPoiType(typeDes);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pushTo(mAdapter, trackList);
						}
					});
				}
			}
		}
	}
}
