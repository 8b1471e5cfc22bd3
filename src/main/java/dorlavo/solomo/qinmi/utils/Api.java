/*
 * Builds the request URLs, socket address and upload configuration the app uses to reach its
 * servers. Each endpoint is a relative path string appended to a base address from http(),
 * http2(), bbsHttp() or activityHttp(), which choose a test or release host through
 * Helper.isTestMode() and then pass the result through local(). When the system property
 * qinmi.server is set as "host:socketPort:httpPort", local() rewrites the scheme and host of every
 * URL routed through it, socketHost() and port() return that server's values, and uploadConfig()
 * sends Qiniu uploads there. Parameterised paths are String.format templates whose positional
 * specifiers fix the argument order. The URL fields are non-final statics read on every call, and
 * message-code constants sit beside them.
 */
package dorlavo.solomo.qinmi.utils;

import android.util.Log;

import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;

import dorlavo.solomo.qinmi.share.ShareSite;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Holds only static members, and the private constructor keeps it from being instantiated.
 */
public final class Api {

	private Api() {}

	public static final String APK_UPDATE_URL = "http://www.app.example/upload/qinmi.apk";

	public static final String CLIENID_KEY =
			"YOUR_CLIENT_ID_KEY|YOUR_CLIENT_ID_SIGNATURE|";
	public static final long USER_IS_WATCH = 2000000000l;
	public static final int WATCH_TYPE_FIRST = 0;
	public static final int WATCH_TYPE_SECOND = 1;

	/**
	 * The chat message codes run from 0x2 to 0xc without gaps, and each value is distinct within
	 * this group.
	 */
	public static final int CHAT_CONTENT_REFRESH = 0x2;
	public static final int CHAT_EMOTION_HIDE = 0x3;
	public static final int CHAT_VOICE_UPLOAD_NOTIFY = 0x4;
	public static final int CHAT_VOICE_DB_NOTIFY = 0x5;
	public static final int CHAT_VOICE_DOWN_NOTIFY = 0x6;
	public static final int CHAT_VOICE_PLAY_END_NOTIFY = 0x7;
	public static final int CHAT_VOICE_PLAYING_NOTIFY = 0x8;
	public static final int CHAT_VOICE_PLAY_ERROR_NOTIFY = 0x9;
	public static final int CHAT_MESSAGE_VIEW_CLICK = 0xa;
	public static final int CHAT_MESSAGE_VIEW_SCROLL_DOWN = 0xb;
	public static final int CHAT_VOICE_RECORD_TIMEOUT = 0xc;

	public static final int SHARE_NOTIFY_SUCCESS = 0x6;

	/*********************************************************************************************/
	/** * test site config ** */
	private static String TEST_HOST = "dev.app.example";
	/**
	 * HTTP_TEST_HOST and HTTP_TEST_HOST_2 hold the same value, so http() and http2() return the
	 * same base in test mode.
	 */
	private static String HTTP_TEST_HOST = "http://api.dev.app.example/api/";
	private static String HTTP_TEST_HOST_2 = "http://api.dev.app.example/api/";
	private static String BBS_HTTP_TEST_HOST = "http://bbs.dev.app.example/";
	private static String ACTIVITY_HTTP_TEST_HOST = "http://api.dev.app.example/activity/";
	/**
	 * %1$s takes the stored name, and %2$d and %3$d take width and height, which must be integral
	 * or String.format throws IllegalFormatConversionException; ("a.jpg", 100, 200) ends in
	 * "a.jpg?imageView2/0/w/100/h/200".
	 */
	private static String GET_QINIU_IMAGE_TEST =
			"http://cdn.dev.app.example/%1$s?imageView2/0/w/%2$d/h/%3$d";
	private static String GET_QINIU_AUDIO_TEST = "http://cdn.dev.app.example/%1$s";
	/**
	 * port() returns this socket port in test mode when qinmi.server is absent.
	 */
	private static int TEST_PORT = 8081;
	/********************************************************************************************/

