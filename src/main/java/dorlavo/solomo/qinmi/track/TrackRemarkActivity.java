/*
 * Shows one saved site on the map with an editable name and a date, and lets the user rename it.
 * Tapping the name field swaps the edit icon for a save icon. Saving checks the text, posts the
 * uid, coordinates and name to the point-of-interest endpoint, and on a 200 status writes the name
 * to the local remark table and to the RemarkSite. mOldSitename and mIsRemarked pass that outcome
 * to later saves and to the result set on back press.
 */
package dorlavo.solomo.qinmi.track;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.database.RemarkSite;
import dorlavo.solomo.qinmi.database.TrackRemarkHelper;
import dorlavo.solomo.qinmi.main.MapBrowerOldActivity;
import dorlavo.solomo.qinmi.network.HttpCallback;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.network.Network;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public final class TrackRemarkActivity extends MapBrowerOldActivity {
  private EditText mEdtRemarkName;
  private ImageView mImgRemarkEdit;
  private ImageView mImgRemarkSave;
  private TextView mTxtDate;
  private RemarkSite mSite;
  /**
   * Becomes true after a successful save and decides which result code onBackPressed sets.
   */
  private boolean mIsRemarked;
  /**
   * Last name confirmed by the server, so retyping the current name sends nothing.
   */
  private String mOldSitename;
  
  @Override
  protected int getLayoutId() {
    return R.layout.track_remark;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bindService();
    // Views and listeners are set up only when a site extra is present; without it these fields
    // stay null.
    RemarkSite site = getIntent().getParcelableExtra("site");
    if (site != null) {
      locateTo(site.toLatLng(), site.getSitename(), false);
      
      mEdtRemarkName = (EditText) findViewById(R.id.ramark_edit);
      mImgRemarkEdit = (ImageView) findViewById(R.id.ramark_edit_flag);
      mImgRemarkSave = (ImageView) findViewById(R.id.ramark_save_flag);
      mTxtDate = (TextView) findViewById(R.id.track_date);
      
      mEdtRemarkName.setText(site.getSitename());
      // Puts the cursor after the last character, for example at index 4 for "Home".
      mEdtRemarkName.setSelection(site.getSitename().length());
      mTxtDate.setText(site.getDate());
      mSite = site;
      mOldSitename = mSite.getSitename();
      mIsRemarked = false;
      
      mEdtRemarkName.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          mLog.e("mImgRemarkEdit onClick");
          mImgRemarkEdit.setVisibility(View.GONE);
          mImgRemarkSave.setVisibility(View.VISIBLE);
        }
      });
      
      mImgRemarkSave.setOnClickListener(new View.OnClickListener() {
        
        public void onClick(View v) {
          // Records the save tap as an analytics event before the name is checked.
          MobclickAgent.onEvent(getApplicationContext(), "AC0304040601");
          onSave();
        }
      });
    }
  }
  
  private void onSave() {
    String strRemarkName = mEdtRemarkName.getText().toString();
    Log.v("TrackRemarkActivity",strRemarkName);
    // Empty text, or text equal to the last saved name, shows a toast and returns before any
    // dialog or request starts.
    if (strRemarkName.length() < 1) {
      syncShowToast(R.string.msg_input_error_remark);
      return;
    } else if (mOldSitename.equals(strRemarkName)) {
      syncShowToast(R.string.msg_input_remark_same);
      return;
    }
    
    // The waiting dialog stays up until handle hides it.
    this.showWaitingDialog(true, R.string.msg_remark_sitename, R.string.msg_sending);
    Network network = new HttpNetwork();
    HttpCallback callback = new PoiCallbackImpl(getApplicationContext(), strRemarkName);
    network.execute(callback);
  }
  
  @Override
  public void onBackPressed() {
    // The result has to be set before finishing, otherwise it is not delivered
    if (mIsRemarked)
      setResult(RESULT_CANCELED);
    else
      setResult(RESULT_FIRST_USER);
    super.onBackPressed();
  }
  
  /**
   * A new callback is built for each save with the typed name, so the request and the database
   * write use that name even if the field changes afterwards.
   */
  class PoiCallbackImpl extends SimpleHttpPostCallback {
    String sitename;
    PoiCallbackImpl(Context context, String sitename) {
      super(context, Api.definePOI());
      this.sitename = sitename;
    }
    
    @Override
    public void onCreatePostForm(List<BasicNameValuePair> params) {
      params.add(new BasicNameValuePair("uid", String.valueOf(mSite.getUid())));
      params.add(new BasicNameValuePair("lat", String.valueOf(mSite.lat())));
      params.add(new BasicNameValuePair("lng", String.valueOf(mSite.lng())));
      params.add(new BasicNameValuePair("name", sitename));
    }

    @Override
    public void handle(HttpResponse response) {
      JSONObject obj = Helper.convertJSONObject(response);
      hideWaitingDialog();
      // A null parse result or any status other than 200 counts as failure and leaves the site,
      // the database and mOldSitename unchanged.
      if (obj != null && obj.optInt("status") == 200) {
        hideInputMethod(mEdtRemarkName);
        asyncShowToast(R.string.msg_remark_success);
        TrackRemarkHelper dbHelper = new TrackRemarkHelper(TrackRemarkActivity.this);
        mIsRemarked = true;
        // A site that is already remarked has its row updated by remark id under the site's uid.
        // Otherwise a new row is added under the host user's uid, and the returned row id,
        // narrowed to int, becomes the remark id, so the next save takes the update branch.
        if (mSite.isRemarked()) {
           dbHelper.updateRemark(mSite.lat(), mSite.lng(), mSite.getUid(), sitename, mSite.getRemarkId());
           mSite.setSitename(sitename);
        } else {
          long id = dbHelper.addRemark(mSite.lat(), mSite.lng(), ((QinmiApplication) getApplication()).getHostUser(TrackRemarkActivity.this).getUid(), sitename, mSite.getRemarkId());
          mSite.setRemarked(true);
          mSite.setRemarkId((int) id);
          mSite.setSitename(sitename);
        }
        // Moving the baseline here makes a repeat save of the same name fail the same-name check.
        mOldSitename = sitename;
        // The icon swap is done through runOnUiThread rather than directly in the callback.
        runOnUiThread(new Runnable() {
          public void run() {
            mImgRemarkSave.setVisibility(View.GONE);
            mImgRemarkEdit.setVisibility(View.VISIBLE);
          }
        });
      } else {
        asyncShowToast(R.string.msg_remark_fail);
      }
    }

    @Override
    public void onError(final int statusCode) {
      // Network errors go to the base activity's timeout handling along with the status code.
      onNetworkConnectedTimedout(statusCode);
    }
  }
  
  @Override
  public boolean onMarkerClick(Marker marker) {
    // Returning true consumes marker taps; the same is done for the other map library's marker
    // type below.
    return true;
  }

  @Override
  public void onMapClick(LatLng point) {
    // Tapping the map leaves edit mode: the save icon hides and the keyboard closes without saving
    // the typed text.
    mImgRemarkSave.setVisibility(View.GONE);
    mImgRemarkEdit.setVisibility(View.VISIBLE);
    hideInputMethod(mEdtRemarkName);
  }

  @Override
  public boolean onMarkerClick(com.amap.api.maps.model.Marker marker) {
    return true;
  }
  
  /**
   * Recenters on the site and leaves edit mode; the map move is skipped when no site was passed
   * in.
   */
  public void onLocationClick(View source) {
    if (mSite != null) {
      locateTo(mSite.toLatLng(), mSite.getSitename(), false);
    }
    mImgRemarkSave.setVisibility(View.GONE);
    mImgRemarkEdit.setVisibility(View.VISIBLE);
  }
}
