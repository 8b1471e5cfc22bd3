/*
 * Supplies the phone number for HwDetailCallbackImpl and receives its result callbacks.
 */
package dorlavo.solomo.qinmi.hardware;

import org.json.JSONObject;

interface OnHwDetailListener {
	
	String getHwtelphone();
	
	void onSimCardAvailable();

	void onSimCardInfoLoaded(JSONObject obj);

	void onError(int statusCode);
}
