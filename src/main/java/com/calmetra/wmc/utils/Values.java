/*
 * Central constants for the app, with no methods. The fixed deployVersion picks a build variant,
 * and while the class loads, a static block and four nested ternaries turn it into the account
 * name and the storage folder names. The remaining members are fixed keys and codes: Intent action
 * and extra strings, content MIME types, dialog tag strings, configuration and preference keys,
 * message codes and request codes. Apart from the final constants, the class holds mutable static
 * state that any caller can change: ACCOUNT_NAME, the four folder strings and outputFileUri.
 * Static initializers run in textual order, so deployVersion must be declared above everything
 * that reads it.
 */
package com.calmetra.wmc.utils;

import android.net.Uri;

/**
 * A plain holder of static members. Its static final String and int fields that are set from
 * literals are compile-time constants, so javac copies their values into every class that reads
 * them. After changing such a value, those classes must be recompiled or they keep the old one.
 * ACCOUNT_NAME, the folder strings and outputFileUri are not constants and are read at run time.
 */
public class Values {
    /**
     * Build variants the class can be configured for. The switch in the static block and the
     * folder ternaries branch on these constants. A new constant with no case of its own falls
     * into the default branch of the switch and into the final else of each ternary, so it takes
     * the same values as ONENET unless those places are extended.
     */
    public enum DEPLOY_VERSION {
        LOTT, JOYN, OI, COMVERSE, ONENET
    }

    /**
     * The single switch that selects the variant. It is final, so the static block and the
     * ternaries below each evaluate it exactly once, when the class loads. Changing it to another
     * constant changes ACCOUNT_NAME and all four folder strings together.
     */
    public static final DEPLOY_VERSION deployVersion = DEPLOY_VERSION.ONENET;

    /**
     * Starts out null and is then overwritten by the static block that follows. Static
     * initializers run top to bottom, so the block must stay below this declaration. If the block
     * were moved above it, this explicit "= null" would run afterwards and clear the value again.
     * The field is not final, so other code may still reassign it later.
     */
    public static String ACCOUNT_NAME = null;
    static {
        // Maps deployVersion to a display name once, during class initialization. With
        // deployVersion set to ONENET, only the ONENET/default branch runs. Each case ends in
        // break, so no case falls through into the next assignment.
        switch (deployVersion) {
            case JOYN:
                ACCOUNT_NAME = "joyn";
                break;
            case LOTT:
                ACCOUNT_NAME = "lott";
                break;
            case OI:
                ACCOUNT_NAME = "FaleFácil";
                break;
            case COMVERSE:
                ACCOUNT_NAME = "RCS+";
                break;
            case ONENET:
            // default shares the ONENET branch, so any enum value without its own case still
            // leaves ACCOUNT_NAME non-null after initialization.
            default:
                ACCOUNT_NAME = "OneNet";
                break;
        }
    }
    public static final String ACCOUNT_PASS = null;

    public static final String GOOGLE_CONSOLE_ID = "YOUR_GCM_SENDER_ID";
    /**
     * MAIN_PACKAGE and ACCOUNT_TYPE are two separate constants that hold the same string. Editing
     * one does not change the other, so code that relies on them matching has to update both.
     */
    public static final String MAIN_PACKAGE = "pt.vodafone.ephoneonenet";
    /**
     * Names of meta-data keys. Android exposes manifest meta-data as a Bundle keyed by the exact
     * name string, so each value here must match the android:name attribute in the manifest
     * character for character.
     */
    public static final String MANIFEST_META_DATA_NAME = "gsma.joyn.client";
    public static final String MANIFEST_META_DATA_SETTINGS = "gsma.joyn.settings.activity";

    /**
     * Account type string. Android's AccountManager matches accounts by exact type, so accounts
     * created under one value are not found if this string later changes.
     */
    public static final String ACCOUNT_TYPE = "pt.vodafone.ephoneonenet";
    /**
     * Intent action strings, each beginning with the MAIN_PACKAGE string. Android matches an
     * intent filter's action by exact string equality. A receiver therefore answers only if the
     * string declared in its filter, or the string it compares against, is identical to the value
     * sent here.
     */
    public static final String ACTION_INVITE_FRIENDS = "pt.vodafone.ephoneonenet.intent.action.INVITE_FRIENDS";
    public static final String ACTION_PICK_CONTACT = "pt.vodafone.ephoneonenet.intent.action.PICK_CONTACT";
    public static final String ACTION_PICK_PHONE_NUMBER = "pt.vodafone.ephoneonenet.intent.action.PICK_PHONE_NUMBER";
    public static final String ACTION_PICK_MULTI_PHONE_NUMBER = "pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER";
    public static final String ACTION_NEW_CONTACT = "pt.vodafone.ephoneonenet.intent.action.NEW_CONTACT";
    public static final String ACTION_VCARD_SHARE = "pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE";
    public static final String ACTION_MANAGE_BLACKLIST = "pt.vodafone.ephoneonenet.intent.action.MANAGE_BLACKLIST";
    public static final String ACTION_SHOW_CONTACT_PROFILE = "pt.vodafone.ephoneonenet.intent.action.SHOW_CONTACT_PROFILE";
    public static final String ACTION_START_CHAT = "pt.vodafone.ephoneonenet.intent.action.START_CHAT";
    public static final String ACTION_OPEN_GROUP_CHAT = "pt.vodafone.ephoneonenet.intent.action.OPEN_GROUP_CHAT";
    public static final String ACTION_GROUP_CHAT_COMPOSER = "pt.vodafone.ephoneonenet.intent.action.GROUP_CHAT_COMPOSER";
    public static final String ACTION_START_GROUP_CHAT = "pt.vodafone.ephoneonenet.intent.action.START_GROUP_CHAT";
    public static final String ACTION_START_GEO_LOCATION_PUSH = "pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH";
    public static final String ACTION_START_SMS_BROADCAST = "pt.vodafone.ephoneonenet.intent.action.START_SMS_BROADCAST";
    public static final String ACTION_START_LOCATION_FROM_URI = "pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER";
    public static final String ACTION_OPEN_SPAM_FOLDER = "pt.vodafone.ephoneonenet.intent.action.OPEN_SPAM_FOLDER";
    public static final String ACTION_EDIT_PROFILE = "pt.vodafone.ephoneonenet.intent.action.EDIT_PROFILE";
    public static final String ACTION_EDIT_CONTACT = "pt.vodafone.ephoneonenet.intent.action.EDIT_CONTACT";
    public static final String ACTION_GO_RECENT_TAB = "pt.vodafone.ephoneonenet.intent.action.ACTION_GO_RECENT_TAB";
    public static final String ACTION_GO_CONTACTS_TAB = "pt.vodafone.ephoneonenet.intent.action.ACTION_GO_CONTACTS_TAB";
    public static final String ACTION_GO_APP_HOME = "pt.vodafone.ephoneonenet.intent.action.GO_APP_HOME";
    public static final String ACTION_START_FT_FROM_URI = "pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI";
    public static final String ACTION_START_FT_FILE_PICKER = "pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER";
    public static final String ACTION_OPEN_VCARD = "pt.vodafone.ephoneonenet.intent.action.OPEN_VCARD";

    /**
     * Action sent for a partial wakeup. It sits beside the wake-lock tag below but is a separate
     * string, and the two are used independently.
     */
    public static final String ACTION_PARTIAL_WAKEUP = "pt.vodafone.ephoneonenet.intent.action.ACTION_PARTIAL_WAKEUP";
    /**
     * A wake-lock tag is a free-form label that Android uses only to identify the lock in
     * diagnostics. Changing it does not change how the lock behaves.
     */
    public static final String CALL_WAKE_LOCK_INCOMING_CALL = "Incoming Call";
    /**
     * Contact-picker actions for call-transfer and conference operations. Each reuses the
     * PICK_MULTI_PHONE_NUMBER stem, so a receiver that matches only PICK_MULTI_PHONE_NUMBER does
     * not receive these longer strings.
     */
    public static final String ACTION_PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER = "pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER";
    public static final String ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE = "pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE";
    public static final String ACTION_PICK_MULTI_PHONE_NUMBER_GO_TO_PRIVATE_CONFERENCE = "pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_GO_TO_PRIVATE_CONFERENCE";
    public static final String ACTION_PICK_MULTI_PHONE_NUMBER_REMOVE_FROM_CONFERENCE = "pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_REMOVE_FROM_CONFERENCE";
    public static final String ACTION_GO_TO_MY_CALLS = "pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS";
    public static final String ACTION_START_CALL_FROM_DIALER = "pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER";

