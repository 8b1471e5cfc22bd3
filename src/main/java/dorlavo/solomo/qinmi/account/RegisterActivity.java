/*
 * Runs the first phone-registration screen. The user types a mainland mobile number, which
 * AccountTextWatcher regroups with spaces as they type. The Next button strips the spaces, checks
 * the number against mPhonePattern and asks for confirmation. On confirm, CheckRegisterAccount
 * saves the number and asks the bridged service whether it is already registered. The answer comes
 * back asynchronously through RegisterCallbackImpl.onAccountChecked, which either offers the login
 * screen or moves on to RegisterPwdActivity with the number. mPhone carries the digits from the
 * click handler to the check request and then to that callback.
 */
package dorlavo.solomo.qinmi.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.database.SharedHelper;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phone number registration screen; it talks to the background service only through the bridge
 * that bindService sets up in onCreate.
 */
public class RegisterActivity extends CompatActivity {
    private EditText mEdtPhone;
    private String mPhone;
    private Button mNextButton;
    /**
     * Accepts exactly 11 digits: a 1, then one digit from 3 to 9, then nine more digits (each
     * [[0-9]] is a nested class equal to [0-9]). For example 13912345678 matches, while
     * 12912345678 and the 10-digit 1391234567 do not.
     */
    private Pattern mPhonePattern = Pattern.compile("^((13[0-9])|(14[0-9])|(15[[0-9]])|(16[[0-9]])|(17[[0-9]])|(18[[0-9]])|(19[[0-9]]))\\d{8}$");

    @Override
    protected int getLayoutId() {
        return R.layout.account_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds before the views are built; the account check later depends on this bridge, and
        // CheckRegisterAccount falls back to onBridgeIsNull when it is still missing.
        bindService();
        initView();
        ((QinmiApplication)getApplication()).setRegisterActivity(this);
    }

