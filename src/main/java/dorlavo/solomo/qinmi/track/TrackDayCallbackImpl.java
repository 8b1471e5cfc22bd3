/*
 * Posts to the day-track endpoint and turns the JSON reply into Track objects, relaying every
 * outcome to an OnTrackCallbackListener. The listener fills the post form, receives errors, and
 * supplies the site type that Helper.parseTrack uses along with the stored TrackInfo.
 */
package dorlavo.solomo.qinmi.track;

import android.content.Context;

import dorlavo.solomo.qinmi.account.Track;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.Logcat;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

final class TrackDayCallbackImpl extends SimpleHttpPostCallback {


    private OnTrackCallbackListener listener;
    private TrackInfo trackInfo;
    private Logcat mLog = new Logcat(getClass().getSimpleName());
    
    /**
     * Rejecting a null listener or info here lets handle, onCreatePostForm and onError call them
     * without checks.
     */
    TrackDayCallbackImpl(Context ctx, OnTrackCallbackListener listener, TrackInfo info) {
        super(ctx, Api.getDayTrack());
        if (listener == null) {
            throw new IllegalArgumentException("OnTrackCallbackListener is must non-null");
        }
        if (info == null) {
            throw new IllegalArgumentException("TrackInfo is must non-null");
        }
        this.trackInfo = info;
        this.listener = listener;
    }

    @Override
    public void handle(HttpResponse response) {
        JSONObject json = Helper.convertJSONObject(response);
        // A reply that cannot be converted to JSON is reported as error code 0.
        if (json == null) {
            listener.onError(0);
        } else {
            int sc = json.optInt("status");
            mLog.e("handle code = " + sc);
            // Any status other than 200 is passed on as the error code itself; for example, a
            // status of 404 reaches listener.onError(404).
            if (sc == 200) {
                JSONObject o = json.optJSONObject("info");
                // The tracks are expected under info.data as a JSON array; the list is sized to
                // that array's length.
                JSONArray arr = o.optJSONArray("data");
                List<Track> tracks = new ArrayList<Track>(arr.length());
                mLog.e("handle Track array.length() = " + arr.length());

                // parseTrack fills tracks from the array, and the filled list is then handed to
                // the listener.
                Helper.parseTrack(arr, tracks, listener.getSiteType(),trackInfo);
                listener.onTrackParsed(tracks);
            } else {
                listener.onError(sc);
            }
        }
    }
    


    @Override
    public void onCreatePostForm(List<BasicNameValuePair> list) {
        listener.createForm(list);
    }

    @Override
    public void onError(int error) {
        listener.onError(error);
    }

}
