package com.calmetra.wmc.settings;

/**
 * Class that defines the unique identifier of each setting
 */
public class SettingValues
{
    // Main Screen Section
    public static final String MAIN_ABOUT = "about";
    /**
     * Each value identifies a single setting, so values must stay unique within this class.
     * Renaming a constant leaves the identifier unchanged; editing its string makes it a different
     * setting.
     */
    public static final String MAIN_FAQS = "setting_faqs";
    public static final String MAIN_HELP = "setting_help";
    /**
     * Not every value starts with "setting_" (for example "about" and "my_profile"), so no code
     * should rely on that prefix.
     */
    public static final String MAIN_LOGIN = "setting_login";
    public static final String MAIN_MY_PROFILE = "my_profile";
    public static final String MAIN_SHARE_ON_FACEBOOK = "share_on_facebook";
    public static final String MAIN_SURVEY = "feedback_survey";

    // 3 - Main Section Header
    public static final String GENERAL_HEADER = "general_header";

    // 4 - Toggle - Alias
    public static final String GENERAL_ALIAS = "setting_alias";

    // 4 - Toggle - RCS-e Service
    public static final String GENERAL_RCSE_SERVICE = "setting_rcse_service";

    // 4 - Toggle - Google cloud messaging
    public static final String GENERAL_GOOGLE_CLOUD_MESSAGING = "setting_googlecloudmessaging";

    // 4 - Intent
    public static final String GENERAL_RECEIVED_SENT_FILES_FOLDER = "setting_received_sent_files_folder";

    // ************************************************************************************************

    // 3 - Notifications section header
    public static final String NOTIFICATIONS_HEADER = "notifications_header";

    // 4 - Toggle - Activate notifications
    public static final String NOTIFICATIONS_FOREGROUND = "setting_notification_foreground";

    /**
     * This is the background counterpart of NOTIFICATIONS_FOREGROUND and sits under the same
     * notifications section.
     */
    public static final String NOTIFICATIONS_BACKGROUND = "setting_notification_background";

    // 4 - Toggle - Alert Sounds
    public static final String NOTIFICATIONS_PLAY_SOUND = "setting_notification_play_sound";

    // 4 - Toggle - Notification Vibrate
    public static final String NOTIFICATIONS_VIBRATE = "setting_notification_vibrate";

    // 4 - Ringtone
    public static final String NOTIFICATIONS_RINGTONE = "setting_notification_ringtone";

    // ************************************************************************************************

    // 2 - Group Id - File Transfers Auto Accept Group
    public static final String SHARE_FT_AUTO_ACCEPT = "setting_file_transfer";

    // 2 - Group Id - Roaming File Transfers Auto Accept Group
    public static final String SHARE_FT_AUTO_ACCEPT_ROAMING = "setting_roaming_file_transfer";

    // 2 - Group Id - Sharing Section Header
    public static final String SHARE_HEADER = "share_header";

    // 3 - Section - Record HD Video
    public static final String SHARE_RECORD_HD_VIDEO = "setting_record_hd_video";

    // 3 - Section - Resize Image Before Send
    public static final String SHARE_IMAGE_RESIZE = "setting_resize_size";

    // ************************************************************************************************

    // 2 - Appearance - Section Header
    public static final String APPEARANCE_HEADER = "appearance_header";

    // 3 - Appearance - Language
    public static final String APPEARANCE_LANGUAGE = "setting_application_language";

    // 3 - Appearance - Theme
    public static final String APPEARANCE_THEME = "setting_themes";

    // 3 - Appearance - Default Background
    public static final String APPEARANCE_DEFAULT_BACKGROUND = "setting_default_background";

    // 3 - Appearance - Notifications Header
    public static final String APPEARANCE_NOTIFICATIONS_HEADER = "appearance_notifications_header";

    // 3 - Appearance - FontSize
    public static final String APPEARANCE_FONT_SIZE = "setting_font_size";

    // 3 - Appearance - Image Sharpen
    public static final String CALLS_IMAGE_SHARPEN = "setting_image_sharpen";

    // 3 - Appearance - Image cache size
    public static final String SHARE_IMAGE_CACHE_SIZE = "setting_image_cache_size";

    // 3 - Appearance - Image cache clear button
    public static final String SHARE_IMAGE_CACHE_CLEAR = "setting_image_cache_clear";

    // ************************************************************************************************

    // 2 - Calls - Section Header
    public static final String CALLS_HEADER = "calls_header";

    // 3 - Calls - Default Reply Message
    public static final String CALLS_REPLY_MESSAGE = "setting_message_call_reply";

    // 3 - Calls - Caller Id Restriction
    public static final String CALLS_CALLER_ID_RESTRICTION = "setting_caller_id_restriction";

    // 3 - Calls - TID Caller IDs Options
    public static final String CALLS_SETTING_CALLER_ID_TID = "setting_caller_id_tid";

