package com.calmetra.wmc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.appsettings.IAppSettings;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contentshare.ContentShareUtils;

import java.io.File;
import java.util.Locale;

/**
 * The application's stored settings and state, in its default shared preferences file.
 * <p>
 * Each setting has one key, shared by its setter and its getter. Methods with no Context use the
 * application context.
 */
public class Preferences {

    private static final String KEY_SETTING_RCSE_SERVICE = "setting_rcse_service";
    private static final String KEY_ALLOW_SEND_DTMFS = "allow_send_dtmfs";
    private static final String KEY_SETTING_NOTIFICATION_BACKGROUND = "setting_notification_background";
    private static final String KEY_SETTING_NOTIFICATION_FOREGROUND = "setting_notification_foreground";
    private static final String KEY_SETTING_NOTIFICATION_CHAT = "setting_notification_chat";
    private static final String KEY_SETTING_NOTIFICATION_GROUP_CHAT = "setting_notification_group_chat";
    private static final String KEY_SETTING_NOTIFICATION_PLAY_SOUND = "setting_notification_play_sound";
    private static final String KEY_SETTING_NOTIFICATION_VIBRATE = "setting_notification_vibrate";
    private static final String KEY_PRIMARY_DEVICE = "primary_device";
    private static final String KEY_SETTING_RAW_CONTACTS_ENABLED = "setting_raw_contacts_enabled";
    private static final String KEY_SETTING_USE_JOYN_EDIT_SCREEN = "setting_use_joyn_edit_screen";
    private static final String KEY_SETTING_MULTILINE_INPUT = "setting_multiline_input";
    private static final String KEY_RESIZE_DIALOG_ENABLED = "resize_dialog_enabled";
    private static final String KEY_SETTING_RECORD_HD_VIDEO = "setting_record_hd_video";
    private static final String KEY_GOOGLE_CLOUD_MESSAGING_NOTIFICATIONS = "google_cloud_messaging_notifications";
    private static final String KEY_SMS_INTERCEPT_ACTIVE = "sms_intercept_active";
    private static final String KEY_SHOW_KITKAT_SMS_DIALOG = "show_kitkat_sms_dialog";
    private static final String KEY_MY_PROFILE_CREATED = "my_profile_created";
    private static final String KEY_FIRST_SLIDE_COMPLETED = "first_slide_completed";
    private static final String KEY_ALLOW_LOAD_DEFAULT_RESPONSES = "allow_load_default_responses";
    private static final String KEY_SETTING_FILE_TRANSFER = "setting_file_transfer";
    private static final String KEY_SETTING_ROAMING_FILE_TRANSFER = "setting_roaming_file_transfer";
    private static final String KEY_SETTING_NOTIFICATION_DISPLAYED_CHAT = "setting_notification_displayed_chat";
    private static final String KEY_SETTING_MMS_AUTO_RETRIEVE = "setting_mms_auto_retrieve";
    private static final String KEY_SETTING_ROAMING_MMS_AUTO_RETRIEVE = "setting_roaming_mms_auto_retrieve";
    private static final String KEY_SETTING_SYNCHRONIZE_SMS = "setting_synchronize_sms";
    private static final String KEY_MMS_APN_MANUAL_CONFIG = "mms_apn_manual_config";
    private static final String KEY_SETTING_SMS_DELIVERY_REPORT_REQ = "setting_sms_delivery_report_req";
    private static final String KEY_SETTING_MMS_DELIVERY_REPORT_REQ = "setting_mms_delivery_report_req";
    private static final String KEY_SETTING_MMS_READ_REPORT_REQ = "setting_mms_read_report_req";
    private static final String KEY_SETTING_MMS_READ_REPORT_RES = "setting_mms_read_report_res";
    private static final String KEY_SETTING_CALLER_ID_TID = "setting_caller_id_tid";
    private static final String KEY_SETTING_APPLICATION_LANGUAGE = "setting_application_language";
    private static final String KEY_SETTING_THEMES = "setting_themes";
    private static final String KEY_STORED_ONENET_USERS = "stored_onenet_users";
    private static final String KEY_SELECTED_ACLIS = "selected_aclis";
    private static final String KEY_LAST_PCCLIENT_LOGIN_USERNAME = "last_pcclient_login_username";
    private static final String KEY_LAST_PCCLIENT_ACLIS_LOGIN_USERNAME = "last_pcclient_aclis_login_username";
    private static final String KEY_LAST_PCCLIENT_LOGIN_PWD = "last_pcclient_login_pwd";
    private static final String KEY_LAST_CONNECTIVITY_TEST = "last_connectivity_test";
    private static final String KEY_SELECTED_FAC = "selected_fac";
    private static final String KEY_MMS_APN_MMSC_ADDRESS = "mms_apn_mmsc_address";
    private static final String KEY_MMS_APN_MMS_PROXY = "mms_apn_mms_proxy";
    private static final String KEY_RECEIVED_FILES_FOLDER = "received_files_folder";
    private static final String KEY_SENT_FILES_FOLDER = "sent_files_folder";
    private static final String KEY_SETTING_RCSE_SERVICE_WHILE_ROAMING = "setting_rcse_service_while_roaming";
    private static final String KEY_MMS_APN_MMS_PORT = "mms_apn_mms_port";
    private static final String KEY_SETTING_IMAGE_CACHE_SIZE = "setting_image_cache_size";
    private static final String KEY_SELECTED_QUEUE_TAB = "selected_queue_tab";
    private static final String KEY_CALLS_CS_DIALOG_POSITION = "calls_cs_dialog_position";
    private static final String KEY_SETTING_CONTACTS_SOURCE = "setting_contacts_source";
    private static final String KEY_SETTING_VIEW_CONTACTS_AS = "setting_view_contacts_as";
    private static final String KEY_SETTING_SORT_CONTACTS = "setting_sort_contacts";
    private static final String KEY_SETTING_CONTACTS_LIST_MODE = "setting_contacts_list_mode";
    private static final String KEY_SETTING_SMS_INPUTMODE = "setting_sms_inputmode";
    private static final String KEY_SETTING_SEND_AS_XMS = "setting_send_as_xms";
    private static final String KEY_SETTING_RESIZE_SIZE = "setting_resize_size";
    private static final String KEY_SETTING_IMAGE_SHARPEN = "setting_image_sharpen";
    private static final String KEY_VIDEO_QUALITY_CELLULAR = "video_quality_cellular";
    private static final String KEY_VIDEO_QUALITY_WIDEBAND = "video_quality_wideband";
    private static final String KEY_SETTING_CALLER_ID_RESTRICTION = "setting_caller_id_restriction";
    private static final String KEY_SETTING_TERMINATING_RESTRICTION_ID = "setting_terminating_restriction_id";
    private static final String KEY_FONT_RATIO = "setting_font_size";
    private static final String KEY_NOTIFICATION_RINGTONE = "setting_notification_ringtone";
    private static final String KEY_SPLASH_SCREEN_SHOWN = "splash_screen_shown";
    private static final String KEY_WIZARD_SHOWN = "oobe_wizard_seen";
    private static final String KEY_FIRST_RUN = "first_run";
    private static final String KEY_FT_FIRST_TIME = "ft_first_time";
    private static final String KEY_LAST_SERVER = "last_server";
    private static final String KEY_SHOW_TECHNOLOGY_CHANGED_DIALOG = "show_technology_changed_dialog";
    private static final String KEY_LAST_CHAT_SEEN = "last_chat_seen";
    private static final String KEY_CONTACTS_LIST_VIEW_MODE = "contacts_list_view_mode";
    private static final String KEY_CONTACTS_LIST_LASTPAGE_SEEN = "contacts_list_lastpage_seen";
    private static final String KEY_TEMPORARY_FILES_PATH = "temporary_files_path";
    private static final String KEY_RECEIVED_FILES_PATH = "received_files_path";
    private static final String KEY_AVATAR_FILES_PATH = "avatar_files_path";

