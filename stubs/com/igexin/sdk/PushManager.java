// Stand-in for Getui's PushManager: a client id made once and kept, delivered as the broadcast the app's receiver handles.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

/**
 * The broadcast's action is com.igexin.sdk.action.&lt;PUSH_APPID meta-data&gt;, its extras "action" 10002
 * and "clientid"; with no PUSH_APPID in the manifest, as with the SDK, no client id comes. There is no
 * push server: tags are accepted.
 */
public class PushManager {
	private static final int GET_CLIENTID = 10002;
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("getui", Context.MODE_PRIVATE);
		String clientId = preferences.getString("clientid", null);
		if (clientId == null) {
			clientId = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("clientid", clientId).apply();
		}
		Bundle meta;
		try {
			meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if (meta != null && meta.getString("PUSH_APPID") != null) {
			Intent intent = new Intent("com.igexin.sdk.action." + meta.getString("PUSH_APPID")).setPackage(context.getPackageName());
			intent.putExtra("action", GET_CLIENTID);
			intent.putExtra("clientid", clientId);
			context.sendBroadcast(intent);
		}
	}

	/** 0: the tags are set (there is no server to tag the client at). */
	public int setTag(Context context, Tag[] tags) {
		return 0;
	}
}