    /**
     * Content MIME types in Android's "vnd.android.cursor.item/" form, which denotes a single
     * item. Most come in pairs, one with and one without the "no" prefix: chat, file transfer, IP
     * video call, IP voice call, vCard share and geolocation push. PROFILE and CALL have no
     * negative counterpart. Because each string is compared exactly, a row stored under one value
     * is not found by a query that uses the other.
     */
    public static final String MIMETYPE_PROFILE = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.profile";
    public static final String MIMETYPE_CHAT = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.chat";
    public static final String MIMETYPE_NO_CHAT = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nochat";
    public static final String MIMETYPE_FILE_TRANSFER = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.filetransfer";
    public static final String MIMETYPE_NO_FILE_TRANSFER = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nofiletransfer";
    public static final String MIMETYPE_CALL = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.call";
    public static final String MIMETYPE_IP_VIDEO_CALL = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvideocall";
    public static final String MIMETYPE_IP_VOICE_CALL = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.ipvoicecall";
    public static final String MIMETYPE_NO_IP_VIDEO_CALL = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.noipvideocall";
    public static final String MIMETYPE_NO_IP_VOICE_CALL = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.noipvoicecall";
    public static final String MIMETYPE_SHARE_VCARD = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.vcard";
    public static final String MIMETYPE_NO_SHARE_VCARD = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.novcard";
    public static final String MIMETYPE_GEOLOCATION_PUSH = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.geopush";
    public static final String MIMETYPE_NO_GEOLOCATION_PUSH = "vnd.android.cursor.item/vnd.pt.vodafone.ephoneonenet.nogeopush";

    /**
     * Intent extra keys. In this block they use the MAIN_PACKAGE prefix up to
     * EXTRA_CALL_SCREEN_OFF/EXTRA_PROVISIONING. Android stores extras in a Bundle keyed by the
     * exact string, so the sender and the reader must use the same constant, or the reader gets
     * the default value.
     */
    public static final String EXTRA_ACTION = "pt.vodafone.ephoneonenet.intent.extra.ACTION";
    public static final String EXTRA_SETTINGS_PARENT_ID = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_SETTINGS_PARENT_ID";
    public static final String EXTRA_CONTACT = "pt.vodafone.ephoneonenet.intent.extra.CONTACT";
    public static final String EXTRA_FILE_URI = "pt.vodafone.ephoneonenet.intent.extra.FILE_URI";
    public static final String EXTRA_VCARD = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_VCARD";
    public static final String EXTRA_STICKER = "pt.vodafone.ephoneonenet.intent.extra.STICKER";
    public static final String EXTRA_CONTACT_ID = "pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID";
    public static final String EXTRA_EMAILS = "pt.vodafone.ephoneonenet.intent.extra.EMAILS";
    public static final String EXTRA_CONTACTS_LIST_FILTER = "pt.vodafone.ephoneonenet.intent.extra.CONTACTS_LIST_FILTER";
    public static final String EXTRA_PHONE_NUMBERS = "pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS";
    public static final String EXTRA_CONTACT_LOOKUP_KEY = "pt.vodafone.ephoneonenet.intent.extra.CONTACT_LOOKUP_KEY";
    public static final String EXTRA_CHAT_MESSAGE = "pt.vodafone.ephoneonenet.intent.extra.CHAT_MESSAGE";
    public static final String EXTRA_CHAT_SEND_MESSAGE = "pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE";
    public static final String EXTRA_CHAT_SEND_MESSAGE_TECH_XMS = "pt.vodafone.ephoneonenet.intent.extra.CHAT_SEND_MESSAGE_TECH_XMS";
    public static final String EXTRA_PHONE_NUMBER = "pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER";
    public static final String EXTRA_CONTACT_PICKER_TITLE = "pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_TITLE";
    public static final String EXTRA_CONTACT_PICKER_PAGES = "pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_PAGES";
    public static final String EXTRA_CONTACT_PICKER_LIMIT = "pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_LIMIT";
    public static final String EXTRA_CONTACT_PICKER_NUMBERS_TO_EXCLUDE = "pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_NUMBERS_TO_EXCLUDE";
    public static final String EXTRA_CONTACT_PICKER_FOR_SERVICE = "pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_FOR_SERVICE";
    public static final String EXTRA_CONTACT_PICKER_WITH_GROUP_CHAT_TOPIC = "pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_WITH_GROUP_CHAT_TOPIC";
    public static final String EXTRA_GROUP_CHAT_SUBJECT = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_GROUP_CHAT_SUBJECT";
    public static final String EXTRA_GROUP_CHAT_INFO_URI = "pt.vodafone.ephoneonenet.intent.extra.GROUP_CHAT_INFO_URI";
    public static final String EXTRA_SHARED_PATH = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_PATH";
    public static final String EXTRA_SHARE_ID = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARE_ID";
    public static final String EXTRA_SHARED_TYPE = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_TYPE";
    public static final String EXTRA_SHARED_DIRECTION = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_SHARED_DIRECTION";
    public static final String EXTRA_LOCATION_ID = "pt.vodafone.ephoneonenet.intent.extra.LOCATION_ID";
    public static final String EXTRA_LOCATION_NAME = "pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME";
    public static final String EXTRA_LOCATION_TYPE = "pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE";
    public static final String EXTRA_LOCATION_LATITUDE = "pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE";
    public static final String EXTRA_LOCATION_LONGITUDE = "pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE";
    public static final String EXTRA_LOCATION_PRECISION = "pt.vodafone.ephoneonenet.intent.extra.LOCATION_PRECISION";
    public static final String EXTRA_LOCATION_TITLE = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_TITLE";
    public static final String EXTRA_LOCATION_SNIPPET = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SNIPPET";
    public static final String EXTRA_LOCATION_ADDRESS = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_ADDRESS";
    public static final String EXTRA_LOCATION_STATUS = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_STATUS";
    public static final String EXTRA_LOCATION_SHARE_NAME = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_NAME";
    public static final String EXTRA_LOCATION_SHARE_TYPE = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_LOCATION_SHARE_TYPE";
    public static final String EXTRA_INVITE_MODE = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_INVITE_MODE";
    public static final String EXTRA_FILE_PATH = "pt.vodafone.ephoneonenet.intent.extra.FILE_PATH";
    public static final String EXTRA_AUDIO_FROM_RECORDER = "pt.vodafone.ephoneonenet.intent.extra.AUDIO_FROM_RECORDER";
    public static final String EXTRA_CAMERA_PICTURE = "pt.vodafone.ephoneonenet.intent.extra.CAMERA_PICTURE";
    public static final String EXTRA_CAMERA_VIDEO = "pt.vodafone.ephoneonenet.intent.extra.CAMERA_VIDEO";
    public static final String EXTRA_CAMERA_MODE = "pt.vodafone.ephoneonenet.intent.extra.CAMERA_MODE";
    public static final String EXTRA_USER_INPUT_MSISDN = "pt.vodafone.ephoneonenet.intent.extra.USER_INPUT_MSISDN";
    public static final String EXTRA_USER_INPUT_OTP = "pt.vodafone.ephoneonenet.intent.extra.USER_INPUT.OTP";
    public static final String EXTRA_CHAT_STARTED_FROM_CALL = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CHAT_STARTED_FROM_CALL";
    public static final String EXTRA_CALL_URI = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI";
    public static final String EXTRA_CALL_CURRENT_CALL_URI = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_CURRENT_CALL_URI";
    public static final String EXTRA_ONENET_CALL_URI = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_ONENET_CALL_URI";
    public static final String EXTRA_CALL_TYPE = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TYPE";
    public static final String EXTRA_CONFERENCE_CALL_URI = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CONFERENCE_CALL_URI";
    public static final String EXTRA_CALL_STATE = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_STATE";
    public static final String EXTRA_CALL_DIRECTION = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_DIRECTION";
    public static final String EXTRA_CALL_TECH = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TECH";
    public static final String EXTRA_CALL_NEW_CALL = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_NEW_CALL";
    public static final String EXTRA_CALL_SCREEN_OFF = "pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_SCREEN_OFF";
    public static final String EXTRA_PROVISIONING = "pt.vodafone.ephoneonenet.intent.extra.PROVISIONING";
    /**
     * From here to EXTRA_FILE_BROWSER_FILE_PATHS the keys use the com.calmetra.wmc prefix rather
     * than MAIN_PACKAGE. A search for extras by one prefix alone therefore misses part of the set.
     * EXTRA_IS_SPAM_FOLDER, after this block, goes back to the MAIN_PACKAGE prefix.
     */
    public static final String EXTRA_FILE_TRANSFER_LIST = "com.calmetra.wmc.intent.extra.FILE_TRANSFER_LIST";
    public static final String EXTRA_FILE_BROWSER = "com.calmetra.wmc.intent.extra.FILE_BROWSER";
    public static final String EXTRA_FILE_BROWSER_CHOICE_MODE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_CHOICE_MODE";
    public static final String EXTRA_FILE_BROWSER_VIEW_MODE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_VIEW_MODE";
    public static final String EXTRA_FILE_BROWSER_NAVIGATION_MODE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_NAVIGATION_MODE";
    public static final String EXTRA_FILE_BROWSER_EXCLUDE_READONLY = "com.calmetra.wmc.intent.extra.FILE_BROWSER_EXCLUDE_READONLY";
    public static final String EXTRA_FILE_BROWSER_SHOW_HIDDEN = "com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_HIDDEN";
    public static final String EXTRA_FILE_BROWSER_SHOW_FILES = "com.calmetra.wmc.intent.extra.FILE_BROWSER_SHOW_FILES";
    public static final String EXTRA_FILE_BROWSER_GET_FILE = "com.calmetra.wmc.intent.extra.FILE_BROWSER_GET_FILE";
    public static final String EXTRA_FILE_BROWSER_LOCATION = "com.calmetra.wmc.intent.extra.FILE_BROWSER_LOCATION";
    public static final String EXTRA_FILE_BROWSER_FILE_TYPE = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_TYPE";
    public static final String EXTRA_FILE_BROWSER_FILE_PATHS = "com.calmetra.wmc.intent.extra.EXTRA_FILE_BROWSER_FILE_PATHS";
    public static final String EXTRA_IS_SPAM_FOLDER = "pt.vodafone.ephoneonenet.intent.extra.IS_SPAM_FOLDER";