	/** release site config ** */
	private static String ONLINE_HOST = "api.app.example";
	/**
	 * The release socket port equals TEST_PORT, so switching test mode changes only the host for
	 * socket connections.
	 */
	private static int ONLINE_PORT = 8081;
	private static String HTTP_ONLINE_HOST = "http://api.app.example/api/";
	private static String HTTP_ONLINE_HOST_2 = "http://api.app.example/api/";
	private static String BBS_HTTP_ONLINE_HOST = "http://bbs.api.app.example/";
	private static String ACTIVITY_HTTP_ONLINE_HOST = "http://api.app.example/activity/";
	/** 获取头像地址 **/
	private static String THUMB_GET = "icon.php?uid=";
	/** 头像上传地址 **/
	private static String THUMB_POST = "icon_update.php";
	/** get source thumb **/
	private static String THUMB_SOURCE = "icon_source.php?uid=";
	/** 足迹上传地址 **/
	private static String TRACK_POST = "app_add_userstay.php";
	/** get footstep **/
	private static String TRACK_POST_DAY = "get_userstay_new.php";
	private static String TRACK_POST_MONTH = "get_month_userstay.php";
	private static String TRACK_POST_SPAN = "get_userstay_span.php";
	/** 上传定义的POI **/
	private static String POI_DEFINE = "add_user_site.php";
	/** 更新当前的位置信息 **/
	private static String LOCATION_UPDATE = "update_user_pos_new.php?tel=";
	/** 添加提醒 **/
	private static String ADD_REMIND = "add_site_remind.php";
	/** 移除提醒 **/
	private static String REMOVE_REMIND = "del_site_remind.php";
	/** 编辑提醒 **/
	private static String EDIT_REMIND = "edit_site_remind.php";
	/** 获取当前所有地点提醒 **/
	private static String QUERY_REMIND = "site_remind_list_new.php";
	/** 短信验证码 **/
	private static String SEND_PWD_SMS = "send_reset_password_sms.php";
	/** 回馈 **/
	private static String FEEDBACK_SEND = "add_comment.php";
	/** 重置密码 **/
	private static String RESET_PASSWORD = "pw_reset.php";
	/** hardware info **/
	private static String HARDWARE_INFO = "get_device_info.php";
	/** set rate **/
	private static String MODIFY_HARDWARE_RATE = "set_device.php";
	/** stat **/
	private static String STATISTICS = "channel_check.php";
	/** 检测更新 **/
	private static String TEST_CHECK_UPDATE = "http://api.dev.app.example/android/cur_version.php";
	/**
	 * checkUpdate() uses these absolute URLs instead of http(), but still passes them through
	 * local().
	 */
	private static String RELEASE_CHECK_UPDATE =
			"http://api.app.example/android/cur_version.php";
	/** 获取电子围栏 **/
	private static String GET_EFENCE_LIST = "site_remind_list_for_efence.php";
	/** 上传电子围栏 **/
	private static String UPLOAD_EFENCE = "user_remind_callback.php";

	/** 获取微信交友地址 **/
	private static String GET_WECHAT_URL = "wechat_location.php";
	/** 短信交友地址 **/
	private static String SMS_LOCATION_URL = "add_tmp_location.php";
	/** 分享地址 **/
	private static String SHARE_LOCATION_URL = "user_share_net.php";
	/** 安全监护上报 **/
	private static String REPORT_SAFETY_URL = "report_safety.php";
	private static String GET_TEMP_FRIEND = "tmp_location_list.php";
	private static String DELETE_TEMP_FRIEND = "del_tmp_location.php";
	/** 上传通讯录 **/
	private static String UPLOAD_CONTACTS = "add_contact.php";
	/** 逆编译地址 **/
	private static String RESGEOCODE =
			"http://restapi.amap.com/rgeocode/simple?resType=json&encode=utf-8&range=0&roadnum=0&crossnum=0&poinum=1&retvalue=1&sid=7001&rid=105517&ia=1&key=YOUR_AMAP_KEY&region=";
	/** google逆地址解析 **/
	private static String GEOCODING =
			"http://maps.googleapis.com/maps/api/geocode/json?latlng=%1f,%2f&sensor=true";
	/** 加载页面 **/
	private static String CHECK_LOADING = "check_loading_page.php?type=";
	/** 购买硬件的网址 **/
	private static String BUY_HARDWARE_URL = "http://api.app.example/api/device_info.php";

	/** get watch remind card **/
	private static String GET_WATCH_REMIND_CARD = "get_watch_remind.php?type=%1$d&index=%2$d";

