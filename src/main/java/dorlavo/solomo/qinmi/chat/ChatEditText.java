package dorlavo.solomo.qinmi.chat;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.EditText;

import dorlavo.solomo.qinmi.utils.Api;

/**
 * The chat input box. After a paste its whole text goes to the handler given with setHandler as
 * Api.CHAT_CONTENT_REFRESH, so the screen can show it again with the emotion codes drawn as images.
 */
public class ChatEditText extends EditText {
	private Handler mHandler;

	public ChatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		boolean consumed = super.onTextContextMenuItem(id);
		if (id == android.R.id.paste && mHandler != null) {
			mHandler.obtainMessage(Api.CHAT_CONTENT_REFRESH, getText().toString()).sendToTarget();
		}
		return consumed;
	}
}