    /**
     * Short keys with no package prefix. Unlike the namespaced extras above, they could collide
     * with the same short string used by other code in a shared Bundle.
     */
    public static final String LOGIN_MODE = "login_mode";
    public static final String LOGIN_USERNAME_TYPE = "login_username_type";
    public static final String LOGIN_OTP = "login_otp";
    public final static String TAB_SAVED_INDEX = "pt.vodafone.ephoneonenet.TAB_SAVED_INDEX";

    /**
     * A compile-time false. javac drops branches guarded by "if (ERROR_DIALOG)" in classes that
     * read it, so flipping it only takes effect after those classes are recompiled.
     */
    public static final boolean ERROR_DIALOG = false;

    /**
     * Small int codes 1 and 2. MESSAGE_LOCATION_FT and MESSAGE_LOCATION_CS further down use the
     * same numbers. The two pairs are separate constants, so each is only unambiguous inside the
     * code that reads its own pair.
     */
    public static final int MESSAGE_UPDATE_ADDRESS = 1;
    public static final int MESSAGE_UPDATE_LOCATION = 2;
    /**
     * Action names for local broadcasts. A broadcast reaches only receivers registered with an
     * identical action string, so the sender and the receiver must both use these constants.
     */
    public static final String LOCAL_BRODCAST_RECEIVER_MYCALLS_FINISH_ACTIVITY = "local_brodcast_receiver_mycalls_finish_activity";
    public static final String LOCAL_BRODCAST_RECEIVER_BACKGROUND_NOTIFICATION = "local_brodcast_receiver_show_background_notification";

    /**
     * Tag strings for the profile screen's dialogs, written in lower snake case like some of the
     * DIALOG_FRAGMENT_ values below. Only the exact value matters, not its style.
     */
    public static final String MY_PROFILE_ENTRY_TYPE_DIALOG = "my_profile_entry_type_dialog";
    public static final String MY_PROFILE_ENTRY_TYPE_DIALOG_MORE = "my_profile_entry_type_dialog_more";
    public static final String MY_PROFILE_PHOTO_PICKER_DIALOG = "my_profile_photo_picker_dialog";

    /**
     * Dialog tags. Most are readable phrases, some are snake_case. Where a tag is used to find an
     * existing fragment, the lookup matches the exact string. Two dialogs given the same value
     * could then be mistaken for each other, so a new tag needs a value not already used here.
     */
    public static final String DIALOG_FRAGMENT_TECHNOLOGY_CHANGED = "Technology changed";
    public static final String DIALOG_FRAGMENT_TECHNOLOGY_DEFAULT = "Technology default";
    public static final String DIALOG_FRAGMENT_TECHNOLOGY_SWITCH = "Technology switch";

    public static final String DIALOG_FRAGMENT_CONTACT_OPTIONS = "Contact options";
    public static final String DIALOG_FRAGMENT_CONTACT_SEND_MESSAGE = "Contact send message";
    public static final String DIALOG_FRAGMENT_CONTACT_POINT_TYPE_PICKER = "Contact point type picker";
    public static final String DIALOG_FRAGMENT_CONTACT_POINT_PICKER = "Contact point picker";
    public static final String DIALOG_FRAGMENT_INVALID_CONTACT = "Invalid contact";
    public static final String DIALOG_FRAGMENT_SHOW_PARTICIPANT = "Show participant";
    public static final String DIALOG_FRAGMENT_REMOVE_PARTICIPANT = "Remove participant";
    public static final String DIALOG_FRAGMENT_SEARCH_CONTACT = "Search contact";
    public static final String DIALOG_FRAGMENT_IMPORT_CONTACTS = "Import contacts";
    public static final String DIALOG_FRAGMENT_DELETE_CONTACT = "Delete contact";
    public static final String DIALOG_FRAGMENT_INVITE_CONTACT = "Invite contact";
    public static final String DIALOG_FRAGMENT_BLOCK_CONTACT = "Block contact";
    public static final String DIALOG_FRAGMENT_END_USER_NOTIFICATION = "End User Notification";
    public static final String DIALOG_FRAGMENT_END_USER_REQUEST = "End User Request";
    public static final String DIALOG_FRAGMENT_END_USER_ACK = "End User Ack";
    public static final String DIALOG_FRAGMENT_USER_ALIAS = "User alias";
    public static final String DIALOG_FRAGMENT_BACKGROUND_DEFAULT = "Background default image";
    public static final String DIALOG_FRAGMENT_CHAT_OPTIONS = "Chat options";
    public static final String DIALOG_FRAGMENT_CHAT_OPTIONS_OVERFLOW = "Chat options overflow menu";
    public static final String DIALOG_FRAGMENT_FILE_OPEN = "Open file";
    public static final String DIALOG_FRAGMENT_FILE_DELETE = "File delete";
    public static final String DIALOG_FRAGMENT_FILE_TRANSFER_DETAILS = "File transfer details";
    public static final String DIALOG_FRAGMENT_FILE_TRANSFER_OPTIONS = "File transfer options";
    public static final String DIALOG_FRAGMENT_FILE_TRANSFER_IN_PROGRESS = "File transfer in progress";
    public static final String DIALOG_FRAGMENT_IMAGE_SHARE_PROGRESS = "Image share progress";
    public static final String DIALOG_FRAGMENT_IMAGE_SHARE_OPTIONS = "Image Share options";
    public static final String DIALOG_FRAGMENT_IMAGE_SHARE_IN_PROGRESS = "Image share in progress";
    public static final String DIALOG_FRAGMENT_IMAGE_IN_PROGRESS = "Image in progress";
    public static final String DIALOG_FRAGMENT_IMAGE_SHARE_WAITING = "Cancel current image share";
    public static final String DIALOG_FRAGMENT_LOCATION_ENABLE = "Enable location";
    public static final String DIALOG_FRAGMENT_LOCATION_SHARE_WAITING = "Cancel current location share";
    public static final String DIALOG_FRAGMENT_INVALID_DESTINATION = "Invalid destination";
    public static final String DIALOG_FRAGMENT_CHAT_BACKGROUND = "Chat background";
    public static final String DIALOG_FRAGMENT_CONTACT_PICKER = "Contact picker";
    public static final String DIALOG_FRAGMENT_DELETE_CONFIRMATION = "Delete confirmation";
    public static final String DIALOG_FRAGMENT_CALL_NOT_ANSWERING = "Call not answering";
    public static final String DIALOG_FRAGMENT_CALL_FROM_CHAT = "Call from chat";
    public static final String DIALOG_FRAGMENT_LOCATION_DELETE = "Delete location";
    public static final String DIALOG_FRAGMENT_LOCATION_SAVE = "Save location";
    public static final String DIALOG_FRAGMENT_SD_CARD = "SD Card warning";
    public static final String DIALOG_FRAGMENT_SD_CARD_UNMOUNTED = "SD card unmounted";

