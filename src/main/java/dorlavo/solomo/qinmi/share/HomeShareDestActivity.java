/*
 * Destination picker that hands a ShareSite back to HomeShareActivity. While the user types, it
 * requests place-name suggestions through Inputtips and lists their names. Tapping a name geocodes
 * it within the host city through GeocodeSearch. The first match's coordinates, city, district and
 * formatted address, along with the typed name, go into a ShareSite returned under "sharesite".
 * initData, called from onBridgeCreated, attaches the listeners to the views found in onCreate.
 * Geocoding errors or empty results hide the waiting dialog and leave the screen open.
 */
package dorlavo.solomo.qinmi.share;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeShareDestActivity extends CompatActivity
{

    private ListView mListViewSite;
    private EditText mEdtShareDest;

    private ArrayAdapter<String> mArrayShareDest;

    /**
     * Filled only after a successful geocode, right before the screen finishes.
     */
    private ShareSite mShareSite;

    private String mSiteName;

    @Override
    protected int getLayoutId()
    {
        return R.layout.home_share_dest;
    }

    @Override
    protected View getCustomView()
    {
        return getLayoutInflater().inflate(R.layout.home_share_dest_top_bar, null);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onBridgeCreated()
    {
        super.onBridgeCreated();
        initData();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bindService();
        mEdtShareDest = (EditText) findViewById(R.id.destination_text);
        mListViewSite = (ListView) findViewById(R.id.list_view);
    }

    private void initData()
    {

        mEdtShareDest.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                String newText = arg0.toString();
                newText = newText.trim();
                if (null == newText || newText.length() == 0) {
                    return;
                }
                // Lookups start at two trimmed characters: "a" or " a " is ignored, while "ab"
                // sends a request.
                if (newText.length() < 2) {
                    return;
                }
                mLog.e("onTextChanged newText = " + newText);
                // Each qualifying text change makes a new Inputtips request.
                Inputtips inputTips = new Inputtips(
                        HomeShareDestActivity.this, new Inputtips.InputtipsListener() {
                            @Override
                            public void onGetInputtips(List<Tip> tipList, int rCode) {
                                mLog.e("onGetInputtips rCode = " + rCode);
                                // Any other code leaves the current list as it was.
                                if (rCode == 0) {// 正确返回
                                    List<String> listString = new ArrayList<String>();
                                    for (Tip item : tipList) {
                                        // Only names are kept, so a tapped row has to be geocoded
                                        // again by name to get its coordinates.
                                        listString.add(item.getName());
                                    }
                                    mArrayShareDest = new ArrayAdapter<String>(getApplicationContext(),
                                            R.layout.text_view_single, listString);
                                    mListViewSite.setAdapter(mArrayShareDest);
                                    mArrayShareDest.notifyDataSetChanged();
                                    hideInputMethod(mEdtShareDest);
                                }
                            }

                        });
                // An exception from the request is only printed, and the list stays unchanged.
                try {
                    inputTips.requestInputtips(newText, "");// 第一个参数表示提示关键字
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mListViewSite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after a suggestion adapter has been set, so mArrayShareDest is
                // filled by the time a row is tapped.
                mSiteName = mArrayShareDest.getItem(position);
                mLog.e("onItemClick position = " + position + " mSiteName = " + mSiteName);
                if (mSiteName.length() > 0) {
                    // The waiting dialog is hidden in onGeocodeSearched, whatever code it
                    // receives.
                    showWaitingDialog(true, R.string.msg_later);
                    getGeoCode(mSiteName);
                }
            }

        });
    }

    @Override
    public void onTopBtnClick(View view) {
        hideInputMethod(mEdtShareDest);
        Intent intent = new Intent(this, HomeShareSelectActivity.class);
        // Opened with startActivity, so this screen gets no result back from it.
        startActivity(intent);

        MobclickAgent.onEvent(getApplicationContext(), "AC03040405");
    }

    private void getGeoCode(final String sitename) {
        GeocodeSearch geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult arg0, int arg1) {

            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rcode) {
                mLog.d("onGeocodeSearched rCode = " + rcode);
                hideWaitingDialog();
                // A nonzero code closes the waiting dialog and keeps the screen open without a
                // message.
                if (rcode == 0) {
                    List<GeocodeAddress> geocodeadd = result.getGeocodeAddressList();
                    if (null == geocodeadd) {
                        mLog.e("onGeocodeSearched list == null");
                        return;
                    }
                    if (geocodeadd.size() <= 0) {
                        mLog.e("onGeocodeSearched list.size() = " + geocodeadd.size());
                        return;
                    }
                    mLog.e("onGeocodeSearched list.size() = " + geocodeadd.size());
                    // Only the first match is used, and setSite gets the name the user picked, not
                    // a name from the geocoder.
                    GeocodeAddress address = geocodeadd.get(0);
                    double lat = address.getLatLonPoint().getLatitude();
                    double lon = address.getLatLonPoint().getLongitude();
                    mShareSite = new ShareSite(lat, lon);
                    mShareSite.setSite(address.getCity(), address.getDistrict(), sitename, address.getFormatAddress());
                    mLog.e("onGeocodeSearched mShareSite.toString() = " + mShareSite.toString());
                    Intent intent = new Intent();
                    intent.putExtra("sharesite", mShareSite);
                    // RESULT_CANCELED matches the check in HomeShareActivity, which then reads
                    // "sharesite" under request code 1.
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        });
        // The query is limited to the city from getHostCity().
        GeocodeQuery query = new GeocodeQuery(sitename, getHostCity());
        geocoderSearch.getFromLocationNameAsyn(query);
    }
}
