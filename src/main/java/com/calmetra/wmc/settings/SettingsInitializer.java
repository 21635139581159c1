/*
 * Builds the rows of the settings screens and registers each one with the SettingsManager
 * singleton. Each row pairs a string id with an action object that reads its current value from
 * Preferences and writes changes back; some rows also report whether they are available or active.
 * initialize binds the ids listed in bindSettings and then runs setSettings, where each private
 * builder creates one setting entity and hands it to updateSetting. Dependent rows are linked with
 * setListener so that a change to one row refreshes the adapter that shows the other. The
 * constructor subscribes to ConfigurationCache, and configurationUpdated rebuilds the rows whose
 * availability comes from the configuration.
 */
package com.calmetra.wmc.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.facebook.Session;
import com.dortatra.wcl.Profile;
import com.dortatra.wcl.ProfileAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.calls.ui.CallsReplyMessageEdit;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationSubscriber;
import com.calmetra.wmc.contacts.AndroidContactsCompatibilityHelper;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.editor.ui.ContactEditorFragment;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerFragment;
import com.calmetra.wmc.contentshare.ContentShareUtils;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.debugtools.LogSenderTask;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.settings.entities.BaseSetting;
import com.calmetra.wmc.settings.entities.ButtonSetting;
import com.calmetra.wmc.settings.entities.CustomSetting;
import com.calmetra.wmc.settings.entities.ListNotificationSetting;
import com.calmetra.wmc.settings.entities.ListSetting;
import com.calmetra.wmc.settings.entities.SeekBarSetting;
import com.calmetra.wmc.settings.entities.SettingListener;
import com.calmetra.wmc.settings.entities.SpinnerAddSetting;
import com.calmetra.wmc.settings.entities.SpinnerSetting;
import com.calmetra.wmc.settings.entities.SwitchSetting;
import com.calmetra.wmc.settings.entities.TextSetting;
import com.calmetra.wmc.settings.entities.ToggleBackgroundSetting;
import com.calmetra.wmc.settings.entities.ToggleSetting;
import com.calmetra.wmc.settings.ui.SettingsFragment;
import com.calmetra.wmc.settings.ui.SettingsListActivity;
import com.calmetra.wmc.settings.ui.SettingsListFragment;
import com.calmetra.wmc.social.FacebookManager;
import com.calmetra.wmc.storage.cache.CacheCleanerTask;
import com.calmetra.wmc.storage.cache.ImageCache;
import com.calmetra.wmc.survey.SurveyActivity;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.FontSize;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MultipleClients;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Settings initialization class.
 */
public class SettingsInitializer implements ConfigurationSubscriber {

    /**
     * Log tag that the sound test, the connectivity test, its phone state listener and the FAC
     * removal handler pass to ReportManagerAPI.log.
     */
    private static final String TAG = "SettingsInitializer";

    /**
     * Context taken from WmcApplication.getContext() in the constructor. The builders use it to
     * resolve string arrays and strings for list labels and messages, so rows can be built before
     * any settings Activity or Fragment exists.
     */
    private Context mContext;

    /**
     * Subscribing registers this instance with ConfigurationCache, which calls
     * configurationUpdated on it. That method builds and binds its own rows, so it does not depend
     * on setSettings having run first.
     */
    public SettingsInitializer() {
        mContext = WmcApplication.getContext();
        ConfigurationCache.INSTANCE.subscribeConfiguration(this);
    }

    /**
     * The ids listed in bindSettings are bound before setSettings starts calling updateSetting.
     * Ids that are not listed there, such as setting_file_transfer or video_quality_cellular, get
     * their bindSetting call only in configurationUpdated; the remaining rows are only passed to
     * updateSetting.
     */
    public void initialize() {
        bindSettings();
        setSettings();
    }