    public static final String DIALOG_FRAGMENT_CALL_NETWORK_LOST = "Network connection lost";
    /**
     * One of the snake_case tags among the phrase-style ones. Its value, not its naming style, is
     * what any lookup compares.
     */
    public static final String DIALOG_FRAGMENT_CALL_DIALER_DISPLAY_NUMBER = "dialog_fragment_call_dialer_display_number";
    public static final String DIALOG_FRAGMENT_CALL_CS_SUGGESTION = "Suggest CS call";

    public static final String DIALOG_FRAGMENT_MULTIPLE_JOYN_CLIENTS = "Multiple joyn clients";

    public static final String DIALOG_FRAGMENT_COMLIB_INITIALIZATION = "COMLib initialization error";
    public static final String DIALOG_FRAGMENT_COMLIB_STATE_CHANGED = "COMLib state changed error";
    public static final String DIALOG_FRAGMENT_SESSION_REGISTRATION = "Session registration error";
    public static final String DIALOG_FRAGMENT_IMAGE_SHARE_STORE_IMAGE = "Save received image";
    public static final String DIALOG_FRAGMENT_IMAGE_SAVING_PROGRESS = "Save image in progress";
    public static final String DIALOG_FRAGMENT_CAMERA_FAILED = "Camera failed";
    public static final String DIALOG_FRAGMENT_CAMERA_ALREADY_OPEN = "Camera already open";
    public static final String DIALOG_FRAGMENT_SORT_CONTACT = "Sort contact";
    public static final String DIALOG_FRAGMENT_SEND_MESSAGE = "Send message";
    public static final String DIALOG_FRAGMENT_CHOOSE_RINGTONE = "Choose ringtone";
    public static final String DIALOG_FRAGMENT_CONTACT_EMAIL = "Contact email chooser";
    public static final String DIALOG_FRAGMENT_CONTACT_NUMBER = "Contact number chooser";
    public static final String DIALOG_FRAGMENT_BLOCKED_SERVICE = "Blocked service";
    public static final String DIALOG_FRAGMENT_IMAGE_PROGRESS = "Image progress";
    public static final String DIALOG_FRAGMENT_IMAGE_EFFECT_PROGRESS = "Image effect progress";
    public static final String DIALOG_FRAGMENT_IMAGE_SIZE = "Image size";
    public static final String DIALOG_FRAGMENT_IMAGE_SHARPEN = "Image sharpen";
    public static final String DIALOG_FRAGMENT_FILE_TRANSFER_AUDIO = "File transfer audio";
    public static final String DIALOG_FRAGMENT_FILE_TRANSFER_SKETCH = "File transfer sketch";
    public static final String DIALOG_FRAGMENT_PRESENTATION = "Show contacts presentation mode";
    public static final String DIALOG_FRAGMENT_NO_SPACE_AVAILABLE = "No space available";
    public static final String DIALOG_FRAGMENT_GROUP_CHAT_LEAVE = "Leave group chat";
    public static final String DIALOG_FRAGMENT_GROUP_CHAT_DELETE = "Delete group chat";
    public static final String DIALOG_FRAGMENT_GROUPCHAT_EMPTY_SUBJECT = "Group chat empty subject";
    public static final String DIALOG_FRAGMENT_VIDEO_SHARE_WAITING = "Cancel current video share";
    public static final String DIALOG_FRAGMENT_INPUT_MODE = "Input mode";
    public static final String DIALOG_FRAGMENT_PLAY_VIDEO = "Play video";
    public static final String DIALOG_FRAGMENT_ACTION_BAR_ACTIONS = "Action bar actions";

    public static final String DIALOG_FRAGMENT_CREATE_FOLDER = "Create folder";
    public static final String DIALOG_FRAGMENT_FILE_OPERATIONS = "File operations";
    public static final String DIALOG_FRAGMENT_RENAME_FILE_OR_FOLDER = "Rename file or folder";
    public static final String DIALOG_FRAGMENT_SHOW_MODE = "Show contacts mode";
    public static final String DIALOG_FRAGMENT_PROVISIONING_REGISTER = "Register provisioning";
    public static final String DIALOG_FRAGMENT_PROVISIONING_VERIFICATION = "Verifying provisioning";
    public static final String DIALOG_FRAGMENT_AUTHENTICATION = "Authentication";
    public static final String DIALOG_FRAGMENT_GROUPCHAT_MSG_DETAILS = "Group chat message details";
    public static final String DIALOG_FRAGMENT_IMAGE_SHARE_ACCEPT = "Accept incoming image share";
    public static final String DIALOG_FRAGMENT_VIDEO_SHARE_ACCEPT = "Accept incoming video share";
    public static final String DIALOG_FRAGMENT_LOCATION_SHARE_ACCEPT = "Accept incoming location share";
    public static final String DIALOG_FRAGMENT_FILE_TRANSFER_AUTO_ACCEPT_DISABLED = "File transfer auto accept disabled";
    public static final String DIALOG_FRAGMENT_APPLICATION_THEME = "Application theme";
    public static final String DIALOG_FRAGMENT_FONT_SIZE = "Font size";
    public static final String DIALOG_FRAGMENT_ACLIS_SELECTION = "dialog_fragment_aclis_selection";

    public static final String DIALOG_FRAGMENT_LOCATION_LAYERS = "Location layers";
    public static final String DIALOG_FRAGMENT_SPINNER = "Contact spinner";
    public static final String DIALOG_FRAGMENT_LOCATION_SHARE_COORDS = "Location share coordinates";
    public static final String DIALOG_FRAGMENT_LOCATION_SHARE_IN_PROGRESS = "Location share in progress";
    public static final String DIALOG_FRAGMENT_LOCATION_SHARE_MINE = "Share my location";
    public static final String DIALOG_FRAGMENT_LOCATION_SHARE_OPTIONS = "Location share options";

    public static final String DIALOG_FRAGMENT_TAG_DELETE_PCAP = "Delete pcaps";
    public static final String DIALOG_FRAGMENT_VIDEO_QUALITY_CELLULAR = "Video quality cellular";
    public static final String DIALOG_FRAGMENT_VIDEO_QUALITY_WIDEBAND = "Video quality wideband";
    public static final String DIALOG_FRAGMENT_REMOVE_REMEMBER_PASSWORD = "dialog_fragment_remove_remember_password";
    public static final String DIALOG_FRAGMENT_SUBJECT_SELECTED = "Subject selected";
    public static final String DIALOG_FRAGMENT_NOT_AUTHORIZED = "SIM card not authorized";
    public static final String DIALOG_FRAGMENT_FIELD_SELECTION_V_CARD = "Field selection VCard";

    /**
     * Tags for the calls screen's dialogs: drag actions, conference add, go-private and remove,
     * and reply-with-message. The conference tags match in name the PICK_MULTI_PHONE_NUMBER
     * conference actions above, but they are separate strings.
     */
    public static final String DIALOG_FRAGMENT_MY_DRAGGING_CALLS_ACTION = "dialog_fragment_my_calls_action";
    public static final String DIALOG_FRAGMENT_CONFERENCE_ADD = "dialog_fragment_my_calls_conference_add";
    public static final String DIALOG_FRAGMENT_CONFERENCE_GO_PRIVATE = "dialog_fragment_my_calls_conference_private";
    public static final String DIALOG_FRAGMENT_CONFERENCE_REMOVE = "dialog_fragment_my_calls_conference_remove";
    public static final String DIALOG_FRAGMENT_MY_CALLS_REPLY_WITH_MESSAGE = "dialog_fragment_my_calls_reply_with_message";

    public static final String DIALOG_FRAGMENT_FILE_SIZE = "File size allowed";
    public static final String DIALOG_FRAGMENT_STICKERS = "Stickers";
    public static final String DIALOG_FRAGMENT_VIDEO_QUALITY = "Video quality";

    public static final String DIALOG_FRAGMENT_CONNECTIVITY_TEST = "dialog_fragment_connectivity_test";
    public static final String DIALOG_FRAGMENT_UNSUPPORTED_FILE = "Unsupported file";

    public static final String DIALOG_FRAGMENT_ACCEPT_TERMS = "Accept Terms and Conditions";

    public static final String DIALOG_FRAGMENT_RCSE_ROAMING = "Rcse while in roaming";

    public static final String DIALOG_FRAGMENT_CONCURRENT_DIALOG = "create_concurrent_camera_dialog";
    public static final String DIALOG_FRAGMENT_CONCURRENT_LOCATION = "create_concurrent_location_dialog";

    public static final String DIALOG_FRAGMENT_PARTICIPANT_DETAILS = "Participant details";

    public static final String DIALOG_FRAGMENT_REQUEST_PRIMARY_IDENTITY = "Request Primary Identity";