    /**
     * Default disk cache size for images, in bytes
     */
    private static final int DEFAULT_IMAGE_CACHE_SIZE = 10 * 1024 * 1024;

    /**
     * Default maximum MMS size, in bytes
     */
    private static final int DEFAULT_MAX_MMS_SIZE = 300 * 1024;

    private Preferences() {
    }

    private static Context getContext() {
        return COMLib.getContext();
    }

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // ##########################################################################
    // Values by key

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(Context context, String key, String value) {
        if (value == null) {
            get(context).edit().remove(key).commit();
        } else {
            get(context).edit().putString(key, value).commit();
        }
    }

    private static <E extends Enum<E>> E getEnum(Context context, String key, E defValue) {
        String name = getString(context, key, null);
        if (name != null) {
            try {
                return Enum.valueOf(defValue.getDeclaringClass(), name);
            } catch (IllegalArgumentException e) {
                // A value of an older version: keep the default
            }
        }
        return defValue;
    }

    private static void putEnum(Context context, String key, Enum<?> value) {
        putString(context, key, value != null ? value.name() : null);
    }

    /**
     * @return true once anything was ever stored (false on a fresh install)
     */
    public static boolean sharePreferenceFileExists(Context context) {
        File file = new File(context.getApplicationInfo().dataDir, "shared_prefs/"
                + context.getPackageName() + "_preferences.xml");
        return file.exists() || !get(context).getAll().isEmpty();
    }

