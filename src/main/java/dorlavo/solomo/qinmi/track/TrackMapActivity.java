/*
 * Shows one day's tracks as numbered markers on either the AMap map or a Google map, chosen by
 * isInternal, and lets the user step through them or play them as a timed tour. onCreate binds the
 * service, onBridgeCreated reads the Intent, caches any passed track list and requests tracks, and
 * showTrack rebuilds the points and markers. latlngs and markers are parallel arrays, one entry
 * per stop. position is the stop shown by back and next; index is the next stop of the tour, which
 * moves forward each time a camera animation ends.
 */
package dorlavo.solomo.qinmi.track;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.Track;
import dorlavo.solomo.qinmi.database.TrackRemarkHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class TrackMapActivity extends AbsTrackActivity {


    TextView dateview;
    /** 所有点的经纬度 */
    private LatLng[] latlngs;
    /**
     * Holds AMap or Google Marker objects depending on isInternal, hence Object[] and casts at
     * each use.
     */
    private Object[] markers;
    /**
     * Next stop the tour will show; 0 means the tour has not started or has been reset.
     */
    private int index = 0;
    /**
     * Stop currently shown by back/next; -1 means none, so next goes to stop 0 and back does
     * nothing.
     */
    private int position = -1;
    /**
     * True while the tour runs; it blocks brodcast, back and next until onCameraChangeFinish ends
     * the tour.
     */
    private boolean brodcasting = false;
    /**
     * One tour step: shows the marker at index, records it as position, animates the camera there
     * over 500 ms and then advances index; the end of that animation schedules the next step.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (index < markers.length) {
                if (isInternal) {
                    Marker maker = (Marker) markers[index];
                    maker.showInfoWindow();
                    position = index;
                    mAmap.animateCamera(createCamera(latlngs[index++]), 500, null);
                } else {
                    com.google.android.gms.maps.model.Marker maker =
                            (com.google.android.gms.maps.model.Marker) markers[index];
                    maker.showInfoWindow();
                    position = index;
                    mGmap.animateCamera(createGmapCamera(latlngs[index++]), 500, null);
                }
            }
        }

    };

    @Override
    protected int getLayoutId() {
        return R.layout.track_map;
    }

    @Override
    boolean isRequestCurrentTrackEnabled() {
        return false;
    }

    /**
     * Reads the Intent first so h holds the chosen day before the date label is built from it.
     * Markers are drawn here only when latlngs already holds points.
     */
    @Override
    protected void onBridgeCreated() {
        mLog.e("onBridgeCreated");
        mHostUser = getHostUser();
        initIntent();
        dateview.setText(new StringBuilder().append(h.month).append(textmonth).append(h.day).append(textday).toString());
        if (latlngs != null && latlngs.length > 0) {
            getAllMarkers();
        }

    }

    /**
     * Missing month or year extras fall back to fixed defaults, and a missing form finishes the
     * activity.
     */
    protected void initIntent() {
        trackRemarkHelper = new TrackRemarkHelper(this);
        textday = getString(R.string.day2);
        textmonth = getString(R.string.month);
        Intent intent = getIntent();
        this.minh.month = intent.getIntExtra("month", 12);
        this.minh.year = intent.getIntExtra("year", 2014);
        mLog.e("initIntent minh.month = " + minh.month);
        trackform = intent.getParcelableExtra("form");
        if (trackform == null) {
            mLog.e("initIntent trackform == null");
            finish();
        } else {

            ItemHolder holder = intent.getParcelableExtra("itemholder");
            if (holder == null) {
                // Without a passed ItemHolder, helper.init chooses the day; otherwise h is reset
                // to the passed day.
                helper.init(h);
            } else {
                h.reset(holder);
            }
            List<Track> list = intent.getParcelableArrayListExtra("tracklist");
            if (list != null) {
                // Stored under the day's key from helper.uniqueId(h), the same key getAllMarkers
                // reads back.
                trackCache.put(helper.uniqueId(h), list);

                for (Track t : list)
                    mLog.e("initIntent track = " + t.getPoi() + " remarkid = " + t.getRemarkId());

            } else {
                mLog.e("initIntent list = null");
            }
            requestTracks(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService();
        dateview = (TextView) findViewById(R.id.date_select_btn);
    }

    /**
     * Pairs each point with the cached track at the same position, so the cache entry for the
     * current day needs at least as many tracks as latlngs has points. The first marker opens its
     * info window.
     */
    @SuppressWarnings("unchecked")
    private void getAllMarkers() {
        if (isInternal) {
            markers = new Marker[latlngs.length];
            List<Track> list = trackCache.get(helper.uniqueId(h));
            String sitename = getSitename(list.get(0));
            markers[0] = mAmap.addMarker(createMarker(latlngs[0], sitename));
            mLog.e("getAllMarkers 0 sitename = " + sitename + " remarkid = " + list.get(0).getRemarkId());

            ((Marker) markers[0]).showInfoWindow();

            // A single point gets its camera animated here; with several points the camera is left
            // to onMapLoaded, which fits all points.
            if (markers.length == 1) {
                mAmap.animateCamera(createCamera(latlngs[0]), 500, null);
            } else {
                for (int i = 1; i < latlngs.length; i++) {
                    sitename = getSitename(list.get(i));
                    mLog.e("getAllMarkers k = " + i + " sitename = " + sitename + " remarkid = " + list.get(i).getRemarkId());
                    markers[i] = mAmap.addMarker(createMarker(latlngs[i], sitename));
                }
            }
        } else {
            markers = new com.google.android.gms.maps.model.Marker[latlngs.length];
            List<Track> list = trackCache.get(helper.uniqueId(h));
            String sitename = getSitename(list.get(0));
            markers[0] = mGmap.addMarker(createGmapMarker(latlngs[0], sitename));
            ((com.google.android.gms.maps.model.Marker) markers[0]).showInfoWindow();
            if (markers.length == 1) {
                mGmap.animateCamera(createGmapCamera(latlngs[0]), 500, null);
            } else {
                for (int i = 1; i < latlngs.length; i++) {
                    sitename = getSitename(list.get(i));
                    markers[i] = mGmap.addMarker(createGmapMarker(latlngs[i], sitename));
                }
            }
        }
    }

    @Override
    void onEndForward() {
        onBackFromCalendar();

    }

    @Override
    void onEndBackward() {
        onBackFromCalendar();

    }

    /**
     * Also reached from onEndForward and onEndBackward, so moving to another day resets the same
     * way.
     */
    @Override
    void onBackFromCalendar() {

        // Reset so back/next and the broadcast start again from the first marker of the new day.
        position = -1;
        index = 0;
        brodcasting = false;
        dateview.setText(new StringBuilder().append(h.month).append(textmonth).append(h.day).append(textday).toString());
        // Reloads the tracks for the day now held in h.
        requestTracks(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    void showTrack(List<Track> list) {
        // Rebuilds latlngs and, when the map exists, clears it and adds one marker per track
        // labelled from 1, then fits the camera to all points with 30 px padding.
        if (isInternal) {
            // A null or empty list clears the map and the stored points and markers.
            if (list == null || list.size() == 0) {
                if (mAmap != null)
                    mAmap.clear();
                latlngs = new LatLng[0];
                markers = new Marker[0];
            } else {
                int size = list.size();
                latlngs = new LatLng[size];
                if (mAmap != null) {
                    markers = new Marker[size];

                    mAmap.clear();
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                    Track first = list.get(0);
                    latlngs[0] = first.toLatLng();
                    markers[0] = mAmap.addMarker(createMarker(latlngs[0], normalSitename(1, first)));
                    ((Marker) markers[0]).showInfoWindow();

                    builder.include(latlngs[0]);
                    Track track = null;
                    for (int i = 1; i < size; i++) {
                        track = list.get(i);
                        latlngs[i] = track.toLatLng();
                        builder.include(latlngs[i]);
                        markers[i] = mAmap.addMarker(createMarker(latlngs[i], normalSitename(i + 1, track)));
                    }
                    mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 30));
                } else {

                    // With no map yet, only latlngs is filled; markers is not reassigned on this
                    // path.
                    Track track = null;
                    for (int i = 0; i < size; i++) {
                        track = list.get(i);
                        normalSitename(i + 1, track);
                        latlngs[i] = track.toLatLng();
                    }

                }
            }
        } else {
            if (list == null || list.size() == 0) {
                if (mGmap != null)
                    mGmap.clear();
                latlngs = new LatLng[0];
                markers = new com.google.android.gms.maps.model.Marker[0];
            } else {
                int size = list.size();
                latlngs = new LatLng[size];
                if (mGmap != null) {
                    markers = new com.google.android.gms.maps.model.Marker[size];

                    mGmap.clear();
                    com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();

                    Track first = list.get(0);
                    latlngs[0] = first.toLatLng();
                    markers[0] = mGmap.addMarker(createGmapMarker(latlngs[0], normalSitename(1, first)));
                    ((com.google.android.gms.maps.model.Marker) markers[0]).showInfoWindow();

                    // latlngs holds AMap LatLng values from toLatLng, so each is converted to a
                    // Google LatLng for the bounds builder.
                    builder.include(new com.google.android.gms.maps.model.LatLng(latlngs[0].latitude, latlngs[0].longitude));
                    Track track = null;
                    for (int i = 1; i < size; i++) {
                        track = list.get(i);
                        latlngs[i] = track.toLatLng();

                        builder.include(new com.google.android.gms.maps.model.LatLng(latlngs[i].latitude, latlngs[i].longitude));
                        markers[i] = mGmap.addMarker(createGmapMarker(latlngs[i], normalSitename(i + 1, track)));
                    }
                    mGmap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), 30));
                } else {
                    Track track = null;
                    for (int i = 0; i < size; i++) {
                        track = list.get(i);
                        normalSitename(i + 1, track);
                        latlngs[i] = track.toLatLng();

                    }

                }
            }
        }


    }

    @Override
    public void onNetworkConnectedTimedout(int error) {
        super.onNetworkConnectedTimedout(error);
        // After the base handling, clears whichever map is active; latlngs and markers keep their
        // contents.
        if (isInternal) {
            if (mAmap != null) {
                mAmap.clear();
            }
        } else {
            if (mGmap != null) {
                mGmap.clear();
            }
        }
    }

    /**
     * Shared by every normalSitename call and cleared at the start of each one.
     */
    StringBuffer buffer = new StringBuffer();

    /**
     * Builds a marker label such as "2.<site>\n3<month>15<day>\t09:05-10:30" for the second track
     * of a day in month 3, day 15. begin() and end() are in seconds and are multiplied by 1000 to
     * get milliseconds, then shown as HH:mm in the default time zone.
     */
    private String normalSitename(int index, Track track) {
        buffer.delete(0, buffer.length());
        buffer.append(index);
        buffer.append('.');
        buffer.append(getSitename(track));
        buffer.append('\n');
        buffer.append(h.month);
        buffer.append((CharSequence) textmonth);
        buffer.append(h.day);
        buffer.append((CharSequence) textday);
        buffer.append('\t');
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.getDefault());
        buffer.append(format.format(new Date(track.begin() * 1000L)));
        buffer.append("-");
        buffer.append(format.format(new Date(track.end() * 1000L)));
        return buffer.toString();
    }

    @Override
    public boolean onMarkerClick(Marker arg0) {
        arg0.showInfoWindow();
        return true;
    }

    /**
     * Returning false lets the Google map also run its default marker-click behaviour.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker arg0) {
        arg0.showInfoWindow();
        return false;
    }

    /**
     * Fits the camera to every point with 10 px padding, only when there are two or more points.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onMapLoaded() {
        if (latlngs != null && latlngs.length > 1) {
            if (isInternal) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng point : latlngs) {
                    builder.include(point);
                }
                mAmap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
            } else {
                com.google.android.gms.maps.model.LatLngBounds.Builder builder = new com.google.android.gms.maps.model.LatLngBounds.Builder();
                for (LatLng point : latlngs) {
                    builder.include(new com.google.android.gms.maps.model.LatLng(point.latitude, point.longitude));
                }
                mGmap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
            }
        }
    }

    /**
     * Runs after every camera move, not only tour steps. Example with 3 stops: brodcast shows stop
     * 0 (index 1); each finish waits 800 ms before showing stops 1 and 2; when index reaches 3 the
     * next finish resets index and brodcasting.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition arg0) {
        if (brodcasting && index < latlngs.length) {

            runOnUiThreadAtDelayed(runnable, 800);
        } else {
            index = 0;
            brodcasting = false;
        }
    }

    /**
     * Starts only from index 0 when no tour is running and there is at least one point; the first
     * move takes 1000 ms and sets index to 1.
     */
    public void brodcast(View v) {
        if (markers != null && !brodcasting && latlngs != null && latlngs.length > 0 && index == 0) {
            brodcasting = true;
            if (isInternal) {
                Marker maker = (Marker) markers[this.index];
                maker.showInfoWindow();
                mAmap.animateCamera(createCamera(latlngs[index++]), 1000, null);
            } else {
                com.google.android.gms.maps.model.Marker maker = (com.google.android.gms.maps.model.Marker) markers[this.index];
                maker.showInfoWindow();
                mGmap.animateCamera(createGmapCamera(latlngs[index++]), 1000, null);
            }


        }
    }

    /**
     * Steps to the previous stop and animates there over 1000 ms.
     */
    public void back(View v) {
        if (markers != null && !brodcasting && position > 0) {
            position--;
            if (isInternal) {
                Marker maker = (Marker) markers[position];
                maker.showInfoWindow();
                mAmap.animateCamera(createCamera(latlngs[position]), 1000, null);
            } else {
                com.google.android.gms.maps.model.Marker maker = (com.google.android.gms.maps.model.Marker) markers[position];
                maker.showInfoWindow();
                mGmap.animateCamera(createGmapCamera(latlngs[position]), 1000, null);
            }

        }
    }

    /**
     * Steps to the following stop; from position -1 this shows stop 0.
     */
    public void next(View v) {
        if (markers != null && !brodcasting && position < latlngs.length - 1) {
            position++;
            if (isInternal) {
                Marker maker = (Marker) markers[position];
                maker.showInfoWindow();
                mAmap.animateCamera(createCamera(latlngs[position]), 1000, null);
            } else {
                com.google.android.gms.maps.model.Marker maker = (com.google.android.gms.maps.model.Marker) markers[position];
                maker.showInfoWindow();
                mGmap.animateCamera(createGmapCamera(latlngs[position]), 1000, null);
            }

        }
    }
}