    /**
     * The first APP_MODULES_ARG_ configuration key. Keys of this family continue through the rest
     * of the class. Each is a plain lower-case name, looked up by exact string, so renaming a
     * value breaks any configuration that still uses the old key.
     */
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_CS_CALL_ACTION_AS_VOIP = "cs_call_action_as_voip";
    public static final String CALLS_DIALER_URI = "calls_dialer_uri";
    /**
     * Keys for storing X and Y values of the calls dialog in a Bundle. They carry the MAIN_PACKAGE
     * prefix, so they cannot clash with the short unprefixed keys elsewhere in the class.
     */
    public static final String CALLS_DIALOG_BUNDLE_X = "pt.vodafone.ephoneonenet.callsdialog.X";
    public static final String CALLS_DIALOG_BUNDLE_Y = "pt.vodafone.ephoneonenet.callsdialog.Y";
    public static final String APP_MODULES_ARG_SHARE_IMAGE_FILE = "share_image_file";
    public static final String APP_MODULES_ARG_SHARE_FROM_GALLERY = "share_from_gallery";
    public static final String APP_MODULES_ARG_SHARE_PHOTO = "share_photo";
    public static final String APP_MODULES_ARG_SHARE_SKETCH = "share_sketch";
    public static final String APP_MODULES_ARG_SHARE_AUDIO_FILE = "share_audio_file";
    public static final String APP_MODULES_ARG_SHARE_AUDIO = "share_audio";
    public static final String APP_MODULES_ARG_SHARE_VIDEO_FILE = "share_video_file";
    public static final String APP_MODULES_ARG_SHARE_VIDEO = "share_video";
    public static final String APP_MODULES_ARG_SHARE_VCARD = "share_vcard";
    public static final String APP_MODULES_ARG_SHARE_FILE = "share_file";
    public static final String APP_MODULES_ARG_SHARE_LOCATION = "share_location";
    public static final String APP_MODULES_ARG_SHARE_STICKER = "share_sticker";
    public static final String APP_MODULES_ARG_SHARE_CURRENT_LOCATION = "share_current_location";
    public static final String APP_MODULES_ARG_SETTINGS_MORE_FULLSCREEN_ABOUT_ENABLED = "settings_full_screen_about_enabled";
    public static final String APP_MODULES_ARG_SETTINGS_MORE_OVERRIDE_SYSTEM_LANGUAGE = "settings_override_system_language";
    public static final String APP_MODULES_ARG_SETTINGS_MORE_AVAILABLE_LANGUAGES = "settings_available_languages";
    public static final String APP_MODULES_ARG_AUDIO_RECORDER_BOTTOM_ACTION_BAR = "display_bottom_actionbar_audiorecorder";
    public static final String APP_MODULES_ARG_DISPLAY_OOBE_WIZARD = "display_oobe_wizard";
    public static final String APP_MODULES_ARG_DISPLAY_OOBE_TOUR = "display_oobe_tour";

    public static final String APP_MODULES_ARG_CALLS_WAIT_FOR_CAPABILITIES = "calls_wait_for_capabilities";
    public static final String APP_MODULES_ARG_CALLS_SHOW_SIGNAL_STRENGTH = "calls_show_signal_strength";
    public static final String APP_MODULES_ARG_CALLS_ALWAYS_ON = "calls_always_available";
    public static final String APP_MODULES_ARG_CALLS_RECONNECT_NETWORK_LOST = "calls_reconnect_network_lost";

    /**
     * Two configuration keys: "params" for the values and "overwrite" for the overwrite flag. They
     * are short and unprefixed, so a map that also holds other data must not use these names for
     * anything else.
     */
    public static final String CONFIG_VALUES_KEY = "params";
    public static final String CONFIG_OVERWRITE_KEY = "overwrite";

    /**
     * Keys for chat list state and the rate pop-up flag. If values were stored under these keys,
     * renaming one would leave the old entries unread, since the lookup compares exact strings.
     */
    public static final String MESSAGE_COUNT = "messagecount";
    public static final String HAD_LOADMORE = "hadloadmore";
    public static final String EDIT_RESPONSES = "edit_responses";
    public static final String RATE_POP_UP_SHOW = "rate_pop_up_show";
    public static final String SURVEY_POP_UP_SHOW = "survey_pop_up_show";

    /**
     * Survey pop-up keys for the timer start and stop, the first timer, the next schedule and the
     * dialog id. Separate RATE_AND_REPORT_POP_UP_ keys further down hold the equivalent values for
     * the rate pop-up, so the two pop-ups do not share state.
     */
    public static final String SURVEY_POP_UP_START_TIMER_TIME = "survey_pop_up_start_timer_time";
    public static final String SURVEY_POP_UP_STOP_TIMER_TIME = "survey_pop_up_stop_timer_time";
    public static final String SURVEY_POP_UP_NOT_SHOW_AGAIN = "survey_pop_up_not_show_again";
    public static final String SURVEY_POP_UP_FIRST_TIMER_TIME = "survey_pop_up_first_timer_time";
    public static final String SURVEY_POP_UP_NEXT_SCHEDULE_DATE = "survey_pop_up_next_schedule_date";
    public static final String SURVEY_POP_UP_DIALOG_ID = "survey_pop_up_dialog_id";

    /**
     * A fixed int with no unit stated in this class. Callers decide how to interpret it.
     */
    public static final int KEYBOARD_HEIGHT = 200;
    /**
     * The only mutable static of type Uri. It is null until code assigns it, stays for the life of
     * the process, and is shared by every class that reads it. A second writer therefore replaces
     * the first writer's value.
     */
    public static Uri outputFileUri;
    public static final String LOGS_ZIP_FILENAME = "logs.zip";

    /**
     * Call
     */
    public static final int NOTIFICATION_CALLS = 5000;
    /**
     * Fixed ids 5000, 5001 and 1000. Android's NotificationManager replaces an existing
     * notification that has the same id and tag, so these three values must stay distinct from
     * each other and from any other id the app posts.
     */
    public static final int NOTIFICATION_CONTENT_SHARE = 5001;
    public static final int NOTIFICATION_REGISTER_ID = 1000;

    /**
     * Invalid Id
     */
    public static final int INVALID_ID = -1;

    /**
     * A delay value. Its unit is not stated in this class, and any change applies to every caller
     * that schedules with it.
     */
    public static final int CONTACTS_SEARCH_DELAY = 500;
    public static final int ADD_CONTACT_INDEX = 0;

    /**
     * Option codes from 69 to 73. Callers pick among them by comparing values, so a new option
     * needs a number unused in this range.
     */
    public static final int FEEDBACK = 71;
    public static final int RATE_APP = 69;
    public static final int RATE_APP_PLAY = 70;
    public static final int REPORT_ISSUE = 72;
    public static final int SEND_FEEDBACK = 73;

    /**
     * Consecutive codes 60 to 64 for the parts of a vCard share: photo, name, contact, email and
     * organization. Each part must keep its own number for a comparison to pick it out.
     */
    public static final int SHARE_VCARD_PHOTO = 60;
    public static final int SHARE_VCARD_NAME = 61;
    public static final int SHARE_VCARD_CONTACT = 62;
    public static final int SHARE_VCARD_EMAIL = 63;
    public static final int SHARE_VCARD_ORGANIZATION = 64;

    /**
     * Invite codes 101 and 102. MSG_REMOVE_LISTENER and MSG_TERMINATE_ACTIVITY_SERVICE use the
     * same numbers. That only matters if both sets reach the same switch or handler.
     */
    public static final int EXTRA_NUMBERS_INVITE_FRIENDS_SMS = 101;
    public static final int EXTRA_NUMBERS_INVITE_FRIENDS_EMAIL = 102;

    /**
     * Key names under which digest-login settings are looked up: URL, host, credentials and user
     * agents for phone and tablet. Only the key strings are held here, not the settings
     * themselves.
     */
    public static final String LOGIN_DIGEST_URL = "onenet_login_digest_url";
    public static final String LOGIN_DIGEST_HOST = "onenet_login_digest_host";
    public static final String LOGIN_DIGEST_AUTH_USERNAME = "onenet_login_digest_auth_username";
    public static final String LOGIN_DIGEST_AUTH_PASSWORD = "onenet_login_digest_auth_password";
    public static final String LOGIN_DIGEST_USER_AGENT_PHONE = "onenet_login_digest_user_agent_phone";
    public static final String LOGIN_DIGEST_USER_AGENT_TABLET = "onenet_login_digest_user_agent_tablet";

