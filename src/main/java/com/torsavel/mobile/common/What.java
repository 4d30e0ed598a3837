/*
 * Integer codes, implicitly public static final, that name events such as dialogs, connection
 * results, playback and update steps. Most share one numbering space from 0x1000 upward, some
 * written as literals and some as BASE plus an offset, so a new code must be checked against both
 * forms. ACTIVITY_GONE alone is negative.
 */
package com.torsavel.mobile.common;

public interface What {
	/**
	 * Dialog and toast codes run from 0x1001 to 0x1014, and DIALOG_PERRIMISSION_NOTIFY further
	 * down takes 0x1015.
	 */
	public static final int EXIT_APP = 0x1001;
	public static final int REQUEST_TIMEOUT = 0x1002;
	public static final int DIALOG_INCOMPATIBLE_TIPS = 0x1003;
	public static final int DIALOG_CHANGE_MODE = 0x1004;
	public static final int DIALOG_UPDATE_PROGRESS = 0x1005;
	public static final int DIALOG_BY_RECEIVER = 0x1006;
	public static final int DIALOG_HAS_UPDATE = 0x1007;
	public static final int DIALOG_SCREENSHARE_LIMIT = 0x1008;
	public static final int DIALOG_INPUT_PINCODE = 0x1009;
	public static final int TOAST_BY_RECEIVER = 0x100a;
	public static final int UPDATE_POS_UI = 0x100b;
	public static final int UPDATE_PHOTOSCALE = 0x100c;
	public static final int DIALOG_INPUT_MOBILEDEVNAME = 0x100d;
	public static final int DIALOG_HAVENO_FLOAT_PERMISSION = 0x100e;
	public static final int DIALOG_GIVEUP_HOST_PERMISSION = 0x100f;
	public static final int DIALOG_ACROSS_IP_CONNECT = 0x1010;
	public static final int DIALOG_NFC_NEED_PERMISSION = 0x1011;
	public static final int DIALOG_WELCOME_DIALOG = 0x1012;
	public static final int DIALOG_PULLPLAY_ACCEPT = 0x1013;
	public static final int DIALOG_PUSHPLAY_ACCEPT = 0x1014;
	/**
	 * 0x1065 sits just above BASE1, which is 0x1064.
	 */
	public static final int REQUEST_PERMISSION = 0x1065;
	
	/**
	 * Movie codes fill 0x10c9 to 0x10cc, just above BASE2 (0x10c8), and VIDEONAME_TOO_LONG takes
	 * 0x10cd.
	 */
	public static final int PAUSE_MOVIE = 0x10cc;
	public static final int RESUME_MOVIE = 0x10cb;
	public static final int START_MOVIE = 0x10c9;
	public static final int STOP_MOVIE = 0x10ca;
	public static final int VIDEONAME_TOO_LONG = 0x10cd;
	
	/**
	 * Update codes 0x1066 to 0x106a follow REQUEST_PERMISSION, and NETWORK_CANT_USE takes the next
	 * value, 0x106b.
	 */
	public static final int APP_HAS_UPDATE_TIPS = 0x1066;
	public static final int APP_UPDATE_NO_TIPS = 0x1067;
	public static final int APP_UPDATE_SUCCESS = 0x1068;
	public static final int APP_UPDATE_FAILED = 0x1069;
	public static final int APP_UPDATE_PROGRESS = 0x106a;
	
	public static final int ACTIVITY_GONE = -1;
	public static final int NETWORK_CANT_USE = 0x106b;
	public static final int DIALOG_PERRIMISSION_NOTIFY= 0x1015;
	
	/**
	 * BASE is 0x1000, so BASE + 0x006c below is 0x106c, the value right after NETWORK_CANT_USE.
	 */
	public static final int BASE = 0x1000;
	public static final int DIALOG_SWITCH_DEVICE = BASE + 0x006c;
	public static final int GET_DEVICE_LIST    = BASE + 0x006f;
	public static final int GET_DEVICE_LIST_OK = BASE + 0x0070;
	public static final int GET_DEVICE_LIST_TIMEOUT = BASE + 0x0071;
	
