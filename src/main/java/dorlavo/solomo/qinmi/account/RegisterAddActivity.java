/*
 * Lets a newly registered user invite a family member by phone number or mail, or skip the step.
 * Click listeners are attached only in onBridgeCreated, once the service bridge exists. Validation
 * records the account kind in mAccountType, and ProcessAddFriend rejects the user's own account
 * and accounts already in the group before calling performInvite. InviteCallbackimpl.onInviteRsp
 * handles the service reply. On success it moves on to ModifyThumbActivity. On failure it offers
 * to send an SMS or mail invitation built by showInvitedResult. A number picked from contacts
 * waits in mWaitTelphone until the reply, then is stored against the returned uid.
 */
package dorlavo.solomo.qinmi.account;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.database.DatabaseBridge;
import dorlavo.solomo.qinmi.main.CompatActivity;
import dorlavo.solomo.qinmi.main.HomeActivity;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.MsgBody;
import dorlavo.solomo.qinmi.service.IBridgeCallback;
import dorlavo.solomo.qinmi.utils.Helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Invite screen shown after registration; it depends on the bridge for the host user and for
 * sending invitations.
 */
public class RegisterAddActivity extends CompatActivity{
    /**
     * Set by CheckPhoneOrMail and CheckMail as a side effect of validation, and read later when
     * the asynchronous invite reply arrives and when the SMS or mail intent is built.
     */
    private int mAccountType=MsgBody.ACCOUNT_PHONE;
    private AutoCompleteTextView mTelphoneText;
    private Button mContactButton, mSendButton;
    /**
     * Same 11-digit rule as the registration screen: 1, then a digit from 3 to 9, then nine
     * digits.
     */
    private Pattern mPhonePattern=Pattern.compile("^((13[0-9])|(14[0-9])|(15[[0-9]])|(16[[0-9]])|(17[[0-9]])|(18[[0-9]])|(19[[0-9]]))\\d{8}$");
    private Pattern mMailPattern=Pattern.compile("[\\w\\.\\-]+@([\\w\\-]+\\.)+[\\w\\-]+", Pattern.CASE_INSENSITIVE);
    /**
     * Contact chosen in InvitePhoneActivity; it is kept until the invite reply supplies the uid to
     * store it under.
     */
    private Telphone mWaitTelphone;
    private long mUid;
    private User mHost;

    @Override
    protected int getLayoutId() {
        return R.layout.account_register_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService();
        mLog.d("onCreate");
        // uid comes from the launching intent (0 when absent) and is forwarded to
        // ModifyThumbActivity.
        mUid=getIntent().getLongExtra("uid", 0);
        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
        mTelphoneText=(AutoCompleteTextView)findViewById(R.id.add_memeber_tel);
        mContactButton=(Button)findViewById(R.id.add_member_contact);
        if(Helper.CheckDisplay(this))
            mTelphoneText.setTextSize(14);
        // Outside China only mail invitations are offered, so the contact picker is hidden and the
        // hint asks for a mail address.
        if(!Helper.CheckIsInChina()){
            mContactButton.setVisibility(View.GONE);
            mTelphoneText.setHint(R.string.hint_input_other_mail);
        }

        mSendButton=(Button)findViewById(R.id.add_member_button);
    }