    /**
     * The PC-client counterparts of the digest keys above, with the same six roles.
     */
    public static final String LOGIN_PCCLIENT_URL = "onenet_login_pcclient_url";
    public static final String LOGIN_PCCLIENT_HOST = "onenet_login_pcclient_host";
    public static final String LOGIN_PCCLIENT_AUTH_USERNAME = "onenet_loginpcclient_auth_username";
    public static final String LOGIN_PCCLIENT_AUTH_PASSWORD = "onenet_loginpcclient_auth_password";
    public static final String LOGIN_PCCLIENT_USER_AGENT_PHONE = "onenet_login_pcclient_user_agent_phone";
    public static final String LOGIN_PCCLIENT_USER_AGENT_TABLET = "onenet_login_pcclient_user_agent_tablet";


    /**
     * A relative path with no leading slash. It is resolved against whatever base the reading code
     * uses.
     */
    public static final String LOGIN_ISO_COUNTRY_CODES_FILE_PATH = "countrycodes/callingCodes.json";
    /**
     * Field names for the login configuration request. LOGIN_CONFIG_REQUEST_OTP holds "otp", the
     * same string as APP_MODULES_LOGIN_HAS_OTP. They are separate constants, so changing one
     * leaves the other as it is.
     */
    public static final String LOGIN_CONFIG_REQUEST = "user";
    public static final String LOGIN_CONFIG_REQUEST_TRIALID = "trialId";
    public static final String LOGIN_CONFIG_REQUEST_PASSWORD = "password";
    public static final String LOGIN_CONFIG_REQUEST_MSISDN = "msisdn";
    public static final String LOGIN_CONFIG_REQUEST_AUTHNAME = "authname";
    public static final String LOGIN_CONFIG_REQUEST_PIN = "pin";
    public static final String LOGIN_CONFIG_REQUEST_OTP = "otp";
    public static final String LOGIN_CONFIG_REQUEST_TRIAL = "trial";

    /**
     * Folder names and a file extension for sounds and stickers. STICKERS_EXTENSION includes the
     * leading dot, so a base name plus the extension gives, for example, "star" + ".png" =
     * "star.png" without adding a separator.
     */
    public static final String CALL_SOUNDS_FOLDER = "sound";
    public static final String STICKERS_FOLDER = "stickers";
    public static final String STICKERS_EXTENSION = ".png";

    /**
     * A tag string compared as is. It must match exactly wherever it is checked.
     */
    public static final String GOOGLE_CLOUD_MESSAGING_REGISTER_TAG = "+u.wit.gcm";

    /**
     * Chat View Images
     */
    public static final String DIRECTORY_CHAT_BACKGROUNDS = "chat_backgrounds/";
    /**
     * The directory constant above ends in "/", so concatenating gives "chat_backgrounds/" +
     * "temp_background" = "chat_backgrounds/temp_background". The file names carry no extension.
     */
    public static final String FILENAME_CHAT_TEMP_BACKGROUND = "temp_background";
    public static final String FILENAME_CHAT_DEFAULT_BACKGROUND = "default_background";

    public static final String FILENAME_MYPROFILE_TEMP_PHOTO = "temp_photo";

    /**
     * Notification extra keys for file transfers: id, group flag, path, accept and reject. They
     * are unprefixed short strings, unlike the EXTRA_ keys above.
     */
    public static final String NOTIFICATION_FT_ID = "notification_ft_id";
    public static final String NOTIFICATION_IS_GROUP_CHAT = "notification_is_group_chat";
    public static final String NOTIFICATION_FT_FILE_PATH = "notification_ft_file_path";
    public static final String NOTIFICATION_FT_ACCEPT = "notification_ft_accept";
    public static final String NOTIFICATION_FT_REJECT = "notification_ft_reject";

    /**
     * Worked out once, at class load, from deployVersion. With ONENET, the JOYN, LOTT, OI and
     * COMVERSE tests all fail and the final else gives "MyFiles/.avatars". The field is not final,
     * so later code can still replace the value.
     */
    public static String AVATARS_FOLDER = deployVersion == DEPLOY_VERSION.JOYN ? "MyJoynFiles/.avatars" : (deployVersion == DEPLOY_VERSION.LOTT ? "MyLottFiles/.avatars" :
            deployVersion == DEPLOY_VERSION.OI ? "MeusFicheirosFaleFacil/.avatars" : (deployVersion == DEPLOY_VERSION.COMVERSE ? "MyRCSFiles/.avatars" : "MyFiles/.avatars"));
    /**
     * Follows the same ternary chain. With ONENET it gives "/Info". Unlike the other three folder
     * strings, this value starts with a slash.
     */
    public static String PCAPS_FOLDER = deployVersion == DEPLOY_VERSION.JOYN ? "/joynInfo" : (deployVersion == DEPLOY_VERSION.LOTT ? "/lottInfo" :
            deployVersion == DEPLOY_VERSION.OI ? "/FaleFacilInfo" : (deployVersion == DEPLOY_VERSION.COMVERSE ? "/RCSInfo" : "/Info"));
    /**
     * With ONENET the chain reaches its last else and gives "MyFiles/Received_Files". It shares
     * its top folder with AVATARS_FOLDER and SENT_FILES_FOLDER.
     */
    public static String RECEIVED_FILES_FOLDER = deployVersion == DEPLOY_VERSION.JOYN ? "MyJoynFiles/Received_Files" : (deployVersion == DEPLOY_VERSION.LOTT ? "MyLottFiles/Received_Files" :
            deployVersion == DEPLOY_VERSION.OI ? "MeusFicheirosFaleFacil/Ficheiros_Recebidos" : (deployVersion == DEPLOY_VERSION.COMVERSE ? "MyRCSFiles/Received_Files" : "MyFiles/Received_Files"));
    /**
     * With ONENET this gives "MyFiles/Sent_Files", a sibling of the received-files folder. The
     * field is mutable, like the other three folder strings.
     */
    public static String SENT_FILES_FOLDER = deployVersion == DEPLOY_VERSION.JOYN ? "MyJoynFiles/Sent_Files" : (deployVersion == DEPLOY_VERSION.LOTT ? "MyLottFiles/Sent_Files" :
            deployVersion == DEPLOY_VERSION.OI ? "MeusFicheirosFaleFacil/Ficheiros_Enviados" : (deployVersion == DEPLOY_VERSION.COMVERSE ? "MyRCS+Files/Sent_Files" : "MyFiles/Sent_Files"));

    /**
     * Message codes in the 100s. Within this group the values 100, 101, 102, 106, 107, 108, 109
     * and 110 are all distinct, so a handler that switches on them can tell each apart.
     */
    public static final int MSG_TERMINATE_ACTIVITY_SERVICE = 102;
    public static final int MSG_ADD_LISTENER = 100;
    public static final int MSG_REMOVE_LISTENER = 101;
    public static final int MSG_NAVIGATE_TO_HOME = 110;
    public static final int MSG_TERMINATE_ACTIVITY = 108;
    public static final int MSG_TERMINATE_WIFI_PROVISIONING = 109;
    public static final int MSG_SPECIFIC_DIALOG = 106;
    public static final int MSG_START_WIFI_PROVISIONING = 107;

    /**
     * Provisioning and digest message codes 1001 to 1003. They sit above the 100s group, so the
     * two groups do not overlap.
     */
    public static final int MSG_PROVISIONING_MSISDN = 1001;
    public static final int MSG_PROVISIONING_OTP = 1002;
    public static final int MSG_CALCULATE_DIGEST = 1003;

    /**
     * Module and argument names looked up in configuration. APP_MODULES_SURVEY_SERVER holds the
     * generic "server_url", so it is only unambiguous inside the survey module's settings.
     */
    public static final String APP_MODULES_MY_PROFILE = "MyProfile";
    public static final String APP_MODULES_LOGIN = "Login";
    public static final String APP_MODULES_LOGIN_DISPLAY_LOGIN_SCREEN = "display_login_screen";
    public static final String APP_MODULES_LOGIN_CONFIG_SERVER_URL = "config_server_url";
    public static final String APP_MODULES_LOGIN_HAS_OTP = "otp";
    public static final String APP_MODULES_LOGIN_INTERNATIONALIZE_PHONE_NUMBER = "internationalize_phone_number";
    public static final String APP_MODULES_RATE_AND_REPORT_POP_UP_TIMER = "rate_and_report_pop_up_timer";
    public static final String APP_MODULES_PLAY_STORE_APP_PACKAGE_NAME = "rate_and_report_play_store_app_pakage_name";
    public static final String APP_MODULES_SURVEY = "Survey";
    public static final String APP_MODULES_SURVEY_SERVER = "server_url";
    public static final String APP_MODULES_SURVEY_POP_UP_TIMER = "survey_pop_up_timer";
    public static final String APP_MODULES_DISPLAY_SURVEY_POP_UP = "display_survey_pop_up";
    public static final String APP_MODULES_DISPLAY_RATE_POP_UP = "rate_and_report_display_pop_up";
    public static final String APP_MODULES_ENABLE_MY_PROFILE = "enable_myprofile";
    /**
     * Module name for general configurations. MAX_FIELD_CHARACTERS below is an argument key, not a
     * length, and holds only the key string.
     */
    public static final String APP_MODULES_NAME_CONFIGURATIONS = "Configurations";
    public static final String APP_MODULES_MAX_FIELD_CHARACTERS = "max_field_characters";
    public static final String RATE_AND_REPORT_POP_UP_NEXT_SCHEDULE_DATE = "rate_and_report_pop_up_next_schedule_date";
    public static final String RATE_AND_REPORT_POP_UP_DIALOG_ID = "rate_and_report_pop_up_dialog_id";
    public static final String RATE_AND_REPORT_POP_UP_NOT_SHOW_AGAIN = "rate_and_report_pop_up_not_show_again";

