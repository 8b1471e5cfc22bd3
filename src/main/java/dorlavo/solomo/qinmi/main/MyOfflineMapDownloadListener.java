/*
 * Lazily created singleton that receives AMap offline-map download progress and passes each event,
 * unchanged, to every registered callback in the order they were added. The list is not checked
 * for duplicates, so a callback added twice is called twice per event until clearCallback empties
 * the list.
 */
package dorlavo.solomo.qinmi.main;

import com.amap.api.maps.offlinemap.OfflineMapManager;

import java.util.ArrayList;
import java.util.List;

public class MyOfflineMapDownloadListener implements
		OfflineMapManager.OfflineMapDownloadListener {

	private static MyOfflineMapDownloadListener listener;
	private List<OfflineMapDownloadCallback> callbackList = new ArrayList<OfflineMapDownloadCallback>();

	private MyOfflineMapDownloadListener() {
	}

	public static MyOfflineMapDownloadListener getInstance() {
		if (listener == null) {
			listener = new MyOfflineMapDownloadListener();
		}
		return listener;
	}

	public void clearCallback() {
		callbackList.clear();
	}

	public void addCallback(OfflineMapDownloadCallback callback) {
		callbackList.add(callback);
	}

	@Override
	public void onDownload(int status, int completeCode, String downName) {
		for (OfflineMapDownloadCallback callback : callbackList) {
			callback.onDownload(status, completeCode, downName);
		}
	}

	public interface OfflineMapDownloadCallback {
		public void onDownload(int status, int completeCode, String downName);
	}

}
