/*
 * Holds the app's shared constant values: integer codes for contact fetching, SMS kinds, handler
 * messages, request codes, start sources, routes and pushes, plus string identifiers and action
 * names that separate parts of the app must spell identically. Every member is a public static
 * final compile-time constant, so nothing here changes at run time. The handler message codes are
 * offset from 0x10000, giving 65537 to 65540. Values are unique only within their own group: 0, 1
 * and 2 each appear in several unrelated groups, so a value must be compared only against members
 * of its own group.
 */
package dorlavo.solomo.qinmi.utils;

/**
 * Because the members are compile-time constants, their values are copied into the classes that
 * read them, so changing one means recompiling those classes too, not just this one.
 */
public class CommonConstants {

    /** 修改输入类型 */
    public static final String INPUT_NICKNAME = "inputnickname";
    /** 修改昵称 */
    public static final String MODIFY_NICKNAME = "modify";

    /** 账号用户 */
    public static final String ACCOUNT_USER = "account_user";

	/**
	 * The three contact-fetch states take 0, 1 and 2, and code that switches on them gets no help
	 * here for any other value.
	 */
	public static final int NOT_FIRST_GET_CONTACT = 0; // 非第一次获取联系人
	public static final int FIRST_GET_CONTACT_TEMP = 1; // 第一次获取原始联系人
	public static final int FIRST_GET_CONTACT = 2; // 第一次获取联系人

	/** 短信类型：邀请好友 */
	public static final int SMS_INVITE_FRIEND = 0;
	/** 短信类型：位置报告 */
	public static final int SMS_LOCATION_FRIEND = 1;

	/** handler中的消息类型：检查注册码 */
	public static final int MSG_CHECK_REGISTER = 0x10000 + 1;
	/** handler中的消息类型：检查注册码错误 */
	public static final int MSG_CHECK_REGISTER_ERROR = 0x10000 + 2;
	/** handler中的消息类型：获取联系人 */
	public static final int MSG_GET_CONTACTS = 0x10000 + 3;
	/** 更新地理位置 */
	public static final int MSG_UPDATE_GEO = 0x10000 + 4;
	
	/** 注册进入：绑定设备 */
	public static final int REGISTER_ADD_MEMBER = 2;
	
	/**
	 * request_code 8
	 */
	public static final int REQUEST_CODE_LOGIN = 8;

	/**
	 * request_code 9
	 */
	public static final int REQUEST_CODE_MODIFY_NICKNAME = 9;

	/**
	 * request_code 10
	 */
	public static final int REQUEST_CODE_MODIFY_PASS = 10;

	/**
	 * request_code 11
	 */
	public static final int REQUEST_CODE_MODIFY_THUMB = 11;

	/**
	 * Request codes from 8 up to REQUEST_CODE_WATCH_DETAIL run one by one to 25 with no gaps, so a
	 * new code should take 26 or another unused value, keeping clear of 6 below, so that every
	 * request code stays distinct.
	 */
	public static final int REQUEST_CODE_CALENDAR = 12;
	public static final int REQUEST_CODE_THUMB = 13;
	public static final int REQUEST_CODE_MODIFY_PHONE = 14;
	public static final int REQUEST_CODE_MODIFY_MAIL = 15;
	public static final int REQUEST_CODE_WATCH_SLEEP = 16;
	public static final int REQUEST_CODE_WATCH_RATE = 17;
	public static final int REQUEST_CODE_BBS = 18;
	public static final int REQUEST_CODE_SHARE_POSITION = 19;

	public static final int REQUEST_CODE_WATCH_DIAL = 20;

	/**
	 * The four thumbnail sources take consecutive codes 21 to 24, apart from REQUEST_CODE_THUMB
	 * (13) and REQUEST_CODE_MODIFY_THUMB (11), so each value names a different source.
	 */
	public static final int REQUEST_CODE_THUMB_FROM_ALBUMS = 21;
	public static final int REQUEST_CODE_THUMB_FROM_ALBUMS_19 = 22;
	public static final int REQUEST_CODE_THUMB_FROM_CAMERA = 23;
	public static final int REQUEST_CODE_THUMB_FROM_CROP = 24;

	public static final int REQUEST_CODE_WATCH_DETAIL = 25;
	
	/**
	 * REQUEST_CODE_TIME sits at 6, below the 8 to 25 run, and matches none of the other request
	 * codes.
	 */
	public static final int REQUEST_CODE_TIME = 6;

	public static final String TELPHONE = "phone";
	public static final String MAIL = "mail";
	public static final String NICKNAME = "nickname";
	public static final String PASSWORD = "password";
	public static final String LATLNG = "latlng";
	public static final String UID = "uid";