    public static final String APP_MODULES_ARG_ACTIONBAR_EDIT = "context_menu_edit";
    public static final String APP_MODULES_ARG_CONTEXT_MENU_CHAT = "context_menu_chat";

    public static final String APP_MODULES_ARG_CALLS_PAGE_LOG_ENABLED = "calls_page_log_enabled";
    public static final String APP_MODULES_ARG_CALLS_PAGE_MISSED_ENABLED = "calls_page_missed_enabled";
    public static final String APP_MODULES_ARG_CALLS_PAGE_DIALER_ENABLED = "calls_page_dialer_enabled";
    public static final String APP_MODULES_ARG_CALLS_FAC_ENABLED = "calls_page_fac_enabled";

    public static final String APP_MODULES_ARG_CHAT_PAGE_SIZE = "chat_page_size";

    public static final String APP_MODULES_ARG_CALLS_REJECT_WITH_MESSAGE = "calls_reject_with_message";
    public static final String APP_MODULES_ARG_CALLS_REJECT_WITH_VOICE = "calls_reject_with_voice";
    public static final String APP_MODULES_ARG_CALLS_SUGGEST_CS_CALL = "calls_suggest_cs_call";

    public static final String APP_MODULES_ARG_CHAT_LIST_PAGE_SIZE = "chat_list_page_size";
    public static final String APP_MODULES_ARG_CHAT_NEW_MESSAGE_COMPOSER = "chat_new_message_composer";
    public static final String APP_MODULES_ARG_ADD_CHAT_BUTTON_ENABLE = "chat_new_message_button_enable";
    public static final String APP_MODULES_ARG_CHAT_BLOCK_PEER_ENABLED = "block_peer_enabled";

    public static final String APP_MODULES_ARG_CONTACT_PROFILE_ACTION_BAR_DISPLAY_BACK_ICON = "display_back_icon";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_ACTION_BAR_DISPLAY_CONTACT_NAME = "display_contact_name";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_EDIT_CONTACT_ENABLED = "edit_contact_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_BLOCK_CONTACT_ENABLED = "block_contact_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_DELETE_CONTACT_ENABLED = "delete_contact_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_INVITE_CONTACT_ENABLED = "invite_contact_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_EMAIL_DETAILS_ENABLED = "email_details_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_SHARE_ENABLED = "share_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_VIDEO_ENABLED = "video_icon_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_VOICE_ENABLED = "voice_icon_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_MESSAGES_ENABLED = "messages_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_SEND_VCARD_ENABLED = "send_vcard_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_SMS_DETAILS_ENABLED = "sms_details_enabled";
    public static final String APP_MODULES_ARG_CONTACT_PROFILE_INTEGRATED_SMS = "integrated_sms";
    public static final String APP_MODULES_ARG_DISPLAY_FINAL_START_BUTTONS = "display_final_start_buttons";

    public static final String APP_MODULES_ARG_DIALER_ADD_CONTACT = "calls_page_dialer_add_contact";
    public static final String APP_MODULES_ARG_DIALER_START_CHAT = "calls_page_dialer_start_chat";
    public static final String APP_MODULES_ARG_CONTENT_SHARE_TERMINATE_SHARE = "content_share_terminate_share";
    public static final String APP_MODULES_ARG_CONTENT_SHARE_TERMINATE_CALL = "content_share_terminate_call";
    public static final String APP_MODULES_ARG_CONTENT_SHARE_CANCEL = "content_share_cancel";
    public static final String APP_MODULES_ARG_CONTENT_SHARE_DEBUG_MODE = "calls_content_share_debug_mode";
    public static final String APP_MODULES_ARG_CALLS_CONTENT_SHARE_ONCALL_CHAT = "calls_content_share_oncall_chat";
    public static final String APP_MODULES_ARG_CALLS_CONTENT_SHARE_LOCATION_SHARE = "calls_content_share_location_share";
    public static final String APP_MODULES_ARG_CALLS_CONTENT_SHARE_PREVIEW_MOVE = "calls_content_share_preview_move";
    public static final String APP_MODULES_ARG_CALLS_CONTENT_SHARE_ONCALL_CHAT_ALLWAYS_AVAILABLE = "calls_content_share_oncall_chat_allways_available";
    public static final String APP_MODULES_ARG_CALLS_CONTENT_SHARE_IMAGE_SHARE = "calls_content_share_image_share";
    public static final String APP_MODULES_ARG_CALLS_CONTENT_SHARE_VIDEO_SHARE = "calls_content_share_video_share";

    public static final String APP_MODULES_ARG_RECENT_DIALER_BUTTON = "recent_dialer_button";
    public static final String APP_MODULES_ARG_ALLOW_BREAKOUT = "calls_allow_breakout";
    public static final String APP_MODULES_ARG_CS_CALLS = "calls_cs_calls_listener";
    public static final String APP_MODULES_ARG_VOIP_CALLS = "calls_voip_calls_listener";
    public static final String APP_MODULES_ARG_CHECK_MULTIPLE_JOYN_CLIENTS = "check_multiple_client";

    /**
     * Contacts-screen configuration keys. Several hold generic names such as "refresh_enabled"
     * with no module prefix, so they are only unambiguous inside the module that reads them.
     */
    public static final String APP_MODULES_ARG_CONTACTS_DEFAULT_LIST_MODE = "default_contacts_list_mode";
    public static final String APP_MODULES_ARG_CONTACTS_HORIZONTAL_TILES_MODE_ENABLED = "horizontal_tiles_mode_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_GRID_MODE_ENABLED = "grid_mode_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_PAGE_JOYN_ENABLED = "contacts_page_joyn_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_PAGE_FAVORITES_ENABLED = "contacts_page_favorites_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_PAGE_ALL_ENABLED = "contacts_page_all_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_ADD_CONTACT_TABLET_ENABLED = "add_contact_tablet_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_TABLET_SEARCH_ENABLED = "contacts_tablet_search_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_ADD_CONTACT_ENABLED = "add_contact_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_REFRESH_ENABLED = "refresh_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_DISPLAY_RCS_STATUS_ICON = "display_rcs_status_icon";
    public static final String APP_MODULES_ARG_CONTACTS_POOLING_PROGRESS_ENABLED = "pooling_progress_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_RAW_CONTACTS_MODE = "raw_contacts_mode";
    public static final String APP_MODULES_ARG_CONTACTS_QUICK_RETURN_SEARCH_ENABLED = "quick_return_search_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_SEARCH_ENABLED = "search_contacts_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_INVITE_BY_EMAIL_ENABLED = "invite_by_email_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_INVITE_BY_SMS_ENABLED = "invite_by_sms_enabled";
    public static final String APP_MODULES_ARG_CONTACTS_INVITE_ON_FACEBOOK_ENABLED = "invite_on_facebook_enabled";

    /**
     * Group and single chat feature keys. The spelling "allways" in some values is part of the
     * key, and a lookup must use it exactly as written.
     */
    public static final String APP_MODULES_ARG_GROUP_CHAT = "group_chat_enabled";
    public static final String APP_MODULES_ARG_GROUP_CHAT_COLORED_BALLOONS = "group_chat_colored_balloons";
    public static final String APP_MODULES_ARG_GC_ALLOW_ONE_CONTACT = "group_chat_allow_one_contact";
    public static final String APP_MODULES_ARG_GROUP_CHAT_SHARE = "group_chat_share";
    public static final String APP_MODULES_ARG_GROUP_CHAT_ACTION_BAR_LIST = "group_chat_action_bar_list";
    public static final String APP_MODULES_ARG_GROUP_CHAT_NO_DELIVERY_NOTIFICATIONS_NOTIFICATION_MODE = "group_chat_no_delivery_notifications_notification_mode";

