/*
 * Menu screen for a watch's reminder settings: each of the two rows logs its own analytics event
 * and opens its settings screen, forwarding the watch id as the "uid" extra.
 */
package dorlavo.solomo.qinmi.watch.remind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;

public class WatchRemindActivity extends CompatActivity {
    private RelativeLayout mWarmRemindView;
    private RelativeLayout mTimedRemindView;

    private long wid;

    @Override
    protected int getLayoutId() {
        return R.layout.hardware_remind_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing "uid" falls back to 10001, and that value is forwarded unchanged to both
        // target screens.
        wid = getIntent().getLongExtra("uid", 10001L);

        mWarmRemindView = (RelativeLayout) findViewById(R.id.hardware_warm_remind);
        mTimedRemindView = (RelativeLayout) findViewById(R.id.hardware_timed_remind);

        mWarmRemindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before the screen starts; the two rows use different event
                // ids, so the choice can be told apart.
                MobclickAgent.onEvent(getApplicationContext(), "AW030101");
                Intent intent = new Intent(WatchRemindActivity.this, WatchWarmRemindActivity.class);
                intent.putExtra("uid", wid);
                startActivity(intent);
            }
        });

        mTimedRemindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getApplicationContext(), "AW030102");
                Intent intent = new Intent(WatchRemindActivity.this, WatchTimedRemindActivity.class);
                intent.putExtra("uid", wid);
                startActivity(intent);
            }
        });

    }
}
