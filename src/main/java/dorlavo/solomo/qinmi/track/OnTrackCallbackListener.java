/*
 * Contract through which a day-track request gets its post form, reports error codes and parsed
 * tracks, and supplies the site type for parsing.
 */
package dorlavo.solomo.qinmi.track;

import dorlavo.solomo.qinmi.account.SiteType;
import dorlavo.solomo.qinmi.account.Track;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

interface OnTrackCallbackListener {
    public void createForm(List<BasicNameValuePair> ps);

    public void onError(int id);

    public void onTrackParsed(List<Track> list);
    
    public SiteType getSiteType();

}
