/*
 * Gives Network a Context for its connectivity check and a hook to run when offline.
 */
package dorlavo.solomo.qinmi.network;

import android.content.Context;

public interface NetworkCallback {

	Context getContext();
	
	void whenNetworkUnavailable();
}
