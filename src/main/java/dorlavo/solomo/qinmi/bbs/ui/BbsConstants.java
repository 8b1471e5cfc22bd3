/*
 * Holds the integer codes and string keys that the forum screens share: Handler message codes,
 * server and local error codes, Intent extra keys, request-source values, the PostType enum,
 * activity request and result codes, and the post page size. The message codes go into
 * Message.what and are compared by value, so each one must be distinct among the codes a given
 * Handler handles.
 */
package dorlavo.solomo.qinmi.bbs.ui;

public class BbsConstants {
	/**
	 * Compared as a plain int, so it must not equal any other code it is checked against.
	 */
	public static final int BBS_ACCOUNT_UNREGISTER = 4040;
	public static final String BBS_NOTIF_CONTENT = "bbs_notif_content";

	// Return code
	public static final int MSG_GET_POST_LIST = 0x0014; 
	/**
	 * List, detail and reply codes sit in the small 0x0014 to 0x0030 range, while the account and
	 * management codes use the 0x100000 range, so the two groups cannot collide.
	 */
	public static final int MSG_GET_POST_DETAIL = 0x0018;
	public static final int MSG_SHOW_USER_DIALOG = 0x0030;
	public static final int MSG_GET_REPLYS = 0x0021;
	public static final int MSG_SET_LIKE = 0x0022;
	public static final int MSG_SET_LIKE_FAIL = 0x0023;
	public static final int MSG_REPORT_POST = 0x0025;
	public static final int MSG_REPORT_POST_ERROR = 0x0026;
	public static final int MSG_REPLY_POST = 0x0027;
	public static final int MSG_REPLY_POST_ERROR = 0x0028;
	public static final int MSG_SEND_SET_LIKE = 0x0029;
	public static final int MSG_GET_REPLYS_ERROR = 0x0024;
	public static final int MSG_GET_POST_DETAIL_ERROR = 0x0019;
	public static final int MSG_GET_POST_LIST_ERROR = 0x0015;
	public static final int MSG_SHOW_REPLYEDIT = 0x100020;

	// delete post message
	public static final int MSG_DELETE_POST_SUCCESS = 0x100005;
	public static final int MSG_DELETE_POST_ERROR = 0x100006;

	public static final int MSG_MODIFY_NICKNAME_SUCCESS = 0x100003;
	public static final int MSG_MODIFY_NICKNAME_ERROR = 0x100004;
	public static final int MSG_MODIFY_GENDER_SUCCESS = 0x100007;
	public static final int MSG_MODIFY_GENDER_ERROR = 0x100008;
	public static final int MSG_UPLOAD_THUMB = 0x100009;

	// ======================
	// Start: Bbs manage msg
	// ====================== 
	public static final int MSG_BBS_REGISTER = 0x100031;
	public static final int MSG_BBS_REGISTER_ERROR = 0x100032;
	public static final int MSG_BBS_GET_BANNER = 0x100033;
	public static final int MSG_BBS_GET_BANNER_ERROR = 0x100034;
	public static final int MSG_BBS_GET_QINIU_TOKEN = 0x100035;
	public static final int MSG_BBS_GET_QINIU_TOKEN_ERROR = 0x100036;
	public static final int MSG_PUBLISH_POST = 0x100037;
	public static final int MSG_PUBLISH_POST_ERROR = 0x100038;
	/**
	 * Sent by BbsAudioPlay when playback completes.
	 */
	public static final int MSG_VOICE_PLAY_END_NOTIFY = 0x100039;
	/**
	 * Sent by BbsAudioPlay every 300 ms while audio plays, with arg1 cycling 1, 2, 3, 1, and so
	 * on.
	 */
	public static final int MSG_VOICE_PLAYING_NOTIFY = 0x100040;
	/**
	 * Sent by BbsAudioPlay from its error listener, after which it counts as not playing.
	 */
	public static final int MSG_VOICE_PLAY_ERROR_NOTIFY = 0x100041;
	public static final int MSG_VOICE_DOWN_NOTIFY = 0x100042;
	
	public static final int MSG_GET_BBS_ACCOUNT = 0x100010;
	public static final int MSG_GET_BBS_ACCOUNT_ERROR = 0x100011;
	public static final int MSG_MODIFY_BBS_USER_INFO = 0x100012;
	public static final int MSG_MODIFY_BBS_USER_ERROR = 0x100013;

	// ======================
	// End: Bbs manage msg
	// ======================

	// Return error code
	// JSON error 
	public static final int ERROR_JSON_PARSE_FAIL = 0x3001;
	/**
	 * The JSON failure codes use the 0x3000 range, apart from the other error codes.
	 */
	public static final int ERROR_JSON_DATA_DROP = 0x3002;
	public static final int ERROR_LIKE_TWICE = 0x0FB2;
	public static final int ERROR_LIKE_DELETE = 0x0FB8;
	// forbidden name
	public static final int ERROR_ILLEGAL_NAME = 0x0FBF;
	public static final int ERROR_UNKNOW_IMAGE_TYPE = 0x0FBE;
	// register failed
	public static final int ERROR_REGISTER_FAIL = 0x0FC8;

	// Intent extra keys
	public static final String BBS_POST_BEAN = "bbs_post_bean";
	public static final String BBS_USER_BEAN = "bbs_user_bean";

	public static final String POST_REQUEST_BY = "post_request_by";

	/**
	 * One value per place a post can be opened from; they only need to differ from one another.
	 */
	public static final int REQUEST_BY_PUSH = 0x01;
	public static final int REQUEST_BY_MY_POST = 0x02;
	public static final int REQUEST_BY_MY_COMMENT = 0x03;
	public static final int REQUEST_BY_HOT_POST = 0x04;
	public static final int REQUEST_BY_NEW_POST = 0x05;
	public static final int REQUEST_BY_MAIN = 0x06;
	public static final int REQUEST_BY_BANNER = 0x07;

	public static final String BBS_POST_INDEX = "post_index";
	public static final String BBS_POST_RECOMMEND = "bbs_post_recommend";

	public enum PostType {
		HOTTEST, NEWEST, MYPOST, MYCOMMENT, MYACTIVITIES, BANNERPOST
	}

	public static final String BBS_POST_TYPE = "post_type";
	public static final String BBS_SHOW_INPUT = "post_show_input";
	public static final int MAX_VALUE = 999999999;

	/**
	 * Request and result codes for activities started for a result; Android matches them by value.
	 */
	public static final int REQUEST_CODE_PUBLISH = 0x801;
	public static final int RESULT_CODE_REFRESH = 0x802;
	public static final int RESULT_CODE_REGET = 0x803;

	/**
	 * Number of posts per page.
	 */
	public static final int POST_PAGE_COUNT = 10;

}