	/** 卡号 */
	public static final String HARDWARE = "hardware";

	public static final String TRACK_LIST = "tracklist";

	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String MINUTE = "minute";

	/**
	 * START_BY is a string while the three START_BY_* codes are ints spaced by ten (10, 20, 30),
	 * so they are never compared with each other directly.
	 */
	public static final String START_BY = "startby";
	public static final int START_BY_WECOME = 10;
	public static final int START_BY_BOOT_AUTO = 20;
	public static final int START_BY_CHECK = 30;

	/** 从快捷键进入应用的bundleExtra的键 */
	public static final String START_BY_INTEGRAL_POST = "integral_post";
	/** 从快捷键进入应用的bundleExtra的键 */
	public static final String START_BY_INTEGRAL_COMMENT = "integral_comment";
	/** 从推送通知进入应用 */
	public static final String START_BY_PUSH = "start_from_push";
	/**点击通知栏,返回HOME，充满全屏Action*/
	public static final String START_BY_CANCEL = "start_from_home";

	/**
	 * Every action name from here to ACTION_ACTIVITY_QINXIAOMI_NOTIFY, plus the network-error,
	 * city-switch and SMS-failure actions further down, begins with "solomo.qinmi.action.";
	 * STATUS_BAR_COVER_CLICK_ACTION uses a different prefix. Each string must stay unique, or two
	 * actions could not be told apart.
	 */
	public static final String ACTION_KILL_STICKY_SERVICE = "solomo.qinmi.action.kill.service";
	public static final String ACTION_ADD_FRIEND_NOTIFY = "solomo.qinmi.action.add.member.notification";
	public static final String ACTION_BBS_PUSH_NOTIFY = "solomo.qinmi.action.bbspush.notify";
	public static final String ACTION_LOCAL_NOTIFY = "solomo.qinmi.action.local.notification";
	public static final String ACTION_LOGIN_NOTIFY = "solomo.qinmi.action.login.notify";
	public static final String ACTION_WECOME = "solomo.qinmi.action.wecome";
	public static final String ACTION_SERVICE = "solomo.qinmi.action.service";
	public static final String ACTION_SERVICE_DAEMON = "solomo.qinmi.action.service.daemon";
	public static final String ACTION_SERVICE_STICKY = "solomo.qinmi.action.service.sticky";
	public static final String ACTION_CHECKUP_LOADING = "solomo.qinmi.action.update_loading";
	public static final String ACTION_SERVICE_ALARM_DETECT = "solomo.qinmi.action.service.alarm.detect";
	public static final String ACTION_PROXIMITY_ALERT = "solomo.qinmi.action.proximity.alert";
	public static final String ACTION_UPDATE_USER_SITENAME = "solomo.qinmi.action.update_user_sitename";
	public static final String ACTION_SERVICE_DAEMON_BOOT = "solomo.qinmi.action.service.daemon.boot";
	public static final String ACTION_SERVICE_REBOOT = "solomo.qinmi.action.service.reboot";
	public static final String ACTION_ACTIVITY_LAUNCH = "solomo.qinmi.action.activity.launch";
	public static final String ACTION_ACTIVITY_HOME_BOOT = "solomo.qinmi.action.activity.home.boot";
	public static final String ACTION_ACTIVITY_BBSPOST_BOOT = "solomo.qinmi.action.activity.bbspost.boot";
	public static final String ACTION_ACTIVITY_PAGE_CHANGED = "solomo.qinmi.action.activity.page.changed";
	public static final String ACTION_ACTIVITY_CHAT_MESSAGE = "solomo.qinmi.action.activity.chat.message";
	public static final String ACTION_ACTIVITY_CHAT_MESSAGE_COUNT = "solomo.qinmi.action.activity.chat.message.count";
	public static final String ACTION_ACTIVITY_QINXIAOMI_NOTIFY = "solomo.qinmi.action.activity.qinxiaomi.notify";
	
	public static final String ACTION_NETWORK_ERROR_NOTIFY = "solomo.qinmi.action.activity.network.error.notify";
	public static final String ACTIVITY_HOME = "activity_home"; 
	public static final String ACTIVITY_PID = "actpid";
	
	/** 通知栏清楚按钮接收事件 */
	public static final String STATUS_BAR_COVER_CLICK_ACTION = "dorlavo.qinmi.status.click.action";
	
	/** 通知的ViewHolder */
	public static final String ITEM_HOLDER = "itemholder";

	/** 离线地图更新的通知 */
	public static final int OFFLINEMAP_NOTIFICATION_CODE = 1701;
	