	public static final int PIN_CODE_INPUT_OK = BASE + 0x0072;
	public static final int PIN_CODE_INPUT_ERROR = BASE + 0x0073;
	public static final int PIN_CODE_INPUT_CANCEL = BASE + 0x007f;
	public static final int GET_DEVICE_LIST_TIMEOUT_BY_THREAD= BASE + 0x008c;
	public static final int MSG_OPEN_SOCKET_FAILED = BASE +  0x008b;
	
	public static final int MOBILE_DEV_CONNECT_SUCCESS= BASE + 0x008f;
	public static final int MOBILE_DEV_CONNECT_FAILED= BASE + 0x0090;
	public static final int MOBILE_DEV_CONNECT_CLEAR = BASE + 0x0091;
	public static final int MOBILE_DEV_CONNECT_LOADING = BASE + 0x0092;
	public static final int MSG_DEVICE_REMOVED = BASE +  0x0093;
	public static final int MOBILE_DEV_CONNECT_FAILED2 = BASE + 0x0094;
	public static final int MSG_GET_DEVICE_LIST_DELAYED = BASE + 0x0095;
	public static final int MSG_GET_DEVICE_LIST_DELAYED_NEED_TIPS = BASE + 0x0096;
	public static final int MSG_MIN_SMALLBALL_UI_DELAY = BASE +0x0097;
	/**
	 * These three names all equal 0x1098; Java rejects duplicate case labels, so a switch can
	 * branch on this value only once and cannot tell the three apart.
	 */
	public static final int MSG_DISABLE_REMOTE_CONTROL = BASE + 0x0098;
	public static final int MSG_DISABLE_SERVER_SCREEN = BASE + 0x0098;
	public static final int MSG_DISABLE_SUB_FUNCVIEW = BASE + 0x0098;
	public static final int MSG_SHOW_SMALLBALL_UI_DELAY = BASE + 0x009b;
	public static final int MOBILE_DEV_CONNECT_NEED_PINCODE = BASE + 0x009c;
	public static final int MOBILE_DEV_WIFI_CONNECT_TIMEOUT = BASE + 0x009d;
	public static final int MSG_SHOW_ZK_SETTINGS_VIEW_STATUS = BASE + 0x009e;//显示本地设置状态对话框msg标识
	public static final int MSG_DEV_DISCONNECTED = BASE + 0x009f;
	public static final int REFUSE_PLAY_BY_SOME_REASON = BASE + 0x00a0;//因某些原因拒绝mobile上的媒体播放
	public static final int MSG_PULLPLAY_WAIT_TIMEOUT = BASE + 0x00a1;
	public static final int MSG_MOBILE_DEV_WIFI_CONNECT = BASE + 0x00a2;
	public static final int MSG_AUTH_ACCEPT=BASE+0x00a5;//表示mobie的pin码验证通过
	public static final int MSG_PERMISSION_NOTIFY_ACCEPT=BASE+0x00a6;
	public static final int GET_MEDIA_VOL_SUCCESS = BASE + 0x00a7;
	
