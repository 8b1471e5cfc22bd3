/*
 * Edits the signed-in account's nickname and gender in a dialog and applies the server's answer
 * locally. onCreate draws the stored avatar, or a bundled default, as a round thumbnail with an
 * edit overlay, fills the nickname field and wires the gender group and the OK button. The network
 * task posts back to MyHandler, which is created on the thread running onCreate. On success it
 * stores the returned UserBean in the local account helper and the application, then copies the
 * avatar file under the returned thumb stamp. The hosting Context must be an Activity that
 * implements IBridgeActivity, and on the error path also a BbsBaseActivity, since these casts are
 * unchecked.
 */
package dorlavo.solomo.qinmi.bbs.ui.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import dorlavo.solomo.qinmi.R;
import dorlavo.solomo.qinmi.application.QinmiApplication;
import dorlavo.solomo.qinmi.bbs.bean.AccountBean;
import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.database.BbsAccountHelper;
import dorlavo.solomo.qinmi.bbs.network.RegisterCallback;
import dorlavo.solomo.qinmi.bbs.ui.BbsBaseActivity;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.main.IBridgeActivity;
import dorlavo.solomo.qinmi.network.HttpNetwork;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.ThumbHelper;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;

import java.io.File;

/**
 * Dialog for editing the nickname and gender. OK sends a RegisterCallback through HttpNetwork, and
 * the result comes back to MyHandler as MSG_BBS_REGISTER on success or MSG_BBS_REGISTER_ERROR on
 * failure.
 */
public class ModifyUserDialog extends Dialog implements RadioGroup.OnCheckedChangeListener{
	private ImageView mThumbView;
	private EditText mUserNameText;
	private RadioButton mMaleButton, mFemaleButton;
	private RadioGroup radioGroup;
	/**
	 * Sent as is when the user never changes the radio group, since only onCheckedChanged updates
	 * it.
	 */
	private UserBean.Gender mGender = UserBean.Gender.FEMALE;
	private Button mOkButton;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Supplies the picked avatar file; it is passed to the network task and checked again on
	 * success to choose the copy source.
	 */
	private UploadThumbHelper thumbHelper;
	private AccountBean mAccount;
	/**
	 * Read from the account in onCreate and reused for the request and the avatar copy.
	 */
	private long uid;
	/**
	 * Avatar radius in dp; it is multiplied by the display density, so a density of 2.0 gives 100
	 * px.
	 */
	private static final int THUMB_RADIUS = 50;
	public ModifyUserDialog(Context context, int theme, AccountBean accountBean, UploadThumbHelper thumbHelper) {
		super(context, theme);
		mContext = context;
		mAccount = accountBean;
		this.thumbHelper = thumbHelper;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		MobclickAgent.onEvent(getContext(), "AC0701");
		setContentView(R.layout.bbs_modify_user_dialog);
		// Handler() binds to the Looper of the thread running onCreate, so results arrive on that
		// thread.
		mHandler = new MyHandler();
		mThumbView = (ImageView) findViewById(R.id.user_thumb);
		
		uid = mAccount.getUserBean().getUid();
		Bitmap bar = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.thumb_edit);

		int radius = (int) (THUMB_RADIUS * mContext.getResources()
				.getDisplayMetrics().density);

		// Falls back to the bundled icon when no saved avatar exists for this uid.
		Bitmap thumbBitmap = Helper.readUserThumb(uid);
		if (thumbBitmap == null) {
			thumbBitmap = BitmapFactory.decodeResource(
					mContext.getResources(), R.drawable.thumb_icon);
		}

		mThumbView.setImageBitmap(ThumbHelper.toRegularRoundThumbEdit(
				thumbBitmap, bar, radius));
		
		mThumbView = (ImageView) findViewById(R.id.user_thumb);
		mUserNameText = (EditText) findViewById(R.id.bbs_user_name);
		mUserNameText.setText(mAccount.getUserBean().getNickName());
		
		radioGroup = (RadioGroup) findViewById(R.id.user_gender);
		mMaleButton = (RadioButton) findViewById(R.id.male);
		mFemaleButton = (RadioButton) findViewById(R.id.female);
		