    // 3 - Calls - Video Quality Low Bandwidth
    public static final String CALLS_VIDEO_QUALITY_CELLULAR = "video_quality_cellular";

    // 3 - Calls - Video Quality High Bandwidth
    public static final String CALLS_VIDEO_QUALITY_WIDEBAND = "video_quality_wideband";

    // 3 - Calls - Terminating Identity Restriction
    public static final String CALLS_TERMINATING_ID_RESTRICTION = "setting_terminating_restriction_id";

    // ************************************************************************************************

    // 2 - Comunication - Section Header
    public static final String CHAT_HEADER = "chat_header";

    // 3 - Comunication - Sync Sms
    public static final String CHAT_SYNC_SMS = "setting_synchronize_sms";

    // 3 - Comunication - Sms Delivery Report
    public static final String CHAT_SMS_DELIVERY_REPORT_REQ = "setting_sms_delivery_report_req";

    // 3 - Comunication - Auto Retrieve
    public static final String CHAT_MMS_AUTO_RETRIEVE = "setting_mms_auto_retrieve";

    // 3 - Comunication - Auto Retrieve Roaming
    public static final String CHAT_MMS_AUTO_RETRIEVE_ROAMING = "setting_roaming_mms_auto_retrieve";

    // 3 - Joyn Settings Header
    public static final String JOYN_SETTINGS_HEADER = "joyn_settings";

    // 3 - Comunication - Displayed Notifications
    public static final String CHAT_DISPLAYED_NOTIFICATIONS = "setting_notification_displayed_chat";

    // 3 - Communication - MMS - Read Report Reqeust
    public static final String CHAT_MMS_READ_REPORT_REQ = "setting_mms_read_report_req";

    // 3 - Communication - MMS - Read Report Response
    public static final String CHAT_MMS_READ_REPORT_RESPONSE = "setting_mms_read_report_res";

    // 3 - Communication - MMS - Delivery Report
    public static final String CHAT_MMS_DELIVERY_REPORT_REQ = "setting_mms_delivery_report_req";

    // 3 - Communication - MMS - MMS APN Manual Config
    public static final String CHAT_MMS_APN_MANUAL_CONFIG = "mms_apn_manual_config";

    // 3 - Communication - MMS - MMS APN MMSC Address
    public static final String CHAT_MMS_APN_MMSC_ADDRESS = "mms_apn_mmsc_address";

    // 3 - Communication - MMS - MMS APN Proxy
    public static final String CHAT_MMS_APN_PROXY = "mms_apn_mms_proxy";

    // 3 - Communication - MMS - MMS APN Port
    public static final String CHAT_MMS_APN_PORT = "mms_apn_mms_port";

    // 3 - Communication - Share Email Logs
    public static final String CHAT_EMAIL_LOGS = "setting_email_logs";

    // 3 - Communication - Send As xMS
    public static final String CHAT_SEND_AS_XMS = "setting_send_as_xms";

    // ************************************************************************************************

    // 2 - Contacts - Section Header
    public static final String CONTACTS_HEADER = "contacts_header";

    // 3 - Contacts - Import Contacts
    public static final String CONTACTS_IMPORT_CONTACTS = "setting_import_contacts";

    // 3 - Joyn - Use Edit Screen
    public static final String CONTACTS_USE_JOYN_EDIT_SCREEN = "setting_use_joyn_edit_screen";

    // 3 - Joyn - Raw Contacts Enabled
    public static final String CONTACTS_RAW_CONTACTS_ENABLED = "setting_raw_contacts_enabled";

    // 3 - Joyn - Data source
    public static final String CONTACTS_DATA_SOURCE = "setting_contacts_source";

    // 3 - Contacts - Sort Contacts
    public static final String CONTACTS_SORT = "setting_sort_contacts";

    // 3 - Contacts - View Mode
    public static final String CONTACTS_VIEW_MODE = "setting_view_contacts_as";

    // 3 - Contacts - Tablet Mode
    public static final String CONTACTS_TABLET_LIST_MODE = "setting_contacts_list_mode";

    // ************************************************************************************************
    // 2 - Chat - MultiLine Input
    public static final String CHAT_MULTILINE_INPUT = "setting_multiline_input";

    // 2 - Chat - SMS Input Mode
    public static final String CHAT_SMS_INPUTMODE = "setting_sms_inputmode";

    // ************************************************************************************************

    // 2 - Rate - Section Header
    public static final String REPORT_RATE_HEADER = "report_rate_header";

    // 2 - Rate
    public static final String REPORT_RATE = "report_rate";

    // ************************************************************************************************

    // 2 - Report screen
    public static final String REPORT_HEADER = "report_header";

    // 3 - Feedback Header
    public static final String REPORT_FEEDBACK_HEADER = "report_feedback_header";

    // 3 - Report Issue
    public static final String REPORT_FEEDBACK_REPORT_ISSUE = "report_feedback_report_issue";

