/*
 * Handles Getui push broadcasts according to the bundle's integer action code. For a payload it
 * parses JSON and opens a screen chosen by its pushid. For a non-empty client id it registers a
 * tag holding the app's version name. For code 10008 it starts StickyService if that service isn't
 * running. Other codes are ignored.
 */
package dorlavo.solomo.qinmi.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

import dorlavo.solomo.qinmi.bbs.ui.BbsMainActivity;
import dorlavo.solomo.qinmi.main.ActivityDetailActivity;
import dorlavo.solomo.qinmi.service.StickyService;
import dorlavo.solomo.qinmi.utils.AppUtils;
import dorlavo.solomo.qinmi.utils.CommonConstants;
import dorlavo.solomo.qinmi.utils.Helper;

import org.json.JSONObject;

public class GetuiPushReceiver extends BroadcastReceiver {
	private final String TAG = this.getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle bundle = intent.getExtras();
        Log.d(TAG, "onReceive() action=" + bundle.getInt("action"));
        switch (bundle.getInt("action")) 
        {
        case 10001:
        { 
            byte[] payload = bundle.getByteArray("payload");

            String taskid = bundle.getString("taskid");
            String messageid = bundle.getString("messageid");

            if (payload != null) 
            {
                // Decodes the bytes with the platform default charset.
                String data = new String(payload);
                Log.d(TAG, "Got Payload:" + data);
                JSONObject json = Helper.convertJSONObject(data);
                if(json != null){
                	// optInt gives 0 when pushid is missing or not numeric, and a value matching
                	// neither case starts nothing.
                	int pushtype = json.optInt("pushid");
                	Log.d(TAG,"parse push type:" + pushtype);
                	Intent pushIntent = new Intent();
                	switch(pushtype){
                	case CommonConstants.PUSH_ACTIVITY_DETAIL:
                		Log.d(TAG,"push activity detail");
                		// Reads activityurl and activityid from the nested data object, and marks
                		// the screen as opened from a push.
                		JSONObject data1 = json.optJSONObject("data");
                		String activityUrl = data1.optString("activityurl");
                		int activityid = data1.optInt("activityid");
                		pushIntent.setClass(context, ActivityDetailActivity.class);
                		pushIntent.putExtra("acturl", activityUrl);
                		pushIntent.putExtra("activityid", activityid);
                		pushIntent.putExtra("start_from_push", true);
                		// NEW_TASK is required because a receiver's context is not an activity.
                		pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		context.startActivity(pushIntent);
                		break;
                	case CommonConstants.PUSH_BBS_RECOMMENT:
                		Log.d(TAG,"push bbs recomment");
                		Intent intent2 = new Intent();
                		intent2.setClass(context, BbsMainActivity.class);
                		intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		context.startActivity(intent2);
                		break;
                	}
                }
            }
            break;
        }
        case 10002:
        {
            // 获取ClientID(CID)
        	String clientId = bundle.getString("clientid");
        	if(!TextUtils.isEmpty(clientId)){
        		Tag tag = new Tag();
        		tag.setName(Helper.getVerName(context));
        		// Sends one tag named after the version name; the SDK's result code is only
        		// logged.
        		Tag[] tags = new Tag[]{tag};
        		int result = PushManager.getInstance().setTag(context, tags);
        		Log.d(TAG, "clientid:" + clientId + " set tag:" + tag.getName() + " result:" + result);
        	}
            break;

        }

        case 10008:{
            	// Starts StickyService explicitly with startby 10, and only when
            	// AppUtils.isServiceRunning reports the named process as not running.
            	if(!AppUtils.isServiceRunning(context, "dorlavo.solomo.qinmi:location")){
    				Log.v(TAG, "openServer dorlavo.solomo.qinmi:location isServiceRunning no");
    				Intent intent2 = new Intent(context, StickyService.class);
    				intent2.putExtra("startby", 10);
    				context.startService(intent2);
    			}
            }
            break;
        default:
            break;
        }
	
	}


}