    // ##########################################################################
    // State kept per context

    public static boolean hasSplashScreenBeenShown(Context context) {
        return getBoolean(context, KEY_SPLASH_SCREEN_SHOWN, false);
    }

    public static void setSplashScreenShown(Context context) {
        putBoolean(context, KEY_SPLASH_SCREEN_SHOWN, true);
    }

    /**
     * Shares its key with OobeWizardActivity, which marks the wizard seen itself.
     */
    public static boolean hasWizardBeenShown(Context context) {
        return getBoolean(context, KEY_WIZARD_SHOWN, false);
    }

    public static void setWizardShown(Context context) {
        putBoolean(context, KEY_WIZARD_SHOWN, true);
    }

    /**
     * Read by FileTransferUtils under the same key.
     */
    public static void disableFirstTimeFileTransferDialog(Context context) {
        putBoolean(context, KEY_FT_FIRST_TIME, false);
    }

    public static String getLastServer(Context context) {
        return getString(context, KEY_LAST_SERVER, null);
    }

    public static void setLastServer(Context context, String server) {
        putString(context, KEY_LAST_SERVER, server);
    }

    public static boolean getShowTechnologyChangedDialog(Context context) {
        return getBoolean(context, KEY_SHOW_TECHNOLOGY_CHANGED_DIALOG, true);
    }

    public static void setShowTechnologyChangedDialog(Context context, boolean show) {
        putBoolean(context, KEY_SHOW_TECHNOLOGY_CHANGED_DIALOG, show);
    }

    /**
     * @return the user name of the peer whose chat was open last, or null
     */
    public static String getLastChatSeen(Context context) {
        return getString(context, KEY_LAST_CHAT_SEEN, null);
    }

    public static void setLastChatSeen(Context context, URI peer) {
        putString(context, KEY_LAST_CHAT_SEEN, peer != null ? peer.getUsername() : null);
    }

    public static void removeLastChatSeen(Context context) {
        putString(context, KEY_LAST_CHAT_SEEN, null);
    }

    /**
     * @return the ordinal of the contacts list view mode, 0 until one is chosen
     */
    public static Integer getSelectedContactsListViewMode(Context context) {
        return getInt(context, KEY_CONTACTS_LIST_VIEW_MODE, 0);
    }

    public static void setSelectedContactsListViewMode(int mode) {
        putInt(getContext(), KEY_CONTACTS_LIST_VIEW_MODE, mode);
    }

    /**
     * Written by ContactsListPagerFragment under the same key.
     */
    public static int getLastContactsPageSeen() {
        return getInt(getContext(), KEY_CONTACTS_LIST_LASTPAGE_SEEN, 0);
    }

    // ##########################################################################
    // Settings

    public static boolean isMasterSwitchEnabled() {
        return getBoolean(getContext(), KEY_SETTING_RCSE_SERVICE, true);
    }

    public static void setMasterSwitchEnabled(boolean value) {
        putBoolean(getContext(), KEY_SETTING_RCSE_SERVICE, value);
    }

    public static boolean allowSendDTMFS() {
        return getBoolean(getContext(), KEY_ALLOW_SEND_DTMFS, false);
    }

    public static void setAllowSendDTMFS(boolean value) {
        putBoolean(getContext(), KEY_ALLOW_SEND_DTMFS, value);
    }

    public static boolean hasNotificationInBackground() {
        return getBoolean(getContext(), KEY_SETTING_NOTIFICATION_BACKGROUND, true);
    }

    public static void setNotificationInBackground(boolean value) {
        putBoolean(getContext(), KEY_SETTING_NOTIFICATION_BACKGROUND, value);
    }

    public static boolean hasNotificationInForeground() {
        return getBoolean(getContext(), KEY_SETTING_NOTIFICATION_FOREGROUND, true);
    }

    public static void setNotificationInForeground(boolean value) {
        putBoolean(getContext(), KEY_SETTING_NOTIFICATION_FOREGROUND, value);
    }

    public static boolean hasNotificationChat() {
        return getBoolean(getContext(), KEY_SETTING_NOTIFICATION_CHAT, true);
    }

    public static void setNotificationChat(boolean value) {
        putBoolean(getContext(), KEY_SETTING_NOTIFICATION_CHAT, value);
    }

    public static boolean hasNotificationGroupChat() {
        return getBoolean(getContext(), KEY_SETTING_NOTIFICATION_GROUP_CHAT, true);
    }

