/*
 * Picker screen that hands a share message back to HomeShareActivity. It lists seven preset
 * strings and also has an edit box. Tapping a preset, or the top-bar button when the box holds
 * text, stores the message under "sharecontent" in the result and finishes the screen.
 */
package dorlavo.solomo.qinmi.share;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.main.CompatActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeShareContentActivity extends CompatActivity
{

    private ListView mListViewContent;
    private ArrayAdapter<String> mArrayShareContent;
    private String mStrContent;
    private EditText mEdtShareContent;

    @Override
    protected int getLayoutId()
    {
        return R.layout.home_share_content;
    }

    @Override
    protected View getCustomView()
    {
        return getLayoutInflater().inflate(R.layout.home_share_content_top_bar, null);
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bindService();
        mListViewContent = (ListView) findViewById(R.id.list_view);
        mEdtShareContent = (EditText) findViewById(R.id.home_share_content);
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.msg_share_1));
        list.add(getString(R.string.msg_share_2));
        list.add(getString(R.string.msg_share_3));
        list.add(getString(R.string.msg_share_4));
        list.add(getString(R.string.msg_share_5));
        list.add(getString(R.string.msg_share_6));
        list.add(getString(R.string.msg_share_7));
        // Presets appear in the order added, so list positions 0 to 6 map to msg_share_1 to
        // msg_share_7.
        mArrayShareContent = new ArrayAdapter<String>(getApplicationContext(), R.layout.text_view_single, list);
        mListViewContent.setAdapter(mArrayShareContent);
        mArrayShareContent.notifyDataSetChanged();

        mListViewContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mStrContent = mArrayShareContent.getItem(position);
                mLog.e("onItemClick position = " + position + " mContent = " + mStrContent);
                returnShare();
            }

        });
    }

    private void returnShare() {
        Intent intent = new Intent();
        intent.putExtra("sharecontent", mStrContent);
        // Sent as RESULT_CANCELED because HomeShareActivity reads the data only when resultCode
        // equals RESULT_CANCELED.
        setResult(RESULT_CANCELED, intent);

        finish();
    }

    @Override
    public void onTopBtnClick(View view) {
        String contnet = mEdtShareContent.getText().toString();
        // Every space is removed, not only the ends: "a b" is returned as "ab", and input made
        // only of spaces becomes empty and triggers the hint toast.
        contnet = contnet.replace(" ", "");
        if (contnet.length() <= 0) {
            syncShowToast(R.string.hint_share_content);
            return;
        }
        mStrContent = contnet;
        returnShare();
    }

}