    /**
     * Bind all settings, so we can reference them later through their IDs.
     */
    private void bindSettings() {
        // Each string must match the setId value used by a builder below, because SettingsManager
        // looks rows up by these same string ids in getSetting, setListener and
        // getSettingSequenceId.
        SettingsManager.getInstance().bindSetting("share_on_facebook");
        SettingsManager.getInstance().bindSetting("feedback_survey");
        SettingsManager.getInstance().bindSetting("my_profile");
        SettingsManager.getInstance().bindSetting("setting_help");
        SettingsManager.getInstance().bindSetting("about");
        SettingsManager.getInstance().bindSetting("setting_login");
        SettingsManager.getInstance().bindSetting("setting_faqs");
        SettingsManager.getInstance().bindSetting("setting_themes");
        SettingsManager.getInstance().bindSetting("setting_application_language");
        SettingsManager.getInstance().bindSetting("setting_font_size");
        SettingsManager.getInstance().bindSetting("setting_default_background");
        SettingsManager.getInstance().bindSetting("setting_rcse_service");
        SettingsManager.getInstance().bindSetting("setting_googlecloudmessaging");
        SettingsManager.getInstance().bindSetting("setting_alias");
        SettingsManager.getInstance().bindSetting("setting_received_sent_files_folder");
        SettingsManager.getInstance().bindSetting("setting_rcse_service_while_roaming");
        SettingsManager.getInstance().bindSetting("setting_notification_background");
        SettingsManager.getInstance().bindSetting("setting_notification_foreground");
        SettingsManager.getInstance().bindSetting("setting_notification_chat");
        SettingsManager.getInstance().bindSetting("setting_notification_group_chat");
        SettingsManager.getInstance().bindSetting("setting_notification_play_sound");
        SettingsManager.getInstance().bindSetting("setting_notification_ringtone");
        SettingsManager.getInstance().bindSetting("setting_notification_vibrate");
        SettingsManager.getInstance().bindSetting("setting_button_sound");
        SettingsManager.getInstance().bindSetting("setting_button_sound_connectivity_test");
        SettingsManager.getInstance().bindSetting("setting_toggle_background_language_en");
        SettingsManager.getInstance().bindSetting("setting_toggle_background_language_pt");
        SettingsManager.getInstance().bindSetting("setting_button_operator");
        SettingsManager.getInstance().bindSetting("setting_font_size_id");
        SettingsManager.getInstance().bindSetting("setting_toolbar_option_spinner");
        SettingsManager.getInstance().bindSetting("setting_switch_contact_always_on_top");
        SettingsManager.getInstance().bindSetting("setting_spinner_add_fac");

        // Ids for the main and recent notification switches, whose builders further down register
        // rows with a fixed off state.
        SettingsManager.getInstance().bindSetting("setting_switch_notification_main");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_main_background");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_main_foreground");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_background");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_foreground");

        // Ids for the per-type recent-notification lists with suffixes sms, mms, oto, gc, fti, ftd
        // and cq. Each builder further down registers a ListNotificationSetting whose state is
        // fixed at 0.
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_background_sms");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_background_mms");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_background_oto");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_background_gc");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_background_fti");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_background_ftd");
        SettingsManager.getInstance().bindSetting("setting_switch_notification_recent_background_cq");

    }

    /**
     * Every call constructs new entities for all rows, so values captured at build time, such as
     * SIM presence passed to setAvailableCriteria, the theme list, the language list and the last
     * connectivity result, are refreshed only when this method runs again. Builders that attach a
     * listener to another row's id run after that row's builder in this sequence.
     */
    public void setSettings() {
        setSettingDisplayedNotifications();
        setSettingMmsAutoRetrieve();
        setSettingMmsAutoRetrieveRoaming();
        setSettingEmailLogs();
        setSettingSendAsXms();
        setSettingSyncSms();
        setSettingMmsManualConfig();
        setSettingMmsApnMmscAddress();
        setSettingMmsApnProxy();
        setSettingMmsApnPort();
        setSettingMultilineInput();
        setSmsDeliveryReportRequired();
        setMmsDeliveryReportRequired();
        setMmsReadReportRequired();
        setMmsReadReportResponse();
        setSmsInputMode();
        setSettingFtAutoAccept();
        setSettingFtAutoAcceptRoaming();
        setSettingImageResize();
        setRecordHdVideo();
        setImageCacheSize();
        setImageCacheClear();
        setSettingCallerIdRestriction();
        setSettingTerminatingIdRestriction();
        setTIDIDRestriction();
        setSettingImageSharpen();
        setSettingVideoQualityCellular();
        setSettingVideoQualityWideband();
        setSettingReplyMessage();
        setSettingSortMode();
        setSettingViewAs();
        setSettingTabletListMode();
        setSettingRawContactsEnabled();
        setSettingContactsDataSource();
        setSettingImportContacts();
        setSettingUseCustomEditScreen();
        setSettingBlockedContacts();

        setSettingSpamFolder();

        setSettingRate();
        setSettingRateReportIssue();
        setSettingRateSendFeedback();

        setSettingAppearanceThemes();
        setSettingAppearanceLanguage();
        setSettingAppearanceFontSize();
        setSettingAppearanceDefaultBackground();

        // The master switch row is built here, before setSettingRcseInRoaming attaches its refresh
        // listener to setting_rcse_service.
        setSettingRcseEnabled();

        setSettingGoogleCloudMessaging();
        setSettingAlias();
        setSettingSentReceivedFiles();
        setSettingRcseInRoaming();
        // The background and foreground notification rows are built before the chat and group chat
        // rows. Those later rows read both preferences in isActive and attach listeners to these
        // two ids.
        setSettingNotificationsBackground();
        setSettingNotificationsForeground();
        setSettingNotificationsChat();
        setSettingNotificationsGroupChat();
        setSettingNotificationsPlaySound();
        setSettingNotificationsRingtone();
        setSettingNotificationsVibrate();
        setSettingShareOnFacebook();
        setSettingSurvey();
        setSettingMyProfile();
        setSettingHelp();
        setSettingAbout();
        setSettingLogin();
        setSettingFaqs();
        // Builds the connectivity test button from the last stored result. A later test updates
        // the registered row in place instead of rebuilding it.
        setSoundTest();
        setConnectivityTest();
        setLanguageEn();
        setLanguagePt();
        setOpetator();
        setSpinnerFontSize();
        setSpinnerToolbarOption();
        setContactsAlwaysOnTop();
        setFacs();
        setSwitchNotificationMain();
        setSwitchNotificationMainBackground();
        setSwitchNotificationMainForeground();
        setSwitchNotificationRecent();
        setSwitchNotificationRecentBackground();
        setSwitchNotificationRecentForeground();

        setListNotificationBackgroundSms();
        setListNotificationBackgroundMms();
        setListNotificationBackgroundOto();
        setListNotificationBackgroundGc();
        setListNotificationBackgroundFti();
        setListNotificationBackgroundFtd();
        setListNotificationBackgroundCq();
    }

    /**
     * Rebuilds the rows whose availability comes from ConfigurationCache: the two file transfer
     * auto-accept rows and the two video quality rows. setAvailableCriteria receives a boolean
     * computed when the builder runs, so without this rebuild those rows would keep the old
     * configuration. Each rebuild is followed by bindSetting for the same id. The roaming access
     * row is rebuilt too, which reloads its labels and registers its listener on
     * setting_rcse_service again.
     */
    @Override
    public void configurationUpdated() {

        setSettingFtAutoAccept();
        SettingsManager.getInstance().bindSetting("setting_file_transfer");
        setSettingFtAutoAcceptRoaming();
        SettingsManager.getInstance().bindSetting("setting_roaming_file_transfer");

        setSettingVideoQualityCellular();
        SettingsManager.getInstance().bindSetting("video_quality_cellular");
        setSettingVideoQualityWideband();
        SettingsManager.getInstance().bindSetting("video_quality_wideband");

        setSettingRcseInRoaming();
        SettingsManager.getInstance().bindSetting("setting_rcse_service_while_roaming");
    }

    /**
     * Toggle for sending IM display notifications. onStateChanged writes the new state straight to
     * Preferences and getState reads the same preference back. No availability criterion or
     * isActive override is set for this row.
     */
    private void setSettingDisplayedNotifications() {
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_notification_displayed_chat")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setSendImDisplayNotificationEnabled(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isSendImDisplayNotificationEnabled();
                            }
                        })
        );
    }

    /**
     * Auto retrieve MMS setting.
     *
     */
    private void setSettingMmsAutoRetrieve() {
        // Availability is fixed when this builder runs: ControlManager.hasSimCard() is read once,
        // so a SIM change is reflected only after the rows are rebuilt.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_mms_auto_retrieve")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                // setMmsAutoAcceptCfg returns a boolean. The list is refreshed
                                // here only when it returns true and an adapter was passed.
                                // Separately, setSettingMmsAutoRetrieveRoaming registers a
                                // listener on this id that also refreshes the adapter.
                                if (Preferences.setMmsAutoAcceptCfg(newState)) {
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.getMmsAutoAcceptCfg();
                            }
                        })
        );
    }

    /**
     * Auto retrieve only in roaming MMS setting.
     *
     */
    private void setSettingMmsAutoRetrieveRoaming() {
        // The roaming auto-retrieve row is listed whenever a SIM is present. Its isActive reads
        // the non-roaming auto-retrieve preference, so turning that one off makes this row
        // inactive while its own stored value is kept.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_roaming_mms_auto_retrieve")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setMmsRoamingAutoAcceptCfg(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.getMmsRoamingAutoAcceptCfg();
                            }

                            // isActive reads the other row's preference, not this row's own state.
                            // For example, auto-retrieve off with roaming auto-retrieve on gives
                            // getState true but isActive false.
                            @Override
                            public boolean isActive() {
                                return Preferences.getMmsAutoAcceptCfg();
                            }
                        })
        );
        // The listener is registered on the source id setting_mms_auto_retrieve and constructed
        // with the dependent id. When the source changes, notifyDataSetChanged redraws the list,
        // so the roaming row's isActive is read again.
        SettingsManager.getInstance().setListener("setting_mms_auto_retrieve",
                new SettingListener("setting_roaming_mms_auto_retrieve") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Send logs by email setting.
     *
     */
    private void setSettingEmailLogs() {
        // The email logs row is available only when ModuleManager reports debug mode while this
        // builder runs.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_email_logs")
                        .setAvailableCriteria(ModuleManager.getInstance().getDebugMode())
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                // Each press starts a new LogSenderTask for the hosting Activity.
                                // Repeated presses each start their own task.
                                new LogSenderTask(fragment.getActivity()).execute();
                            }
                        })
        );
    }

    /**
     * Sends text message as XMS setting.
     *
     */
    private void setSettingSendAsXms() {
        // Get available lists
        String[] labels = mContext.getResources().getStringArray(R.array.setting_as_xms_modes);
        // itemValues and itemTitles are filled in lockstep, so list position i holds the i-th
        // SendAsXMS constant. Labels are picked by ordinal, so the setting_as_xms_modes array
        // needs at least as many entries as the enum has constants; otherwise the loop throws
        // ArrayIndexOutOfBoundsException.
        final List<ChatValues.SendAsXMS> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ChatValues.SendAsXMS item : ChatValues.SendAsXMS.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_send_as_xms")
                        .setListItems(itemTitles)
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                // selectedIndex indexes itemValues directly. Every constant was
                                // added in declaration order, so index 1, for example, maps to the
                                // constant with ordinal 1.
                                ChatValues.SendAsXMS mode = itemValues.get(selectedIndex);
                                Preferences.setSendAsXms(mode);
                            }

                            @Override
                            public int getState() {
                                // Every constant is in the list, so indexOf returns -1 only if the
                                // stored mode is null.
                                ChatValues.SendAsXMS mode = Preferences.getSendAsXms();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Synchronizes SMS with joyn setting.
     *
     */
    private void setSettingSyncSms() {
        // SIM-gated toggle that writes and reads the SMS synchronization flag in Preferences.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_synchronize_sms")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setSmsSynchronizationActive(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isSmsSynchronizationActive();
                            }
                        })
        );
    }

    /**
     * Manual MMS APN configuration setting.
     *
     */
    private void setSettingMmsManualConfig() {
        // Manual APN configuration toggle. The MMSC address, proxy and port rows all read this
        // same preference in isActive, so turning it off makes those three rows inactive without
        // clearing their stored values.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("mms_apn_manual_config")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setMmsUserSettingsActive(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isMmsUserSettingsActive();
                            }
                        })
        );
    }

    /**
     * MMS APN MMSC address setting.
     *
     */
    private void setSettingMmsApnMmscAddress() {
        // The MMSC address text row is SIM-gated like the toggle above. The entered text is handed
        // to Preferences.setMmscUrl unchanged, with no parsing at this level.
        SettingsManager.getInstance().updateSetting(
                new TextSetting()
                        .setId("mms_apn_mmsc_address")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new TextSetting.TextSettingAction() {

                            @Override
                            public void onTextChanged(Fragment fragment, BaseAdapter adapter, String newText) {
                                Preferences.setMmscUrl(newText);
                            }

                            @Override
                            public String getState() {
                                return Preferences.getMmscUrl();
                            }

                            // The row is active only while manual APN configuration is on, so the
                            // list must be redrawn when that toggle changes.
                            @Override
                            public boolean isActive() {
                                return Preferences.isMmsUserSettingsActive();
                            }
                        })
        );
        // Refresh listener on mms_apn_manual_config. Toggling manual configuration redraws the
        // list so the text rows re-evaluate isActive.
        SettingsManager.getInstance().setListener("mms_apn_manual_config",
                new SettingListener("mms_apn_mmsc_address") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * MMS APN MMS proxy setting.
     *
     */
    private void setSettingMmsApnProxy() {
        // The MMS proxy host row follows the same pattern as the MMSC address row: SIM-gated, text
        // stored unchanged, active only under manual configuration.
        SettingsManager.getInstance().updateSetting(
                new TextSetting()
                        .setId("mms_apn_mms_proxy")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new TextSetting.TextSettingAction() {

                            @Override
                            public void onTextChanged(Fragment fragment, BaseAdapter adapter, String newText) {
                                Preferences.setMmsProxyHost(newText);
                            }

                            @Override
                            public String getState() {
                                return Preferences.getMmsProxyHost();
                            }

                            @Override
                            public boolean isActive() {
                                return Preferences.isMmsUserSettingsActive();
                            }
                        })
        );
        // Registers another refresh listener on mms_apn_manual_config, so changing that toggle
        // redraws the list containing this row.
        SettingsManager.getInstance().setListener("mms_apn_manual_config",
                new SettingListener("mms_apn_mmsc_address") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Sound test button. Its background and text colour come from theme attributes, not from fixed
     * resources.
     */
    private void setSoundTest() {
        SettingsManager.getInstance().updateSetting(
                new ButtonSetting()
                        .setId("setting_button_sound")
                        .setButtonResBg(R.attr.onenetWhiteSettingButton)
                        .setButtonTextColor(R.attr.onenetWhiteSettingButtonTextColor)
                        .setAction(new ButtonSetting.ButtonSettingAction() {

                            @Override
                            protected void onButtonCLick(Fragment fragment, BaseAdapter adapter) {
                                // The number to call comes from the module argument
                                // calls_test_sound_uri of the Calls module. A null or empty value
                                // only logs an error, and no call is placed.
                                final String soundTestNumber = ModuleManager.getInstance().getStringArgument("Calls", "calls_test_sound_uri");
                                if (!TextUtils.isEmpty(soundTestNumber)) {
                                    final URI number = new URI(soundTestNumber);
                                    // DTMF sending is allowed before the voice call starts, so the
                                    // test call can send tones. Nothing here resets the flag
                                    // afterwards.
                                    Preferences.setAllowSendDTMFS(true);
                                    // Starts a voice call to the test number through
                                    // CallUtils.ChatUtils.startCallFromChat, using the fragment's
                                    // Activity as the launching context.
                                    CallUtils.ChatUtils.startCallFromChat(
                                            CallTypeWrapper.CALLTYPE_VOICE,
                                            number,
                                            fragment.getActivity(),
                                            0);
                                } else {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "sound test number is NULL/empty...");
                                }
                            }
                        })
        );
    }

    /**
     * The description is computed once from the stored last result when the row is built. A
     * finished test replaces it through setTextDescription on the registered row.
     */
    private void setConnectivityTest() {
        String desc = Preferences.getLastConnectivityTest();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "last test: " + desc);

        // With no stored result, the label is the no-test string. With a stored result R, it
        // becomes the last-test prefix, a space, then R. Because stored results already end with a
        // space, R carries that trailing space.
        if (TextUtils.isEmpty(desc)) {
            desc = mContext.getString(R.string.setting_sound_connectivity_test_no_test);
        } else {
            desc = mContext.getString(R.string.setting_sound_connectivity_last_connectivity_test) + " " + desc;
        }

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "last final test: " + desc);

        // The black button style distinguishes this row from the sound test. The computed text is
        // set through setTextDescription.
        SettingsManager.getInstance().updateSetting(
                new ButtonSetting()
                        .setId("setting_button_sound_connectivity_test")
                        .setButtonResBg(R.attr.onenetWhiteSettingButtonBlack)
                        .setButtonTextColor(R.attr.onenetWhiteSettingButtonTextColor)
                        .setTextDescription(desc)
                        .setDescription(-1)
                        .setAction(new ButtonSetting.ButtonSettingAction() {

                            @Override
                            protected void onButtonCLick(Fragment fragment, BaseAdapter adapter) {

                                // Each click creates a new AsyncTask. onPreExecute runs on the
                                // main thread and shows a progress dialog, doInBackground measures
                                // on a worker thread, and onPostExecute runs on the main thread.
                                // The dialog id dialog_fragment_connectivity_test links its
                                // creation to the dismissDialog calls in onPostExecute and in the
                                // phone state listener.
                                new AsyncTask<Void, Void, String>() {
                                    @Override
                                    protected void onPreExecute() {
                                        super.onPreExecute();

                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "start to calculate connectivity, create dialog...");

                                        // Low-priority, non-persistent progress dialog showing the
                                        // connectivity test message. It stays open until one of
                                        // the two dismissDialog calls that use the same id runs.
                                        DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                                DialogParams.PriorityLevel.PRIORITY_LOW)
                                                .dialogId("dialog_fragment_connectivity_test")
                                                .viewType(DialogParams.ViewType.PROGRESS_MESSAGE)
                                                .componentMessage(mContext.getString(R.string.setting_connectivity_test))
                                                .persistent(false)
                                                .build();

                                        DialogManager.createDialog(params);
                                    }

                                    @Override
                                    protected String doInBackground(Void... params) {

                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "calculating connectivity...");

                                        // The result starts as null and stays null on the cellular
                                        // path and when no ConnectivityManager is available.
                                        // onPostExecute ignores null and empty results.
                                        String mConnectivity = null;
                                        // The existing sleep, like every other step in this block,
                                        // is inside the try. An InterruptedException or any
                                        // runtime failure therefore reaches the catch below and
                                        // returns whatever result was set so far.
                                        try {
                                            // Sleep for 1 second before checking
                                            Thread.sleep(1000);

                                            ConnectivityManager cm = (ConnectivityManager) WmcApplication
                                                    .getContext()
                                                    .getSystemService(Context.CONNECTIVITY_SERVICE);

                                            // Without a ConnectivityManager the task returns null,
                                            // which onPostExecute treats as nothing to show.
                                            if (cm == null) {
                                                return mConnectivity;
                                            }

                                            // With no active network the no-connectivity string is
                                            // used (the else branch below). That non-empty string
                                            // lets onPostExecute dismiss the dialog and store it.
                                            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                                            if (activeNetwork != null) {
                                                // isConnectedOrConnecting counts a network that is
                                                // still connecting as connected, so measurement
                                                // continues for it. Only a fully disconnected active
                                                // network gives the no-connectivity string here.
                                                boolean isConnected = activeNetwork != null &&
                                                        activeNetwork.isConnectedOrConnecting();

                                                if (!isConnected) {
                                                    mConnectivity = mContext.getString(R.string.setting_no_connectivity_test);
                                                    return mConnectivity;
                                                }

                                                // Only TYPE_WIFI takes the RSSI path. Every other
                                                // network type goes to the telephony branch, which
                                                // measures asynchronously through the phone state
                                                // listener.
                                                boolean isWiFi = activeNetwork
                                                        .getType() == ConnectivityManager.TYPE_WIFI;
                                                if (isWiFi) {
                                                    WifiManager myWifiManager = (WifiManager) WmcApplication
                                                            .getContext()
                                                            .getSystemService(
                                                                    Context.WIFI_SERVICE);
                                                    WifiInfo myWifiInfo = myWifiManager
                                                            .getConnectionInfo();

                                                    // calculateSignalLevel with 4 levels returns 0 to 3.
                                                    // Level 0 maps to BAD, level 1 to AVERAGE, and
                                                    // levels 2 and 3 fall into the default case and map
                                                    // to GOOD; for example, an RSSI at level 2 gives the
                                                    // GOOD string.
                                                    switch (WifiManager.calculateSignalLevel
                                                            (myWifiInfo.getRssi(), 4)) {
                                                        case 0:
                                                            mConnectivity = signalAsString(
                                                                    WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_BAD);
                                                            break;
                                                        case 1:
                                                            mConnectivity = signalAsString(
                                                                    WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_AVERAGE);
                                                            break;
                                                        default:
                                                            mConnectivity = signalAsString(
                                                                    WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_GOOD);
                                                            break;
                                                    }
                                                } else {
                                                    // On the cellular path nothing is measured
                                                    // synchronously. The listener is registered for
                                                    // signal strength updates and the task returns null,
                                                    // so the listener's first callback dismisses the
                                                    // dialog and stores the result. If no
                                                    // TelephonyManager is available, nothing is
                                                    // registered.
                                                    TelephonyManager mTelephonyManager = (TelephonyManager) WmcApplication
                                                            .getContext()
                                                            .getSystemService(Context.TELEPHONY_SERVICE);
                                                    if (mTelephonyManager != null) {
                                                        mTelephonyManager
                                                                .listen(mPhoneStateListener,
                                                                        PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                                                    }
                                                }
                                            } else {
                                                mConnectivity = mContext.getString(R.string.setting_no_connectivity_test);
                                            }
                                        } catch (Exception e) {
                                            // Any exception is logged as a warning, and the method
                                            // then returns the result as it stood when the
                                            // exception was thrown.
                                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Could not subscribe Signal Change callback: " + e.getMessage());
                                        }

                                        return mConnectivity;
                                    }

                                    @Override
                                    protected void onPostExecute(String result) {
                                        super.onPostExecute(result);

                                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "connectivity result: " + result);

                                        if (!TextUtils.isEmpty(result)) {
                                            DialogManager.dismissDialog("dialog_fragment_connectivity_test");

                                            // Save connectivity test
                                            Preferences.setConnectivityTest(result);

                                            // Refresh connectivity test label
                                            ButtonSetting btnSetting = (ButtonSetting) SettingsManager.getInstance().getSetting("setting_button_sound_connectivity_test");
                                            // The row is fetched from SettingsManager by id, and
                                            // its label is changed in place. notifyDataSetChanged
                                            // on the adapter passed to onButtonCLick then redraws
                                            // the list with the new text.
                                            btnSetting.setTextDescription(result);
                                            adapter.notifyDataSetChanged();
                                        }
                                    }

                                    // Created together with the task object when the button is
                                    // clicked. It handles one signal reading, finishes the test,
                                    // and then unregisters itself.
                                    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
                                        @Override
                                        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                                            super.onSignalStrengthsChanged(signalStrength);
                                            String result;
                                            try {
                                                WmcCall.WMCSignalStrength strength = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_NONE;
                                                // GSM mapping from getGsmSignalStrength: values
                                                // below 3, and exactly 99, give BAD; 3 to 7 give
                                                // AVERAGE; every other value gives GOOD. For
                                                // example, 5 gives AVERAGE and 12 gives GOOD, while
                                                // 99 is caught by the first test before it could
                                                // reach GOOD.
                                                if (signalStrength.isGsm()) {
                                                    int gsmSignalStrength = signalStrength.getGsmSignalStrength();
                                                    if (gsmSignalStrength < 3 || gsmSignalStrength == 99) {
                                                        strength = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_BAD;
                                                    } else if (gsmSignalStrength < 8) {
                                                        strength = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_AVERAGE;
                                                    } else {
                                                        strength = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_GOOD;
                                                    }

                                                    result = signalAsString(strength);
                                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "gsm connectivity result: " + result);

                                                } else {
                                                    // CDMA mapping uses two readings. For dBm, -85 or
                                                    // above is GOOD, -100 to -86 is AVERAGE, and below
                                                    // -100 is BAD. For Ec/Io, -110 or above is GOOD,
                                                    // -150 to -111 is AVERAGE, and below -150 is BAD.
                                                    // For example, dBm -90 gives AVERAGE and Ec/Io -160
                                                    // gives BAD.
                                                    int cdmaDbm = signalStrength.getCdmaDbm();
                                                    int cdmaEcio = signalStrength.getCdmaEcio();
                                                    WmcCall.WMCSignalStrength levelDbm;
                                                    WmcCall.WMCSignalStrength levelEcio;
                                                    if (cdmaDbm >= -85) {
                                                        levelDbm = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_GOOD;
                                                    } else if (cdmaDbm >= -100) {
                                                        levelDbm = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_AVERAGE;
                                                    } else {
                                                        levelDbm = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_BAD;
                                                    }

                                                    // Use Ecio to determine a cdma signal level
                                                    if (cdmaEcio >= -110) {
                                                        levelEcio = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_GOOD;
                                                    } else if (cdmaEcio >= -150) {
                                                        levelEcio = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_AVERAGE;
                                                    } else {
                                                        levelEcio = WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_BAD;
                                                    }

                                                    // Use the lower signal to determine call quality
                                                    strength = (levelDbm.ordinal() < levelEcio
                                                            .ordinal()) ? levelDbm : levelEcio;

                                                    // strength is whichever of levelDbm and levelEcio
                                                    // has the smaller ordinal in WMCSignalStrength, so
                                                    // the result depends on the declaration order of
                                                    // that enum. When both readings map to the same
                                                    // level, that level is used.
                                                    result = signalAsString(strength);
                                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "gsm cdma connectivity result: " + result);
                                                }

                                                // The same finishing steps as onPostExecute, run
                                                // from the listener callback. result is always set
                                                // on both branches above, so the dialog is dismissed
                                                // and a value is stored whenever no exception
                                                // occurs.
                                                DialogManager.dismissDialog("dialog_fragment_connectivity_test");

                                                // Save connectivity test
                                                Preferences.setConnectivityTest(result);

                                                // Refresh connectivity test label
                                                ButtonSetting btnSetting = (ButtonSetting) SettingsManager.getInstance().getSetting("setting_button_sound_connectivity_test");
                                                // Updates the label on the currently registered row
                                                // using the adapter captured from the click. If the
                                                // list has since been rebuilt, the registered row is
                                                // the new instance.
                                                btnSetting.setTextDescription(result);
                                                adapter.notifyDataSetChanged();

                                                // Unregisters with LISTEN_NONE after the first
                                                // reading, so later signal changes do not overwrite
                                                // the stored result. An exception earlier in the
                                                // callback skips this step and is only logged.
                                                TelephonyManager mTelephonyManager = (TelephonyManager) WmcApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
                                                mTelephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                                            } catch (Exception e) {
                                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "error unsubcriving gsm state: " + e.getMessage());
                                            }
                                        }
                                    };

                                    // Reads the call_signal_strength array on every call. AVERAGE,
                                    // BAD and GOOD use their own ordinal as the array index; any
                                    // other constant, such as SIGNAL_STRENGTH_NONE, falls back to
                                    // the BAD entry. Every returned string ends with a space, and
                                    // the array needs entries at those ordinals.
                                    private String signalAsString(WmcCall.WMCSignalStrength strength) {
                                        String[] mSignalStrings = WmcApplication.getContext().getResources().getStringArray(R.array.call_signal_strength);
                                        String s;

                                        switch (strength) {
                                            case SIGNAL_STRENGTH_AVERAGE:
                                            case SIGNAL_STRENGTH_BAD:
                                            case SIGNAL_STRENGTH_GOOD:
                                                s = mSignalStrings[strength.ordinal()] + " ";
                                                break;
                                            default:
                                                s = mSignalStrings[WmcCall.WMCSignalStrength.SIGNAL_STRENGTH_BAD.ordinal()] + " ";
                                                break;
                                        }

                                        return s;
                                    }
                                }.execute();
                            }
                        })
        );
    }

    /**
     * English language toggle row. The change handler stores nothing and getState always reports
     * false.
     */
    private void setLanguageEn() {
        SettingsManager.getInstance().updateSetting(
                new ToggleBackgroundSetting()
                        .setId("setting_toggle_background_language_en")
                        .setAction(new ToggleBackgroundSetting.ToggleBackgroundAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {

                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * Portuguese language toggle row, built like the English one: nothing is stored on change and
     * the state is always false.
     */
    private void setLanguagePt() {
        SettingsManager.getInstance().updateSetting(
                new ToggleBackgroundSetting()
                        .setId("setting_toggle_background_language_pt")
                        .setAction(new ToggleBackgroundSetting.ToggleBackgroundAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {

                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * Operator spinner row. Its click handler does nothing, so selecting it changes no preference.
     */
    private void setOpetator() {
        SettingsManager.getInstance().updateSetting(
                new SpinnerSetting()
                        .setId("setting_button_operator")
                        .setAction(new SpinnerSetting.SpinnerSettingAction() {

                            @Override
                            protected void onClick(Fragment fragment, BaseAdapter adapter) {

                            }
                        })
        );
    }

    /**
     * Font size spinner row with an empty click handler. It is separate from the setting_font_size
     * list row built in setSettingAppearanceFontSize.
     */
    private void setSpinnerFontSize() {
        SettingsManager.getInstance().updateSetting(
                new SpinnerSetting()
                        .setId("setting_font_size_id")
                        .setAction(new SpinnerSetting.SpinnerSettingAction() {

                            @Override
                            protected void onClick(Fragment fragment, BaseAdapter adapter) {

                            }
                        })
        );
    }

    /**
     * Toolbar option spinner row with an empty click handler.
     */
    private void setSpinnerToolbarOption() {
        SettingsManager.getInstance().updateSetting(
                new SpinnerSetting()
                        .setId("setting_toolbar_option_spinner")
                        .setAction(new SpinnerSetting.SpinnerSettingAction() {

                            @Override
                            protected void onClick(Fragment fragment, BaseAdapter adapter) {

                            }
                        })
        );
    }

    /**
     * Contacts-always-on-top switch. getState always returns false and changes are not stored.
     */
    private void setContactsAlwaysOnTop() {
        SettingsManager.getInstance().updateSetting(
                new SwitchSetting()
                        .setId("setting_switch_contact_always_on_top")
                        .setAction(new SwitchSetting.SwitchSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {

                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * Main notification switch. Its state is fixed at false and the change handler is empty.
     */
    private void setSwitchNotificationMain() {
        SettingsManager.getInstance().updateSetting(
                new SwitchSetting()
                        .setId("setting_switch_notification_main")
                        .setAction(new SwitchSetting.SwitchSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {

                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * Background variant of the main notification switch, with a fixed false state and an empty
     * handler.
     */
    private void setSwitchNotificationMainBackground() {
        SettingsManager.getInstance().updateSetting(
                new SwitchSetting()
                        .setId("setting_switch_notification_main_background")
                        .setAction(new SwitchSetting.SwitchSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {

                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * Foreground variant of the main notification switch, with a fixed false state and an empty
     * handler.
     */
    private void setSwitchNotificationMainForeground() {
        SettingsManager.getInstance().updateSetting(
                new SwitchSetting()
                        .setId("setting_switch_notification_main_foreground")
                        .setAction(new SwitchSetting.SwitchSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * Recent notification switch, with a fixed false state and an empty handler.
     */
    private void setSwitchNotificationRecent() {
        SettingsManager.getInstance().updateSetting(
                new SwitchSetting()
                        .setId("setting_switch_notification_recent")
                        .setAction(new SwitchSetting.SwitchSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {

                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * Background variant of the recent notification switch, with a fixed false state and an empty
     * handler.
     */
    private void setSwitchNotificationRecentBackground() {
        SettingsManager.getInstance().updateSetting(
                new SwitchSetting()
                        .setId("setting_switch_notification_recent_background")
                        .setAction(new SwitchSetting.SwitchSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {

                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * Foreground variant of the recent notification switch, with a fixed false state and an empty
     * handler.
     */
    private void setSwitchNotificationRecentForeground() {
        SettingsManager.getInstance().updateSetting(
                new SwitchSetting()
                        .setId("setting_switch_notification_recent_foreground")
                        .setAction(new SwitchSetting.SwitchSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {

                            }

                            @Override
                            public boolean getState() {
                                return false;
                            }
                        })
        );
    }

    /**
     * SMS entry of the per-type notification lists. getState always returns index 0 and selections
     * are not stored.
     */
    private void setListNotificationBackgroundSms() {
        SettingsManager.getInstance().updateSetting(
                new ListNotificationSetting()
                        .setId("setting_switch_notification_recent_background_sms")
                        .setAction(new ListNotificationSetting.ListNotificationSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int newState) {

                            }

                            @Override
                            public int getState() {
                                return 0;
                            }
                        })
        );
    }

    /**
     * cq entry of the per-type notification lists, with state fixed at 0 and an empty handler.
     */
    private void setListNotificationBackgroundCq() {
        SettingsManager.getInstance().updateSetting(
                new ListNotificationSetting()
                        .setId("setting_switch_notification_recent_background_cq")
                        .setAction(new ListNotificationSetting.ListNotificationSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int newState) {

                            }

                            @Override
                            public int getState() {
                                return 0;
                            }
                        })
        );
    }

    /**
     * ftd entry of the per-type notification lists, with state fixed at 0 and an empty handler.
     */
    private void setListNotificationBackgroundFtd() {
        SettingsManager.getInstance().updateSetting(
                new ListNotificationSetting()
                        .setId("setting_switch_notification_recent_background_ftd")
                        .setAction(new ListNotificationSetting.ListNotificationSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int newState) {

                            }

                            @Override
                            public int getState() {
                                return 0;
                            }
                        })
        );
    }

    /**
     * fti entry of the per-type notification lists, with state fixed at 0 and an empty handler.
     */
    private void setListNotificationBackgroundFti() {
        SettingsManager.getInstance().updateSetting(
                new ListNotificationSetting()
                        .setId("setting_switch_notification_recent_background_fti")
                        .setAction(new ListNotificationSetting.ListNotificationSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int newState) {

                            }

                            @Override
                            public int getState() {
                                return 0;
                            }
                        })
        );
    }

    /**
     * gc entry of the per-type notification lists, with state fixed at 0 and an empty handler.
     */
    private void setListNotificationBackgroundGc() {
        SettingsManager.getInstance().updateSetting(
                new ListNotificationSetting()
                        .setId("setting_switch_notification_recent_background_gc")
                        .setAction(new ListNotificationSetting.ListNotificationSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int newState) {

                            }

                            @Override
                            public int getState() {
                                return 0;
                            }
                        })
        );
    }


    /**
     * oto entry of the per-type notification lists, with state fixed at 0 and an empty handler.
     */
    private void setListNotificationBackgroundOto() {
        SettingsManager.getInstance().updateSetting(
                new ListNotificationSetting()
                        .setId("setting_switch_notification_recent_background_oto")
                        .setAction(new ListNotificationSetting.ListNotificationSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int newState) {

                            }

                            @Override
                            public int getState() {
                                return 0;
                            }
                        })
        );
    }

    /**
     * MMS entry of the per-type notification lists, with state fixed at 0 and an empty handler.
     */
    private void setListNotificationBackgroundMms() {
        SettingsManager.getInstance().updateSetting(
                new ListNotificationSetting()
                        .setId("setting_switch_notification_recent_background_mms")
                        .setAction(new ListNotificationSetting.ListNotificationSettingAction() {

                            @Override
                            protected void onStateChanged(Fragment fragment, BaseAdapter adapter, int newState) {

                            }

                            @Override
                            public int getState() {
                                return 0;
                            }
                        })
        );
    }

    /**
     * FAC spinner row. Its adapter is whatever CallsManager.getFAC() returns when this builder
     * runs.
     */
    private void setFacs() {
        SettingsManager.getInstance().updateSetting(
                new SpinnerAddSetting()
                        .setId("setting_spinner_add_fac")
                        .setAdapter(CallsManager.getInstance().getFAC())
                        .setAction(new SpinnerAddSetting.SpinnerAddSettingAction() {

                            @Override
                            protected void onClick(Fragment fragment, BaseAdapter adapter, int position) {
                                // Each handler looks the row up by id instead of capturing the
                                // built instance, so after a rebuild the currently registered
                                // instance is the one changed.
                                if (SettingsManager.getInstance().getSetting("setting_spinner_add_fac") != null) {
                                    SpinnerAddSetting sp = (SpinnerAddSetting) SettingsManager.getInstance().getSetting("setting_spinner_add_fac");
                                    sp.setSelectedFAC(position);
                                }
                            }

                            @Override
                            protected void onAddClick(Fragment fragment, BaseAdapter adapter) {

                                if (SettingsManager.getInstance().getSetting("setting_spinner_add_fac") != null) {
                                    SpinnerAddSetting sp = (SpinnerAddSetting) SettingsManager.getInstance().getSetting("setting_spinner_add_fac");
                                    // Adds a FAC entry, redraws the list, and scrolls to the
                                    // bottom only when the host is a SettingsListFragment, where
                                    // the new entry is expected. Other hosts are just refreshed.
                                    sp.addFACSetting();
                                    adapter.notifyDataSetChanged();
                                    if (fragment != null && fragment instanceof SettingsListFragment) {
                                        ((SettingsListFragment) fragment).scrollToBottom();
                                    }
                                }


                            }

                            // Removes the entry matching the clicked code and redraws the list.
                            // Unlike the other two handlers, this one assumes the row is
                            // registered and does not check the lookup for null.
                            @Override
                            protected void onFACClick(Fragment fragment, BaseAdapter adapter, String facCode) {
                                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "remove fac: " + facCode);
                                SpinnerAddSetting sp = (SpinnerAddSetting) SettingsManager.getInstance().getSetting("setting_spinner_add_fac");
                                sp.removeFACSetting(facCode);
                                adapter.notifyDataSetChanged();
                            }
                        })
        );
    }


    /**
     * MMS APN MMS port setting.
     *
     */
    private void setSettingMmsApnPort() {
        // Numeric text row for the MMS proxy port. It is SIM-gated and active only under manual
        // APN configuration.
        SettingsManager.getInstance().updateSetting(
                new TextSetting()
                        .setId("mms_apn_mms_port")
                        .setIsNumeric(true)
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new TextSetting.TextSettingAction() {

                            @Override
                            public void onTextChanged(Fragment fragment, BaseAdapter adapter, String newText) {
                                // The text is parsed as a decimal int. For example, "8080" stores
                                // 8080, while "", "80a" or a number beyond the int range throws
                                // NumberFormatException, shows the invalid-port toast, and leaves
                                // the stored port unchanged.
                                try {
                                    // Parse to integer to store the MMS port
                                    int port = Integer.parseInt(newText);
                                    Preferences.setMmsProxyPort(port);
                                } catch (NumberFormatException e) {
                                    Toast.makeText(fragment.getActivity(),
                                            R.string.setting_apn_configuration_mms_port_invalid,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public String getState() {
                                // The stored int is shown as text, so a stored 0 appears as "0"
                                // and never as an empty field.
                                return String.valueOf(Preferences.getMmsProxyPort());
                            }

                            @Override
                            public boolean isActive() {
                                return Preferences.isMmsUserSettingsActive();
                            }
                        })
        );
        // Refresh listener on the manual configuration toggle, so the port row re-evaluates
        // isActive when that toggle changes.
        SettingsManager.getInstance().setListener("mms_apn_manual_config",
                new SettingListener("mms_apn_mmsc_address") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Multiline input setting.
     *
     */
    private void setSettingMultilineInput() {
        // SIM-gated toggle for multi-line chat input, read from and written to Preferences.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_multiline_input")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setChatMultilineInputEnabled(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isChatMultilineInputEnabled();
                            }
                        })
        );
    }

    /**
     * SMS delivery report setting.
     *
     */
    private void setSmsDeliveryReportRequired() {
        // SIM-gated toggle for requesting SMS delivery reports.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_sms_delivery_report_req")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setSmsDeliveryReportActive(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isSmsDeliveryReportActive();
                            }
                        })
        );
    }

    /**
     * MMS delivery report setting.
     *
     */
    private void setMmsDeliveryReportRequired() {
        // SIM-gated toggle for requesting MMS delivery reports.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_mms_delivery_report_req")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setMmsRequestDeliveryReportActive(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isMmsRequestDeliveryReportActive();
                            }
                        })
        );
    }

    /**
     * MMS read report setting.
     *
     */
    private void setMmsReadReportRequired() {
        // SIM-gated toggle for requesting MMS read reports.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_mms_read_report_req")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setMmsRequestReadReportActive(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isMmsRequestReadReportActive();
                            }
                        })
        );
    }

    /**
     * MMS read response setting.
     *
     */
    private void setMmsReadReportResponse() {
        // SIM-gated toggle for sending MMS read reports in response.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_mms_read_report_res")
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setMmsSendReadReportActive(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isMmsSendReadReportActive();
                            }
                        })
        );
    }

    /**
     * SMS input mode setting.
     *
     */
    private void setSmsInputMode() {
        // Get available lists
        final List<ChatValues.SmsInputMode> itemValues = new ArrayList<>();
        // Only two modes are offered, GSM at index 0 and AUTOMATIC at index 1. A stored mode
        // outside these two makes getState return -1.
        final List<String> itemTitles = new ArrayList<>();
        // Add GSM mode
        itemValues.add(ChatValues.SmsInputMode.GSM);
        itemTitles.add(mContext.getString(R.string.dialog_sms_inputmode_gsm));
        // Add automatic mode
        itemValues.add(ChatValues.SmsInputMode.AUTOMATIC);
        itemTitles.add(mContext.getString(R.string.dialog_sms_inputmode_auto));

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_sms_inputmode")
                        .setListItems(itemTitles)
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ChatValues.SmsInputMode mode = itemValues.get(selectedIndex);
                                Preferences.setSmsInputmode(mode);
                            }

                            @Override
                            public int getState() {
                                ChatValues.SmsInputMode mode = Preferences.getSmsInputmode();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Available only when ConfigurationCache.fileTransferAutoAcceptAllowedValue() equals 1 when
     * the builder runs; any other value hides the row. configurationUpdated rebuilds it so a new
     * value takes effect.
     */
    private void setSettingFtAutoAccept() {
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_file_transfer")
                        .setAvailableCriteria(
                                ConfigurationCache.INSTANCE.fileTransferAutoAcceptAllowedValue() == 1)
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setFtAutoAcceptCfg(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.getFtAutoAcceptCfg();
                            }
                        })
        );
    }

    /**
     * The roaming file transfer row uses the same configuration check. Its isActive follows the
     * non-roaming auto-accept preference.
     */
    private void setSettingFtAutoAcceptRoaming() {
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_roaming_file_transfer")
                        .setAvailableCriteria(
                                ConfigurationCache.INSTANCE.fileTransferAutoAcceptAllowedValue() == 1)
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setRoamingAutoAcceptCfg(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.getRoamingAutoAcceptCfg();
                            }

                            @Override
                            public boolean isActive() {
                                return Preferences.getFtAutoAcceptCfg();
                            }
                        })
        );
        // Refresh listener on setting_file_transfer, so the roaming row re-evaluates isActive when
        // auto-accept is toggled.
        SettingsManager.getInstance().setListener("setting_file_transfer", new SettingListener("setting_roaming_file_transfer") {
            @Override
            public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * File/image resize setting.
     *
     */
    private void setSettingImageResize() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.chat_resize_image_sizes);
        // Lists every ImageSize constant, with labels from chat_resize_image_sizes chosen by
        // ordinal. The array needs an entry for each constant.
        final List<ChatValues.ImageSize> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ChatValues.ImageSize item : ChatValues.ImageSize.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_resize_size")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                // ALWAYS_ASK is stored only as the resize dialog flag, and the
                                // stored image size is left untouched. Any other choice clears the
                                // flag and stores that size.
                                ChatValues.ImageSize mode = itemValues.get(selectedIndex);
                                // If we have selected always ask mode
                                if (mode == ChatValues.ImageSize.ALWAYS_ASK) {
                                    // Enable resize dialog in preferences
                                    Preferences.setResizeDialogEnabled(true);
                                } else {
                                    Preferences.setResizeDialogEnabled(false);
                                    Preferences.setImageResize(mode);
                                }
                            }

                            // The dialog flag takes precedence. If it is set, the row shows
                            // ALWAYS_ASK even though an earlier size is still stored, and only
                            // when it is cleared is the stored size shown.
                            @Override
                            public int getState() {
                                ChatValues.ImageSize mode;
                                // If resize dialog is enabled than always ask is the current mode
                                if (Preferences.isResizeDialogEnabled()) {
                                    mode = ChatValues.ImageSize.ALWAYS_ASK;
                                } else {
                                    // Otherwise obtain current mode from preferences
                                    mode = Preferences.getImageResize();
                                }

                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Record HD video setting.
     *
     */
    private void setRecordHdVideo() {
        // Toggle for recording HD video, stored in Preferences with no availability criterion.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_record_hd_video")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setRecordHdVideoEnabled(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isRecordHdVideoEnabled();
                            }
                        })
        );
    }

    /**
     * Image cache size setting.
     *
     */
    private void setImageCacheSize() {
        // Seek bar limits are in whole MiB, from 1 up to the maximum cache size in bytes divided
        // by 1024 twice. Integer division truncates, so a maximum of 10.5 MiB gives an upper limit
        // of 10.
        SettingsManager.getInstance().updateSetting(
                new SeekBarSetting()
                        .setId("setting_image_cache_size")
                        // intervals are in mb
                        .setLimits(1, ImageCache.ImageCacheParams.getMaxCacheSize() / 1024 / 1024)
                        .setAction(new SeekBarSetting.SeekBarSettingAction() {

                            @Override
                            protected void onValueChanged(Fragment fragment, BaseAdapter adapter, int value) {
                                // Multiply value with 1mb
                                int valueInBytes = value * 1024 * 1024;
                                // The value is converted to bytes in int arithmetic; for example,
                                // 20 becomes 20,971,520. The product fits in an int only while the
                                // value is below 2048.
                                Preferences.setImageCacheSize(valueInBytes);
                            }

                            @Override
                            public int getValue() {
                                // The preference holds bytes, as written by onValueChanged, and is
                                // divided by 1024 twice into whole MiB. For example, 5,500,000
                                // bytes gives 5.
                                int valueInMb = Preferences.getImageCacheSize();
                                // Obtain current value in mb
                                return valueInMb / 1024 / 1024;
                            }

                            @Override
                            public String getValueText(Fragment fragment, int value) {
                                // Formats the label through the fragment's resources with the MiB
                                // value, so the text is produced in the hosting screen's locale.
                                return fragment.getString(R.string.setting_cache_size_text, value);
                            }
                        })
        );
    }

    /**
     * Image clear cache setting.
     *
     */
    private void setImageCacheClear() {
        // Each press starts a new CacheCleanerTask for the hosting Activity.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_image_cache_clear")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                new CacheCleanerTask(fragment.getActivity()).execute();
                            }
                        })
        );
    }

    /**
     * Caller ID restriction setting.
     *
     */
    private void setSettingCallerIdRestriction() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.dialog_caller_id_restriction);
        // Caller ID restriction list built from every CallerIDRestriction constant, with labels
        // from dialog_caller_id_restriction chosen by ordinal.
        final List<ChatValues.CallerIDRestriction> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ChatValues.CallerIDRestriction item : ChatValues.CallerIDRestriction.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_caller_id_restriction")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ChatValues.CallerIDRestriction mode = itemValues.get(selectedIndex);
                                Preferences.setCallerIdRestriction(mode);
                            }

                            @Override
                            public int getState() {
                                ChatValues.CallerIDRestriction mode = Preferences.getCallerIdRestriction();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Terminating ID restriction setting.
     *
     */
    private void setSettingTerminatingIdRestriction() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.dialog_terminating_id_restriction);
        // Terminating ID restriction list built from every TerminateIDRestriction constant, with
        // labels chosen by ordinal.
        final List<ChatValues.TerminateIDRestriction> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ChatValues.TerminateIDRestriction item : ChatValues.TerminateIDRestriction.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_terminating_restriction_id")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ChatValues.TerminateIDRestriction mode = itemValues.get(selectedIndex);
                                Preferences.setTerminatingIdRestriction(mode);
                            }

                            @Override
                            public int getState() {
                                ChatValues.TerminateIDRestriction mode = Preferences.getTerminatingIdRestriction();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Tid ID setting.
     *
     */
    private void setTIDIDRestriction() {
        // Toggle backed by the TIDID flag in Preferences.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_caller_id_tid")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setTIDIDEnabled(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isTIDIDEnabled();
                            }

                        })
        );
    }

    /**
     * Image sharpen level setting.
     */
    private void setSettingImageSharpen() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.dialog_image_sharpen_level);
        // Image sharpen list built from every ContentShareUtils.ImageSharpen constant, with labels
        // from dialog_image_sharpen_level chosen by ordinal.
        final List<ContentShareUtils.ImageSharpen> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ContentShareUtils.ImageSharpen item : ContentShareUtils.ImageSharpen.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_image_sharpen")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ContentShareUtils.ImageSharpen mode = itemValues.get(selectedIndex);
                                Preferences.setImageSharpen(mode);
                            }

                            @Override
                            public int getState() {
                                ContentShareUtils.ImageSharpen mode = Preferences.getImageSharpen();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Video quality in a cellular network connection setting.
     *
     */
    private void setSettingVideoQualityCellular() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.dialog_video_quality_level);
        // Video quality list for cellular connections. Its availability is
        // ConfigurationCache.addCallVideoSettings() as read when the builder runs, and
        // configurationUpdated rebuilds it.
        final List<ChatValues.VideoQuality> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ChatValues.VideoQuality item : ChatValues.VideoQuality.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("video_quality_cellular")
                        .setAvailableCriteria(ConfigurationCache.INSTANCE.addCallVideoSettings())
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ChatValues.VideoQuality mode = itemValues.get(selectedIndex);
                                Preferences.setVideoQualityCellular(mode);
                            }

                            @Override
                            public int getState() {
                                ChatValues.VideoQuality mode = Preferences.getVideoQualityCellular();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Video quality in a broadband connection setting.
     *
     */
    private void setSettingVideoQualityWideband() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.dialog_video_quality_level);
        // Wideband video quality list. It shares the label array and constants with the cellular
        // row but stores its choice in a separate preference.
        final List<ChatValues.VideoQuality> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ChatValues.VideoQuality item : ChatValues.VideoQuality.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("video_quality_wideband")
                        .setAvailableCriteria(ConfigurationCache.INSTANCE.addCallVideoSettings())
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ChatValues.VideoQuality mode = itemValues.get(selectedIndex);
                                Preferences.setVideoQualityWideband(mode);
                            }

                            @Override
                            public int getState() {
                                ChatValues.VideoQuality mode = Preferences.getVideoQualityWideband();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Reply message setting.
     *
     */
    private void setSettingReplyMessage() {
        // The reply message row is SIM-gated and opens an editor instead of storing a value
        // itself.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setAvailableCriteria(ControlManager.getInstance().hasSimCard())
                        .setId("setting_message_call_reply")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            protected void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {

                                // On phones the editor starts as an Activity. On tablets the same
                                // intent is wrapped in CallsReplyMessageEdit and shown inside the
                                // settings fragment.
                                Intent intent = IntentCreator.Calls.openCallsReplyMessageEdit(fragment.getActivity());
                                if (!ControlManager.getInstance().isTablet()) {
                                    fragment.startActivity(intent);
                                } else {
                                    SettingsFragment.setSettingsFragment(fragment, CallsReplyMessageEdit.newInstance(intent));
                                }
                            }
                        })
        );
    }

    /**
     * Sort contacts setting.
     *
     */
    private void setSettingSortMode() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.setting_contact_list_sort_modes);
        // Contact sort mode list built from every ContactsSortMode constant, with labels chosen by
        // ordinal.
        final List<ContactValues.ContactsSortMode> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ContactValues.ContactsSortMode item : ContactValues.ContactsSortMode.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_sort_contacts")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ContactValues.ContactsSortMode mode = itemValues.get(selectedIndex);
                                Preferences.setContactsSortMode(mode);
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsSortMode mode = Preferences.getContactsSortMode();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * View contacts as setting.
     *
     */
    private void setSettingViewAs() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.setting_contact_list_view_modes);
        // Contact view mode list built from every ContactsViewMode constant, with labels chosen by
        // ordinal.
        final List<ContactValues.ContactsViewMode> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ContactValues.ContactsViewMode item : ContactValues.ContactsViewMode.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_view_contacts_as")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ContactValues.ContactsViewMode mode = itemValues.get(selectedIndex);
                                Preferences.setContactsViewMode(mode);
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsViewMode mode = Preferences.getContactsViewMode();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Tablet view mode setting.
     *
     */
    private void setSettingTabletListMode() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.setting_contact_list_tablet_modes);
        // Only enabled TabletViewMode constants are listed, so list positions are compacted while
        // labels are still picked by ordinal. For example, with constants A, B and C where A is
        // disabled, the list is B and C with labels[1] and labels[2], and selectedIndex 0 stores
        // B.
        final List<ContactValues.TabletViewMode> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ContactValues.TabletViewMode item : ContactValues.TabletViewMode.values()) {
            if (item.isEnabled()) {
                itemValues.add(item);
                itemTitles.add(labels[item.ordinal()]);
            }
        }

        // Available only on tablets with more than one enabled mode, so a single enabled mode
        // leaves nothing to choose and the row is hidden.
        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_contacts_list_mode")
                        .setListItems(itemTitles)
                        .setAvailableCriteria(ControlManager.getInstance().isTablet() && itemValues.size() > 1)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ContactValues.TabletViewMode mode = itemValues.get(selectedIndex);
                                Preferences.setContactsListTabletMode(mode);
                            }

                            @Override
                            public int getState() {
                                ContactValues.TabletViewMode mode = Preferences.getContactsListTabletMode();
                                // A stored mode that is no longer enabled is missing from
                                // itemValues, so getState returns -1.
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Sets Settings Raw Contact Enabled.
     *
     */
    private void setSettingRawContactsEnabled() {
        // Toggle for raw contacts integration. It is active only when the contacts data source is
        // ANDROID.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_raw_contacts_enabled")
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                // The preference is stored before syncContacts runs, so the sync
                                // sees the new value.
                                Preferences.setRawContactsIntegrationEnabled(newState);
                                ContactManager.getInstanceInternal().syncContacts();
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isRawContactsIntegrationEnabled();
                            }

                            @Override
                            public boolean isActive() {
                                // Re-evaluated when the data source row calls notifyDataSetChanged
                                // after a change. No listener is registered for this row.
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.ANDROID;
                            }
                        })
        );
    }

    /**
     * Contacts source setting.
     *
     */
    private void setSettingContactsDataSource() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.setting_contacts_sources);
        final List<ContactValues.ContactsDataSource> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        for (ContactValues.ContactsDataSource item : ContactValues.ContactsDataSource.values()) {
            itemValues.add(item);
            itemTitles.add(labels[item.ordinal()]);
        }

        // Contacts data source list built from every ContactsDataSource constant, with labels from
        // setting_contacts_sources chosen by ordinal.
        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_contacts_source")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                ContactValues.ContactsDataSource mode = itemValues.get(selectedIndex);
                                // After storing, ContactManager is invalidated and the list is
                                // redrawn. That redraw is what makes the raw contacts, custom edit
                                // screen and import contacts rows, whose isActive reads the data
                                // source, show their new state.
                                Preferences.setContactsDataSource(mode);

                                //Refresh the list ui because the contacts data source is changed
                                ContactManager.invalidateInstance();

                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public int getState() {
                                ContactValues.ContactsDataSource mode = Preferences.getContactsDataSource();
                                return itemValues.indexOf(mode);
                            }
                        })
        );
    }

    /**
     * Import contacts setting.
     *
     */
    private void setSettingImportContacts() {
        // Import contacts row. Pressing it shows a confirmation dialog, and it is active only when
        // the data source is NAB.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_import_contacts")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            protected void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                ContactUtils.showImportContactsConfirmationDialog(fragment.getActivity());
                            }

                            @Override
                            public boolean isActive() {
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.NAB;
                            }
                        })
        );
    }

    /**
     * Use custom edit screen setting.
     *
     */
    private void setSettingUseCustomEditScreen() {
        // Available only when AndroidContactsCompatibilityHelper.hasNameRawContactId() is true at
        // build time. It is active only for the ANDROID data source.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_use_joyn_edit_screen")
                        .setAvailableCriteria(AndroidContactsCompatibilityHelper.hasNameRawContactId())
                        .setAction(new ToggleSetting.ToggleSettingAction() {
                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                // The preference is stored before syncContacts runs, so the sync
                                // uses the new edit screen choice.
                                Preferences.setUseCustomEditScreen(newState);
                                ContactManager.getInstanceInternal().syncContacts();
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isUseJoynEditScreenEnabled();
                            }

                            @Override
                            public boolean isActive() {
                                return Preferences.getContactsDataSource() == ContactValues.ContactsDataSource.ANDROID;
                            }
                        })
        );
    }

    /**
     * Manage blocked contacts setting.
     *
     */
    private void setSettingBlockedContacts() {
        // Blocked contacts row. On tablets the manage intent is wrapped in a
        // ContactsListPagerFragment inside the settings fragment; on phones it starts an Activity.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_blocklist")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                Intent intent = IntentCreator.Blacklist.manageBlockedContacts(fragment.getActivity());
                                if (ControlManager.getInstance().isTablet()) {
                                    SettingsFragment.setSettingsFragment(
                                            fragment, ContactsListPagerFragment.newInstance(intent));
                                } else {
                                    fragment.startActivity(intent);
                                }
                            }
                        })
        );
    }


    /**
     * Spam folder setting.
     *
     */
    private void setSettingSpamFolder() {
        // Spam folder row. On tablets a ChatListFragment is built from the intent and embedded; on
        // phones the intent starts an Activity.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_spam_folder")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                Intent intent = IntentCreator.Blacklist.openSpamFolder(fragment.getActivity());
                                if (ControlManager.getInstance().isTablet()) {
                                    ChatListFragment spamFragment = ChatListFragment.newInstance(intent);
                                    SettingsFragment.setSettingsFragment(fragment, spamFragment);
                                } else {
                                    fragment.startActivity(intent);
                                }
                            }
                        })
        );
    }

    /**
     * Setting Rate and feedback
     */
    private void setSettingRate() {
        // Starts the intent returned by IntentCreator.Report.openPlayStore for the hosting
        // Activity.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("report_rate")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                fragment.startActivity(IntentCreator.Report.openPlayStore(fragment.getActivity()));
                            }
                        })
        );
    }

    /**
     * Setting Report an issue
     */
    private void setSettingRateReportIssue() {
        // After the report-issue screen starts, the host Activity is finished only if it is a
        // SettingsListActivity; other hosts stay open.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("report_feedback_report_issue")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                fragment.startActivity(IntentCreator.Report.openReportIssue(fragment.getActivity()));
                                if (fragment.getActivity() instanceof SettingsListActivity) {
                                    fragment.getActivity().finish();
                                }
                            }
                        })
        );
    }

    /**
     * Setting Send feedback
     */
    private void setSettingRateSendFeedback() {
        // Same pattern for sending feedback: start the screen, then finish the host only when it
        // is a SettingsListActivity.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("report_feedback_send_feedback")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                fragment.startActivity(IntentCreator.Report.openSendFeedback(fragment.getActivity()));
                                if (fragment.getActivity() instanceof SettingsListActivity) {
                                    fragment.getActivity().finish();
                                }
                            }
                        })
        );
    }


    /**
     * Manage core application themes.
     *
     */
    private void setSettingAppearanceThemes() {
        // Get available list
        final List<String> themes = ModuleManager.getInstance().getThemes();
        // Theme names come from ModuleManager when this builder runs, and the same list object
        // serves as both labels and values.
        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_themes")
                        .setListItems(themes)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                // Stores the chosen theme name and restarts the Activity so the
                                // new theme is applied.
                                String currTheme = themes.get(selectedIndex);
                                Preferences.setCurrentTheme(currTheme);
                                Utils.restartActivity(fragment.getActivity());
                            }

                            @Override
                            public int getState() {
                                String currTheme = Preferences.getCurrentTheme();
                                // A stored theme that is not in the list gives -1.
                                return themes.indexOf(currTheme);
                            }
                        })
        );
    }

    /**
     * Manage application language.
     *
     */
    private void setSettingAppearanceLanguage() {
        // The language row is updated only when the More module enables
        // settings_override_system_language. Otherwise setting_application_language stays bound,
        // but this builder registers nothing for it.
        if (ModuleManager.getInstance().isBoolArgumentEnabled("More",
                "settings_override_system_language")) {
            // languages holds the stored codes and languagesDescription the shown labels. Both
            // come from ControlManager and are used by the same index, so they must line up.
            final List<String> languages = ControlManager.getInstance().getAvailableLanguages();
            final List<String> languagesDescription =
                    ControlManager.getInstance().getAvailableLanguagesDescriptions();
            SettingsManager.getInstance().updateSetting(
                    new ListSetting()
                            .setId("setting_application_language")
                            .setListItems(languagesDescription)
                            .setAction(new ListSetting.ListSettingAction() {

                                // Stores the code before notifying ControlManager, so the
                                // notification sees the new language, and only then restarts the
                                // Activity.
                                @Override
                                public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                    // Save selected language
                                    Preferences.setApplicationLanguage(languages.get(selectedIndex));
                                    // Notify control manager that application language has changed
                                    ControlManager.getInstance().applicationLanguageChanged();
                                    // Restart activity
                                    Utils.restartActivity(fragment.getActivity());
                                }

                                @Override
                                public int getState() {
                                    // Comparison ignores case; for example, a stored "PT" matches
                                    // a listed "pt". When nothing matches, the first language at
                                    // index 0 is reported, not -1.
                                    String storedLanguage = Preferences.getApplicationLanguage();
                                    for (int i = 0; i < languages.size(); i++) {
                                        if (languages.get(i).equalsIgnoreCase(storedLanguage)) {
                                            return i;
                                        }
                                    }
                                    return 0;
                                }
                            })
            );
        }
    }

    /**
     * Manage font sizes.
     *
     */
    private void setSettingAppearanceFontSize() {
        // Get available list
        final List<FontSize> fontSizes = FontUtils.getFontSizes(mContext);
        // Font size names are taken from FontUtils.getFontSizes in the same order, so a list
        // position indexes both fontNames and fontSizes.
        final List<String> fontNames = new LinkedList<>();
        for (FontSize fontSize : fontSizes) {
            fontNames.add(fontSize.getName());
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_font_size")
                        .setListItems(fontNames)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                // Save selected font ratio
                                float ratio = fontSizes.get(selectedIndex).getRatio();
                                // Stores the chosen ratio, clears the cached ratio in FontUtils so
                                // it is read again, then restarts the Activity to apply it.
                                Preferences.setFontRatio(ratio);
                                // Invalidate current font size
                                FontUtils.invalidateCurrentFontSizeRatio();
                                // Restart activity to apply new changes
                                Utils.restartActivity(fragment.getActivity());
                            }

                            @Override
                            public int getState() {
                                // Uses exact float equality. Stored ratios come from this same
                                // list, so they match; any other stored ratio gives -1.
                                float currentRatio = Preferences.getFontRatio();
                                for (int i = 0; i < fontSizes.size(); i++) {
                                    if (fontSizes.get(i).getRatio() == currentRatio) {
                                        return i;
                                    }
                                }
                                return -1;
                            }
                        })
        );
    }

    /**
     * Manage default background.
     *
     */
    private void setSettingAppearanceDefaultBackground() {
        // The default chat background row opens a background selection dialog instead of storing a
        // value directly.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_default_background")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                // The setting's sequence id is passed as both request-code
                                // arguments to createBackgroundSelectionDialog, so results can be
                                // matched back to this row.
                                final File defaultChatBackgroundFile = ChatUtils.getChatBackground("default_background");
                                final int settingSeqId = SettingsManager.getInstance().getSettingSequenceId(setting.getId());
                                final DialogParams.Builder builder =
                                        ChatUtils.createBackgroundSelectionDialog(
                                                fragment, settingSeqId, settingSeqId);
                                // Include option to remove default background if it exists
                                if (defaultChatBackgroundFile.exists()) {
                                    // The remove option is added only if the default background
                                    // file exists when the row is pressed. Selecting it dismisses
                                    // the dialog and deletes the file, and the result of delete is
                                    // ignored.
                                    builder.addItem(mContext.getString(R.string.dialog_chat_remove_default_background),
                                            new ICustomDialogAction() {
                                                @Override
                                                public void onSelection(DialogFragment dialog) {
                                                    DialogManager.dismissDialog(dialog);
                                                    defaultChatBackgroundFile.delete();
                                                }
                                            }
                                    );
                                }
                                // Create dialog
                                DialogManager.createDialog(builder.build());
                            }
                        })
        );
    }

    /**
     * RCSe master switch setting.
     *
     */
    private void setSettingRcseEnabled() {
        // Master switch for the RCSe service. The stored value is read back by getState and by the
        // roaming row's isActive.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_rcse_service")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                // When several compatible clients are enabled, a dialog is shown
                                // and the switch is stored as off regardless of newState. The
                                // session is then neither registered nor unregistered.
                                if (MultipleClients.hasMultipleJoynClientsEnabled(
                                        fragment.getActivity().getApplicationContext())) {
                                    // Display dialog to manage multiple joyn clients
                                    DialogManager.createDialog(MultipleClients
                                            .createMultipleClientsDialog(fragment.getActivity()));
                                    // Turn switch OFF
                                    Preferences.setMasterSwitchEnabled(false);
                                } else {
                                    // Enable service
                                    Preferences.setMasterSwitchEnabled(newState);
                                    // The new state is stored first, then a true state registers
                                    // the session and a false state unregisters it.
                                    if (newState) {
                                        ControlManager.getInstance().registerSession();
                                    } else {
                                        ControlManager.getInstance().unregisterSession();
                                    }
                                }
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.isMasterSwitchEnabled();
                            }
                        })
        );
    }

    /**
     * Google cloud messaging setting.
     *
     */
    private void setSettingGoogleCloudMessaging() {
        // Toggle for Google Cloud Messaging. The flag is stored before registering or
        // unregistering through ControlManager.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_googlecloudmessaging")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setGoogleCloudNotificationsEnabled(newState);
                                if (newState) {
                                    ControlManager.getInstance().registerGoogleCloudMessaging();
                                } else {
                                    ControlManager.getInstance().unregisterGoogleCloudMessaging();
                                }
                            }
                            @Override
                            public boolean getState() {
                                return Preferences.isGoogleCloudNotificationsEnabled();
                            }
                        })
        );
    }

    /**
     * Alias setting.
     *
     */
    private void setSettingAlias() {
        // Alias text row backed by the Profile from ProfileAPI, not by Preferences.
        SettingsManager.getInstance().updateSetting(
                new TextSetting()
                        .setId("setting_alias")
                        .setAction(new TextSetting.TextSettingAction() {

                            // Changes the alias on the Profile returned by getProfile and sends it
                            // with updateProfile. The callback ignores both the success flag and
                            // the returned profile, so nothing here reacts to a failed update.
                            @Override
                            public void onTextChanged(final Fragment fragment, BaseAdapter adapter, String newText) {
                                // Obtain current profile
                                Profile profile = ProfileAPI.getProfile();
                                // Set alias in profile
                                profile.setAlias(newText);
                                // Update profile via API
                                ProfileAPI.updateProfile(new ProfileAPI.ProfileUpdatedCallback() {
                                    @Override
                                    public void onProfileUpdated(boolean success, Profile newProfile) {
                                        // Do nothing
                                    }
                                }, profile);
                            }

                            // Reads the alias from the Profile that ProfileAPI.getProfile returns
                            // each time the state is requested.
                            @Override
                            public String getState() {
                                Profile profile = ProfileAPI.getProfile();
                                return profile.getAlias();
                            }
                        })
        );
    }

    /**
     * Folder where to save received and sent files setting
     *
     */
    private void setSettingSentReceivedFiles() {
        // Opens a file browser in single-directory mode. The setting's sequence id serves as the
        // request code, so the fragment's result can be matched to this row.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_received_sent_files_folder")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                Intent intent = IntentCreator.FileSystem.openFileBrowser(
                                        fragment.getActivity(),
                                        FileBrowserActivity.FileBrowserChoiceMode.SINGLE_DIR,
                                        false,
                                        false,
                                        true);
                                final int settingSeqId = SettingsManager.getInstance().getSettingSequenceId(setting.getId());
                                fragment.startActivityForResult(intent, settingSeqId);
                            }
                        })
        );
    }

    /**
     * Manage roaming behavior of the RCSe service.
     *
     */
    private void setSettingRcseInRoaming() {
        // Get available lists
        final String[] labels = mContext.getResources().getStringArray(R.array.setting_general_roaming_hint);
        // Values 0, 1 and 2 sit at indices 0, 1 and 2, each labelled with labels[i], so
        // selectedIndex equals the stored value. The array needs at least three entries, and a
        // stored value outside 0 to 2 makes getState return -1.
        final List<Integer> itemValues = new ArrayList<>();
        final List<String> itemTitles = new ArrayList<>();
        final int states[] = {0, 1, 2};
        for (int i = 0; i < states.length; i++) {
            int state = states[i];
            itemValues.add(state);
            itemTitles.add(labels[i]);
        }

        SettingsManager.getInstance().updateSetting(
                new ListSetting()
                        .setId("setting_rcse_service_while_roaming")
                        .setListItems(itemTitles)
                        .setAction(new ListSetting.ListSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, int selectedIndex) {
                                int state = itemValues.get(selectedIndex);
                                Preferences.setRoamingAccessType(state);
                            }

                            @Override
                            public int getState() {
                                int state = Preferences.getRoamingAccessType();
                                return itemValues.indexOf(state);
                            }

                            // The roaming row is active only while the master switch is on.
                            @Override
                            public boolean isActive() {
                                return Preferences.isMasterSwitchEnabled();
                            }
                        })
        );
        // Refresh listener on the master switch, so the roaming row re-evaluates isActive when the
        // service is toggled.
        SettingsManager.getInstance().setListener("setting_rcse_service",
                new SettingListener("setting_rcse_service_while_roaming") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Notifications when app in background setting.
     *
     */
    private void setSettingNotificationsBackground() {
        // Toggle for notifications while the app is in the background. The chat and group chat
        // rows read this preference in isActive.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_notification_background")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setNotificationInBackground(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.hasNotificationInBackground();
                            }
                        })
        );
    }

    /**
     * Notifications when app in foreground setting.
     *
     */
    private void setSettingNotificationsForeground() {
        // Toggle for notifications while the app is in the foreground. It is the other input to
        // the chat rows' isActive.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_notification_foreground")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setNotificationInForeground(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.hasNotificationInForeground();
                            }
                        })
        );
    }

    /**
     * Notifications for chat setting.
     *
     */
    private void setSettingNotificationsChat() {
        // Chat notification toggle. It is active when at least one of background or foreground
        // notifications is on.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_notification_chat")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setNotificationChat(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.hasNotificationChat();
                            }

                            @Override
                            public boolean isActive() {
                                return Preferences.hasNotificationInBackground()
                                        || Preferences.hasNotificationInForeground();
                            }
                        })
        );
        // Two listeners, one on each of the background and foreground ids, so changing either one
        // redraws the chat row.
        SettingsManager.getInstance().setListener("setting_notification_background",
                new SettingListener("setting_notification_chat") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
        SettingsManager.getInstance().setListener("setting_notification_foreground",
                new SettingListener("setting_notification_chat") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Notifications for group chat setting.
     *
     */
    private void setSettingNotificationsGroupChat() {
        // Group chat notification toggle, with the same isActive rule and the same pair of
        // listeners as the chat row.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_notification_group_chat")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setNotificationGroupChat(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.hasNotificationGroupChat();
                            }

                            @Override
                            public boolean isActive() {
                                return Preferences.hasNotificationInBackground()
                                        || Preferences.hasNotificationInForeground();
                            }
                        })
        );
        SettingsManager.getInstance().setListener("setting_notification_background",
                new SettingListener("setting_notification_group_chat") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
        SettingsManager.getInstance().setListener("setting_notification_foreground",
                new SettingListener("setting_notification_group_chat") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Notifications play sound setting.
     *
     */
    private void setSettingNotificationsPlaySound() {
        // Toggle for playing a notification sound. The ringtone row reads this preference in
        // isActive.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_notification_play_sound")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setNotificationPlaySound(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.getNotificationPlaySound();
                            }
                        })
        );
    }

    /**
     * Manage notification ringtone setting.
     *
     */
    private void setSettingNotificationsRingtone() {
        // Ringtone row, active only while play sound is on.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_notification_ringtone")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                // With a custom ringtone already set, a dialog offers resetting it
                                // or picking another; otherwise the audio picker opens directly.
                                if (Preferences.hasCustomRingtone()) {
                                    DialogManager.createDialog(getRingtoneDialog(fragment, setting));
                                } else {
                                    pickRingtoneFile(fragment, setting);
                                }
                            }

                            @Override
                            public boolean isActive() {
                                return Preferences.getNotificationPlaySound();
                            }
                        })
        );
        // Refresh listener on the play sound toggle, so the ringtone row re-evaluates isActive.
        SettingsManager.getInstance().setListener("setting_notification_play_sound",
                new SettingListener("setting_notification_ringtone") {
                    @Override
                    public void onStateChanged(Fragment fragment, BaseAdapter adapter) {
                        adapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Notifications vibrate setting.
     *
     */
    private void setSettingNotificationsVibrate() {
        // Toggle for vibrating on notifications, stored in Preferences.
        SettingsManager.getInstance().updateSetting(
                new ToggleSetting()
                        .setId("setting_notification_vibrate")
                        .setAction(new ToggleSetting.ToggleSettingAction() {

                            @Override
                            public void onStateChanged(Fragment fragment, BaseAdapter adapter, boolean newState) {
                                Preferences.setNotificationVibrate(newState);
                            }

                            @Override
                            public boolean getState() {
                                return Preferences.getNotificationVibrate();
                            }
                        })
        );
    }

    /**
     * Get the ringtone dialog params.
     *
     */
    private DialogParams getRingtoneDialog(final Fragment fragment, final BaseSetting setting) {
        // Low-priority list dialog with the ringtone title and two items, reset to default and
        // pick a file. The setting is passed through so a pick can be routed back to it.
        final DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Choose ringtone")
                .title(fragment.getString(
                        R.string.setting_notification_display_ringtone_title));

        // Remove currently set ringtone file
        builder.addItem(
                fragment.getString(R.string.setting_notification_display_ringtone_title_set_default),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Dismisses the dialog first, then clears the custom ringtone by storing
                        // null. A later press then finds no custom ringtone and goes straight to
                        // the picker.
                        DialogManager.dismissDialog(dialog);
                        // Set currently set path to null
                        Preferences.setCustomRingtone(null);
                    }
                });

        // Select new ringtone file
        builder.addItem(
                fragment.getString(
                        R.string.setting_notification_display_ringtone_title_pick_file),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Dismisses the dialog and opens the same audio picker used when no custom
                        // ringtone is set.
                        DialogManager.dismissDialog(dialog);
                        pickRingtoneFile(fragment, setting);
                    }
                }
        );

        return builder.build();
    }

    /**
     * Pick ringtone file by opening audio picker.
     *
     */
    private void pickRingtoneFile(Fragment fragment, BaseSetting setting) {
        // The setting's sequence id is used as the request code, so the picked audio result can be
        // matched back to the ringtone row.
        final int settingSeqId = SettingsManager.getInstance().getSettingSequenceId(setting.getId());
        Intent pickIntent = IntentCreator.Multimedia.startAudioPick(fragment.getActivity());
        fragment.startActivityForResult(pickIntent, settingSeqId);
    }

    /**
     * Share on facebook setting.
     *
     */
    private void setSettingShareOnFacebook() {
        // Passes the currently active Facebook Session to shareOnFacebook. The press does nothing
        // unless that session is open.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("share_on_facebook")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                shareOnFacebook(fragment.getActivity(), Session.getActiveSession());
                            }
                        })
        );
    }

    /**
     * Feedback survey setting.
     *
     */
    private void setSettingSurvey() {
        // Starts SurveyActivity from the hosting fragment.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("feedback_survey")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                fragment.startActivity(new Intent(fragment.getActivity(), SurveyActivity.class));
                            }
                        })
        );
    }

    /**
     * My profile setting.
     *
     */
    private void setSettingMyProfile() {
        // My profile row. On phones it starts the profile intent as an Activity; on tablets it
        // embeds a ContactEditorFragment built from that intent.
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("my_profile")
                        .setAction(new CustomSetting.CustomSettingAction() {

                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                final Intent intent = IntentCreator.Contacts.myProfile(fragment.getActivity());
                                if (!ControlManager.getInstance().isTablet()) {
                                    fragment.startActivity(intent);
                                } else {
                                    SettingsFragment.setSettingsFragment(
                                            fragment, ContactEditorFragment.newInstance(intent));
                                }
                            }
                        })
        );
    }

    /**
     * The help row only shows a short toast with the more_help string.
     */
    private void setSettingHelp() {
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_help")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.more_help), Toast.LENGTH_SHORT).show();
                            }
                        })
        );
    }

    /**
     * Starts the about screen from the intent built by IntentCreator.Settings.openAbout.
     */
    private void setSettingAbout() {
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("about")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                fragment.startActivity(IntentCreator.Settings.openAbout(fragment.getActivity()));
                            }
                        })
        );
    }

    /**
     * The login row shows a logout confirmation dialog instead of acting immediately.
     */
    private void setSettingLogin() {
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_login")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                // The Activity is captured when the row is pressed, and the yes
                                // button uses it later to start the login screen and finish
                                // itself.
                                final Activity activity = fragment.getActivity();
                                // The dialog is marked persistent. Yes dismisses it, opens the
                                // login screen and finishes the Activity; no only dismisses it.
                                DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
                                        DialogParams.PriorityLevel.PRIORITY_LOW)
                                        .dialogId("Suggest CS call")
                                        .title(activity.getString(R.string.setting_logout_title))
                                        .message(activity.getString(R.string.setting_logout_message))
                                        .persistent(true)
                                        .addButton(activity.getString(R.string.dialog_yes),
                                                CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE,
                                                new ICustomDialogAction() {
                                                    @Override
                                                    public void onSelection(DialogFragment dialog) {
                                                        DialogManager.dismissDialog(dialog);

                                                        // Perform logout action
                                                        activity.startActivity(IntentCreator.Login.openLoginScreenFromLogout(activity));
                                                        // The current Activity is finished after the login
                                                        // screen has been started.
                                                        activity.finish();
                                                    }
                                                }
                                        )
                                        .addButton(WmcApplication.getContext().getString(R.string.dialog_no),
                                                CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                                new ICustomDialogAction() {
                                                    @Override
                                                    public void onSelection(DialogFragment dialog) {
                                                        DialogManager.dismissDialog(dialog);
                                                    }
                                                }
                                        )
                                        .build();
                                DialogManager.createDialog(params);
                            }
                        })
        );
    }

    /**
     * Starts the FAQ screen from the intent built by IntentCreator.Settings.openFaqs.
     */
    private void setSettingFaqs() {
        SettingsManager.getInstance().updateSetting(
                new CustomSetting()
                        .setId("setting_faqs")
                        .setAction(new CustomSetting.CustomSettingAction() {
                            @Override
                            public void onPress(Fragment fragment, BaseAdapter adapter, CustomSetting setting) {
                                fragment.startActivity(IntentCreator.Settings.openFaqs(fragment.getActivity()));
                            }
                        })
        );
    }

    /**
     * Share on facebook action.
     *
     */
    private void shareOnFacebook(Activity activity, Session session) {
        // Shares only when a session exists and is opened. A null or closed session leaves the
        // press without effect and without any message.
        if (session != null && session.isOpened()) {
            // Logged in session
            FacebookManager.getInstance().shareOnMyWall(activity);
        }
    }
}