	public static final String MSG = "msg";
	/** 为自己的手表分配新的版本号，通知自己其他设备 */
	public static final String HW_CMD_UPDATE = "W";

	/**
	 * Both integral error codes equal 15086, so a check against either constant matches the same
	 * code and the two cannot be told apart by value.
	 */
	public static final int SERVICE_ERROR_DULICATE_ADD_INTEGRAL = 15086; // 请求已处理，不再重新获取积分。
	public static final int SERVICE_ERROR_DULICATE_ADD_FRIEND_INTEGRAL = 15086; // 请求已处理，不再重新获取

    public static final String FORM = "form";
	
	/** 公交查询节点 */
	public static final String ROUTE_POINT1 = "startp";
    public static final String ROUTE_POINT2 = "endp";

    public static final String ROUTE_PATH = "path";
    public static final String ROUTE_PATH_INDEX = "path_index";
	public static final String ROUTE_CITY = "city";
    public static final String SITE_NAME = "sitename";
    
    /**
     * The int route kinds 0 to 2 and the mode strings below are separate encodings; nothing here
     * maps ROUTE_TAXI, ROUTE_BUSES or ROUTE_WALKING to a mode string.
     */
    public static final int ROUTE_TAXI = 0;
    public static final int ROUTE_BUSES = 1;
    public static final int ROUTE_WALKING = 2;
    
    public static final String ROUTE_MODE_DRIVING = "driving";
    public static final String ROUTE_MODE_WALKING = "walking";
    /**
     * The bus mode string is "transit", not "bus", so it must be written that way wherever it is
     * matched.
     */
    public static final String ROUTE_MODE_BUS = "transit";
    public static final String ROUTE_TYPE = "routetype";
    
    public static final String THUMB_MODIFY_EVENT = "modifythumb";
    public static final String PHONE_MODIFY_EVENT = "modifyphone";
    public static final String NICKNAME_MODIFY_EVENT = "modifynickname";
    public static final String PASS_MODIFY_EVENT = "modifypass";
    public static final String MAIL_MODIFY_EVENT = "modifymail";
    public static final String SHARE_FRIEND = "sharefriend";
    public static final String SHARE_URL = "shareurl";
    public static final int ENVENT_FROM_MODIFY = 0; // 登录成员信息之后,此代表从修改成员信息页面进入的推送
    public static final int ENVENT_FROM_REGISTER = 1; // 登录成员信息之后,此代表从注册页面进入的推送
    /**
     * SITENAME and SITE_NAME both hold "sitename", so either constant yields the identical string.
     */
    public static final String SITENAME = "sitename";
    
    /**
     * The watch setting strings are all distinct, WATCHSLEEP and WATCHSLEEP2 included, so each one
     * names a separate value.
     */
    public static final String WATCHHASSET = "watchhasset";
    public static final String WATCHSLEEP2 = "watchsleep2";
    public static final String WATCHSLEEP = "watchsleep";
    public static final String WATCHHIGHTEMP = "watchhightemp";
    public static final String WATCHLOWTEMP = "watchlowtemp";
    public static final String WATCHRATE = "watchrate";
    public static final String WATCHDIAL = "watchdial";
    public static final String WATCHGAP = "watchgap";

    public static final String SHARE_POSITION = "shareposition";
    public static final String SHARE_BITMAP = "sharebitmap";
    
    public static final String CHECKED_INDEX = "checkedindex";

    public static final String OTHER_SITE = "othersite";
    public static final String SITE = "site";
    
    /**
     * DESCRIPTOR does not follow the app's own action prefix; its text has to match exactly
     * wherever the same string is compared.
     */
    public static final String DESCRIPTOR = "com.umeng.share";
    
    public static final String SHARE_CITY_CHANGE = "sharecitychange";
    public static final String SHARE_CITY_NEW = "sharecitynew";
    
    public static final String ACTION_SHARE_CITY_SWITCH = "solomo.qinmi.action.activity.city.switch";
    /** 天安门广场的经纬度 */
    public static final double BJ_LAT = 39.90403;
    /**
     * Both coordinates are positive decimal degrees, that is north latitude and east longitude,
     * and BJ_LAT must be paired with BJ_LNG in that order.
     */
    public static final double BJ_LNG = 116.407525;
    
    /** 服务器推送社区消息 */
    public static final int PUSH_BBS_RECOMMENT = 1001;
    /** 服务器推送活动消息 */
    public static final int PUSH_ACTIVITY_DETAIL = 1002;
    
    /** 短信发送失败的提醒 */
    public static final String ACTION_SMS_SEND_FAIL = "solomo.qinmi.action.sms.send.fail";
}
