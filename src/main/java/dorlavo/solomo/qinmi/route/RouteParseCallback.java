/*
 * Builds a Google Directions JSON request for two points and turns the response into a list of
 * GmapRouteStep for a map screen. The string-mode constructor asks for that travel mode, and the
 * long constructor asks for transit with a departure time. handle reads only the first route and
 * its first leg. It frames the leg's steps with a start marker and an end marker, then passes the
 * list to onParsed. An empty body, unparsable JSON or an empty routes array goes to onError(0).
 */
package dorlavo.solomo.qinmi.route;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class RouteParseCallback extends SimpleHttpCallback {
	private Context context;
	
	public RouteParseCallback(Context context, LatLng start, LatLng end, String mode) {
		// Coordinates are joined as "lat,lng", and the whole URL goes through Api.local before
		// use.
		this(context, 
				Api.local("http://maps.googleapis.com/maps/api/directions/json?origin=" 
						+ start.latitude + "," + start.longitude  
						+ "&destination=" + end.latitude + "," + end.longitude
						+ "&sensor=false&units=metric"
						+ "&mode=" + mode));
	}
	
	public RouteParseCallback(Context context, LatLng start, LatLng end, long time) {
		this(context, 
				Api.local("http://maps.googleapis.com/maps/api/directions/json?origin=" 
						+ start.latitude + "," + start.longitude  
						+ "&destination=" + end.latitude + "," + end.longitude
						+ "&sensor=false&units=metric"
						+ "&departure_time=" + time
						+ "&mode=transit"));
	}
	public RouteParseCallback(Context context, String url) {
		super(context, url);
		this.context = context;
	}

	@Override
	public void handle(HttpResponse httpResponse) {
		// An empty or null body reports code 0 and stops.
		String result = Helper.convertString(httpResponse);
		if (result == null || result.length() <= 0) {
			onError(0);
			return;
		}
		ArrayList<GmapRouteStep> routeSteps = new ArrayList<GmapRouteStep>();

		JSONObject jsonObject=null;

			try {
				// A parse failure leaves jsonObject null, which leads to onError(0) below.
				jsonObject = new JSONObject(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		if(jsonObject != null){
		JSONArray resultArray=jsonObject.optJSONArray("routes");
		
		if(resultArray.length()>0){
			// Only the first route and its first leg are used; any others are ignored.
			JSONArray array=resultArray.optJSONObject(0).optJSONArray("legs");
			if(array.length()>0){
			JSONObject start = array.optJSONObject(0).optJSONObject("start_location");
			JSONObject end = array.optJSONObject(0).optJSONObject("end_location");
			LatLng startLocation = new LatLng(start.optDouble("lat"), start.optDouble("lng"));
			LatLng endLocation = new LatLng(end.optDouble("lat"), end.optDouble("lng"));

			// This marker has only a start point and the start label, with no polyline or
			// distance.
			GmapRouteStep startstep = new GmapRouteStep();
			startstep.setStart(startLocation);
			startstep.setInstructions(context.getString(R.string.route_start_station));
            routeSteps.add(startstep);
		
			JSONArray stepsArray = array.optJSONObject(0).optJSONArray("steps");
			for (int i = 0; i < stepsArray.length(); i++) {
				GmapRouteStep step = new GmapRouteStep();
				double slat =  stepsArray.optJSONObject(i).optJSONObject("start_location").optDouble("lat");
				double slng =  stepsArray.optJSONObject(i).optJSONObject("start_location").optDouble("lng");
				step.setStart(new LatLng(slat, slng));
				
				double elat =  stepsArray.optJSONObject(i).optJSONObject("end_location").optDouble("lat");
				double elng =  stepsArray.optJSONObject(i).optJSONObject("end_location").optDouble("lng");
				step.setEnd(new LatLng(elat, elng));
				
				// Tags are stripped with a regex, so "Turn <b>left</b>" becomes "Turn left".
				step.setInstructions(stepsArray.optJSONObject(i).optString("html_instructions").replaceAll("\\<[^>]*>",""));
				step.setDistance(stepsArray.optJSONObject(i).optJSONObject("distance").optString("text"));
				String points = stepsArray.optJSONObject(i).optJSONObject("polyline").optString("points");
				
				step.setPolyPoints(decodePoly(points));
				step.setMode(stepsArray.optJSONObject(i).optString("travel_mode"));
				routeSteps.add(step);
			}
			
			// The end marker uses the leg's end location as its start point, with the
			// final-station label.
			GmapRouteStep endStep = new GmapRouteStep();
			endStep.setStart(endLocation);
			endStep.setInstructions(context.getString(R.string.route_final_station));
			routeSteps.add(endStep);
			
			// Receives the marker, then one entry per step, then the end marker, so n steps yield
			// n + 2 entries.
			onParsed(routeSteps, startLocation, endLocation);
			
		      return;          		 
			}
		} else {
			onError(0);
		}
	} else {
		onError(0);
	}
}
	
	abstract void onParsed(ArrayList<GmapRouteStep> routeSteps, LatLng startLocation, LatLng endLocation);

	// 解码Google编码折线
	private ArrayList<LatLng> decodePoly(String encoded) {
		ArrayList<LatLng> poly = new ArrayList<LatLng>();
		// Decodes the standard Google encoded polyline: latitude and longitude deltas alternate
		// and are summed into running totals.
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Each character minus 63 gives 5 data bits, and a value of 0x20 or more means
				// another chunk follows.
				b = encoded.charAt(index++) - 63; 
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			// Odd values are negative: result 3 gives ~1 = -2, and result 4 gives 2.
			int dlat = (((result)& 1) != 0 ? ~(result >> 1) : (result >> 1));
			lat += dlat;
			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result)& 1) != 0 ? ~(result >> 1) : (result >> 1));
			lng += dlng;
			// The totals are in units of 1e-5 degrees, so a total of 3,850,000 becomes 38.5.
			LatLng p = new LatLng((((double) lat / 1e5)),
					(((double) lng / 1e5)));
			poly.add(p);
		}
		return poly;
	}

}