	/** 获取当前页 **/
	public static String GET_BBS_POSTLIST = "get_post_list.php?type=%1$d&offset=%2$d&max=%3$d&uid=%4$d";
	public static String GET_BBS_USER_INFO = "user_info.php?uid=%1$d";
	public static String SET_BBS_USER_INFO = "update_user_info.php?uid=%1$d&name=%2$s&gender=%3$d";
	public static String SIGIN_BBS_USER_INFO = "sigin.php";
	public static String REPORT_POST = "report_post.php?uid=%1$d&pid=%2$d";
	/**
	 * pid comes first and uid last, which is why getBbsReplys reorders its (uid, pid, index, max)
	 * arguments when it formats this.
	 */
	public static String GET_BBS_POST_REPLY =
			"get_reply_list.php?pid=%1$d&offset=%2$d&max=%3$d&uid=%4$d";
	public static String BBS_POST_REPORT = "post_report.php?uid=%1$d&pid=%2$d";
	public static String BBS_PUBLISH_POST = "post_publish.php";
	public static String BBS_PUBLISH_REPLY = "reply_publish.php";
	public static String BBS_LIKE_POST = "post_like.php?uid=%1$d&pid=%2$d&tid=%3$d&flag=%4$d";
	public static String BBS_DELETE_POST = "delete_post.php?uid=%1$d&pid=%2$d";
	public static String GET_BBS_MY_POSTS = "get_my_posts.php?uid=%1$d&offset=%2$d&max=%3$d";
	public static String GET_BBS_MY_COMMENTS = "get_my_comments.php?uid=%1$d&offset=%2$d&max=%3$d";
	public static String GET_BBS_MY_ACTIVITIES =
			"get_my_activities.php?uid=%1$d&offset=%2$d&max=%3$d";
	public static String BBS_UPLOAD_THUMB = "upload_thumb.php";
	/**
	 * s receives 1 or 0 from bbsGetThumb's small flag, and stamp is inserted as text.
	 */
	public static String BBS_GET_THUMB = "get_thumb.php?s=%1$d&uid=%2$d&stamp=%3$s";
	public static String BBS_POST_SHARE = "post.php?p=%1$d";
	public static String BBS_GET_BANNER = "get_banner_list.php?uid=%1$d";
	public static String BBS_BANNER_IMAGE = "/banner/banner_image/";
	public static String GET_BBS_POST_DETAIL = "post_detail.php?pid=%1$d&uid=%2$d";
	/**
	 * The Qiniu token request is served from the BBS base address, not from http().
	 */
	public static String GET_QINIU_TOKEN = "qiniu_token.php?uid=%1$d&type=%2$d";
	/** chat upload voice **/
	private static String CHAT_UPLOAD_VOICE = "uploadvoice.php";
	/**
	 * Directory path appended to http() by uploadVoiceURL().
	 */
	private static String CHAT_UPLOAD_VOICE_URL = "voice/";

	/**
	 * Same layout as the test image template: name, then width, then height.
	 */
	private static String GET_QINIU_IMAGE =
			"http://media.app.example/%1$s?imageView2/0/w/%2$d/h/%3$d";
	private static String GET_QINIU_AUDIO = "http://media.app.example/%1$s";
	/** sina short url service **/
	private static String HOME_SHARE_SINA =
			"https://api.weibo.com/2/short_url/shorten.json?source=YOUR_WEIBO_APP_KEY&url_long=";
	/** home share web **/
	private static String HOME_SHARE_URL = "index_share.php?";
	/** 获取活动 **/
	private static String ACTIVITY_GET_ACTIVITYS = "get_app_activities.php";
	private static String WATCH_INTRODUCE = "get_watch_info_url.php?type=";
	private static String GET_NORMAL_QUESTION = "get_normal_question.php?type=";
	
	/**
	 * Tag for the debug logs, which evaluates to "Api".
	 */
	public static final String TAG = Api.class.getSimpleName();

	/** The system property qinmi.server, "host:socketPort:httpPort", split; null when not given. */
	private static String[] server() {
		// Read on every call, so a property set at runtime takes effect on the next URL built.
		String server = System.getProperty("qinmi.server");
		// For example "devbox:9000:8080" gives {"devbox", "9000", "8080"}; callers read indexes 0
		// to 2, so a value with fewer than three parts throws ArrayIndexOutOfBoundsException.
		return server == null ? null : server.split(":");
	}

	/** With qinmi.server given, the URL with that server's HTTP address in place of its host. */
	public static String local(String url) {
		String[] server = server();
		return server == null ? url : url.replaceFirst("^https?://[^/]+", "http://" + server[0] + ":" + server[2]);
	}