	/**
	 * Offsets in this block are in no order; they take values from 0x1075 to 0x108e plus 0x1099
	 * and 0x109a, none used by the constants above.
	 */
	public static final int MSG_REFRESH_IMAGE = BASE + 0x008a;
	public static final int REFUSE_PLAY_BY_MASTER_PAPA_MODE = BASE + 0x0086;
	public static final int REFUSE_PLAY_BY_LOCK_MODE = BASE + 0x0085;
	public static final int REFUSE_PLAY_BY_UNALLOW_SPEAK = BASE + 0x008d;
	public static final int DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR = BASE + 0x0084;
	public static final int CAMERA_PLAY_STOP = BASE + 0x0083;
	public static final int SERVER_NOT_ALLOW = BASE + 0x0082;
	public static final int SNAPSHOT_NOT_ALLWED = BASE + 0x0081;
	public static final int CAMERA_PHOTO_PLAY_FAILED = BASE + 0x0087;
	/**
	 * SERVER_SCREEN_STOP and MICROPHONE_PLAY_STOP both equal 0x1080, so a handler receiving that
	 * value cannot tell which was sent.
	 */
	public static final int SERVER_SCREEN_STOP = BASE + 0x0080;//当监听到服务器端屏幕镜像停止时，向主界面发该消息
	public static final int MICROPHONE_PLAY_STOP = BASE + 0x0080;
	public static final int DOCUMENT_PLAY_READY = BASE + 0x0077;
	public static final int REFRESH_FUNC_MODES_UI = BASE + 0x008e;
	public static final int REMOTE_CONTROL_READY = BASE + 0x007b;
	public static final int GET_DOCUMENT_FINISH = BASE + 0x007c;//得到远程(pc端)文档设备的列表
	public static final int DOCUMENT_PLAY_NO_WPS = BASE + 0x0078;
	public static final int MODIFY_SETTINGS_CONFIG = BASE + 0x0075;//修改sharedpreferences里的app设置项		
	public static final int SERVER_SCREEN_READY = BASE + 0x0076;
	public static final int MODIFY_FILE_NAME = BASE + 0x0079;
	public static final int CAMERA_PLAY_OK = BASE + 0x009a;
	public static final int CLEAN_MARK = BASE + 0x007e;
	public static final int CAMERA_PHOTO_STOP = BASE + 0x0099;
	public static final int DOCUMENT_PLAY_NO_MEMORY = BASE + 0x0088;
	public static final int DOCUMENT_PLAY_CREATE_ERROR = BASE + 0x0089;
	/**
	 * 0x10ce and 0x10cf follow VIDEONAME_TOO_LONG (0x10cd).
	 */
	public static final int STOP_SERVER_SCREEN= BASE + 0x00ce;
	public static final int STOP_HEARTBIT_TIMEOUT= BASE + 0x00cf;
	
	/**
	 * Written as literals but inside the BASE run: 0x107a falls between MODIFY_FILE_NAME (0x1079)
	 * and REMOTE_CONTROL_READY (0x107b), and 0x10a3 and 0x10a4 sit between
	 * MSG_MOBILE_DEV_WIFI_CONNECT (0x10a2) and MSG_AUTH_ACCEPT (0x10a5).
	 */
	public static final int GET_APPS_READY= 0x107a;
	public static final int GET_APPS_FAILED= 0x10a3;
	public static final int GET_APPS_SUCCESS= 0x10a4;
	
	/**
	 * 0x106d and 0x106e, between DIALOG_SWITCH_DEVICE and GET_DEVICE_LIST.
	 */
	public static final int START_MIRROR = BASE + 0x006d;
	public static final int STOP_MIRROR = BASE + 0x006e;
	/**
	 * BASE1, BASE2 and BASE3 are 0x1064, 0x10c8 and 0x112c, that is BASE plus 100, 200 and 300 in
	 * decimal.
	 */
	public static final int BASE1 = BASE + 0x0064;
	public static final int BASE2 = BASE + 0x00c8;
	public static final int BASE3 = BASE + 0x012c;
	
	/**
	 * 0x1074, between PIN_CODE_INPUT_ERROR and MODIFY_SETTINGS_CONFIG.
	 */
	public static final int MASTERCTL_CALL_MIRROR = BASE + 0x0074;
	
	/**
	 * 0x112d to 0x112f, the first values above BASE3.
	 */
	public static final int SCANALBUMS_BEGIN = BASE + 0x012d;
	public static final int SCANALBUMS_END = BASE + 0x012e;
	public static final int HAVENO_PERMISSION = BASE + 0x012f;
}
