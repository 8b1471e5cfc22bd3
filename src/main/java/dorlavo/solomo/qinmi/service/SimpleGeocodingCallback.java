/*
 * Parses a geocoding JSON reply into a short street label and hands it to onGeoParsed, which the
 * subclass supplies. handle reads the body, decodes it, takes the first entry of "results" and
 * builds the label from its address components.
 */
package dorlavo.solomo.qinmi.service;

import android.content.Context;

import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SimpleGeocodingCallback extends SimpleHttpCallback{

	public SimpleGeocodingCallback(Context context, String url) {
		super(context, url);
	}

	private CommunicationService service = null;

	@Override
	public void handle(HttpResponse response) {
		String result = Helper.convertString(response);
		// An empty body reports error code 0, but a body that is not valid JSON only prints the
		// stack trace and returns, with neither onError nor onGeoParsed called.
		if (result == null || result.length() <= 0) {
			onError(0);
			return;
		}
		
		JSONObject jsonResults = null;
		try {
			jsonResults = new JSONObject(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (jsonResults == null) {
			return;
		}
		
		JSONArray jaResults = jsonResults.optJSONArray("results");
		// A missing or empty results array reports nothing at all.
		if (jaResults != null && jaResults.length() > 0) {
			StringBuilder sb = new StringBuilder();
			JSONObject jo = jaResults.optJSONObject(0);
			JSONArray addr = jo.optJSONArray("address_components");
			// Components are read only when there are at least three. Example: a first component
			// of type street_number with short_name 12 and a second of type route with short_name
			// Main give "12 Main"; a lone first route gives its name with no leading space.
			if (addr.length() > 2) {
				if (addr.optJSONObject(0).optJSONArray("types").optString(0)
						.equals(STREET)) {
					sb.append(addr.optJSONObject(0).optString("short_name"));
				}
				
				if (addr.optJSONObject(0).optJSONArray("types").optString(0)
						.equals(ROUTE)) {
					sb.append(addr.optJSONObject(0).optString("short_name"));
				}
				
				if (addr.optJSONObject(1).optJSONArray("types").optString(0)
						.equals(ROUTE)) {
					sb.append(" ").append(addr.optJSONObject(1).optString("short_name"));
				}
			}
			onGeoParsed(sb.toString());
		}

	}

	public abstract void onGeoParsed(String site);

	private static final String STREET = "street_number";
	private static final String ROUTE = "route";

	@Override
	public void onError(int code) {
		super.onError(code);
	}

}