	/** The Qiniu upload configuration; with qinmi.server given, uploads go to that server. */
	public static Configuration uploadConfig() {
		String[] server = server();
		Configuration.Builder builder = new Configuration.Builder();
		if (server != null) {
			// Clears the library's static Config.isRecord flag, and nothing here sets it back for
			// the rest of the process.
			com.qiniu.android.collect.Config.isRecord = false;
			// The fixed zone takes a single "host:httpPort" entry, so uploads use the HTTP port
			// (index 2), not the socket port.
			builder.zone(new FixedZone(new String[] { server[0] + ":" + server[2] }));
		}
		return builder.build();
	}

	public static String socketHost() {
		// The override wins over test mode, and server() is read twice, re-reading the property
		// each time.
		return server() != null ? server()[0] : Helper.isTestMode() ? TEST_HOST : ONLINE_HOST;
	}

	public static int port() {
		// Integer.parseInt throws NumberFormatException if the socket-port part of qinmi.server is
		// not numeric.
		return server() != null ? Integer.parseInt(server()[1]) : Helper.isTestMode() ? TEST_PORT : ONLINE_PORT;
	}

	public static String http() {
		// Both base hosts end in "/api/", so the relative paths appended to http() carry no
		// leading slash.
		return local(Helper.isTestMode() ? HTTP_TEST_HOST : HTTP_ONLINE_HOST);
	}

	public static String http2() {
		return local(Helper.isTestMode() ? HTTP_TEST_HOST_2 : HTTP_ONLINE_HOST_2);
	}

	public static String bbsHttp() {
		return local(Helper.isTestMode() ? BBS_HTTP_TEST_HOST : BBS_HTTP_ONLINE_HOST);
	}

	public static String activityHttp() {
		return local(Helper.isTestMode() ? ACTIVITY_HTTP_TEST_HOST : ACTIVITY_HTTP_ONLINE_HOST);
	}

	public static String getThumb(long uid) {
		// getThumb(42) yields http() followed by "icon.php?uid=42".
		return new StringBuilder().append(http()).append(THUMB_GET).append(uid).toString();
	}

	public static String uploadThumb() {
		return new StringBuilder().append(http()).append(THUMB_POST).toString();
	}

	public static String uploadVoice() {
		return new StringBuilder().append(http()).append(CHAT_UPLOAD_VOICE).toString();
	}

	public static String uploadVoiceURL() {
		return new StringBuilder().append(http()).append(CHAT_UPLOAD_VOICE_URL).toString();
	}

	public static String getBigThumb(long uid) {
		return new StringBuilder().append(http()).append(THUMB_SOURCE).append(uid).toString();
	}

