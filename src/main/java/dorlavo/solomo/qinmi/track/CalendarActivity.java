/*
 * Month picker that marks which days have tracks between two users and returns a chosen day to the
 * caller. onCreate reads the starting day, the earliest allowed month and the form from the
 * intent. CalendarHelper.generate fills unitems with a 42-cell grid and sets startindex, and
 * request loads the month's list of dated entries from local storage or the network. parse flags
 * the matching cells, caches a copy per month in itemCache and refreshes the adapter. Tapping a
 * flagged cell sends it back with RESULT_OK.
 */
package dorlavo.solomo.qinmi.track;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * calendar activity 
 */
public final class CalendarActivity extends CompatActivity {
	private final DateHolder h = new DateHolder();
	private final CalendarHelper helper = new CalendarHelper();
	/**
	 * Six weeks of seven cells. generate clears and refills it on every month change, so the cells
	 * are new objects each time.
	 */
	private final List<ItemHolder> unitems = new ArrayList<ItemHolder>(42);
	@SuppressLint("SimpleDateFormat")
	private final DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Keyed by uniqueId of h, which includes h.day. After a month move h.day is 1, while the
	 * opening month keeps the passed-in day.
	 */
	private final LruCache<Integer, List<ItemHolder>> itemCache = new LruCache<Integer, List<ItemHolder>>(2097152);
	private final DateHolder minh = new DateHolder();
	private final Random random = new Random();
	private final int[] bgids = new int[] { R.drawable.calendar_month_bg_one,
			R.drawable.calendar_month_bg_two, R.drawable.calendar_month_bg_three };
	private TrackForm trackform;
	private TextView datetitle;
	private View datebackground;
	private CalendarAdapter adapter;
	private ItemHolder mItem;
	/**
	 * Grid index of the month's first day: day d sits in cell startindex + d - 1.
	 */
	private int startindex;

	@Override
	protected int getLayoutId() {
		return R.layout.calendar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		Intent incoming = getIntent();
		trackform = incoming.getParcelableExtra("form");
		mItem = incoming.getParcelableExtra("itemholder");
		// These defaults apply only when the caller omits the extras.
		minh.month = incoming.getIntExtra("month", 7);
		minh.year = incoming.getIntExtra("year", 2013);
		if (mItem != null) {
			// mItem must be present: isSelectedDay and the post form both read it.
			h.reset(mItem);
		}
		GridView gridview = (GridView) findViewById(R.id.grid_view);
		datetitle = (TextView) findViewById(R.id.calendar_title_date);
		datebackground = findViewById(R.id.calendar_date_bg);
		adapter = new CalendarAdapter(getApplicationContext());
		datetitle.setText(helper.yearmonth(h));
		startindex = helper.generate(unitems, h);
		for (ItemHolder item : unitems) {
			adapter.add(item);
		}
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(adapter);
		request();
	}

	/**
	 * 上一個月
	 * 
	 * @param v
	 */
	public void backward(View v) {
		// Stepping back stops at minh's year and month; the day is ignored.
		if (h.year == minh.year && h.month == minh.month) {
			syncShowToast(R.string.msg_nomore_tracks);
		} else {
			helper.backwardMonth(h);
			update();
		}
	}

	/**
	 * 下一個月
	 * 
	 * @param v
	 */
	public void forward(View v) {
		// Stepping forward stops at the helper's current month.
		if (helper.canMoveNextMonth(h)) {
			helper.forwardMonth(h);
			update();
		} else {
			syncShowToast(R.string.msg_nextmonth_nocoming);
		}
	}

	/**
	 * Rebuilds the grid for h. A cached month is shown straight from itemCache; otherwise blank
	 * cells are shown and request fills them in.
	 */
	private void update() {
		datetitle.setText(helper.yearmonth(h));
		datebackground.setBackgroundResource(bgids[random.nextInt(bgids.length)]);
		startindex = helper.generate(unitems, h);
		List<ItemHolder> items = itemCache.get(helper.uniqueId(h));
		CalendarAdapter adapter = this.adapter;
		adapter.clear();
		if (items != null) {
			for (ItemHolder i : items) {
				adapter.add(i);
			}
			adapter.notifyDataSetChanged();
		} else {
			for (ItemHolder i : unitems) {
				adapter.add(i);
			}
			adapter.notifyDataSetChanged();
			request();
		}
	}

	private boolean isCurrentDay(ItemHolder item) {
		int y = helper.maxYear(), m = helper.maxMonth(), d = helper.maxDay();
		return item.year == y && item.month == m && item.day == d;
	}

	private boolean isSelectedDay(ItemHolder item) {
		return item.year == mItem.year && item.month == mItem.month && item.day == mItem.day;
	}

	private boolean isCurrentMonth() {
		int y = helper.maxYear(), m = helper.maxMonth();
		return h.year == y && h.month == m;
	}

	/**
	 * Tries the local copy first, saved under an unpadded "year-month" name. For the current month
	 * a found copy is shown and then refreshed without a dialog. When no copy exists, a waiting
	 * dialog is shown before the request.
	 */
	private void request() {
		boolean currmonth = isCurrentMonth();
		Context context = getApplicationContext();
		String savename = new StringBuilder().append(h.year).append("-").append(h.month).toString();
		// The last argument is true for every month except the current one.
		JSONArray array = Helper.readMonthTrack(trackform.hostuid, trackform.dstuid, savename, !currmonth);
		if (array != null) {
			parse(array, helper.uniqueId(h));
			if (currmonth) {
				new HttpNetwork().execute(new TrackMonthCallbackImpl(context, savename, currmonth));
			}
		} else {
			showWaitingDialog(true, R.string.dialog_title_load_track, R.string.msg_receiving);
			new HttpNetwork().execute(new TrackMonthCallbackImpl(context, savename, currmonth));
		}
	}