    public static void setNotificationGroupChat(boolean value) {
        putBoolean(getContext(), KEY_SETTING_NOTIFICATION_GROUP_CHAT, value);
    }

    public static boolean getNotificationPlaySound() {
        return getBoolean(getContext(), KEY_SETTING_NOTIFICATION_PLAY_SOUND, true);
    }

    public static void setNotificationPlaySound(boolean value) {
        putBoolean(getContext(), KEY_SETTING_NOTIFICATION_PLAY_SOUND, value);
    }

    public static boolean getNotificationVibrate() {
        return getBoolean(getContext(), KEY_SETTING_NOTIFICATION_VIBRATE, true);
    }

    public static void setNotificationVibrate(boolean value) {
        putBoolean(getContext(), KEY_SETTING_NOTIFICATION_VIBRATE, value);
    }

    public static boolean isPrimaryDevice() {
        return getBoolean(getContext(), KEY_PRIMARY_DEVICE, true);
    }

    public static void setPrimaryDevice(boolean value) {
        putBoolean(getContext(), KEY_PRIMARY_DEVICE, value);
    }

    public static boolean isRawContactsIntegrationEnabled() {
        return getBoolean(getContext(), KEY_SETTING_RAW_CONTACTS_ENABLED, false);
    }

    public static void setRawContactsIntegrationEnabled(boolean value) {
        putBoolean(getContext(), KEY_SETTING_RAW_CONTACTS_ENABLED, value);
    }

    public static boolean isUseJoynEditScreenEnabled() {
        return getBoolean(getContext(), KEY_SETTING_USE_JOYN_EDIT_SCREEN, true);
    }

    public static void setUseCustomEditScreen(boolean value) {
        putBoolean(getContext(), KEY_SETTING_USE_JOYN_EDIT_SCREEN, value);
    }

    public static boolean isChatMultilineInputEnabled() {
        return getBoolean(getContext(), KEY_SETTING_MULTILINE_INPUT, false);
    }

    public static void setChatMultilineInputEnabled(boolean value) {
        putBoolean(getContext(), KEY_SETTING_MULTILINE_INPUT, value);
    }

    public static boolean isResizeDialogEnabled() {
        return getBoolean(getContext(), KEY_RESIZE_DIALOG_ENABLED, true);
    }

    public static void setResizeDialogEnabled(boolean value) {
        putBoolean(getContext(), KEY_RESIZE_DIALOG_ENABLED, value);
    }

    public static boolean isRecordHdVideoEnabled() {
        return getBoolean(getContext(), KEY_SETTING_RECORD_HD_VIDEO, false);
    }

    public static void setRecordHdVideoEnabled(boolean value) {
        putBoolean(getContext(), KEY_SETTING_RECORD_HD_VIDEO, value);
    }

    public static boolean isGoogleCloudNotificationsEnabled() {
        return getBoolean(getContext(), KEY_GOOGLE_CLOUD_MESSAGING_NOTIFICATIONS, false);
    }

    public static void setGoogleCloudNotificationsEnabled(boolean value) {
        putBoolean(getContext(), KEY_GOOGLE_CLOUD_MESSAGING_NOTIFICATIONS, value);
    }

    public static boolean isSmsInterceptActive() {
        return getBoolean(getContext(), KEY_SMS_INTERCEPT_ACTIVE, false);
    }

    public static void setSmsInterceptActive(boolean value) {
        putBoolean(getContext(), KEY_SMS_INTERCEPT_ACTIVE, value);
    }

    public static boolean showKitKatSmsDialog() {
        return getBoolean(getContext(), KEY_SHOW_KITKAT_SMS_DIALOG, true);
    }

    public static void setShowKitKatSmsDialog(boolean value) {
        putBoolean(getContext(), KEY_SHOW_KITKAT_SMS_DIALOG, value);
    }

    public static boolean isMyProfileCreated() {
        return getBoolean(getContext(), KEY_MY_PROFILE_CREATED, false);
    }

    public static void setMyProfileCreated(boolean value) {
        putBoolean(getContext(), KEY_MY_PROFILE_CREATED, value);
    }

    public static boolean isFirstSlideCompleted() {
        return getBoolean(getContext(), KEY_FIRST_SLIDE_COMPLETED, false);
    }

    public static void setFirstSlideCompleted(boolean value) {
        putBoolean(getContext(), KEY_FIRST_SLIDE_COMPLETED, value);
    }

    public static boolean allowLoadDefaultResposnses() {
        return getBoolean(getContext(), KEY_ALLOW_LOAD_DEFAULT_RESPONSES, true);
    }

