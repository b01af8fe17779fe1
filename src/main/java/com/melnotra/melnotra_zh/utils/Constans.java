/*
 * Holds app-wide constants: server, file, socket and document addresses chosen at compile time by
 * isDebug, plain string keys, action names built on one prefix, Bluetooth UUIDs and device type
 * names. The two static methods rewrite those addresses at run time when the melnotra.server
 * system property is set. url swaps the scheme and host of an address, and socketUrl rebuilds a ws
 * address on the property's host with a port offset. Besides these, only a few non-final public
 * statics hold values that any code may change.
 */
package com.melnotra.melnotra_zh.utils;

import java.util.UUID;

public class Constans {

	/**
	 * 服务器设置：系统属性 melnotra.server（如 http://127.0.0.1:8080/）替换地址的协议和主机部分，未设置时用原地址
	 */
	public static String url(String url) {
		String server = System.getProperty("melnotra.server");
		return server == null ? url : url.replaceFirst("^[a-z]+://[^/]+/", server);
	}

	/**
	 * socket 地址：设置了 melnotra.server 时换成它的主机，端口排在它的端口之后（主 socket 8888 为 +1，语音 socket 8889 为 +2）
	 */
	public static String socketUrl(String url) {
		String server = System.getProperty("melnotra.server");
		// Without the property, the given address is returned as is.
		if (server == null) return url;
		java.net.URI http = java.net.URI.create(server);
		return "ws://" + http.getHost() + ":" + (http.getPort() + 1 + java.net.URI.create(url).getPort() - SocketPort);
	}


	/**
	 * Compile-time constant: every isDebug ternary below resolves on it, so flipping it switches
	 * all paired release and debug addresses at once.
	 */
	private static final boolean isDebug = false;
	//服务器根url
	private static final String ReleaseUrl = "https://app.vendor.example/api/";
	private static final String ReleaseFileUrl = "https://app.vendor.example/api/";
	private static final String ReleasePrivacyNoticeUrl = "https://app.vendor.example/cms/privacy-notice?app";
	private static final String ReleaseUserTermsUrl = "https://app.vendor.example/cms/user-terms?app";
	private static final String ReleaseSocketUrl = "ws://app.vendor.example";
	private static final String DebugUrl = "http://192.168.1.8/appo/api/";
	private static final String DebugSocketUrl = "ws://192.168.1.8";
	private static final String DebugFileUrl = "http://192.168.1.8/appo/api/";
	private static final String DebugPrivacyNoticeUrl = "http://192.168.1.8/appo/cms/privacy-notice";
	private static final String DebugUserTermsUrl = "http://192.168.1.8/appo/cms/user-terms";
    public static final String BaseUrl = isDebug ? DebugUrl : ReleaseUrl;
    public static final String FileUrl = isDebug ? DebugFileUrl : ReleaseFileUrl;
    public static final String UserTermsUrl = isDebug ? DebugUserTermsUrl : ReleaseUserTermsUrl;
    public static final String PrivacyNoticeUrl = isDebug ? DebugPrivacyNoticeUrl : ReleasePrivacyNoticeUrl;
    /**
     * Has no scheme, so the url regex does not match it and url leaves it unchanged even when
     * melnotra.server is set.
     */
    public static final String QRCodeLoginUrl = "app.vendor.example/qrcode.html";
    public static final String SocketUrl = isDebug ? DebugSocketUrl : ReleaseSocketUrl;
    public static final String ReleaseSocketServerUrl = "https://app.vendor.example/server" ;
    public static final String SOCKET_APP = "" ;
    public static final int SocketPort7 = 8888;
    /**
     * socketUrl subtracts this value from the given port, so changing it moves every rewritten
     * socket port.
     */
    public static final int SocketPort = 8888;
    /**
     * One above SocketPort, which socketUrl turns into the server port plus 2.
     */
    public static final int AudioSocketPort = 8889;
    public static final String AudioSocketUrl = isDebug ? "" : "ws://app.vendor.example";
    public static final String MESSAGE_TYPE_REMOTE = "remoteplay" ;
    public static final String STR_VIP = "VIP";
    /**
     * Key names start here: code matching on them compares the string values, so editing a value,
     * not a field name, is what changes behaviour.
     */
    public static final String Token = "token";
    public static final String Language = "language";
    public static final String LanguageFileName = "allLanguages";
    public static final String UserModel = "userModel";
    public static final String Account = "account";
    /**
     * Contains a slash, so it names a nested folder rather than a single directory.
     */
    public static final String imgFolderName = "melnotra_zh/image";
    public static final String svgFolderName = "playSVG";
    public static final String BlockUserId = "blockUserId";
    public static final String contactUserId = "contactUserId";
    public static final String LastInteractionId = "LastInteractionId";
    public static final String roomVoice = "roomVoice";
    public static final String deleteSession = "deleteSession";
    public static final String errorRelogin = "relogin";
    public static final String copyright = "copyright";
    public static final String complaintReasons = "complaintReasons";
    public static final String newVersionForcibly = "newVersionForcibly";
    public static final String newVersion= "newVersion";
    public static final String newVersionDesc= "newVersionDesc";
    public static final String newVersionPrompt= "newVersionPrompt";
    public static final String TopicCategpries = "topicCategpries";
    public static final String aboutApp = "aboutApp";
    public static final String mainBackgroundUrl = "mainBackgroundUrl";
    public static final String chatUpCount = "chatUpCount";
    public static final String adsVersion = "adsVersion";
    /**
     * The leading and trailing slashes let the two file names below be appended directly, as in
     * /melnotra_zh_ads/MELNOTRA_ZH_ADS_IMAGE.jpg.
     */
    public static final String adsRoot = "/melnotra_zh_ads/";
    public static final String adsContentName = "MELNOTRA_ZH_ADS_CONTENT.html";
    public static final String adsImageName = "MELNOTRA_ZH_ADS_IMAGE.jpg";
    public static final String storeUrl = "storeUrl";
    public static final String tempToken = "tempToken";
    public static final String playModeOnlyThis = "playModeOnlyThis";
    public static final String AGREE_PRIVACY_NOTICE = "agree_privacy_notice";
    public static final String FLOAT_HU_DONG_WINDOW = "hudong_float_window";
    public static final String FLOAT_LINE_WINDOW = "line_room_float_window";
    public static final String FLOAT_REMOTE_WINDOW = "remote_float_window";
    public static final int START_TYPE_REVERSAL = 0xff;