    private void initView(){
        mEdtPhone=(EditText)findViewById(R.id.input_telphone);
        mNextButton=(Button)findViewById(R.id.register_next_button);
        // The watcher rewrites the field's text on every edit, so anything reading the field must
        // strip spaces first, as the Next handler does.
        mEdtPhone.addTextChangedListener(new AccountTextWatcher());
        if(Helper.CheckDisplay(this))
            mEdtPhone.setTextSize(14);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInputMethod(mEdtPhone);
                // Removes the grouping spaces the watcher inserts, so "139 1234 5678" becomes
                // "13912345678" before validation; the result stays in mPhone for the later
                // callback.
                mPhone=mEdtPhone.getText().toString().replaceAll(" ", "");
                if(CheckPhone(mPhone)){
                    MobclickAgent.onEvent(getApplicationContext(), "AC010201");
                    View contentView=getLayoutInflater().inflate(R.layout.dialog_register_phone, null);
                    TextView tvNumber=(TextView)contentView.findViewById(R.id.dialog_register_phone);
                    tvNumber.setText(mPhone);
                    // Shows the number back to the user; only the OK button continues to the
                    // registration check, and Cancel just closes the dialog.
                    new AlertDialog.Builder(RegisterActivity.this)
                            .setTitle(R.string.dialog_title_common)
                            .setView(contentView)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    CheckRegisterAccount();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();

                }else{
                    new AlertDialog.Builder(RegisterActivity.this)
                            .setTitle(R.string.dialog_title_common)
                            .setMessage(R.string.msg_invalid_number)
                            .setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    protected IBridgeCallback getBridgeCallback() {
        // Hands the bridge a callback that marks itself as an account callback, so
        // onAccountChecked results reach this screen.
        return new RegisterCallbackImpl();
    }

    final class RegisterCallbackImpl extends IBridgeActivity.IbridgeCallbackImpl{
        @Override
        public boolean isAccountCallback() throws RemoteException {
            mLog.d("isAccountCallback");
            return true;
        }

        @Override
        public void onServiceCrashed() throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        @Override
        public void onAccountChecked(boolean exist) throws RemoteException {
            // Results that arrive while mIsPause is set are dropped without any change to the
            // screen.
            if(!mIsPause){
                mLog.d("isAccountCallback exist = "+exist);
                hideWaitingDialog();
                if(exist){
                    // Dialog creation is posted to the UI thread; the confirm button opens
                    // LoginActivity and closes this screen, and the other button leaves the user
                    // here to correct the number.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(RegisterActivity.this)
                                    .setTitle(R.string.dialog_title_common)
                                    .setMessage(R.string.msg_has_register)
                                    .setPositiveButton(R.string.go_to_login, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent=new Intent(RegisterActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.phone_wrong, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                else{
                    // When the number is not registered, registration continues on the password
                    // screen, with the digits passed as the "phone" extra.
                    MobclickAgent.onEvent(getApplicationContext(), "AC0102");
                    Intent intent=new Intent();
                    intent.setClass(RegisterActivity.this, RegisterPwdActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing RegisterPwdActivity in
                    // the task and clears the activities above it, instead of stacking a second
                    // copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("phone", mPhone);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Formats the number as the user types. mChangedText remembers the last text this watcher set,
     * so it can tell its own edit apart from the user's.
     */
    final class AccountTextWatcher implements TextWatcher{
        private String mChangedText;
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            //必须是非空字符串
            if(s!=null&&s.length()!=0){
                String strAccount=s.toString().replaceAll(" ", "");
                // Guard against recursion: setText below fires afterTextChanged again, and the new
                // text then equals mChangedText, so nothing is rewritten. Three digits or fewer
                // are left without a space.
                if(strAccount.length()>3&&!s.toString().equals(mChangedText)){
                    if(strAccount.length()<8){
                        // Four to seven digits get one space after the first three; for example
                        // "1391234" becomes "139 1234".
                        mChangedText=strAccount.substring(0,3)+" "+strAccount.substring(3, strAccount.length());

                    }
                    else{
                        //mChangedText按3-4-其余位分组，以空格分隔
                        mChangedText=strAccount.substring(0,3)+" "+strAccount.substring(3,7)+" "+strAccount.substring(7, strAccount.length());
                    }
                    // Eight or more digits are grouped 3-4-rest, so "13912345678" becomes "139
                    // 1234 5678"; the rewrite then moves the cursor to the end.
                    mEdtPhone.setText(mChangedText);
                    mEdtPhone.setSelection(mChangedText.length());
                }
            }
        }
    }

    /**
     * Returns false for null or empty input and for anything that does not fully match
     * mPhonePattern.
     */
    private boolean CheckPhone(String number){
        boolean isValid=true;
        if(number!=null&&number.length()>=1){
            Matcher m=mPhonePattern.matcher(number);
            if(!m.matches())
                isValid=false;
        }else
            isValid=false;
        return isValid;
    }

    /**
     * Saves the number as the backup phone before the bridge check, so it is stored even when the
     * bridge is null. The method always returns true, and the answer arrives later through
     * onAccountChecked.
     */
    private boolean CheckRegisterAccount(){
        SharedHelper.saveBackupPhone(getApplicationContext(), mPhone);
        if(isBridgeNonnull()){
            showWaitingDialog(true, R.string.msg_checking_phone);
            checkIsRegistered(MsgBody.ACCOUNT_PHONE, mPhone);
        }
        else
            onBridgeIsNull();
        return true;
    }

    /**
     * Leaves phone registration for the mail registration screen. The View parameter fits the
     * signature Android requires for onClick handlers declared in layouts.
     */
    public void onUseMailRegister(View v){
        MobclickAgent.onEvent(getApplicationContext(), "AC0105");
        hideInputMethod(mEdtPhone);
        Intent intent=new Intent(getApplicationContext(), RegisterMailActivity.class);
        startActivity(intent);
        finishNoAnim();
    }
}