    public static void setAllowLoadDefaultResposnses(boolean value) {
        putBoolean(getContext(), KEY_ALLOW_LOAD_DEFAULT_RESPONSES, value);
    }

    public static boolean getFtAutoAcceptCfg() {
        return getBoolean(getContext(), KEY_SETTING_FILE_TRANSFER, false);
    }

    public static void setFtAutoAcceptCfg(boolean value) {
        putBoolean(getContext(), KEY_SETTING_FILE_TRANSFER, value);
    }

    public static boolean getRoamingAutoAcceptCfg() {
        return getBoolean(getContext(), KEY_SETTING_ROAMING_FILE_TRANSFER, false);
    }

    public static void setRoamingAutoAcceptCfg(boolean value) {
        putBoolean(getContext(), KEY_SETTING_ROAMING_FILE_TRANSFER, value);
    }

    public static boolean isSendImDisplayNotificationEnabled() {
        return getBoolean(getContext(), KEY_SETTING_NOTIFICATION_DISPLAYED_CHAT, true);
    }

    public static void setSendImDisplayNotificationEnabled(boolean value) {
        putBoolean(getContext(), KEY_SETTING_NOTIFICATION_DISPLAYED_CHAT, value);
    }

    public static boolean getMmsAutoAcceptCfg() {
        return getBoolean(getContext(), KEY_SETTING_MMS_AUTO_RETRIEVE, true);
    }

    /**
     * @return true when the value was stored
     */
    public static boolean setMmsAutoAcceptCfg(boolean value) {
        return get(getContext()).edit().putBoolean(KEY_SETTING_MMS_AUTO_RETRIEVE, value).commit();
    }

    public static boolean getMmsRoamingAutoAcceptCfg() {
        return getBoolean(getContext(), KEY_SETTING_ROAMING_MMS_AUTO_RETRIEVE, false);
    }

    public static void setMmsRoamingAutoAcceptCfg(boolean value) {
        putBoolean(getContext(), KEY_SETTING_ROAMING_MMS_AUTO_RETRIEVE, value);
    }

    public static boolean isSmsSynchronizationActive() {
        return getBoolean(getContext(), KEY_SETTING_SYNCHRONIZE_SMS, true);
    }

    public static void setSmsSynchronizationActive(boolean value) {
        putBoolean(getContext(), KEY_SETTING_SYNCHRONIZE_SMS, value);
    }

    public static boolean isMmsUserSettingsActive() {
        return getBoolean(getContext(), KEY_MMS_APN_MANUAL_CONFIG, false);
    }

    public static void setMmsUserSettingsActive(boolean value) {
        putBoolean(getContext(), KEY_MMS_APN_MANUAL_CONFIG, value);
    }

    public static boolean isSmsDeliveryReportActive() {
        return getBoolean(getContext(), KEY_SETTING_SMS_DELIVERY_REPORT_REQ, false);
    }

    public static void setSmsDeliveryReportActive(boolean value) {
        putBoolean(getContext(), KEY_SETTING_SMS_DELIVERY_REPORT_REQ, value);
    }

    public static boolean isMmsRequestDeliveryReportActive() {
        return getBoolean(getContext(), KEY_SETTING_MMS_DELIVERY_REPORT_REQ, false);
    }

    public static void setMmsRequestDeliveryReportActive(boolean value) {
        putBoolean(getContext(), KEY_SETTING_MMS_DELIVERY_REPORT_REQ, value);
    }

    public static boolean isMmsRequestReadReportActive() {
        return getBoolean(getContext(), KEY_SETTING_MMS_READ_REPORT_REQ, false);
    }

    public static void setMmsRequestReadReportActive(boolean value) {
        putBoolean(getContext(), KEY_SETTING_MMS_READ_REPORT_REQ, value);
    }

    public static boolean isMmsSendReadReportActive() {
        return getBoolean(getContext(), KEY_SETTING_MMS_READ_REPORT_RES, false);
    }

    public static void setMmsSendReadReportActive(boolean value) {
        putBoolean(getContext(), KEY_SETTING_MMS_READ_REPORT_RES, value);
    }

    public static boolean isTIDIDEnabled() {
        return getBoolean(getContext(), KEY_SETTING_CALLER_ID_TID, true);
    }

    public static void setTIDIDEnabled(boolean value) {
        putBoolean(getContext(), KEY_SETTING_CALLER_ID_TID, value);
    }

