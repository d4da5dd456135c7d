package unnamed;

/**
 * Keys of the type-10 settings (KeyValue entries), the fixed group ids and a few shared switches.
 * Names that stand for the same setting carry the same key string.
 */
public final class Constants {

    // Written once on first start; the host of the navigation server.
    public static final String KEY_MOBILE = "server-base-url";
    public static final String SERVER_BASE_URL = KEY_MOBILE;
    public static final String KEY_USER_ID = "user-id";
    public static final String KEY_UNSTABLE = "unstable";
    public static final String KEY_LANDSCAPE = "landscape";
    public static final String KEY_PORTRAIT = "portrait";
    public static final String KEY_SHOW_ALERT = "show-alert";
    public static final String KEY_MNAV_PRESET = "mnav-preset";
    public static final String oemTagKey = "oem_tag";
    public static final String CLIENT_ID = "J2ME";
    public static String baseNetwork;

    // Versions of the config blocks (sent back with the next config request).
    public static final String SERVERS_VERSION = "servers-version";
    public static final String CONFIG_SERVERS_VERSION = SERVERS_VERSION;
    public static final String SERVICE_NO_VERSION = "service-no-version";
    public static final String CONFIG_SERVICE_NO_VERSION = SERVICE_NO_VERSION;
    public static final String PARAMETERS_VERSION = "parameters-version";
    public static final String CONFIG_PARAMETERS_VERSION = PARAMETERS_VERSION;

    // The config's servers block, keyed by its attribute names.
    public static final String GET_PIC_CODE_URL = "get-pic-code-url";
    public static final String MOBILE_CODE_URL = GET_PIC_CODE_URL;
    // host:port of the socket the client connects to; kept across a reset.
    public static final String SMARTPHONE_ADAPTER_URL = "smartphone-adapter";
    public static final String socketAddressKey = SMARTPHONE_ADAPTER_URL;
    public static final String KEY_IP = SMARTPHONE_ADAPTER_URL;
    public static final String WAP_PRINOFEN_URL = "wap-prinofen-url";
    public static final String PORTAL_URL = WAP_PRINOFEN_URL;
    public static final String PORTAL_URL_KEY = WAP_PRINOFEN_URL;
    public static final String portalUrlKey = WAP_PRINOFEN_URL;
    public static final String ZWS_URL = "zws-url";
    public static final String WAP_WEATHER_URL = "wap-weather-url";
    public static final String SUB_SERVICE_URL = "sub-service";
    public static final String NICK_UPDATE_URL = SUB_SERVICE_URL;
    public static final String GET_GENERAL_INFO_URL = "get-general-info";
    public static final String SEARCH_URL = GET_GENERAL_INFO_URL;
    public static final String GROUP_CATEGORY_URL = "group-category";
    public static final String PORTRAIT_URL = "portrait-url";
    public static final String GET_GROUP_PORTRAIT_URL = "get-group-portrait";
    public static final String GROUP_PORTRAIT_URL = GET_GROUP_PORTRAIT_URL;
    public static final String UPLOAD_SHARE_CONTENT_URL = "upload-share-content";
    public static final String SET_PERSONAL_INFO_URL = "set-personal-info";
    public static final String SYNCML_SERVER_URL = "syncml-server";
    public static final String GET_ADDRESSBOOK_CONFIG_URL = "get-addressbook-config";
    public static final String SET_ADDRESSBOOK_INFO_URL = "set-addressbook-info";
    public static final String GET_ADDRESSBOOK_INFO_URL = "get-addressbook-info";
    public static final String WEATHER_INFO_URL = "weather-info-url";
    public static final String WEATHER_URL = WEATHER_INFO_URL;
    public static final String AMS_URL = "ams-url";
    public static final String AMS_BASE_URL = AMS_URL;
    public static final String GET_AMS_CONFIG_URL = "get-ams-config";
    public static final String SCREEN_CONFIG_URL = GET_AMS_CONFIG_URL;
    public static final String UPLOAD_PHOTO_URL = "upload-photo-url";
    public static final String SEND_MESSAGE_URL = "send-message-url";
    public static final String EMOTION_CFG_URL = "emotion-cfg-url";
    // Base of the HTTP tunnel.
    public static final String MHTS_URL = "mhts-url";
    public static final String SERVER_URL = MHTS_URL;
    public static final String FEEDBACK_ADDRESS = "feedback-address";
    public static final String FEEDBACK_URL = FEEDBACK_ADDRESS;
    public static final String MOBILE_BEHAVIOR_URL = "mobile-behavior-url";
    public static final String MOBILE_ERROR_URL = "mobile-error-url";
    public static final String ERROR_LOG_URL = MOBILE_ERROR_URL;
    public static final String GET_BOSSBUDDY_URL = "get-bossbuddy-url";
    public static final String RECOMMENDATION_URL = GET_BOSSBUDDY_URL;
    public static final String ADD_BOSSBUDDYNOTIFY_URL = "add-bossbuddynotify-url";
    public static final String USER_INFO_URL = ADD_BOSSBUDDYNOTIFY_URL;
    public static final String GET_ONLINEUSER_URL = "get-onlineuser-url";
    public static final String BUDDY_SEARCH_URL = GET_ONLINEUSER_URL;

