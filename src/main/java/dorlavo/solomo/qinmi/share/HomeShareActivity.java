/*
 * Lets the host user pick a destination, a message and a duration in minutes, then fetches a short
 * link and offers it in a share dialog. The destination comes back from HomeShareDestActivity
 * under request code 1, or through onNewIntent, as a "sharesite" extra. The message comes back
 * from HomeShareContentActivity under request code 2, and the radial dial sets the minutes.
 * Tapping OK sends an HTTP request through GetSinaShortLinkImpl, whose handler reads the first
 * short URL and opens ShareDialog on the UI thread. When the dialog reports a Weixin or SMS share,
 * performUpdateLocationTimes gets the current minutes, and an SMS success is returned to the
 * caller under "shareresult" on back press.
 */
package dorlavo.solomo.qinmi.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.account.User;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.SimpleHttpCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeShareActivity extends CompatActivity
{

    private Button mBtnOk;
    private TextView mTxtShareDest;
    private TextView mTxtShareContent;

    private ShareDialog mShareDialog;
    private RadialProgressView mCircleView;

    private String mStrContent;
    private SocialShare mSocialShare;
    private String mShortUrl;
    public User mHostUser;
    private ShareSite mShareSite;
    /**
     * Minutes of sharing, 60 unless the dial reports another value; turned into seconds only when
     * the link request is built.
     */
    private int mShareMinutes = 60;
    /**
     * Written by the share dialog's callback; back press reports it only when true.
     */
    private boolean mIsShareSmsSuccess;

    @Override
    protected int getLayoutId() {
        return R.layout.home_share_posi;
    }

    @Override
    protected void onBridgeCreated()
    {
        mLog.v("onBridgeCreated");
        mHostUser = getHostUser();
        // With no host user the OK button gets no listener, so tapping it does nothing.
        if (null != mHostUser) {
            mBtnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    MobclickAgent.onEvent(getApplicationContext(), "AC030801");
                    showWaitingDialog(true, R.string.msg_later);
                    // Times are in Unix seconds: with the default 60 minutes, a start of 1000
                    // gives an end of 1000 + 60 * 60 = 4600.
                    long startTime = System.currentTimeMillis() / 1000;
                    // The waiting dialog shown above is hidden by the callback, both in handle and
                    // in onError.
                    new HttpNetwork().execute(new HttpCallback[] {
                            new GetSinaShortLinkImpl(HomeShareActivity.this, mHostUser, startTime, startTime
                                    + (mShareMinutes * 60), mShareSite, mStrContent)
                    });
                }
            });
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        bindService();

        mLog.e("onCreate");

        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mTxtShareDest = (TextView) findViewById(R.id.home_share_dest);
        mTxtShareContent = (TextView) findViewById(R.id.home_share_content);
        mCircleView = (RadialProgressView) findViewById(R.id.home_circle_view);
        if (Helper.runOnHoneycomb()) {
            mCircleView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mCircleView.setOnRadialViewValueChanged(new RadialProgressView.OnRadialViewValueChanged() {
            @Override
            public void onValueChanged(int value) {
                Log.e("RadialProgressWidget", "onValueChanged value = " + value);
                // The dial's value is used directly as minutes.
                mShareMinutes = value;
            }

        });

        mIsShareSmsSuccess = false;
        if (mSocialShare == null) {
            mSocialShare = SocialShare.getInstance(this);
        }

        // This listener is removed in onDestroy so that SocialShare no longer calls into this
        // activity once it is gone.
        mSocialShare.setOnShareResultNotify(new SocialShare.OnShareResultNotify() {

            @Override
            public void onShareNotify(boolean issucc) {
                mLog.e("onShareNotify mIsShareSuccess = " + issucc);
                if (issucc) {
                    showOpenWifiDialog();
                }
            }

        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public final void onBackPressed()
    {
        mLog.e("onBackPressed mIsShareSuccess = " + mIsShareSmsSuccess);
        // Without an SMS success, no result is set here.
        if (mIsShareSmsSuccess) {
            Intent intent = new Intent();
            // The result is set before super.onBackPressed so that it is in place when the
            // activity finishes.
            intent.putExtra("shareresult", mIsShareSmsSuccess);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        mLog.d("onNewIntent");
        super.onNewIntent(intent);
        setIntent(intent);
        // mShareSite is replaced even when the extra is missing: it then becomes null while the
        // label keeps its old text.
        mShareSite = intent.getParcelableExtra("sharesite");
        if (null == mShareSite) {
            mLog.e("onNewIntent mShareSite == null");
        } else {
            mLog.e("onNewIntent mShareSite " + mShareSite.getPoiName());
            mTxtShareDest.setText(mShareSite.getPoiName());
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        mSocialShare.setOnShareResultNotify(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mLog.e("onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        // the picker activities deliver their data with RESULT_CANCELED
        if (resultCode != RESULT_CANCELED) {
            return;
        }

        if (data == null) {
            return;
        }
        switch (requestCode) {
        // Codes 1 and 2 match the requests made in onToDestination and onToContent.
        case 1:
            ShareSite site = data.getParcelableExtra("sharesite");
            // A missing extra keeps the previous choice and its label.
            if (null != site) {
                mShareSite = site;
                mTxtShareDest.setText(site.getPoiName());
            }
            break;
        case 2:
            String content = data.getStringExtra("sharecontent");
            if (null != content) {
                mStrContent = content;
                mTxtShareContent.setText(mStrContent);
            }
            break;
        default:
            break;
        }
    }

    public void showShareDialog(String shorurl) {
        mLog.e("showShareDialog url = " + mShortUrl);
        // Nothing is shown while the activity is finishing or paused.
        if (isFinishing() || mIsPause) {
            return;
        }
        // The dialog is built once around the first URL; later calls only swap the URL and keep
        // the same listener.
        if (null == mShareDialog) {
            mShareDialog = new ShareDialog(this, new ShareDialog.DialogListener() {
                @Override
                public void getDialogData() {
                    mIsShareSmsSuccess = mShareDialog.isShareSmsSuccess();
                    final boolean isShareWeixin = mShareDialog.isShareWeixin();
                    mLog.e("getDialogData mIsShareSmsSuccess = " + mIsShareSmsSuccess + " isshareweixin = "
                            + isShareWeixin + " mShareMinutes = " + mShareMinutes);
                    if (isShareWeixin || mIsShareSmsSuccess) {
                        // mShareMinutes is read when the dialog reports back, so it is the dial's
                        // value at that moment and not at the time of the request.
                        performUpdateLocationTimes(mShareMinutes);
                    }
                }
            }, R.style.CustomDialog, shorurl, false, true);
        } else {
            mShareDialog.setShareUrl(shorurl);
        }

        if (!mShareDialog.isShowing()) {
            mShareDialog.show();
        }
    }

    private void showOpenWifiDialog()
    {
        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // An enabled Wi-Fi only gets a log line; needOpenWifi handles the disabled case.
            if (wifiManager.isWifiEnabled()) {
                mLog.e("showOpenWifiDialog");
            } else {
                needOpenWifi();
            }
        }
    }

    public void onToDestination(View v)
    {
        Intent intent = new Intent(this, HomeShareDestActivity.class);
        startActivityForResult(intent, 1);
        MobclickAgent.onEvent(getApplicationContext(), "AC030802");
    }

    public void onToContent(View v)
    {
        Intent intent = new Intent(this, HomeShareContentActivity.class);
        startActivityForResult(intent, 2);
        MobclickAgent.onEvent(getApplicationContext(), "AC030803");
    }

    final class GetSinaShortLinkImpl extends SimpleHttpCallback
    {
        GetSinaShortLinkImpl(Context context, User hoseUser, long stime, long etime, ShareSite site, String content)
        {
            // The whole share URL is fixed here from the user's uid and nickname, the time window,
            // the site and the content, which stay null if they were never picked.
            super(context, Api.getShareUrl(hoseUser.getUid(), hoseUser.getNickname(), stime,
                    etime, site, content));
        }

        @Override
        public void handle(HttpResponse paramHttpResponse)
        {
            hideWaitingDialog();
            JSONObject result = Helper.convertJSONObject(paramHttpResponse);
            if (result == null) {
                this.onError(0);
                return;
            }
            // Expects a body shaped like {"urls":[{"url_short":...}]}; a missing or empty array
            // counts as an error.
            JSONArray array = result.optJSONArray("urls");
            if (array == null || array.length() == 0) {
                this.onError(0);
                return;
            }
            result = array.optJSONObject(0);
            // Only the first entry is used; a missing "url_short" gives an empty string from
            // optString.
            mShortUrl = result.optString("url_short");
            mLog.e("handle mShortUrl = " + mShortUrl);
            // Posting through runOnUiThread shows the dialog on the UI thread, whatever thread
            // handle runs on.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShareDialog(mShortUrl);
                }
            });
        }

        @Override
        public void onError(int paramInt)
        {
            // Reached both on network failure and from handle's parse checks; the toast reports
            // that the short link could not be fetched.
            hideWaitingDialog();
            asyncShowToast("获取短链接失败");
        }

    }

}
