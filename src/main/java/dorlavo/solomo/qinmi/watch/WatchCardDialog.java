/*
 * Shows one WatchCard. onCreate inflates watch_card and colours part of a fixed message string. It
 * then copies the card's number, first date and flag into three text views, and the close image
 * dismisses the dialog. The card is fixed in the constructor, so showing changed data needs a new
 * dialog.
 */
package dorlavo.solomo.qinmi.watch;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import dorlavo.solomo.qinmi.R;

public class WatchCardDialog extends Dialog {
    private TextView mTxtWatchId;

    private TextView mTxtWatchDate;

    private TextView mTxtWatchFlag;

    private TextView mTxtWatchMsg;

    private ImageView mBtnWatchClose;

    /**
     * Constructor context, kept so onCreate can load the message string resource.
     */
    Context mContext;

    private WatchCard mWatchCard;

    public interface DialogListener {
        public void getDialogData();
    }

    public WatchCardDialog(Context context, int theme, WatchCard watchcard) {
        super(context, theme);
        mContext = context;
        mWatchCard = watchcard;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.watch_card);

        mTxtWatchId = (TextView) findViewById(R.id.watch_card_id);

        mTxtWatchDate = (TextView) findViewById(R.id.watch_card_date);

        mTxtWatchFlag = (TextView) findViewById(R.id.watch_card_flag);

        mBtnWatchClose = (ImageView) findViewById(R.id.watch_card_close);

        mTxtWatchMsg = (TextView) findViewById(R.id.watch_card_msg);

        SpannableString ss = new SpannableString(
                mContext.getString(R.string.watch_card_msg4));

        // Colours characters 21 to 24 of the watch_card_msg4 text, since end index 25 is
        // exclusive. That string must be at least 25 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#fd6f30")), 21,
                25, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTxtWatchMsg.setText(ss);

        // With a null card, the three fields keep whatever text the layout defines.
        if (mWatchCard != null) {
            mTxtWatchId.setText(mWatchCard.getCardNum());
            mTxtWatchDate.setText(mWatchCard.getFirstDate());
            mTxtWatchFlag.setText(mWatchCard.getCardFlag());
        }

        mBtnWatchClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }
}