		radioGroup.setOnCheckedChangeListener(this);
		
		mOkButton = (Button) findViewById(R.id.finish_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// An empty nickname shows a toast and sends nothing; whitespace-only text counts
				// as non-empty.
				if (!TextUtils.isEmpty(mUserNameText.getText())) {
			        MobclickAgent.onEvent(getContext(), "AC070101");
					((IBridgeActivity)mContext).showWaitingDialog(true, R.string.msg_sending);
					// Keeps the account's uid and sends the chosen gender with a normal user type;
					// MyHandler hides the waiting dialog shown above on either result.
					UserBean userBean = new UserBean(uid, mUserNameText.getText().toString(), mGender, UserBean.UserType.USER_NORMAL, "");
					HttpNetwork httpnetwork = new HttpNetwork();
					httpnetwork.execute(new RegisterCallback(getContext(),
							 mHandler, userBean, thumbHelper));
				}
				else {
					Toast toast = Toast.makeText(getContext(), "请输入您的昵称",
							Toast.LENGTH_LONG);
					toast.show();
				}
				
			}
		});
	}
	/**
	 * Redraws the avatar from a new file. It must follow onCreate, since mThumbView is set there,
	 * and an undecodable file leaves the old image in place.
	 */
	public void updateThumb(File file) {
		Bitmap thumbBitmap = BitmapFactory.decodeFile(file.getPath());
		if (thumbBitmap != null) {
			Bitmap bar = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.thumb_edit);

			int radius = (int) (THUMB_RADIUS * mContext.getResources()
					.getDisplayMetrics().density);


			mThumbView.setImageBitmap(ThumbHelper.toRegularRoundThumbEdit(
					thumbBitmap, bar, radius));
		}
	}
	
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case BbsConstants.MSG_BBS_REGISTER:
				((IBridgeActivity)mContext).hideWaitingDialog();
				Toast toast = Toast.makeText(mContext,
						"注册成功", Toast.LENGTH_LONG);
				toast.show();
				
				BbsAccountHelper accountHelper = new BbsAccountHelper(mContext);
				// msg.obj carries the UserBean returned by the server, which replaces the
				// account's bean before saving.
				UserBean userBean = (UserBean) msg.obj;
				mAccount.setRegister(true);
				mAccount.setUserBean(userBean);
				accountHelper.save(mAccount.getUserBean());
				((QinmiApplication) ((Activity) mContext).getApplication())
						.setBbsAccount(mAccount);
				// If the file from check() exists it becomes this uid's avatar under the new
				// stamp; otherwise the default avatar is copied.
				if(thumbHelper.check().exists()){
					Helper.copyBbsThumbsrc(thumbHelper.check(), uid,
							userBean.getThumbStamp());
				}else{
					Helper.copyBbsThumbFromDefault(uid, userBean.getThumbStamp());
				}			
				dismiss();
				
				break;
			case BbsConstants.MSG_BBS_REGISTER_ERROR:
				((BbsBaseActivity) mContext).hideWaitingDialog();
				// arg1 holds the error code; codes outside the three known ones show the raw
				// number after the generic failure text.
				int errorCode = msg.arg1;
				String errorString;
				switch (errorCode) {
				case BbsConstants.ERROR_ILLEGAL_NAME:
					errorString = "昵称不合法，请换一个重试";
					break;
				case BbsConstants.ERROR_UNKNOW_IMAGE_TYPE:
					errorString = "图片格式未知";
					break;
				case BbsConstants.ERROR_REGISTER_FAIL:
					errorString = "注册失败";
					break;
				default:
					errorString = "注册失败: " + errorCode;
					break;
				}

				toast = Toast.makeText(mContext, errorString, Toast.LENGTH_LONG);
				toast.show();
				break;
			}
		}
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Matched by view id; any other id leaves the gender unchanged.
		if (checkedId == mMaleButton.getId()) {
			mGender = UserBean.Gender.MALE;
		}
		else if (checkedId == mFemaleButton.getId()) {
			mGender = UserBean.Gender.FEMALE;
		}
	}
}