    @Override
    protected void onStart() {
        mLog.v("onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        mLog.v("onStop");
        super.onStop();
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first, then HomeActivity is started and this screen finished,
        // so Back always lands on the home screen.
        startHomeActivity();
        finish();
        mLog.v("onBackPressed");
    }

    @Override
    protected void onDestroy() {
        mLog.e("onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onBridgeCreated() {
        // The host user is read here rather than in onCreate, and CheckAccountSelf treats a null
        // host as "not self".
        mHost=getHostUser();
        mContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLog.e("onBridgeCreated mContactButton");
                MobclickAgent.onEvent(getApplicationContext(), "AC0102010102");
                Intent intent=new Intent(RegisterAddActivity.this, InvitePhoneActivity.class);
                intent.putExtra("invitetype", 2);
                // Request code 1 opens the contact picker; onActivityResult reads its result by
                // result code only.
                startActivityForResult(intent, 1);
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mLog.e("onBridgeCreated mSendButton");
                hideInputMethod(mTelphoneText);
                MobclickAgent.onEvent(getApplicationContext(), "AC0102010101");
                // Spaces are removed before validation, so the same digits pass whether or not
                // they were typed grouped.
                String strAccount=mTelphoneText.getText().toString().replaceAll(" ", "");
                //国内版判断手机/邮箱
                if(Helper.CheckIsInChina()){
                    // In China the entry may be a phone number or a mail address; CheckPhoneOrMail
                    // also sets mAccountType for ProcessAddFriend.
                    if(CheckPhoneOrMail(strAccount))
                        ProcessAddFriend(mAccountType, strAccount);
                    else
                        syncShowToast(R.string.msg_invalid_account);
                }
                //国外版检查邮箱
                else{
                    // Outside China only a mail address is accepted, and the type is passed as
                    // mail explicitly.
                    if(CheckMail(strAccount))
                        ProcessAddFriend(MsgBody.ACCOUNT_MAIL, strAccount);
                    else
                        syncShowToast(R.string.msg_invalid_mail);
                }
            }
        });
        ((QinmiApplication)getApplication()).setAddMemberActivity(this);
    }

    /**
     * Compares the entry with the host's phone or mail, according to type; any other type, or a
     * null host, counts as not self.
     */
    private boolean CheckAccountSelf(int type, String account){
        boolean isSelf=false;
        if(mHost!=null){
            if(type==MsgBody.ACCOUNT_PHONE){
                if(account.equals(mHost.getPhone())){
                    isSelf=true;
                }
            }
            else if(type==MsgBody.ACCOUNT_MAIL){
                if(account.equals(mHost.getMail())){
                    isSelf=true;
                }
            }
        }
        return isSelf;
    }

    /**
     * Empty input does nothing. Inviting oneself or a current group member shows an explanatory
     * dialog. Otherwise a waiting dialog stays up until onInviteRsp hides it.
     */
    private void ProcessAddFriend(int type, String account) {
        if(account!=null&&account.length()>=1){
            if(CheckAccountSelf(type, account)){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_common)
                        .setMessage(R.string.invite_msg_not_self)
                        .setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }else if(checkAccountInGroup(type, account)){
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_common)
                        .setMessage(R.string.invite_msg_in_group)
                        .setPositiveButton(R.string.ok_single, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }else{
                showWaitingDialog(true, R.string.dialog_title_invite);
                performInvite(type, account);
            }
        }
    }

    @Override
    protected View getCustomView() {
        return getLayoutInflater().inflate(R.layout.account_register_add_bar, null);
    }

    @Override
    protected IBridgeCallback getBridgeCallback() {
        return new InviteCallbackimpl();
    }

    class InviteCallbackimpl extends IBridgeActivity.IbridgeCallbackImpl {
        @Override
        public boolean isInviteCallback() throws RemoteException {
            return true;
        }

        @Override
        public void onInviteRsp(long uid, int code, final String[] numbers, final String url) throws RemoteException {
            //从通讯录选择的号码
            if(mWaitTelphone!=null){
                Telphone telphone=mWaitTelphone;
                DatabaseBridge.savePhone(getApplicationContext(), uid, telphone.telphone, telphone.count);
                telphone.save();
                mWaitTelphone=null;
            }
            mLog.d("InviteCallbackimpl onInviteRsp code = "+code);
            hideWaitingDialog();
            // 200 counts as success. Any other code is taken to mean the account is not a user
            // yet, and the dialog text depends on the account type found during validation.
            if(code==200){
                asyncShowToast(R.string.invite_msg_sended);
                startThumbActivity();
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder=new AlertDialog.Builder(RegisterAddActivity.this);
                        builder.setTitle(R.string.dialog_title_common);
                        //输入的是用户手机号，则发短信给该手机号
                        if(mAccountType==MsgBody.ACCOUNT_PHONE)
                            builder.setMessage(R.string.msg_nonregister_user);
                        //若输入的是用户邮箱，则发邮件给该邮箱
                        else if(mAccountType==MsgBody.ACCOUNT_MAIL)
                            builder.setMessage(R.string.msg_nonregister_user_mail);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only on confirmation does the app compose an external invitation
                                // to the numbers or addresses the service returned.
                                showInvitedResult(numbers, url);
                                dialog.dismiss();
                            }
                        })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.show();
                    }
                });
            }
        }

        @Override
        public void popupCommonMsgDialog(final String msg) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCommonMsgDialog(msg);
                }
            });
        }

        @Override
        public void onMsgNeedHandle(final Imsg msg) throws RemoteException {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only message types 1 and 9 are passed to handleInvited here; other types are
                    // ignored on this screen.
                    switch (msg.type()) {
                        case 1:
                        case 9:
                            handleInvited(msg);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Tries the phone pattern first, then the mail pattern, and records the match in mAccountType.
     * On failure, or for null or empty input, mAccountType keeps its previous value and false is
     * returned.
     */
    private boolean CheckPhoneOrMail(String number){
        boolean isValid=true;
        if(number!=null&&number.length()>=1){
            Matcher m=mPhonePattern.matcher(number);
            if(m.matches())
                mAccountType=MsgBody.ACCOUNT_PHONE;
            else{
                m=mMailPattern.matcher(number);
                if(m.matches()){
                    mAccountType=MsgBody.ACCOUNT_MAIL;
                }
                else{
                    isValid=false;
                }
            }
        }else
            isValid=false;
        return isValid;
    }

    /**
     * Accepts only a non-empty string that fully matches mMailPattern, and sets mAccountType to
     * mail on success.
     */
    private boolean CheckMail(String mail){
        boolean isValid=true;
        if(mail!=null&&mail.length()>=1){
            Matcher m=mMailPattern.matcher(mail);
            if(m.matches())
                mAccountType=MsgBody.ACCOUNT_MAIL;
            else{
                isValid=false;
            }
        }else
            isValid=false;
        return isValid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.d("onActivityResult resultCode = "+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // The picker reports a chosen contact with RESULT_FIRST_USER and a "tel" parcelable. Its
        // number fills the field, and the suggestion dropdown that setText may open is closed.
        if(resultCode==RESULT_FIRST_USER){
            mWaitTelphone=data.getParcelableExtra("tel");
            if(mWaitTelphone!=null){
                mTelphoneText.setText(mWaitTelphone.getTelphone());
                mTelphoneText.dismissDropDown();
            }
        }
    }

    public void onSkipClick(View view){
        MobclickAgent.onEvent(getApplicationContext(), "AC0102010103");
        // Skipping goes to the same thumbnail screen as a successful invite, without finishing
        // this one.
        startThumbActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDeal=false;
        if(item.getItemId()==android.R.id.home){
            // The home item opens HomeActivity but, unlike Back, leaves this screen in place.
            startHomeActivity();
            isDeal=true;
        }else
            isDeal=super.onOptionsItemSelected(item);
        return isDeal;
    }

    private void startHomeActivity(){
        mLog.e("startHomeActivity");
        Intent intent=new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    private void startThumbActivity(){
        Intent intent=new Intent(getApplicationContext(), ModifyThumbActivity.class);
        intent.putExtra("uid", mUid);
        intent.putExtra("hardware", false);
        intent.putExtra("modifythumb", 1);
        startActivity(intent);
    }

    private void showInvitedResult(String[] numbers, String url){
        String pattern=null;
        // The mail message body gets the host's mail address appended only when GetAccountType()
        // reports mail and the host is known.
        if(GetAccountType()==MsgBody.ACCOUNT_MAIL&&mHost!=null){
            pattern=getString(R.string.invite_content_for_mail)+mHost.getMail();
        }
        else{
            pattern=getString(R.string.invite_content);
        }
        StringBuilder builder=new StringBuilder();
        // Recipients are joined with ";", so {"a", "b"} becomes "a;b". A null array gives an empty
        // recipient list.
        if(numbers!=null){
            for(String number:numbers){
                if(builder.length()>0)
                    builder.append(";");
                builder.append(number);
            }
        }

        // Phone invites open an SMS composer with the recipients and body as extras. Mail invites
        // open a mailto composer with a subject and body. Any other type sends nothing.
        if(mAccountType==MsgBody.ACCOUNT_PHONE){
            Uri smsToUri = Uri.parse("smsto:"+builder.toString());
            Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
            mIntent.putExtra("address", builder.toString());
            mIntent.putExtra("sms_body", pattern);
            startActivity(mIntent);
        }else if(mAccountType==MsgBody.ACCOUNT_MAIL){
            String title=getString(R.string.action_imsg);
            Uri emailToUri = Uri.parse("mailto:"+builder.toString());
            Intent send=new Intent(Intent.ACTION_SENDTO);
            send.setData(emailToUri);
            send.putExtra(Intent.EXTRA_SUBJECT, title); // 主题
            send.putExtra(Intent.EXTRA_TEXT, pattern); // 正文
            startActivity(send);
        }
    }
}