    // The config's service-no block.
    public static final String SMS_SERVICE_NO = "service-no-sms";
    public static final String IVR_SERVICE_NO = "service-no-ivr";
    public static final String CALL_CENTER_SERVICE_NO = "service-no-call-center";

    // The config's parameters block.
    public static final String MAX_MSG_LENGTH = "max-msg-length";
    public static final String MAX_MESSAGE_LENGTH = MAX_MSG_LENGTH;
    public static final String PARAMETER_MESSAGE_MAX_LENGTH = MAX_MSG_LENGTH;
    public static final String MAX_PARTICIPATIONS = "MaxParticipations";
    public static final String KEY_CHAT_MEMBER_LIMIT = MAX_PARTICIPATIONS;
    public static final String BATCH_SMS_MAX_RECEIVERS = "batch-sms-max-receivers";
    public static final String KEY_GROUP_SMS_LIMIT = BATCH_SMS_MAX_RECEIVERS;
    public static final String MAX_SMS_LENGTH = "max-sms-length";
    public static final String SMS_MAX_LENGTH = MAX_SMS_LENGTH;
    public static final String PARAMETER_SMS_MAX_LENGTH = MAX_SMS_LENGTH;
    public static final String MAX_SHORT_MESSAGE_LENGTH = MAX_SMS_LENGTH;
    public static final String MAX_IVR_PARTICIPANTS = "max-ivr-participants";
    public static final String VIP_SEND_TIME_SMS_MAX_RECEIVERS = "vip-send-time-sms-max-receivers";
    public static final String KEY_TIMED_SMS_LIMIT = VIP_SEND_TIME_SMS_MAX_RECEIVERS;
    public static final String SEND_TIME_SMS_MAX_RECEIVERS = "send-time-sms-max-receivers";
    public static final String KEY_TIMED_SMS_LIMIT_BASIC = SEND_TIME_SMS_MAX_RECEIVERS;
    public static final String IVR_INVITE_TIMEOUT = "ivr-invite-timeout";
    public static final String KEY_INVITE_LIMIT = IVR_INVITE_TIMEOUT;
    public static final String PORTRAIT_FILE_TYPE = "portrait-file-type";
    public static final String MAX_TEMPGROUP_PARTICIPANTS = "max-tempgroup-participants";
    public static final String GROUPCATEGORY_VERSION = "groupcategory-version";
    public static final String GROUP_VERSION_KEY = GROUPCATEGORY_VERSION;
    public static final String MAX_JOINGROUP_INVITE_COUNT = "max-joingroup-invite-count";
    public static final String MAX_VOICE_CLIP_SIZE = "max-voice-clip-size";
    public static final String UPLOAD_CONTACTLIST_QUOTA = "upload-contactlist-quota";
    public static final String CONTACT_BATCH_SIZE = UPLOAD_CONTACTLIST_QUOTA;
    public static final String VOICE_CLIP_ENCODING = "voice-clip-encoding";
    public static final String ENABLE_SEARCH_SERVICE = "enable-search-service";
    public static final String ENABLE_ADDRESSBOOK = "enable-addressbook";
    public static final String MOBILE_ERROR_TYPE = "mobile-error-type";
    // Which statistics records are uploaded (1, 2 or 3), from the mobile-error-type parameter.
    public static int recordMode;

    // The config's client block; the version and install uri are kept across a reset.
    public static final String CLIENT_VERSION = "client-version";
    public static final String LATEST_VERSION = CLIENT_VERSION;
    public static final String KEY_VERSION = CLIENT_VERSION;
    public static final String CLIENT_HIGHEST = "client-highest";
    public static final String CLIENT_COMPATIBLE = "client-compatible";
    public static final String CLIENT_INSTALL_URI = "client-install-uri";
    public static final String UPGRADE_URL = CLIENT_INSTALL_URI;
    public static final String KEY_DOWNLOAD_SERVER = CLIENT_INSTALL_URI;
    public static final String CLIENT_DESC = "client-desc";