	/**
	 * Produces a URL-shortener request whose url_long is the home share page; only the uid,
	 * nickname and time fields are signed, and the optional destination and content are appended
	 * after signing.
	 */
	public static String getShareUrl(long uid, String nickname, long startTime, long endTime,
			ShareSite site, String content) {
		String dest = "";
		String contentString = "";
		String comString = "";
		try {
			if (site != null) {
				// A null site leaves dest empty, so the destination fields are simply omitted from
				// the query.
				dest =
						"&destlat=" + site.lat() + "&destlng=" + site.lng() + "&destname=" + site.getPoiName();
			}
			// Null or empty content adds nothing, so "&content=" never appears with an empty
			// value.
			if (content != null && content.length() > 0) {
				contentString = "&content=" + content;
			}
			// Strings are concatenated, so a null nickname appears as the text "null" in both the
			// signed text and the query.
			comString =
					"uid=" + uid + "&nickname=" + nickname + "&starttime=" + startTime + "&endtime="
							+ endTime;
			// The token is the hex form of AppUtils.MD5 over the four-field string before "&token"
			// is added, so the receiver can check only those fields.
			String token = AppUtils.bytesToHexString(AppUtils.MD5(comString));
			comString += "&token=" + token;
			// Encoding after hashing keeps the token computed over the raw text; the whole query
			// becomes one value, with "&" as %26, "=" as %3D and spaces as "+". If the encoding
			// throws, comString keeps the unencoded text with its token.
			comString = URLEncoder.encode((comString + dest + contentString), "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Only comString is encoded; http() and HOME_SHARE_URL are appended raw, and local() also
		// rewrites the shortener host when qinmi.server is set.
		return new StringBuilder().append(local(HOME_SHARE_SINA)).append(http()).append(HOME_SHARE_URL)
				.append(comString).toString();
	}

	public static String uploadTrack() {
		return new StringBuilder().append(http()).append(TRACK_POST).toString();
	}

	public static String getDayTrack() {
		return new StringBuilder().append(http()).append(TRACK_POST_DAY).toString();
	}

	public static String getMonthTrack() {
		return new StringBuilder().append(http()).append(TRACK_POST_MONTH).toString();
	}

	public static String getSpanTrack() {
		return new StringBuilder().append(http()).append(TRACK_POST_SPAN).toString();
	}

	public static String definePOI() {
		return new StringBuilder().append(http()).append(POI_DEFINE).toString();
	}

	/**
	 * tel is appended unencoded, and the doubles use Double.toString, so (30.5, 120.25) gives
	 * "&lat=30.5&lng=120.25" and a very small value can appear in exponent form such as 1.0E-4.
	 */
	public static String updateCurrentLocation(String tel, double lat, double lng) {
		return new StringBuilder().append(http()).append(LOCATION_UPDATE).append(tel)
				.append("&lat=").append(lat).append("&lng=").append(lng).toString();
	}

	public static String addRemind() {
		return new StringBuilder().append(http()).append(ADD_REMIND).toString();
	}

	public static String removeRemind() {
		return new StringBuilder().append(http()).append(REMOVE_REMIND).toString();
	}

	public static String editRemind() {
		return new StringBuilder().append(http()).append(EDIT_REMIND).toString();
	}

	public static String queryReminds() {
		return new StringBuilder().append(http()).append(QUERY_REMIND).toString();
	}

	public static String sendSmsPwd() {
		return new StringBuilder().append(http()).append(SEND_PWD_SMS).toString();
	}

	public static String resetPwd() {
		return new StringBuilder().append(http()).append(RESET_PASSWORD).toString();
	}

	public static String parsePOI(double lat, double lng) {
		// Longitude comes before latitude: parsePOI(30.5, 120.25) ends in "region=120.25,30.5".
		return new StringBuilder().append(local(RESGEOCODE)).append(lng).append(",").append(lat).toString();
	}

	/**
	 * google逆编译地址
	 * 
	 * */
	public static String getGeocoding(double lat, double lng) {
		// The coordinates are formatted first, and local() then rewrites the host of the finished
		// URL.
		return local(String.format(GEOCODING, lat, lng));
	}

	public static String sendFeedback() {
		return new StringBuilder().append(http()).append(FEEDBACK_SEND).toString();
	}

	public static String checkUpdate() {
		// Picks the absolute update-check URL by mode, then applies any qinmi.server override.
		return local(Helper.isTestMode() ? TEST_CHECK_UPDATE : RELEASE_CHECK_UPDATE);
	}

	public static String hardwareInfo() {
		return new StringBuilder().append(http()).append(HARDWARE_INFO).toString();
	}

	public static String modifyHwRate() {
		return new StringBuilder().append(http()).append(MODIFY_HARDWARE_RATE).toString();
	}

	public static String statistics() {
		return new StringBuilder().append(http()).append(STATISTICS).toString();
	}

	/**
	 * 获取活动
	 */
	public static String getActivitys() {
		return new StringBuilder().append(bbsHttp()).append(ACTIVITY_GET_ACTIVITYS).toString();
	}

	/**
	 * 硬件绑定命令
	 * 
	 * */
	public static String bindHardware(String hostphone, String hwphone) {
		// Returns a plain comma-separated command string, not a URL, with the hardware phone
		// before the host phone: bindHardware("111", "222") gives "R,222,111".
		return "R," + hwphone + "," + hostphone;
	}

	/**
	 * 获取当前的电子围栏
	 * */
	public static String getEfence() {
		return new StringBuilder().append(http()).append(GET_EFENCE_LIST).toString();
	}

	/**
	 * 上传电子围栏内的提醒
	 * **/
	public static String uploadEfence() {
		return new StringBuilder().append(http()).append(UPLOAD_EFENCE).toString();
	}

	public static String getWechatLocationUrl() {
		return new StringBuilder().append(http()).append(GET_WECHAT_URL).toString();
	}

	public static String getSmsLocationUrl() {
		return new StringBuilder().append(http()).append(SMS_LOCATION_URL).toString();
	}

	public static String getShareLocationUrl() {
		return new StringBuilder().append(http()).append(SHARE_LOCATION_URL).toString();
	}

	public static String getReportUrl() {
		return new StringBuilder().append(http()).append(REPORT_SAFETY_URL).toString();
	}

	public static String getTempFriendUrl() {
		return new StringBuilder().append(http()).append(GET_TEMP_FRIEND).toString();
	}

	public static String deleteTempFriendUrl() {
		return new StringBuilder().append(http()).append(DELETE_TEMP_FRIEND).toString();
	}

	public static String getUploadContactUrl() {
		return new StringBuilder().append(http()).append(UPLOAD_CONTACTS).toString();
	}

	public static String checkLoadingUrl(int type) {
		// checkLoadingUrl(3) ends in "check_loading_page.php?type=3".
		return new StringBuilder().append(http()).append(CHECK_LOADING).append(type).toString();
	}

	public static String getBuyHardwareUrl() {
		return BUY_HARDWARE_URL;
	}

	public static String getWatchReminds(int type, int index) {
		// getWatchReminds(1, 5) appends "get_watch_remind.php?type=1&index=5".
		return new StringBuilder().append(http())
				.append(String.format(GET_WATCH_REMIND_CARD, type, index)).toString();
	}

	public static String getBbsPostList(int type, int offset, int max, long uid) {
		String s =
				new StringBuilder().append(bbsHttp())
						.append(String.format(GET_BBS_POSTLIST, type, offset, max, uid)).toString();
		// Logs the full URL at debug level before returning it.
		Log.d(TAG, s);
		return s;
	}

	public static String getBbsUserInfo(long uid) {
		String url =
				new StringBuilder().append(bbsHttp())
						.append(String.format(GET_BBS_USER_INFO, uid)).toString();
		Log.d(TAG, "get user info url:" + url);
		return url;
	}

	public static String registerBbsUser() {
		String urlString = new StringBuilder().append(bbsHttp()).append(SIGIN_BBS_USER_INFO).toString(); 
		Log.d(TAG, "sigin:" + urlString);
		return urlString;
	}

	public static String setBbsUserInfo(long uid, String nickname, int gender) {
		try {
			// The nickname is encoded before formatting so spaces or "&" cannot split the query; a
			// null nickname makes URLEncoder.encode throw NullPointerException, and that exception
			// is not caught here.
			nickname = URLEncoder.encode(nickname, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// uid, the encoded nickname and gender fill %1$d, %2$s and %3$d in that order.
		String urlString = new StringBuilder().append(bbsHttp()).append(String.format(SET_BBS_USER_INFO, uid, nickname, gender)).toString();
		Log.d(TAG, "set user info:" + urlString);
		return urlString;
	}

	public static String getBbsReplys(long uid, long pid, int index, int max) {
		String replyUrl =
				new StringBuilder().append(bbsHttp())
						.append(String.format(GET_BBS_POST_REPLY, pid, index, max, uid)).toString();
		Log.d(TAG, "get reply url:" + replyUrl);
		return replyUrl;
	}

	/**
	 * 上报当前的post
	 * */
	public static String reportPost(long uid, long pid) {
		return new StringBuilder().append(bbsHttp()).append(String.format(BBS_POST_REPORT, uid, pid))
				.toString();
	}

	public static String publishPost() {
		return new StringBuilder().append(bbsHttp()).append(BBS_PUBLISH_POST).toString();
	}

	public static String likePost(long uid, long pid, long rid, boolean flag) {
		String urlString =
				new StringBuilder().append(bbsHttp())
						.append(String.format(BBS_LIKE_POST, uid, pid, rid, flag ? 1 : 0))
						.toString();
		Log.d(TAG, "like url:" + urlString);
		return urlString;
	}

	public static String bbsDeletePost(long uid, long pid, long rid) {
		// The URL is built once for the log and again for the return value; rid appears in
		// neither.
		Log.d(TAG, new StringBuilder().append(bbsHttp())
				.append(String.format(BBS_DELETE_POST, uid, pid)).toString());
		return new StringBuilder().append(bbsHttp()).append(String.format(BBS_DELETE_POST, uid, pid))
				.toString();
	}

	public static String bbsGetMyPostList(long uid, int offset, int max) {
		// Logs the base plus the formatted path, the same text that is returned below.
		Log.d(TAG, "get post url:" + bbsHttp() + String.format(GET_BBS_MY_POSTS, uid, offset, max));
		return new StringBuilder().append(bbsHttp())
				.append(String.format(GET_BBS_MY_POSTS, uid, offset, max)).toString();
	}

	public static String bbsGetMyReplyList(long uid, int offset, int max) {
		// The same URL is built twice, once for logging and once to return.
		Log.d(TAG, new StringBuilder().append(bbsHttp())
				.append(String.format(GET_BBS_MY_COMMENTS, uid, offset, max)).toString());
		return new StringBuilder().append(bbsHttp())
				.append(String.format(GET_BBS_MY_COMMENTS, uid, offset, max)).toString();
	}

	public static String bbsGetMyActivities(long uid, int offset, int max) {
		String url =
				new StringBuilder().append(bbsHttp())
						.append(String.format(GET_BBS_MY_ACTIVITIES, uid, offset, max)).toString();
		Log.d(TAG, url);
		return url;
	}
	
	public static String bbsGetBannerList(long uid) {
		String url = new StringBuilder().append(bbsHttp())
				.append(String.format(BBS_GET_BANNER, uid)).toString();
		return url;
	}

	public static String bbsUploadThumb() {
		return new StringBuilder().append(bbsHttp()).append(BBS_UPLOAD_THUMB).toString();
	}

	public static String bbsGetThumb(boolean small, long uid, String stamp) {
		return new StringBuilder().append(bbsHttp())
				.append(String.format(BBS_GET_THUMB, small ? 1 : 0, uid, stamp)).toString();
	}
	
	public static String bbsGetPostDetail(long pid, long uid) {
		return new StringBuilder().append(bbsHttp())
				.append(String.format(GET_BBS_POST_DETAIL, pid, uid)).toString();
	}

	public static String bbsReplyPost() {
		return new StringBuilder().append(bbsHttp()).append(BBS_PUBLISH_REPLY).toString();
	}

	public static String bbsPostShare(long pid) {
		return new StringBuilder().append(bbsHttp()).append(String.format(BBS_POST_SHARE, pid))
				.toString();
	}

	public static String bbsBannerPostImage() {
		return new StringBuilder().append(bbsHttp()).append(BBS_BANNER_IMAGE).toString();
	}

	public static String getQiniuToken(long uid, int type) {
		// In test mode only the relative token path is logged, without the base address.
		if (Helper.isTestMode()) {
			Log.d(TAG, "get qiniu token:"
					+ String.format(GET_QINIU_TOKEN, uid, type));
		}
		return new StringBuilder().append(bbsHttp())
				.append(String.format(GET_QINIU_TOKEN, uid, type)).toString();
	}

	/**
	 * 获取七牛云存储图片地址
	 * 
	 * */
	public static String getQiniuImage(String imageName, int width, int height) {
		// The formatted image URL is logged only in test mode, before local() is applied.
		if (Helper.isTestMode()) {
			Log.d(TAG, "get qiniu token:"
					+ String.format(Helper.isTestMode() ? GET_QINIU_IMAGE_TEST : GET_QINIU_IMAGE,
							imageName, width, height));
		}
		// Chooses the test or release CDN template by mode, then applies any qinmi.server
		// override; ("a.jpg", 100, 200) ends in "a.jpg?imageView2/0/w/100/h/200".
		return local(String.format(Helper.isTestMode() ? GET_QINIU_IMAGE_TEST : GET_QINIU_IMAGE,
				imageName, width, height));
	}

	/**
	 * 获取七牛云存储音频地址
	 * 
	 * */
	public static String getQiniuAudio(String audioName) {
		if (Helper.isTestMode()) {
			Log.d(TAG, "get qiniu token:"
					+ String.format(Helper.isTestMode() ? GET_QINIU_AUDIO_TEST : GET_QINIU_AUDIO, audioName));
		}
		// Same flow as getQiniuImage, with the audio name as the only format argument.
		return local(String.format(Helper.isTestMode() ? GET_QINIU_AUDIO_TEST : GET_QINIU_AUDIO, audioName));
	}

	public static String getWatchIntroduce() {
		// Always requests type 2 from the watch-info endpoint.
		return new StringBuilder().append(http()).append(WATCH_INTRODUCE).append(2).toString();
	}
	
	public static String getFeedbackQuestion(int type) {
		// The caller's type is appended after "type=", followed by a fixed "&system=2".
		return new StringBuilder().append(http()).append(GET_NORMAL_QUESTION).append(type).append("&system=2").toString();
	}
}
