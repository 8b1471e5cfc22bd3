/*
 * Shared base for screens that show one day of location tracks between two users on a map. The day
 * in h is moved by onBackward, onForward or a date picked in CalendarActivity. requestTracks then
 * tries the in-memory trackCache, then local storage through Helper, then the network. Every path
 * ends in dealRemarkAndShowTrack, which tags tracks near saved remarks and hands them to the
 * subclass's showTrack. Subclasses supply the hooks run after each move, and decide whether
 * today's tracks are refreshed from the network even when a saved copy exists.
 */
package dorlavo.solomo.qinmi.track;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.util.LruCache;
import android.view.View;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.SiteType;
import dorlavo.solomo.qinmi.account.Track;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.database.RemarkModel;
import dorlavo.solomo.qinmi.database.TrackRemarkHelper;
import dorlavo.solomo.qinmi.main.MapBrowerOldActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.Network;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * base track activity ,handler common functions for track
 * 
 */
public abstract class AbsTrackActivity extends MapBrowerOldActivity {
	public TrackForm trackform;
	public User mHostUser;
	String textday;
	String textmonth;
	protected final CalendarHelper helper = new CalendarHelper();
	protected final DateHolder h = new DateHolder();
	protected final DateHolder minh = new DateHolder();
	protected final SiteType siteType = new SiteType();
	/**
	 * Keyed by helper.uniqueId of the shown day. With no sizeOf override, LruCache counts each
	 * entry as one, so the limit is a number of day lists.
	 */
	protected final LruCache<Integer, List<Track>> trackCache = new LruCache<Integer, List<Track>>(4 * 1024 * 1024);
	protected TrackRemarkHelper trackRemarkHelper;
	
	
	/**
	 * Builds district plus POI. When the host user is known and the track's city differs from the
	 * user's city, the city is put in front. The user is fetched once through getHostUser and kept
	 * in mHostUser; while it is null, no city is added.
	 */
	public String getSitename(Track track){
		String sitename = "" + track.getDistrict() + track.getPoi();
		if (mHostUser == null) {
			mHostUser = getHostUser();
		}
		if(mHostUser != null && !mHostUser.getCity().equals(track.getCity())){
			sitename = "" + track.getCity() + track.getDistrict() + track.getPoi();
		}
		mLog.e("getSitename sitename = " + sitename);
		return sitename;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		// popupCalendar passes this request code to startActivityForResult.
		case CommonConstants.REQUEST_CODE_CALENDAR:
			ItemHolder itemHolder = data.getParcelableExtra("itemholder");
			if (itemHolder != null) {
				// The picked cell becomes the shown day before the subclass hook and the load run,
				// so both see the new date.
				h.reset(itemHolder);
				onBackFromCalendar();
				requestTracks(null);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Compares against the date CalendarHelper captured when it was created, not the live clock.
	 */
	public boolean isCurrentDay() {
		return h.year == helper.maxYear() && h.month == helper.maxMonth() && h.day == helper.maxDay();
	}

	void requestTracks(HttpCallback extraCallback) {
		mLog.e("requestTracks");
		// A non-empty list cached for this day is shown without touching storage or the network.
		List<Track> tracks = trackCache.get(helper.uniqueId(h));
		if (tracks != null && tracks.size() > 0) {
			dealRemarkAndShowTrack(tracks);
			mLog.e("requestTracks 1");
		} else {
			boolean currday = isCurrentDay();
			TrackInfo info = new TrackInfo(trackform.hostuid, trackform.dstuid, helper.formatDate(h), !currday);
			tracks = Helper.readTrackFromLocal(info, siteType);
			if (tracks != null && tracks.size() > 0) {
				dealRemarkAndShowTrack(tracks);
				trackCache.put(helper.uniqueId(h), tracks);
				// For today the saved copy is shown first. If the subclass enables it, a network
				// refresh follows, and its result is shown through TrackListenerImpl.
				if (currday && isRequestCurrentTrackEnabled()) {
					showWaitingDialog(true, R.string.dialog_title_load_track, R.string.msg_receiving);
					performRequest(extraCallback, info);
				}
				mLog.e("requestTracks 2");
			} else {
				// With nothing cached or saved, showTrack receives null, so every subclass's
				// showTrack must accept null.
				dealRemarkAndShowTrack(null);
				showWaitingDialog(true, R.string.dialog_title_load_track, R.string.msg_receiving);
				performRequest(extraCallback, info);
			}
		}
	}

	/**
	 * TrackDayCallbackImpl runs the request and reports to a new TrackListenerImpl. extraCallback,
	 * when given, is passed to the same execute call.
	 */
	public void performRequest(HttpCallback extraCallback, TrackInfo info) {
		mLog.e("performRequest TrackInfo = " + info.getSaveName());
		final Network network = new HttpNetwork();
		HttpCallback trackCallback = new TrackDayCallbackImpl(getApplicationContext(), new TrackListenerImpl(), info);
		if (extraCallback == null) {
			network.execute(trackCallback);
		} else {
			network.execute(trackCallback, extraCallback);
		}
	}

	/**
	 * Sends the form, a copy of the shown day tagged with dstuid (CalendarActivity posts that
	 * uid), and minh's year and month as the earliest month the picker allows.
	 */
	public void popupCalendar(View view) {
		MobclickAgent.onEvent(getApplicationContext(), "AC0304041102");
		Intent intent = new Intent(getApplicationContext(), CalendarActivity.class);
		intent.putExtra("form", trackform);
		ItemHolder copy = new ItemHolder(trackform.dstuid, h);
		intent.putExtra("itemholder", copy);
		intent.putExtra("year", minh.year);
		intent.putExtra("month", minh.month);
		startActivityForResult(intent, CommonConstants.REQUEST_CODE_CALENDAR);
	}

	/**
	 * The earliest reachable day is minh; at it, a toast is shown instead of moving.
	 */
	public void onBackward(View view) {
		if (h.year == minh.year && h.month == minh.month && h.day == minh.day) {
			syncShowToast(R.string.msg_nomore_tracks);
		} else {
			helper.backwardDay(h);
			onEndBackward();
		}
	}

	/**
	 * canMoveNextDay is false only when h is today, so stepping forward stops at today.
	 */
	public void onForward(View view) {
		if (helper.canMoveNextDay(h)) {
			helper.forwardDay(h);
			onEndForward();
		} else {
			syncShowToast(R.string.msg_tomorrow_nocoming);
		}
	}

	/**
	 * something I may want to do after select a day on calendar picker, Like do
	 * some network requests
	 */
	abstract void onBackFromCalendar();
	

	abstract void onEndBackward();

	abstract void onEndForward();
	
	abstract void showTrack(List<Track> tracks);

	/**
	 * if the day is current day , should request now
	 * 
	 * @return
	 */
	abstract boolean isRequestCurrentTrackEnabled();
	
	class TrackListenerImpl implements OnTrackCallbackListener {
		/**
		 * Set when the listener is created, so a parsed list is cached under the day that was
		 * requested even if h has moved by the time it arrives.
		 */
		int id = helper.uniqueId(h);

		@Override
		public void createForm(List<BasicNameValuePair> params) {
			// uid is the other user and uid2 the host. date uses formatDate's unpadded
			// year-month-day form.
			params.add(new BasicNameValuePair("uid", String.valueOf(trackform.dstuid)));
			params.add(new BasicNameValuePair("uid2", String.valueOf(trackform.hostuid)));
			params.add(new BasicNameValuePair("date", helper.formatDate(h)));
			params.add(new BasicNameValuePair("time", "0"));
		}

		@Override
		public SiteType getSiteType() {
			return siteType;
		}

		@Override
		public void onTrackParsed(final List<Track> list) {
			mLog.v("performRequest TrackInfo = " + "/// onTrackParsed");
			hideWaitingDialog();
			mLog.e("onTrackParsed list size = " + list.size());
			// Only non-empty lists are cached; requestTracks treats an empty cached list as
			// missing anyway.
			if (list.size() > 0) {
				trackCache.put(id, list);
			} else {
				asyncShowToast(R.string.msg_notrack_today);
			}
			// Display goes through runOnUiThread, so this callback may be called from another
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dealRemarkAndShowTrack(list);
				}
			});
		}