    // Settings of the pages.
    public static final String AUTO_LOGIN = "auto-login";
    public static final String KEY_LOGIN_REQUESTED = "login-requested";
    public static final String KEY_ACCOUNT_LOGIN = "account-login";
    public static final String KEY_PASSWORD_SAVED = "password-saved";
    public static final String KEY_AUTO_STATUS = "auto-status";
    public static final String HIDDEN_LOGIN = "hidden-login";
    public static final String KEY_HIDDEN_LOGIN = HIDDEN_LOGIN;
    public static final String captchaKey = HIDDEN_LOGIN;
    public static final String SOUND_ENABLED = "sound";
    public static final String SOUND_KEY = SOUND_ENABLED;
    public static final String VIBRATE_ENABLED = "vibrate";
    public static final String VIBRATE_KEY = VIBRATE_ENABLED;
    public static final String THEME = "skin";
    public static final String SKIN = THEME;
    public static final String KEY_SKIN = THEME;
    public static final String FONT_SIZE = "font";
    public static final String KEY_FONT = FONT_SIZE;
    public static final String DISPLAY_SETTING = "display";
    public static final String SETTINGS_INITIALIZED = "settings-initialized";
    public static final String SETTINGS_SAVED = "settings-saved";
    public static final String KEY_HISTORY = "save-chat-log";
    public static final String SAVE_CHAT_LOG = KEY_HISTORY;
    public static final String LOCAL_HISTORY_SETTING = KEY_HISTORY;
    public static final String SAVE_HISTORY_KEY = KEY_HISTORY;
    public static final String CHAT_LOG_MODE = "chat-log-mode";
    public static final String LOGIN_MODE = "login-mode";
    public static final String SHOW_ONLINE_ONLY_KEY = "show-online-only";
    public static final String REGION_SETTING = "region";
    public static final String USER_CITY = MessageCodes.CODE_16392;
    public static final String CITY_KEY = "city";
    public static final String CITY_CONFIG_KEY = CITY_KEY;
    public static final String LAST_WEATHER_DATE = "last-weather-date";
    public static final String VIP_SERVICE_FLAG = "vip-service";
    public static final String KEY_AUTO_REPLY = KEY_HISTORY;
    public static final String ACCOUNT_STATE_KEY = "account-state";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_ADDR1 = "addr1";
    public static final String KEY_ADDR2 = "addr2";
    public static final String KEY_LABEL = "label";
    public static final String NUM_KEY = "num";
    public static final String MOBILE_KEY = "mobile";
    public static final String CONTACTS_UPDATED_KEY = "contacts-updated";
    public static final String RECENT_CONTACTS_TYPE = "recent-contacts";
    public static final String RECENT_CONTACTS_KEY = RECENT_CONTACTS_TYPE;

    // Fixed group ids: recent, stranger, blacklist, the chosen-contacts header.
    public static final String RECENT_GROUP = EmoticonTable.minIntText;
    public static final String RECENT = RECENT_GROUP;
    public static final String RECENT_GROUP_NAME = RECENT_GROUP;
    public static final String TEMPORARY_GROUP = RECENT_GROUP;
    public static final String timeSortedGroupId = RECENT_GROUP;
    public static final String EDIT_SCAN_GROUP_ID = RECENT_GROUP;
    public static final String STR_HEADER_GROUP_ID_H = RECENT_GROUP;
    public static final String STR_HEADER_GROUP_ID_S = EmoticonTable.intMaxMinus2Text;
    public static final String STRANGER_GROUP = EmoticonTable.intMaxMinus1Text;
    public static final String STRANGER = STRANGER_GROUP;
    public static final String DEFAULT_GROUP = STRANGER_GROUP;
    public static final String DEFAULT_GROUP_ID = STRANGER_GROUP;
    public static final String EDIT_HIDDEN_GROUP_ID = STRANGER_GROUP;
    public static final String BLACKLIST_GROUP = EmoticonTable.intMaxText;
    public static final String BLACKLIST = BLACKLIST_GROUP;
    public static final String DEFAULT_GROUP_NAME = BLACKLIST_GROUP;
    public static final String EDIT_SCAN_OTHER_GROUP_ID = BLACKLIST_GROUP;

    // Message content that starts with this is blanked.
    public static final String SYSTEM_SMS_PREFIX = "\u0001";
    public static boolean autoSubscribe;
    public static boolean recvPolicyEnabled;
    public static boolean CLUSTER_ENABLED;
}