	private void parse(JSONArray array, Integer uniqueid) {
		try {
			boolean haschange = true;
			int size = array.length();
			String dmy = null;
			DateFormat fm = format;
			for (int i = 0; i < size; i++) {
				dmy = array.optString(i);
				// Each entry is a yyyy-MM-dd string. With startindex 6, an entry for day 3 gives n
				// = 2 and flags cell 8.
				int n = helper.whichday(fm.parse(dmy)) - 1;
				unitems.get(startindex + n).hasTrack = haschange;
			}
			// Caching and the adapter refresh happen only for a non-empty array. A ParseException
			// skips them and all later entries.
			update(size > 0, uniqueid);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	private void update(boolean haschanged, Integer uniqueid) {
		if (haschanged) {
			List<ItemHolder> items = new ArrayList<ItemHolder>(42);
			// The cached list is a new ArrayList but holds the same ItemHolder objects as unitems.
			items.addAll(unitems);
			itemCache.put(uniqueid, items);
			// Adapter changes go through the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CalendarAdapter adapter = CalendarActivity.this.adapter;
					adapter.clear();
					for (ItemHolder item : unitems) {
						adapter.add(item);
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	class TrackMonthCallbackImpl extends SimpleHttpPostCallback {
		boolean isCurrmonth;
		String savename;
		Integer uniqueid;
		/**
		 * Field initializers run before the constructor body, so month, year and uniqueid record
		 * the month shown when the request was made, not when it returns.
		 */
		final int month = h.month, year = h.year;

		TrackMonthCallbackImpl(Context context, String savename, boolean isCurrmonth) {
			super(context, Api.getMonthTrack());
			uniqueid = helper.uniqueId(h);
			this.savename = savename;
			this.isCurrmonth = isCurrmonth;
		}

		public void onCreatePostForm(List<BasicNameValuePair> params) {
			// The uid comes from the ItemHolder passed in, which AbsTrackActivity tags with
			// dstuid.
			params.add(new BasicNameValuePair("uid", String.valueOf(mItem.uid)));
			params.add(new BasicNameValuePair("month", String.valueOf(month)));
			params.add(new BasicNameValuePair("year", String.valueOf(year)));
		}

		public void handle(HttpResponse response) {
			JSONObject jobj = Helper.convertJSONObject(response);
			// A response that does not convert to JSON only closes the dialog.
			if (jobj == null) {
				hideWaitingDialog();
			} else {
				if (jobj.optInt("status") == 200) {
					hideWaitingDialog();
					final JSONArray array = jobj.optJSONObject("info").optJSONArray("data");
					// Saved before the staleness check, so the data is kept on disk even when the
					// month has changed in the meantime.
					Helper.saveMonthTrack(trackform.hostuid, trackform.dstuid, savename, array.toString(),
							!isCurrmonth);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A response for a month no longer shown is left to the saved copy.
							if (uniqueid.equals(helper.uniqueId(h))) {
								parse(array, uniqueid);
							}
						}
					});
				} else {
					// Any status other than 200 goes to the timeout handler with code 0.
					onNetworkConnectedTimedout(0);
				}
			}
		}

		public void onError(int errcode) {
			onNetworkConnectedTimedout(errcode);
		}
	}

	/**
	 * Both the grid adapter and its click listener. getView paints each cell from its flags, and
	 * onItemClick sends back a flagged cell.
	 */
	class CalendarAdapter extends ArrayAdapter<ItemHolder> implements AdapterView.OnItemClickListener {
		CalendarAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views are reused. Every branch below sets both text color and background,
			// so nothing carries over from an earlier cell.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.calendar_item, null);
			}
			TextView text = (TextView) convertView.findViewById(R.id.calendar_item_text);
			ImageView feet = (ImageView) convertView.findViewById(R.id.calendar_item_feet);
			ItemHolder item = getItem(position);
			Resources res = getResources();
			if (item.hasTrack) {
				feet.setVisibility(View.VISIBLE);
			} else {
				feet.setVisibility(View.GONE);
			}
			if (item.inMonth) {
				text.setTextColor(res.getColor(R.color.track_calendar));
			} else {
				text.setTextColor(res.getColor(R.color.track_calendar_gray));
			}
			// Today overrides the in-month color with white; the selected day changes only the
			// background.
			if (isCurrentDay(item)) {
				text.setTextColor(Color.WHITE);
				text.setBackgroundResource(R.drawable.calendar_selector_current);
			} else if (isSelectedDay(item)) {
				text.setBackgroundResource(R.drawable.calendar_selector_dst);
			} else {
				text.setBackgroundResource(R.drawable.calendar_selector_common);
			}
			text.setText(String.valueOf(item.day));
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ItemHolder item = getItem(position);
			// Only cells with tracks are returned; AbsTrackActivity.onActivityResult reads the
			// ItemHolder from the "itemholder" extra.
			if (item.hasTrack) {
				Intent we = new Intent();
				we.putExtra("itemholder", item);
				CalendarActivity.this.setResult(Activity.RESULT_OK, we);
				CalendarActivity.this.finish();
			} else {
				syncShowToast(R.string.msg_notrack_today);
			}
		}
	}

}