		@Override
		public void onError(int errcode) {
			mLog.v("performRequest TrackInfo = " + "ERROR");
			onNetworkConnectedTimedout(errcode);
		}
	}

	/**
	 *  deal with remarks , then show them on map
	 * @param tracks
	 */
	protected void dealRemarkAndShowTrack(List<Track> tracks){
		mLog.e("dealRemarkAndShowTrack");
		if(tracks != null && tracks.size() > 0){
			// Remarks are loaded once per call for the host user and checked against every track,
			// so the work grows with tracks times remarks.
			List<RemarkModel> models = trackRemarkHelper.getByUid(trackform.hostuid);
			for(Track track : tracks){
				for(RemarkModel model : models){
					/** within 100 meters will display remark icon **/
					LatLng start = new LatLng(track.lat(), track.lng());
					LatLng end = new LatLng(model.getLat(), model.getLng());
					// calculateLineDistance returns meters. The first remark found within 100 m
					// decides the track.
					if(AMapUtils.calculateLineDistance(start, end) < 100){
						mLog.e("dealRemarkAndShowTrack model id = " + model.getRemarkId());
						mLog.e("dealRemarkAndShowTrack track id = " + track.getRemarkId());
						// The track is marked, and its POI replaced with the remark name, only
						// when that remark also carries the track's remark id.
						if(model.getRemarkId() == track.getRemarkId()){
							track.setRemarked(true);
							track.setRemarkId(model.getRemarkId());
							track.setpoi(model.getRemarkName());
						}
						// The break runs whether or not the ids matched, so later remarks are
						// never checked for this track, even one with a matching id.
						break;
					}
				}
			}
		}
		showTrack(tracks);
	}

}
