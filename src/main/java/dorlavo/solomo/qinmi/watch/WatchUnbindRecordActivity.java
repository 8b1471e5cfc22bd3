/*
 * Lists recorded watch unbind events from the local database, one row per record showing the watch
 * uid and when it was unbound. onCreate loads the records through DatabaseBridge. If a list came
 * back, it hands a fresh read of the records to a simple adapter that builds each row from
 * scratch.
 */
package dorlavo.solomo.qinmi.watch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;

import java.text.SimpleDateFormat;
import java.util.List;

public class WatchUnbindRecordActivity extends CompatActivity
{
	/**
	 * 解绑记录
	 */
	private List<WatchUnbindMessage> mList;

	/**
	 * 列表
	 */
	private ListView mListView;

	private WatchUnbindRecordAdapter adapter;

	private SimpleDateFormat format1;
	private SimpleDateFormat format2;

	@Override
	protected int getLayoutId()
	{
		return R.layout.watch_unbind_record;
	}

	/**
	 * The lint warning about SimpleDateFormat without a locale is suppressed; format1 gives the
	 * date and format2 the time of day.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mListView = (ListView) findViewById(R.id.watch_unbind_record);
		format1=new SimpleDateFormat("yyyy/MM/dd");
		format2=new SimpleDateFormat("HH:mm");
	    mList=DatabaseBridge.readWatchUnbindMessages(this);
	    // A null result leaves the ListView with no adapter, so the screen shows no rows.
	    if(null!=mList)
	    {
			adapter = new WatchUnbindRecordAdapter(this, DatabaseBridge.readWatchUnbindMessages(this));
            mListView.setAdapter(adapter);
	    }
	}

	@Override
	protected void onResume()
	{
		super.onResume();

	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	private class WatchUnbindRecordAdapter extends BaseAdapter
	{
		private List<WatchUnbindMessage> list;
		
		private LayoutInflater mInflater;
		
		/**
		 * The context argument is not stored; rows are inflated from the activity instead.
		 */
		public WatchUnbindRecordAdapter(Context context,List<WatchUnbindMessage> list)
		{
			this.list = list;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public WatchUnbindMessage getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			WatchUnbindMessage message = getItem(position);
			mInflater = LayoutInflater.from(WatchUnbindRecordActivity.this);
			convertView = mInflater.inflate(R.layout.watch_unbind_recorditem, null);
			
			TextView tv_id=(TextView)convertView.findViewById(R.id.watch_unbind_id);
			TextView tv_time=(TextView)convertView.findViewById(R.id.watch_unbind_date);
			tv_id.setText(message.getUid()+"");
			StringBuffer time=new StringBuffer();
			// The time comes first, then two spaces, then the date, using the patterns HH:mm and
			// yyyy/MM/dd.
			time.append(format2.format(message.getTimestamp())).append("  ").append(format1.format(message.getTimestamp()));
			tv_time.setText(time.toString());
			return convertView;
		}
		
	}
}
