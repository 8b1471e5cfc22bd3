/*
 * A dialog with three buttons, wired in onCreate, and each button first dismisses the dialog.
 * Close only dismisses it. Record starts WatchSmsMsgActivity through the stored context. Query
 * hands control back to the caller through DialogListener.getDialogData, so it depends on the
 * listener passed to the three-argument constructor.
 */
package dorlavo.solomo.qinmi.watch;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dorlavo.solomo.qinmi.R;

@SuppressLint("SimpleDateFormat")
public class WatchPhoneCostDialog extends Dialog {

	    private Button mBtnWatchClose;
	    private Button mBtnWatchCostRecord;
	    private Button mBtnWatchCostQuery;
	    
	    Context mContext;

	    /**
	     * Callback the caller implements to run its own query once the dialog has closed.
	     */
	    public interface DialogListener {    
	    	public void getDialogData();    
	    } 
	    
	    private DialogListener listener;    

	    public WatchPhoneCostDialog(Context context, DialogListener listener, int theme) {
	        super(context, theme);
	        this.mContext= context;
	        this.listener= listener;
	    }
	    
	    public WatchPhoneCostDialog(Context context, int theme) {
	        super(context, theme);
	        this.mContext= context;
	    }

	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.watch_phone_cost);
	        mBtnWatchClose= (Button) findViewById(R.id.watch_phone_cost_close);
	        mBtnWatchCostRecord= (Button) findViewById(R.id.watch_phone_cost_record);
	        mBtnWatchCostQuery= (Button) findViewById(R.id.watch_phone_cost_query);
	        mBtnWatchClose.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v) {
	            	WatchPhoneCostDialog.this.dismiss();
	            }
	        });
	        
	        mBtnWatchCostRecord.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v) {
            		WatchPhoneCostDialog.this.dismiss();
            		// The intent carries no extras, so WatchSmsMsgActivity reads a uid of 0 and
            		// does not load any messages.
            		Intent i= new Intent(mContext, WatchSmsMsgActivity.class);
            		mContext.startActivity(i);
	            }
	        });
	        
	        mBtnWatchCostQuery.setOnClickListener(new View.OnClickListener()
	        {
	            @Override
	            public void onClick(View v) {
            		// The dialog is dismissed before the callback, so the caller's work runs with
            		// the dialog already closed.
            		WatchPhoneCostDialog.this.dismiss();
					listener.getDialogData();
	            }
	        });
	    }

	    @Override
	    protected void onStart() {
	        super.onStart();
	    }
	}