    public static final String APP_MODULES_ARG_SINGLE_CHAT = "single_chat_enabled";
    public static final String APP_MODULES_ARG_SINGLE_CHAT_CALLS_ALLWAYS_ENABLE = "single_chat_calls_allways_enable";

    public static final String APP_MODULES_ARG_FILE_TRANSFER = "file_transfer_enabled";

    public static final String APP_MODULES_ARG_CAMERA_PHOTO_CUSTOM = "camera_photo_custom";
    public static final String APP_MODULES_ARG_CAMERA_VIDEO_CUSTOM = "camera_video_custom";
    public static final String APP_MODULES_ARG_CAMERA_PHOTO_DEFAULT_FRONT = "camera_photo_default_front";
    public static final String APP_MODULES_ARG_CAMERA_VIDEO_DEFAULT_FRONT = "camera_video_default_front";
    public static final String APP_MODULES_ARG_CAMERA_VIDEO_QUALITY = "camera_video_quality";

    public static final String APP_MODULES_ARG_VCARDS = "vcards_enabled";

    public static final String APP_MODULES_ARG_INTERCEPT_SMS = "intercept_sms";

    public static final String APP_MODULES_ARG_INPUT_FILETRANSFERS_COMPOSER = "input_filetransfers_composer";
    public static final String APP_MODULES_ARG_STATIC_TAB_NAMES = "static_tab_names";
    public static final String APP_MODULES_ARG_LOAD_MORE_MODE = "load_more_mode";

    public static final String APP_MODULES_ARG_CONTEXT_MENU = "context_menu";
    public static final String APP_MODULES_ARG_COORDINATES_TO_LOCATION = "coordinates_to_location";
    public static final String APP_MODULES_ARG_LOCK_PHONE_ORIENTATION = "lock_phone_orientation";

    public static final String APP_MODULES_ARG_SMS_BROADCAST = "sms_broadcast";
    public static final String APP_MODULES_ARG_SB_ALLOW_ONE_CONTACT = "sms_broadcast_allow_one_contact";

    public static final String APP_MODULES_ARG_SEND_MESSAGE = "send_message";

    public static final String APP_MODULES_ARG_USE_LOCATION_BUTTON = "use_location_button";

    /**
     * A key whose value text reads "stacking" while the constant's name differs. Lookups compare
     * the value, so the name can be changed freely but the value cannot.
     */
    public static final String APP_MODULES_ARG_CHAT_STATCKING_TIME_RANGE = "chat_stacking_time_range";

    public static final String APP_MODULES_ARG_AUDIO_TIME_LIMIT_MMS = "audio_time_limit_mms";
    public static final String APP_MODULES_ARG_AUDIO_TIME_LIMIT_IP = "audio_time_limit_ip";

    public static final String APP_MODULES_ARG_FILE_TRANSFER_MMS = "file_transfer_over_mms";
    public static final String APP_MODULES_ARG_FILE_TRANSFER_O_MMS = "file_transfer_o_mms";

    public static final String APP_MODULES_ARG_GEOLOCATION_PUSH = "geolocation_push_enabled";

    public static final String APP_MODULES_ARG_SHOW_FILETRANSFER_DETAILS = "show_filetransfer_details";

    public static final String APP_MODULES_ARG_MSRP_DELIVERY_STATUS_NOTIFICATION = "msrp_show_delivery_status_notification";

    /**
     * A fixed count of 50 and a file extension. PCAPS_FILE_EXTENSION includes its dot, as
     * STICKERS_EXTENSION does.
     */
    public static final int NUMBER_OF_RECENT_EMOTICONS = 50;

    /**
     * Pcaps files
     */
    public static final String PCAPS_FILE_EXTENSION = ".pcap";

    public static final int MAX_EXPR_SIZE = 8;
    public static final String IMAGE_RESIZE_FILE_PATH = "image_resize_file_path";

    /**
     * Keys for call settings: voice-mail number, number choice list, test sound URI and test
     * DTMFs. They hold names only, not the settings.
     */
    public static final String CALL_QUEUE_VOICE_MAIL_NUMBER = "calls_queue_voice_mail_number";
    public static final String CALLS_NUMBER_CHOOSE_LIST = "calls_number_choose_list";
    public static final String CALLS_TEST_SOUND_URI = "calls_test_sound_uri";
    public static final String CALLS_TEST_SOUND_DTMFS = "calls_test_sound_dtmfs";

    /**
     * A broadcast or intent name with the MAIN_PACKAGE prefix. A listener reacts only to the
     * identical string.
     */
    public static final String SETTINGS_UPDATE_CONFIG = "pt.vodafone.ephoneonenet.settings.SETTINGS_UPDATE_CONFIG";

    /**
     * Four ordered outcomes. Enum compareTo and ordinal follow declaration order, EMPTY < ALLOWED
     * < BIG < TOO_BIG, so reordering the constants would change any comparison built on that
     * order.
     */
    public enum FileSize {
        FILE_IS_EMPTY, FILE_IS_ALLOWED, FILE_IS_BIG, FILE_IS_TOO_BIG
    }

    /**
     * Request codes, listed out of numeric order but all between 1 and 34. When one is passed to
     * startActivityForResult, Android hands back the same int to onActivityResult, and the result
     * is routed by comparing it against these constants.
     */
    public static final int REQUEST_CODE_SAVE_PICTURE = 19;
    public static final int REQUEST_CODE_EDIT_PICTURE = 18;
    public static final int REQUEST_CODE_BACKGROUND_CAMERA_PICTURE = 17;
    public static final int REQUEST_CODE_BACKGROUND_IMAGE_PICK = 16;
    public static final int REQUEST_CODE_OPEN_FILE = 27;
    public static final int REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER = 28;
    public static final int REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER = 29;
    public static final int REQUEST_CODE_PICK_CONTACT_CALL_QUEUE_TRANSFER_SELECTED_NUMBERS = 30;
    public static final int REQUEST_CODE_PICK_CONTACT_CALL_TRANSFER_FROM_INCOMING = 31;
    public static final int REQUEST_CODE_PICK_CONTACT_REMOVE_CONFERENCE = 34;
    public static final int REQUEST_CODE_PICK_CONTACT_CALL_ADD_TO_CONFERENCE = 32;
    public static final int REQUEST_CODE_PICK_CONTACT_CALL_GO_TO_PRIVATE_CONFERENCE = 33;
    public static final int REQUEST_FILE_BROWSER_SELECT_FOLDER = 26;
    public static final int REQUEST_CODE_SELECT_FILE_SKETCH = 25;
    public static final int REQUEST_CODE_MYPROFILE_PHOTO_GALLERY_PICTURE = 24;
    public static final int REQUEST_CODE_MYPROFILE_PHOTO_CAMERA_PICTURE = 23;
    public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_FORWARD = 13;
    public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SMS_BROADCAST = 12;
    public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD = 11;
    public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT = 10;
    public static final int REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT = 9;
    public static final int REQUEST_CODE_PICK_PHONE_NUMBER = 8;
    public static final int REQUEST_CODE_LOCATION_SHARE = 8;
    public static final int REQUEST_CODE_PICK_CONTACT = 7;
    public static final int REQUEST_CODE_AUDIO_RECORDER = 6;
    public static final int REQUEST_CODE_AUDIO_RECORDER_FOR_CALL = 22;
    public static final int REQUEST_CODE_PICK_PARTICIPANTS = 21;
    public static final int REQUEST_CODE_PICK_STICKER = 20;
    public static final int REQUEST_CODE_SELECT_FILE = 5;
    public static final int REQUEST_CODE_CAMERA_PICTURE = 1;
    public static final int REQUEST_CODE_CAMERA_VIDEO = 3;
    public static final int REQUEST_CODE_CAMERA_PICTURE_CUSTOM = 2;
    public static final int REQUEST_CODE_CAMERA_VIDEO_CUSTOM = 4;
    /**
     * Location message codes 1 and 2. They carry the same numbers as MESSAGE_UPDATE_ADDRESS and
     * MESSAGE_UPDATE_LOCATION, so each pair is only unambiguous inside the code that reads it.
     */
    public static final int MESSAGE_LOCATION_FT = 1;
    public static final int MESSAGE_LOCATION_CS = 2;

    /**
     * A key and a delay for the recent screen's sliding pane. The delay's unit is not stated here.
     * The key is a plain lower-case string, looked up by exact match.
     */
    public static final String RECENT_SLIDING_PANE_LAYOUT_FIRST_SLIDE = "recent_sliding_pane_layout_first_slide";
    public static final int RECENT_SLIDING_PANE_LAYOUT_OPEN_DELAY = 500;

}
