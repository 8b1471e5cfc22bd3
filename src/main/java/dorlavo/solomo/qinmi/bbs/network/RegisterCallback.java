/*
 * Registers the user's forum profile with a form POST to Api.registerBbsUser(). onCreatePostForm
 * adds the token, uid, name and gender ordinal. getBody supplies the avatar file from
 * UploadThumbHelper as an image/jpeg part, or the base class's body when the file is absent. On
 * status 200, handle stores the returned stamp on the same UserBean and sends that bean to the UI.
 * Other outcomes go through onError.
 */
package dorlavo.solomo.qinmi.bbs.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import dorlavo.solomo.qinmi.bbs.bean.UserBean;
import dorlavo.solomo.qinmi.bbs.ui.BbsConstants;
import dorlavo.solomo.qinmi.network.SimpleHttpPostCallback;
import dorlavo.solomo.qinmi.utils.Api;
import dorlavo.solomo.qinmi.utils.Helper;
import dorlavo.solomo.qinmi.utils.UploadThumbHelper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Registers the user for the forum. It posts uid, name and gender, plus an optional avatar file
 * under "icon_file". Success is MSG_BBS_REGISTER with the user bean. Failure is
 * MSG_BBS_REGISTER_ERROR with the code in arg1.
 */
public class RegisterCallback extends SimpleHttpPostCallback {

	private UserBean userBean;
	/**
	 * Provides the avatar file through check() and its upload file name through thumbname().
	 */
	private UploadThumbHelper helper;

	public RegisterCallback(final Context context, final Handler handler,
			UserBean userBean, UploadThumbHelper helper) {
		super(context, Api.registerBbsUser(), handler);
		this.helper = helper;
		this.userBean = userBean;
	}

	@Override
	public void onCreatePostForm(List<BasicNameValuePair> list) {
		addToken(list);
		list.add(new BasicNameValuePair("uid", String.valueOf(userBean.getUid())));
		list.add(new BasicNameValuePair("name", userBean.getNickName()));
		// Gender is sent as its ordinal, so the first constant sends "0".
		list.add(new BasicNameValuePair("gender", String.valueOf(userBean.getGender().ordinal())));
	}

	@Override
	public void handle(HttpResponse response) {
		final JSONObject jsonObject = Helper.convertJSONObject(response);
		if (jsonObject == null) {
            onError(BbsConstants.ERROR_JSON_PARSE_FAIL);
        } else {
            final int status = jsonObject.optInt("status", 0);
            if (status == 200) {
                // 注册成功
            	String thumbStamp = jsonObject.optJSONObject("info").optJSONObject("data").optString("stamp");
                if (mHandler != null) {
                    Message message = new Message();
                    message.what = BbsConstants.MSG_BBS_REGISTER;
                    // The stamp is set only when a handler exists, so with no handler the UserBean
                    // is left unchanged.
                    userBean.setThumbStamp(thumbStamp);
                    // arg1 is always 200 here.
                    message.arg1 = status;
                    message.obj = userBean;
                    mHandler.sendMessage(message);
                }
            } else {
                // 注册BBS失败
                onError(status);
                return;
            }
        }
	}

	@Override
	public void onError(int errorCode) {
		super.onError(errorCode);
		if (mHandler != null){
			Message message = new Message();
			message.what = BbsConstants.MSG_BBS_REGISTER_ERROR;
			message.arg1 = errorCode;
			mHandler.sendMessage(message);
		}
	}

	@Override
	public ContentBody getBody() {
		ContentBody body;
		// The file is opened only if it exists. If it cannot be opened after the check, the
		// FileNotFoundException branch falls back to the base body.
		if (helper.check().exists()){
			try {
				body = new InputStreamBody(new FileInputStream(helper.check()), "image/jpeg", helper.thumbname());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				body = super.getBody();
			}
		} else {
			body = super.getBody();
		}
		return body;
	}

	@Override
	public String getBodyName() {
		// Form field name under which getBody's content is sent.
		return "icon_file";
	}
}