    public static String getApplicationLanguage() {
        return getString(getContext(), KEY_SETTING_APPLICATION_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static void setApplicationLanguage(String value) {
        putString(getContext(), KEY_SETTING_APPLICATION_LANGUAGE, value);
    }

    public static String getCurrentTheme() {
        return getString(getContext(), KEY_SETTING_THEMES, null);
    }

    public static void setCurrentTheme(String value) {
        putString(getContext(), KEY_SETTING_THEMES, value);
    }

    public static String getStoredOneNetUsers() {
        return getString(getContext(), KEY_STORED_ONENET_USERS, null);
    }

    public static void putStoredOneNetUsers(String value) {
        putString(getContext(), KEY_STORED_ONENET_USERS, value);
    }

    public static String getSelectedAclis() {
        return getString(getContext(), KEY_SELECTED_ACLIS, null);
    }

    public static void setSelectedAclis(String value) {
        putString(getContext(), KEY_SELECTED_ACLIS, value);
    }

    public static String getLastPCClientLoginUsername() {
        return getString(getContext(), KEY_LAST_PCCLIENT_LOGIN_USERNAME, null);
    }

    public static void setLastPCClientLoginUsername(String value) {
        putString(getContext(), KEY_LAST_PCCLIENT_LOGIN_USERNAME, value);
    }

    public static String getLastPCClientAclisLoginUsername() {
        return getString(getContext(), KEY_LAST_PCCLIENT_ACLIS_LOGIN_USERNAME, null);
    }

    public static void setLastPCClientAclisLoginUsername(String value) {
        putString(getContext(), KEY_LAST_PCCLIENT_ACLIS_LOGIN_USERNAME, value);
    }

    public static String getLastPCClientLoginPwd() {
        return getString(getContext(), KEY_LAST_PCCLIENT_LOGIN_PWD, null);
    }

    public static void setLastPCClientLoginPwd(String value) {
        putString(getContext(), KEY_LAST_PCCLIENT_LOGIN_PWD, value);
    }

    public static String getLastConnectivityTest() {
        return getString(getContext(), KEY_LAST_CONNECTIVITY_TEST, null);
    }

    public static void setConnectivityTest(String value) {
        putString(getContext(), KEY_LAST_CONNECTIVITY_TEST, value);
    }

    public static String getSelectedFac() {
        return getString(getContext(), KEY_SELECTED_FAC, null);
    }

    public static void putSelectedFac(String value) {
        putString(getContext(), KEY_SELECTED_FAC, value);
    }

    public static String getMmscUrl() {
        return getString(getContext(), KEY_MMS_APN_MMSC_ADDRESS, null);
    }

    public static void setMmscUrl(String value) {
        putString(getContext(), KEY_MMS_APN_MMSC_ADDRESS, value);
    }

    public static String getMmsProxyHost() {
        return getString(getContext(), KEY_MMS_APN_MMS_PROXY, null);
    }

    public static void setMmsProxyHost(String value) {
        putString(getContext(), KEY_MMS_APN_MMS_PROXY, value);
    }

    public static String getReceiverFilesFolder() {
        return getString(getContext(), KEY_RECEIVED_FILES_FOLDER, null);
    }

    public static void setReceivedFilesFolder(String value) {
        putString(getContext(), KEY_RECEIVED_FILES_FOLDER, value);
    }

    public static String getSentFilesFolder() {
        return getString(getContext(), KEY_SENT_FILES_FOLDER, null);
    }

    public static void setSentFilesFolder(String value) {
        putString(getContext(), KEY_SENT_FILES_FOLDER, value);
    }

    public static int getRoamingAccessType() {
        return getInt(getContext(), KEY_SETTING_RCSE_SERVICE_WHILE_ROAMING, IAppSettings.RoamingAccess.ROAMING_ACCESS_ALWAYS_ASK);
    }

    public static void setRoamingAccessType(int value) {
        putInt(getContext(), KEY_SETTING_RCSE_SERVICE_WHILE_ROAMING, value);
    }

    public static int getMmsProxyPort() {
        return getInt(getContext(), KEY_MMS_APN_MMS_PORT, 0);
    }

    public static void setMmsProxyPort(int value) {
        putInt(getContext(), KEY_MMS_APN_MMS_PORT, value);
    }

    public static int getImageCacheSize() {
        return getInt(getContext(), KEY_SETTING_IMAGE_CACHE_SIZE, DEFAULT_IMAGE_CACHE_SIZE);
    }

    public static void setImageCacheSize(int value) {
        putInt(getContext(), KEY_SETTING_IMAGE_CACHE_SIZE, value);
    }

    public static int getSelectedQueueTab() {
        return getInt(getContext(), KEY_SELECTED_QUEUE_TAB, 0);
    }

    public static void setSelectedQueueTab(int value) {
        putInt(getContext(), KEY_SELECTED_QUEUE_TAB, value);
    }

    public static int getStoredPositionOnSharedPreference() {
        return getInt(getContext(), KEY_CALLS_CS_DIALOG_POSITION, 0);
    }

    public static void storePositionOnSharedPreference(int value) {
        putInt(getContext(), KEY_CALLS_CS_DIALOG_POSITION, value);
    }

    public static ContactValues.ContactsDataSource getContactsDataSource() {
        return getEnum(getContext(), KEY_SETTING_CONTACTS_SOURCE, ContactValues.ContactsDataSource.ANDROID);
    }

    public static void setContactsDataSource(ContactValues.ContactsDataSource value) {
        putEnum(getContext(), KEY_SETTING_CONTACTS_SOURCE, value);
    }

    public static ContactValues.ContactsViewMode getContactsViewMode() {
        return getEnum(getContext(), KEY_SETTING_VIEW_CONTACTS_AS, ContactValues.ContactsViewMode.FIRST_NAME_FIRST);
    }

    public static void setContactsViewMode(ContactValues.ContactsViewMode value) {
        putEnum(getContext(), KEY_SETTING_VIEW_CONTACTS_AS, value);
    }

    public static ContactValues.ContactsSortMode getContactsSortMode() {
        return getEnum(getContext(), KEY_SETTING_SORT_CONTACTS, ContactValues.ContactsSortMode.FIRST_NAME);
    }

    public static void setContactsSortMode(ContactValues.ContactsSortMode value) {
        putEnum(getContext(), KEY_SETTING_SORT_CONTACTS, value);
    }

    public static ContactValues.TabletViewMode getContactsListTabletMode() {
        return getEnum(getContext(), KEY_SETTING_CONTACTS_LIST_MODE, ContactValues.TabletViewMode.GRID);
    }

    public static void setContactsListTabletMode(ContactValues.TabletViewMode value) {
        putEnum(getContext(), KEY_SETTING_CONTACTS_LIST_MODE, value);
    }

    public static ChatValues.SmsInputMode getSmsInputmode() {
        return getEnum(getContext(), KEY_SETTING_SMS_INPUTMODE, ChatValues.SmsInputMode.AUTOMATIC);
    }

    public static void setSmsInputmode(ChatValues.SmsInputMode value) {
        putEnum(getContext(), KEY_SETTING_SMS_INPUTMODE, value);
    }

    public static ChatValues.SendAsXMS getSendAsXms() {
        return getEnum(getContext(), KEY_SETTING_SEND_AS_XMS, ChatValues.SendAsXMS.ALWAYS_ASK);
    }

    public static void setSendAsXms(ChatValues.SendAsXMS value) {
        putEnum(getContext(), KEY_SETTING_SEND_AS_XMS, value);
    }

    public static ChatValues.ImageSize getImageResize() {
        return getEnum(getContext(), KEY_SETTING_RESIZE_SIZE, ChatValues.ImageSize.ALWAYS_ASK);
    }

    public static void setImageResize(ChatValues.ImageSize value) {
        putEnum(getContext(), KEY_SETTING_RESIZE_SIZE, value);
    }

    public static ContentShareUtils.ImageSharpen getImageSharpen() {
        return getEnum(getContext(), KEY_SETTING_IMAGE_SHARPEN, ContentShareUtils.ImageSharpen.VALUE_0);
    }

    public static void setImageSharpen(ContentShareUtils.ImageSharpen value) {
        putEnum(getContext(), KEY_SETTING_IMAGE_SHARPEN, value);
    }

    public static ChatValues.VideoQuality getVideoQualityCellular() {
        return getEnum(getContext(), KEY_VIDEO_QUALITY_CELLULAR, ChatValues.VideoQuality.NOTMAL);
    }

    public static void setVideoQualityCellular(ChatValues.VideoQuality value) {
        putEnum(getContext(), KEY_VIDEO_QUALITY_CELLULAR, value);
    }

    public static ChatValues.VideoQuality getVideoQualityWideband() {
        return getEnum(getContext(), KEY_VIDEO_QUALITY_WIDEBAND, ChatValues.VideoQuality.GOOD);
    }

    public static void setVideoQualityWideband(ChatValues.VideoQuality value) {
        putEnum(getContext(), KEY_VIDEO_QUALITY_WIDEBAND, value);
    }

    public static ChatValues.CallerIDRestriction getCallerIdRestriction() {
        return getEnum(getContext(), KEY_SETTING_CALLER_ID_RESTRICTION, ChatValues.CallerIDRestriction.AS_PROVIDER);
    }

    public static void setCallerIdRestriction(ChatValues.CallerIDRestriction value) {
        putEnum(getContext(), KEY_SETTING_CALLER_ID_RESTRICTION, value);
    }

    public static ChatValues.TerminateIDRestriction getTerminatingIdRestriction() {
        return getEnum(getContext(), KEY_SETTING_TERMINATING_RESTRICTION_ID, ChatValues.TerminateIDRestriction.AS_PROVIDER);
    }

    public static void setTerminatingIdRestriction(ChatValues.TerminateIDRestriction value) {
        putEnum(getContext(), KEY_SETTING_TERMINATING_RESTRICTION_ID, value);
    }

    public static float getFontRatio() {
        return get(getContext()).getFloat(KEY_FONT_RATIO, 1.0f);
    }

    public static void setFontRatio(float ratio) {
        get(getContext()).edit().putFloat(KEY_FONT_RATIO, ratio).commit();
    }

    /**
     * The ringtone file path shares its key with StatusNotificationManager, which reads it; null
     * goes back to the default sound.
     */
    public static void setCustomRingtone(String path) {
        putString(getContext(), KEY_NOTIFICATION_RINGTONE, path);
    }

    public static boolean hasCustomRingtone() {
        return getString(getContext(), KEY_NOTIFICATION_RINGTONE, null) != null;
    }

    public static int getMaxMmsSize() {
        return DEFAULT_MAX_MMS_SIZE;
    }

    public static boolean isMmsSendDeliveryReportActive() {
        return true;
    }

    public static boolean isShowAllContactsEnabled() {
        return true;
    }

    public static boolean isUseLastActiveEnabled() {
        return false;
    }

    public static String getTrialId() {
        return "";
    }

    /**
     * The CallerIDRestriction values are in the order of IAppSettings.OIROverride.
     */
    public static int getOIROverride() {
        return getCallerIdRestriction().ordinal();
    }

    /**
     * The TerminateIDRestriction values are in the order of IAppSettings.TIROverride.
     */
    public static int getTIROverride() {
        return getTerminatingIdRestriction().ordinal();
    }

    public static boolean getTIPEnabled() {
        return isTIDIDEnabled();
    }

    // File transfer auto-accept per network and type: the settings offer one switch for
    // file transfers and one for roaming, so these follow them.

    public static boolean getFtAutoAcceptAddressBookOnlyCfg() {
        return false;
    }

    public static boolean getFtAutoAcceptMobileImagesCfg() {
        return getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptMobileVideosCfg() {
        return getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptMobileAudiosCfg() {
        return getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptMobileOtherCfg() {
        return getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptWifiImagesCfg() {
        return getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptWifiVideosCfg() {
        return getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptWifiAudiosCfg() {
        return getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptWifiOtherCfg() {
        return getFtAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptRoamingImagesCfg() {
        return getFtAutoAcceptCfg() && getRoamingAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptRoamingVideosCfg() {
        return getFtAutoAcceptCfg() && getRoamingAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptRoamingAudiosCfg() {
        return getFtAutoAcceptCfg() && getRoamingAutoAcceptCfg();
    }

    public static boolean getFtAutoAcceptRoamingOtherCfg() {
        return getFtAutoAcceptCfg() && getRoamingAutoAcceptCfg();
    }

    // ##########################################################################
    // Folders made by StorageManager (null when they could not be made)

    public static void setTemporaryFilesPath(String path) {
        putString(getContext(), KEY_TEMPORARY_FILES_PATH, path);
    }

    public static void setReceivedFilesPath(String path) {
        putString(getContext(), KEY_RECEIVED_FILES_PATH, path);
    }

    public static void setAvatarFilesPath(String path) {
        putString(getContext(), KEY_AVATAR_FILES_PATH, path);
    }

    /**
     * @param useDefault true gives the application's files folder when no folder is stored
     */
    public static String getTemporaryFilesPath(boolean useDefault) {
        return getPath(KEY_TEMPORARY_FILES_PATH, useDefault);
    }

    public static String getReceivedFilesPath(boolean useDefault) {
        return getPath(KEY_RECEIVED_FILES_PATH, useDefault);
    }

    public static String getAvatarFilesPath(boolean useDefault) {
        return getPath(KEY_AVATAR_FILES_PATH, useDefault);
    }

    private static String getPath(String key, boolean useDefault) {
        String path = getString(getContext(), key, null);
        if (path == null && useDefault) {
            path = getContext().getFilesDir().getAbsolutePath() + "/";
        }
        return path;
    }
}