    public static final int REQUEST_MODE_PLAY_EDIT = 0x12 ;


    /**
     * Not final, so any code can reassign this shared address.
     */
    public static String token_url="https://www.googleapis.com/";

    public static final String EXTRA_WX_LOGIN_CODE = "extra_wx_login_code" ;

    public static final String wxLoginState = "melnotra_zh_wechat";

    public static final String bluetoothConnName = "bluetoothConnName";

    public static final String bluetoothConnAddress = "bluetoothConnAddress";

    public static final String bluetoothLowBattery = "bluetoothLowBattery";

    /**
     * Every RECEIVER_ action below is this prefix plus a suffix, so RECEIVER_UPGRADE is
     * com.melnotra.melnotra_zh.action.upgrade. The concatenations are compile-time constants, so
     * changing the prefix renames them all.
     */
    public static final String RECEIVER_BASE= "com.melnotra.melnotra_zh.action";
    public static final String RECEIVER_MESSAGE_NEW= RECEIVER_BASE +".message.new";
    public static final String RECEIVER_MESSAGE_READ= RECEIVER_BASE +".message.read";
    public static final String RECEIVER_SVG_DOWNLOAD= RECEIVER_BASE +".svg_download";
    public static final String RECEIVER_PRODUCT_INFO= RECEIVER_BASE +".product_info";
    public static final String RECEIVER_UPGRADE= RECEIVER_BASE +".upgrade";
    public static final String RECEIVER_WX_LOGIN= RECEIVER_BASE +".wx_login";
    public static final String RECEIVER_USER_INFO_CHANGE= RECEIVER_BASE +".user.info.change";
    public static final String RECEIVER_TOPIC_MENU= RECEIVER_BASE +".topic_menu";
    public static final String RECEIVER_BLUETOOTH_STATE= RECEIVER_BASE +".bluetooth.state";
    public static final String RECEIVER_BLE_CODE_STATE = RECEIVER_BASE + ".ble.code.state";
    public static final String RECEIVER_BLE_CONN_STATE = RECEIVER_BASE + ".ble.conn.state";
    public static final String RECEIVER_BLE_RECE_DATA = RECEIVER_BASE + ".ble.rece.data";


    public static final int blockRequestCode = 108; //拉黑成功requestcode




    /**
     * Every UUID here sits on the standard Bluetooth base UUID, so only the 16-bit field in the
     * first group differs between them. fromString parses each one once, when the class loads.
     */
    public static final UUID UUID_SERIAL_DATA = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_SERIAL_DATA_NOTIFY = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_BLUETOOTH_DATA = UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLUETOOTH_DATA_WRITH = UUID.fromString("0000ffe9-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_BLUETOOTH_NAME = UUID.fromString("0000ff90-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLUETOOTH_NAME_WRITE = UUID.fromString("0000ff91-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_BLUETOOTH_CODE_NOTIFY = UUID.fromString("0000ff96-0000-1000-8000-00805f9b34fb");


    public static final UUID UUID_BLUETOOTH_PASSWORD = UUID.fromString("0000ffc0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLUETOOTH_PASSWORD_WRITE = UUID.fromString("0000ffc1-0000-1000-8000-00805f9b34fb");

    public static final UUID UUID_BLUETOOTH_OTA = UUID.fromString("0000fd00-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLUETOOTH_OTA_WRITE = UUID.fromString("0000fd01-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_BLUETOOTH_OTA_NOTIFY = UUID.fromString("0000fd02-0000-1000-8000-00805f9b34fb");




    /**
     * These two are non-final public statics, shared mutable state that any code may change;
     * DEVICE_FIRM starts at -1.
     */
    public static int start_stop_position_diff = 10 ;
    public static int DEVICE_FIRM = -1 ;

    public final static String DEVICE_TYPE_AA_SM2 = "sm2";

    public final static String DEVICE_TYPE_AA_SM = "sm";


    public final static String DEVICE_TYPE_CC_FUN = "CC_FUN";


    public final static String DEVICE_TYPE_SM2 = "CC_SM2";
    public final static String DEVICE_TYPE_SM = "CC_SM";
    public final static String DEVICE_TYPE_SMS = "CC_SMS";
    public final static String DEVICE_TYPE_SMV = "CC_SMV";


    public static final String ProductAllData = "product_all_data";
    public static final String BleData0 = "bleData0";
    public static final String BleData1 = "bleData1";
    public static final String BleType = "bleType";


    public static final String resultCountryName = "countryName";
    public static final String resultCountryId = "countryId";
    public static final String resultCityName = "cityName";
    public static final String resultCityId = "cityId";
    public static final String RemoteShareMode = "RemoteShareMode";

    public static final String piuCommand = "CC0B010C";//压力泵指令
    public static final int piuInterval = 100;


}
