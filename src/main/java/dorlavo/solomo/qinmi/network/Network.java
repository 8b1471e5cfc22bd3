/*
 * Runs HttpCallbacks in order on an AsyncTask background thread: doIt for each whose context
 * reports a connection, whenNetworkUnavailable for the rest. The String result is always empty.
 */
package dorlavo.solomo.qinmi.network;

import android.os.AsyncTask;

import dorlavo.solomo.qinmi.utils.Helper;

public abstract class Network extends AsyncTask<HttpCallback, Integer, String> {

	abstract protected void doIt(HttpCallback callback);

	@Override
	protected String doInBackground(HttpCallback... callbacks) {
		if(callbacks == null || callbacks.length == 0){
			return "";
		}
		for(HttpCallback callback : callbacks){
			if(Helper.isNetworkConnected(callback.getContext())){
				doIt(callback);
			} else {
				callback.whenNetworkUnavailable();
			}
		}
		
		return "";
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
}