    // 3 - Send Feedback
    public static final String REPORT_FEEDBACK_SEND_FEEDBACK = "report_feedback_send_feedback";

    // ************************************************************************************************

    // 2 - Blacklist
    public static final String BLACKLIST_HEADER = "blacklist_header";

    // 3 - Spam Folder
    public static final String BLACKLIST_SPAM_FOLDER = "setting_spam_folder";

    // 3 - Block from Contacts List
    public static final String BLACKLIST_BLOCKED_CONTACTS = "setting_blocklist";

    // ************************************************************************************************

    // 2 - Integrated Messaging
    public static final String INTEGRATED_MESSAGING_HEADER = "integrated_messaging_header";

    // ************************************************************************************************

    // 2 - Roaming
    public static final String ROAMING_HEADER = "roaming_header";

    // 3 - Roaming
    public static final String ROAMING_RCSE_SERVICE = "setting_rcse_service_while_roaming";

    // ************************************************************************************************

    // 2 - Messaging - Advanced Configuration
    public static final String MESSAGING_ADVANCED_HEADER = "messaging_advanced_header";

    // ************************************************************************************************

    // 2 - Toolbar Settings Option
    public static final String SPINNER_TOOLBAR_OPTION = "setting_toolbar_option_spinner";

    // ************************************************************************************************

    // 3 - Toolbar Settings Operator Spinner
    public static final String SPINNER_OPERATOR = "setting_button_operator";

    // ************************************************************************************************

    // 3 - Add FAC
    public static final String SPINNER_ADD_FAC = "setting_spinner_add_fac";

    // ************************************************************************************************

    // 3 - Font size
    public static final String SPINNER_FONT_SIZE = "setting_font_size_id";

    // ************************************************************************************************

    // 3 - Master button
    public static final String SWITCH_NOTIFICATION_MAIN = "setting_switch_notification_main";

    // 4 - Full Notifications
    public static final String SWITCH_NOTIFICATION_MAIN_FOREGROUND = "setting_switch_notification_main_foreground";

    // 4 - Notifications Off-Context
    public static final String SWITCH_NOTIFICATION_MAIN_BACKGROUND = "setting_switch_notification_main_background";

    // ************************************************************************************************

    // 3 - Switch Notification Recent
    public static final String SWITCH_NOTIFICATION_RECENT = "setting_switch_notification_recent";

    // 4 - When On Contacts
    public static final String SWITCH_NOTIFICATION_RECENT_FOREGROUND = "setting_switch_notification_recent_foreground";

    // 4 - When not in Contacts
    public static final String SWITCH_NOTIFICATION_RECENT_BACKGROUND = "setting_switch_notification_recent_background";

    // 5 - one to one notifications
    public static final String LIST_NOTIFICATION_RECENT_BACKGROUND_OTO = "setting_switch_notification_recent_background_oto";

    // 5 - Group chat notifications
    public static final String LIST_NOTIFICATION_RECENT_BACKGROUND_GC = "setting_switch_notification_recent_background_gc";

    // 5 - File Transfer Incoming Notifications
    public static final String LIST_NOTIFICATION_RECENT_BACKGROUND_FTI = "setting_switch_notification_recent_background_fti";

    /**
     * This is a level-5 list entry under the recent-notifications background switch, next to FTI.
     */
    public static final String LIST_NOTIFICATION_RECENT_BACKGROUND_FTD = "setting_switch_notification_recent_background_ftd";

    // 5 - Sms Background Notifications
    public static final String LIST_NOTIFICATION_RECENT_BACKGROUND_SMS = "setting_switch_notification_recent_background_sms";

    // 5 - Mms Background Notifications
    public static final String LIST_NOTIFICATION_RECENT_BACKGROUND_MMS = "setting_switch_notification_recent_background_mms";

    // 5 - Common chats notifications (one to one and group chat)
    public static final String LIST_NOTIFICATION_RECENT_BACKGROUND_CQ = "setting_switch_notification_recent_background_cq";

    // ************************************************************************************************

    public static final String LANGUAGE_EN = "setting_toggle_background_language_en";
    /**
     * There is one toggle per language, and each value ends with the language code.
     */
    public static final String LANGUAGE_PT = "setting_toggle_background_language_pt";

    /**
     * Several values are exact prefixes of others. For example,
     * "setting_switch_notification_recent" begins every recent-notification tag, so tags must be
     * compared whole.
     */
    public static final String SWITCH_CONTACTS_ON_TOP = "setting_switch_contact_always_on_top";

    /**
     * This value is also the start of CALL_BUTTON_TESTE_CONNECTIVITY's value, so the two only
     * differ when compared in full.
     */
    public static final String CALL_BUTTON_TESTE = "setting_button_sound";
    public static final String CALL_BUTTON_TESTE_CONNECTIVITY = "setting_button_sound_connectivity_test";
}
