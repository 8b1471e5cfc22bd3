/*
 * Lists the geofences stored on the server for one site and lets the user add, edit or delete them
 * on a map. onCreate sends a query whose reply fills a grid of fence items that ends with an add
 * button. Tapping add or choosing edit fills the shared holder, then an animation hides the list
 * and onAddOrEdit draws a circle for it on either the AMap or the Google map, as isInternal
 * selects. Map taps and the 100/300/500 m buttons change holder, and the top button sends it as an
 * add or edit request. Back or up from the editor returns to the list without sending.
 */
package dorlavo.solomo.qinmi.security;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Site;
import dorlavo.solomo.qinmi.main.MapBrowerOldActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.service.SimpleAnimationListener;
import dorlavo.solomo.qinmi.service.SimpleGeocodingCallback;
import dorlavo.solomo.qinmi.service.SimplePoiParseCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.view.FixedGridLayout;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class ElectronicFenceActivity extends MapBrowerOldActivity {

	/**
	 * Circle on the AMap, used when isInternal is true; mGmapCircle is the Google Maps one, and
	 * onRangClick resizes whichever is in use.
	 */
	private Circle circle;
	private com.google.android.gms.maps.model.Circle mGmapCircle;
	/**
	 * Radius in metres of the circle being drawn; it is kept in step with resid, so 300 goes with
	 * hw_fence_300m.
	 */
	private int radius = 300;
	private int resid = R.id.hw_fence_300m;
	private View topbar;
	private TextView mTipTextView;
	private TextView editView;
	/**
	 * Taken from the "uid" extra, 0 if absent; it is sent as uid2 in add and query forms but as
	 * uid in edit and remove forms.
	 */
	private long hostuid;
	private FixedGridLayout container;
	private ViewGroup parent;
	private Site site;
	/**
	 * The fence currently shown in the editor; null until the add button or the edit choice fills
	 * it, and map taps change its coordinates.
	 */
	private FenceHolder holder;
	/**
	 * True until the editor is first opened; isPermitAutoZoom returns it, so auto zoom applies
	 * only before that.
	 */
	private boolean isUnused = true;
	/**
	 * Makes onTopBtnClick send an edit request instead of an add request.
	 */
	private boolean isEditMode = false;

	@Override
	protected boolean isPermitAutoZoom() {
		return isUnused;
	}

	@Override
	protected boolean isPermitAnimateCamera() {
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.electronic_fence;
	}

	@Override
	protected View getCustomView() {
		TextView view = (TextView) getLayoutInflater().inflate(
				R.layout.top_bar_text_view_single, null);
		// The top bar is shown only while the editor is open; its visibility and that of parent
		// are always switched together.
		topbar = view;
		view.setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onBackPressed() {
		// While the editor is showing, back returns to the list and discards the unsent fence
		// instead of closing the activity.
		if (parent.getVisibility() != View.VISIBLE) {
			parent.setVisibility(View.VISIBLE);
			topbar.setVisibility(View.GONE);
		} else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			if (parent.getVisibility() != View.VISIBLE) {
				parent.setVisibility(View.VISIBLE);
				topbar.setVisibility(View.GONE);
				return true;
			}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bindService();
		hostuid = getIntent().getLongExtra("uid", 0);
		site = (Site) getIntent().getParcelableExtra("site");
		parent = (ViewGroup) findViewById(R.id.scroll_view);
		mTipTextView = (TextView) findViewById(R.id.text_view);
		container = new FixedGridLayout(this);
		// Clipping is turned off on the grid and its parent so children drawn past their bounds
		// are not cut off.
		container.setClipChildren(false);
		parent.addView(container, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		parent.setClipChildren(false);
		// The dialog is closed by FenceQueryImpl in both its reply and its error paths.
		showWaitingDialog(true, R.string.msg_loading);
		new HttpNetwork().execute(new FenceQueryImpl(getApplicationContext(),
				Api.queryReminds()));
	}

	private void putAddButton() {
		// The add button is added before any fence item and stays the last child: showFenceOnBack
		// inserts before it, and performRemove treats a count of 1 as an empty list.
		View addButton = getLayoutInflater().inflate(R.layout.fence_add, null);
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A new fence starts at the site's position with the currently selected radius,
				// and opens in add mode.
				createDefaultHolder();
				bootAnim(false);
			}
		});
		container.addView(addButton, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void createDefaultHolder() {
		holder = new FenceHolder(site.toLatLng());
		holder.sitename = site.getSitename();
		holder.radius = radius;
	}

	private void bootAnim(boolean iseditmode) {
		isEditMode = iseditmode;
		// The map is moved first; AddAnimationListenerImpl hides the list and calls onAddOrEdit
		// when the animation ends.
		locateTo(holder.toLatLng(), holder.sitename, true);
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.zoom_fence);
		anim.setAnimationListener(new AddAnimationListenerImpl());
		parent.startAnimation(anim);
	}

	/**
	 * Item 0 of the dialog deletes the tapped fence on the server; any other item opens it for
	 * editing.
	 */
	private void showEditDialog(final View v) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.dialog_title_common)
				.setItems(R.array.fence_edit,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 围栏信息
								FenceHolder h = (FenceHolder) v.getTag();
								if (which == 0) {
									showWaitingDialog(true,
											R.string.msg_sending);
									new HttpNetwork()
											.execute(new FenceRemoveImpl(
													getApplicationContext(), v,
													h.id));
								} else {
									// holder is a copy of the item's tag, so map taps do not
									// change the tagged fence before it is saved.
									holder = h.clone();
									// Kept so onTopBtnClick can update this list item and
									// FenceEditImpl can restore it if the save fails.
									editView = (TextView) v;
									bootAnim(true);
									mTipTextView
											.setText(R.string.msg_fence_tip);
								}
							}
						}).show();
	}

	private void handleAddResult(final boolean success, final FenceHolder h) {
		// Called from request callbacks, so the view work is posted to the UI thread; on failure
		// no item is added and only a toast is shown.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (success) {
					showFenceOnBack(h);
				} else
					syncShowToast(R.string.msg_load_fail);
			}
		});

	}

	private void showFenceOnBack(FenceHolder h) {
		TextView tv = (TextView) getLayoutInflater().inflate(
				R.layout.fence_item, null);
		tv.setTag(h);
		tv.setText(h.sitename);
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEditDialog(v);
			}
		});
		// Inserted just before the add button so the button stays last.
		container.addView(tv, container.getChildCount() - 1);
		mTipTextView.setText(R.string.msg_delete_fence);
	}

	/**
	 * A tap on the already selected button does nothing. Otherwise the old button gets its
	 * unselected colour and background, the tapped one is selected, and radius, holder and the
	 * circle follow it; for example, tapping hw_fence_500m while 300 is selected restores the
	 * middle background and sets radius to 500. holder and the active circle must already exist,
	 * as onAddOrEdit ensures before it calls here.
	 */
	public void onRangClick(View v) {
		if (resid != v.getId()) {
			zoomTo(16);
			TextView tv = (TextView) findViewById(resid);
			tv.setTextColor(0xFFFF8E4A);
			switch (resid) {
			case R.id.hw_fence_100m:
				tv.setBackgroundResource(R.drawable.vehicles_btn_left);
				break;
			case R.id.hw_fence_300m:
				tv.setBackgroundResource(R.drawable.vehicles_btn_middle);
				break;
			case R.id.hw_fence_500m:
				tv.setBackgroundResource(R.drawable.vehicles_btn_right);
				break;
			}
			resid = v.getId();

			tv = (TextView) v;
			tv.setTextColor(0xFFFFFFFF);
			switch (resid) {
			case R.id.hw_fence_100m:
				radius = 100;
				tv.setBackgroundResource(R.drawable.vehicles_btn_left_selected);
				break;
			case R.id.hw_fence_300m:
				radius = 300;
				tv.setBackgroundResource(R.drawable.vehicles_btn_middle_selected);
				break;
			case R.id.hw_fence_500m:
				radius = 500;
				tv.setBackgroundResource(R.drawable.vehicles_btn_right_selected);
				break;
			}
			holder.radius = radius;

			if (isInternal) {
				circle.setRadius(radius);
			} else {
				mGmapCircle.setRadius(radius);
			}
		}
	}

	@Override
	public void onTopBtnClick(View view) {
		// Acts only while the editor is showing; an empty name shows a toast and leaves the editor
		// open.
		if (parent.getVisibility() != View.VISIBLE) {
			TextView tv = (TextView) findViewById(R.id.input_sitename);
			String sitename = tv.getText().toString();
			if (TextUtils.isEmpty(sitename)) {
				syncShowToast(R.string.msg_no_input_sitename);
			} else {
				topbar.setVisibility(View.GONE);
				parent.setVisibility(View.VISIBLE);
				// More than one child means at least one fence besides the add button.
				if (container.getChildCount() > 1) {
					mTipTextView.setText(R.string.msg_delete_fence);
				} else
					mTipTextView.setText(R.string.msg_fence_tip);
				showWaitingDialog(true, R.string.msg_sending);
				// h is holder itself; both request classes clone it, so later map taps do not
				// change the values sent.
				FenceHolder h = holder;
				h.sitename = sitename;
				if (isEditMode) {
					FenceEditImpl edit = new FenceEditImpl(
							getApplicationContext(), h);
					// In edit mode the list item is updated before the reply arrives; in add mode
					// an item appears only after FenceAddImpl succeeds.
					editView.setTag(h);
					editView.setText(h.sitename);
					new HttpNetwork().execute(edit);
				} else {
					new HttpNetwork().execute(new FenceAddImpl(
							getApplicationContext(), h));
				}
			}
		}
	}

	@Override
	public void onMapClick(LatLng latlng) {
		addNewCircle(latlng);
	}

	private void addNewCircle(LatLng latlng) {
		clear();
		boolean needparsepoi = false;
		// A tap more than 30 m from the previous position clears the name field and looks up a new
		// one; a tap 10 m away keeps the typed name. With no holder no lookup is made.
		if (holder != null) {
			if (AMapUtils.calculateLineDistance(latlng, new LatLng(holder.lat,
					holder.lng)) > 30)
				needparsepoi = true;
			else
				needparsepoi = false;
			// The coordinates are stored before the lookup starts so that its reply passes the
			// latitude check in FencePoiImpl or GeocodingParseCallback.
			holder.lat = latlng.latitude;
			holder.lng = latlng.longitude;
		}
		locateTo(latlng);
		performDrawCircle(latlng);
		if (needparsepoi) {
			((TextView) findViewById(R.id.input_sitename)).setText("");
			// The AMap side uses a POI search; the Google side requests a geocoding URL built from
			// the same point.
			if (isInternal) {
				new HttpNetwork().execute(new FencePoiImpl(latlng.latitude,
						latlng.longitude));
			} else {
				new HttpNetwork().execute(new GeocodingParseCallback(
						latlng.latitude, latlng.longitude));
			}
		}
	}

	@Override
	public void onMapClick(com.google.android.gms.maps.model.LatLng latlng) {
		addNewCircle(new LatLng(latlng.latitude, latlng.longitude));
	}

	private void onAddOrEdit() {
		clear();
		topbar.setVisibility(View.VISIBLE);
		// radius is set before performDrawCircle because the circle is drawn with this field.
		radius = holder.radius;
		((TextView) findViewById(R.id.input_sitename)).setText(holder.sitename);
		locateTo(holder.toLatLng(), holder.sitename, true);
		performDrawCircle(holder.toLatLng());
		// A stored radius other than 100, 300 or 500 keeps the current resid, so onRangClick sees
		// the same id and does nothing; a radius of 200 is then drawn and saved unchanged.
		int id = holder.radius == 100 ? R.id.hw_fence_100m
				: holder.radius == 500 ? R.id.hw_fence_500m
				: holder.radius == 300 ? R.id.hw_fence_300m : resid;
		onRangClick(findViewById(id));

		if (isUnused) {
			isUnused = false;
		}
	}

	private void onHanleQueryResult(List<FenceHolder> list) {
		// 判断fence是否为空
		container.setAlignMiddleEnabled(list == null);
		putAddButton();
		if (list != null) {
			// 若否

			mTipTextView.setText(R.string.msg_delete_fence);
			for (FenceHolder h : list) {
				showFenceOnBack(h);
			}
		}
	}

	private void performRemove(View v) {
		container.removeView(v);

		// Only the add button is left, so it is centred again and the empty-list tip is shown.
		if (container.getChildCount() == 1) {
			container.setAlignMiddleEnabled(true);
			mTipTextView.setText(R.string.msg_fence_tip);
		}
	}

	private void performDrawCircle(LatLng latlng) {
		if (isInternal) {
			circle = mAmap
					.addCircle(new CircleOptions().center(latlng)
							.radius(radius).strokeColor(0xFF7ABBFF)
							.fillColor(0x66666666).strokeWidth(3));
		} else {
			mGmapCircle = mGmap
					.addCircle(new com.google.android.gms.maps.model.CircleOptions()
							.center(
									new com.google.android.gms.maps.model.LatLng(
											latlng.latitude, latlng.longitude))
							.radius(radius).strokeColor(0xFF7ABBFF)
							.fillColor(0x66666666).strokeWidth(3));
		}
	}

	final class AddAnimationListenerImpl extends SimpleAnimationListener {

		@Override
		public void onAnimationEnd(Animation anim) {
			// The visibility check makes the switch to the editor happen only while the list is
			// still showing.
			if (parent.getVisibility() == View.VISIBLE) {
				parent.setVisibility(View.GONE);
				onAddOrEdit();
			}
		}
	}

	final class FenceAddImpl extends SimpleHttpPostCallback {

		private final FenceHolder h;

		FenceAddImpl(Context context, FenceHolder h) {
			super(context, Api.addRemind());
			// A copy is sent, so the id set from the reply belongs to the item that is added, not
			// to holder.
			this.h = h.clone();
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> list) {
			list.add(new BasicNameValuePair("uid2", String.valueOf(hostuid)));
			list.add(new BasicNameValuePair("uid", String.valueOf(site.getUid())));
			list.add(new BasicNameValuePair("lat", String.valueOf(h.lat)));
			list.add(new BasicNameValuePair("lng", String.valueOf(h.lng)));
			list.add(new BasicNameValuePair("rang", String.valueOf(h.radius)));
			list.add(new BasicNameValuePair("name", String.valueOf(h.sitename)));
		}

		@Override
		public void handle(HttpResponse response) {
			hideWaitingDialog();
			JSONObject obj = Helper.convertJSONObject(response);
			if (obj == null)
				handleAddResult(false, null);
			else {
				// The event is logged for any parsed reply, before the status and data are
				// checked.
				MobclickAgent.onEvent(getApplicationContext(), "AC0601");
				JSONObject info = obj.optJSONObject("info");
				JSONObject data = info == null ? null : info.optJSONObject(
						"data");
				if (data == null) {
					handleAddResult(false, null);
					return;
				}
				// The reply must carry info.data.id; the item is shown only when status is also
				// 200.
				h.id = data.optInt("id");
				handleAddResult(obj.optInt("status", 0) == 200, h);
			}
		}

		@Override
		public void onError(int code) {
			hideWaitingDialog();
			handleAddResult(false, null);
		}
	}

	/**
	 * The list item was already updated in onTopBtnClick; an error or a reply with a status other
	 * than 200 restores its previous values.
	 */
	final class FenceEditImpl extends SimpleHttpPostCallback {

		final FenceHolder h;
		private final TextView view = editView;
		/**
		 * Read when the object is built, which onTopBtnClick does before calling
		 * editView.setTag(h), so this is the fence as it was before the edit.
		 */
		private final FenceHolder old = (FenceHolder) editView.getTag();

		FenceEditImpl(Context context, FenceHolder h) {
			super(context, Api.editRemind());
			this.h = h.clone();
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> list) {
			list.add(new BasicNameValuePair("id", String.valueOf(h.id)));
			list.add(new BasicNameValuePair("uid", String.valueOf(hostuid)));
			list.add(new BasicNameValuePair("name", String.valueOf(h.sitename)));
			list.add(new BasicNameValuePair("lat", String.valueOf(h.lat)));
			list.add(new BasicNameValuePair("lng", String.valueOf(h.lng)));
			list.add(new BasicNameValuePair("rang", String.valueOf(h.radius)));
		}

		@Override
		public void handle(HttpResponse response) {
			hideWaitingDialog();
			JSONObject obj = Helper.convertJSONObject(response);
			// A reply without a status reads as 0 and is handled as a failure.
			if (obj == null || obj.optInt("status") != 200)
				onError(0);
		}

		@Override
		public void onError(int code) {
			hideWaitingDialog();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					view.setTag(old);
					view.setText(old.sitename);
					syncShowToast(R.string.msg_load_fail);
				}
			});
		}
	}

	/**
	 * 围栏辅助类
	 */
	final class FenceHolder implements Cloneable {

		double lat, lng;
		String sitename;
		int radius;
		int id;

		FenceHolder(LatLng latLng) {
			lat = latLng.latitude;
			lng = latLng.longitude;
		}

		FenceHolder(int id) {
			this.id = id;
		}

		FenceHolder(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		LatLng toLatLng() {
			return new LatLng(lat, lng);
		}

		@Override
		protected FenceHolder clone() {
			FenceHolder holder = null;
			try {
				holder = (FenceHolder) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
				holder = this;
			}
			return holder;
		}
	}

	final class FencePoiImpl extends SimplePoiParseCallback {

		/**
		 * Raw bits of the latitude this lookup was made for; a reply is applied only while
		 * holder.lat has exactly these bits, so after taps at latitudes 30.1 then 30.2 the reply
		 * for 30.1 is dropped.
		 */
		final long flag;

		FencePoiImpl(double lat, double lng) {
			super(ElectronicFenceActivity.this.getApplicationContext(), lat, lng);
			flag = Double.doubleToLongBits(lat);
		}

		/**
		 * Only the POI name is used to fill the name field.
		 */
		@Override
		public void onSitenameParsed(String name) {
		}

		@Override
		public void onPoiParsed(final String poi) {
			if (holder != null
					&& flag == Double.doubleToLongBits(holder.lat)) {
				runOnUiThread(new Runnable() {

					public void run() {
						((TextView) findViewById(R.id.input_sitename))
								.setText(poi);
					}
				});
			}
		}
	}

	final class FenceQueryImpl extends SimpleHttpPostCallback {

		FenceQueryImpl(Context context, String url) {
			super(context, url);
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> list) {
			list.add(new BasicNameValuePair("uid", String.valueOf(site.getUid())));
			list.add(new BasicNameValuePair("uid2", String.valueOf(hostuid)));
		}

		@Override
		public void onError(int code) {
			hideWaitingDialog();
			showResult(null);
		}

		private void showResult(final List<FenceHolder> list) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onHanleQueryResult(list);
				}
			});
		}

		@Override
		public void handle(HttpResponse response) {
			hideWaitingDialog();
			JSONObject obj = Helper.convertJSONObject(response);
			if (obj == null)
				onError(0);
			else {
				JSONObject info = obj.optJSONObject("info");
				// Fences come from info.data as an array of objects.
				JSONArray array = info == null ? null : info.optJSONArray(
						"data");
				// A missing or empty data array is passed on as null, so the list shows only the
				// centred add button.
				if (array != null && array.length() > 0) {

					List<FenceHolder> list = new ArrayList<FenceHolder>(
							array.length());
					FenceHolder h;
					JSONObject jo;
					final int len = array.length();
					for (int k = 0; k < len; ++k) {
						jo = array.optJSONObject(k);
						h = new FenceHolder(jo.optInt("id"));
						// optDouble gives NaN for a missing coordinate; a missing rang falls back
						// to 300, matching the default selection.
						h.lat = jo.optDouble("lat");
						h.lng = jo.optDouble("lng");
						h.sitename = jo.optString("sitename");
						h.radius = jo.optInt("rang", 300);
						list.add(h);
					}
					showResult(list);
				} else
					showResult(null);
			}
		}
	}

	final class FenceRemoveImpl extends SimpleHttpPostCallback {

		private final int id;
		private View v;

		FenceRemoveImpl(Context context, View v, int id) {
			super(context, Api.removeRemind());
			this.v = v;
			this.id = id;
		}

		@Override
		public void onCreatePostForm(List<BasicNameValuePair> list) {
			list.add(new BasicNameValuePair("uid", String.valueOf(hostuid)));
			list.add(new BasicNameValuePair("id", String.valueOf(id)));
		}

		@Override
		public void handle(HttpResponse response) {
			hideWaitingDialog();
			JSONObject obj = Helper.convertJSONObject(response);
			if (obj == null)
				onError(0);
			else if (obj.optInt("status") == 200)
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						performRemove(v);
						v = null;
					}
				});
			else
				onError(0);

		}

		@Override
		public void onError(int code) {
			// The view reference is dropped on failure as well as after removal.
			v = null;
			hideWaitingDialog();
			asyncShowToast("delete fail");
		}
	}
	
	public class GeocodingParseCallback extends SimpleGeocodingCallback {

		/**
		 * Latitude bits of the request, compared with holder.lat in the same way as in
		 * FencePoiImpl.
		 */
		private long flag;
		
		public GeocodingParseCallback(double lat, double lng) {
			super(ElectronicFenceActivity.this.getApplicationContext(), Api.getGeocoding(lat, lng));
			flag = Double.doubleToLongBits(lat);
		}
		
		@Override
		public void onError(int code) {
			super.onError(code);
		}

		@Override
		public void onGeoParsed(final String geo) {
			if (holder != null
					&& flag == Double.doubleToLongBits(holder.lat)) {
				runOnUiThread(new Runnable() {
					
					public void run() {
						((TextView) findViewById(R.id.input_sitename))
								.setText(geo);
					}
				});
			}
		}
		
	}
}
