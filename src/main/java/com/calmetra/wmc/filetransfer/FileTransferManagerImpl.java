/*
 * Starts outgoing file transfers and turns file transfer events from the core library into
 * status-bar notifications. Before sending, a copy of the target URI is converted to the MMS
 * schema for XMS or to the TEL schema otherwise, and the file is handed to FileTransferAPI. After
 * setFileTransferNotifications has run and the core service raises its subscribe event, incoming
 * and state-changed transfers flow into onEventFileTransfer. That method routes group transfers
 * through an async group-info lookup, vCards through a separate flag-gated path, and everything
 * else to showNotification. showNotification filters by direction, auto-accept, preference flags,
 * lock screen and the open chat, and it records notified states in ftMessagesNotifications so a
 * repeated state is not shown twice. The class also computes progress percentages, thumbnail and
 * preview sizes, gallery provider URI matches, and image resize choices.
 */
package com.calmetra.wmc.filetransfer;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatAPI;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.filebrowser.FileBrowserActivity;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.BaseNotification;
import com.calmetra.wmc.notifications.ChatNotification;
import com.calmetra.wmc.notifications.FileTransferNotification;
import com.calmetra.wmc.notifications.GroupChatNotification;
import com.calmetra.wmc.notifications.GroupFileTransferNotification;
import com.calmetra.wmc.notifications.INotificationEvents;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.storage.StorageManagerImpl;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * IFileTransferManager implementation
 */
public class FileTransferManagerImpl implements IFileTransferManager {
    /**
     * Log tag used in every ReportManagerAPI.log call in this class.
     */
    private static final String TAG = "FileTransferImpl";

    /**
     * Content URI prefixes tested by startsWithContent. A URI matches when its string form begins
     * with any one of these entries.
     */
    private static final String[] mPicasaProviders = new String[]{
            "content://com.google.android.gallery3d","content://com.sec.android.gallery3d.provider"
    };

    // VCard notifications
    private boolean mVcardShareNotificationsEnabled = false;

    // Received file transfers that were already notified, with the state they had. Used to avoid
    // duplicate notifications for the same file transfer state.
    List<FileTransferInfo> ftMessagesNotifications = new LinkedList<>();

    /**
     * The settings are bound and the vCard notification flag is read here once. Nothing else in
     * this class assigns that flag, so later changes to the module argument have no effect on an
     * existing instance.
     */
    public FileTransferManagerImpl() {
        bindSettings();
    }

    /**
     * Passes a null media type to the full overload, so the transfer starts without an explicit
     * media type.
     */
    @Override
    public void sendFileTransfer(URI contactUri, String filePath, String thumbnailPath, ChatMessage.Tech tech) {
        sendFileTransfer(contactUri, filePath, thumbnailPath, null, tech);
    }

    /**
     * Group chat URIs are handed off unchanged to sendGroupFileTransfer, which never prepares a
     * thumbnail. Other URIs are copied and rewritten by tech before the transfer starts.
     */
    @Override
    public void sendFileTransfer(URI contactUri, String filePath, String thumbnailPath, MediaType mediaType, ChatMessage.Tech tech) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendFileTransfer to=" + contactUri + ";file=" + filePath + ";tech=" + tech + ";mediaType:" + mediaType);

        if (GroupChatUtils.isGroupChatURI(contactUri)) {
            sendGroupFileTransfer(contactUri, filePath, mediaType, thumbnailPath, tech);
        } else {
            // Create a copy of the URI to avoid changing the original contact URI
            final URI tempURI = new URI(contactUri);
            // A switch on a null tech would throw, so callers must always pass a value. TECH_XMS
            // selects the MMS schema and every other tech selects TEL.
            switch (tech) {
                case TECH_XMS:
                    // For XMS, the caller's thumbnail path is sent as given, with no preparation
                    // step.
                    URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_MMS);
                    break;
                default:
                    // Prepare the FT thumbnail if the MediaType is an image or a video
                    if (MimeTypeUtils.isImageMediaType(filePath) ||
                            MimeTypeUtils.isVideoMediaType(filePath)) {
                        // The parameter is replaced by the path returned from
                        // prepareFileTransferThumbnail. The image or video check looks only at the
                        // file path and ignores the mediaType argument.
                        thumbnailPath = BitmapUtilities.prepareFileTransferThumbnail(thumbnailPath);
                    }
                    // The TEL schema is used for every tech other than XMS, including the default
                    // case.
                    URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_TEL);
                    break;
            }
            // Send FT
            FileTransferAPI.startFileTransfer(tempURI, filePath, mediaType, thumbnailPath);
        }
    }

    /**
     * Unlike the one-to-one path, the thumbnail is never prepared here, even for image or video
     * files. The mediaType is passed through unchanged.
     */
    @Override
    public void sendGroupFileTransfer(URI contactUri, String filePath, MediaType mediaType, String thumbnailPath, ChatMessage.Tech tech) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sendGroupFileTransfer to=" + contactUri + ";file=" + filePath + ";tech=" + tech);

        // Create a copy of the URI to avoid changing the original contact URI
        final URI tempURI = new URI(contactUri);
        // The URI is rewritten the same way as in the one-to-one path: MMS for XMS, TEL for
        // anything else.
        switch (tech) {
            case TECH_XMS:
                URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_MMS);
                break;
            default:
                URIUtils.convertURI(tempURI, URIUtils.Schema.SCHEMA_TEL);
                break;
        }
        // Send FT
        FileTransferAPI.startFileTransfer(tempURI, filePath, mediaType, thumbnailPath);
    }

    /**
     * The enable flag is computed once, when this method runs, and the subscriber captures it.
     * Either module argument being enabled is enough to turn notifications on.
     */
    @Override
    public void setFileTransferNotifications() {
        final boolean fileTransferNotificationsEnabled =
                ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_enabled") ||
                        ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "file_transfer_o_mms");

        // Subscribe core events
        JoynService.addSubscriber(new INotificationEvents() {

            // Nothing is done on unsubscribe. The callbacks already registered with
            // FileTransferAPI are not removed here.
            @Override
            public void onUnsubscribeEvent() {

            }

            // Each subscribe event calls subscribeFileTransferNotifications again, which registers
            // both FileTransferAPI callbacks once more.
            @Override
            public void onSubscribeEvent() {

                // File transfer notifications if filetranfer is enabled
                if (fileTransferNotificationsEnabled) {
                    subscribeFileTransferNotifications();
                }
            }
        });
    }

    /**
     * Shows a dialog informing the user that there is insufficient space to accept an incoming file transfer
     */
    private void showNoSpaceAvailableDialog(final FileTransferInfo fileTransferInfo) {
        //Do not show the dialog if WmcApplication.getContext() returns null
        if (WmcApplication.getContext() != null) {
            // The dialog is built as persistent and low priority, with two buttons. Each button
            // closes the dialog before doing its own work.
            DialogParams dialogParams =
                    new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("No space available")
                            .title(WmcApplication.getContext().getString(R.string.dialog_filetransfer_low_storage_space_title))
                            .icon(AbstractFragActivity.getAttributeId(R.attr.customDialogShareIcon))
                            .message(WmcApplication.getContext().getString(R.string.dialog_filetransfer_low_storage_space_msg))
                            .persistent(true)
                            .addButton(WmcApplication.getContext().getString(R.string.dialog_filetransfer_low_storage_space_release_space_button),
                                    CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
                                        // The release-space button opens the file browser in
                                        // delete mode, so the user can remove files.
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                            // Open file browser to let the user delete some files
                                            Intent fileBrowserIntent = IntentCreator.FileSystem.openFileBrowser(
                                                    WmcApplication.getContext(), FileBrowserActivity.FileBrowserChoiceMode.DELETE, true, true,
                                                    false);
                                            // The activity is started from the application
                                            // context, not from an Activity, and Android requires
                                            // FLAG_ACTIVITY_NEW_TASK in that case.
                                            fileBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            WmcApplication.getContext().startActivity(fileBrowserIntent);
                                        }
                                    })
                            .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE,
                                    new ICustomDialogAction() {
                                        // The cancel button rejects the transfer by id. When no
                                        // transfer was given, it only closes the dialog.
                                        @Override
                                        public void onSelection(DialogFragment dialog) {
                                            DialogManager.dismissDialog(dialog);
                                            // Reject file transfer if it is available
                                            if (fileTransferInfo != null) {
                                                FileTransferAPI.rejectFileTransfer(fileTransferInfo.getId());
                                            }
                                        }
                                    }).build();

            // Nothing is shown when WmcApplication.getContext() is null, because the whole build
            // is skipped.
            DialogManager.createDialog(dialogParams);
        }
    }

    /**
     * Subscribe file transfer event in order to know when a message arrives
     */
    private void subscribeFileTransferNotifications() {
        // Set notifications for incoming File Transfer
        FileTransferAPI.subscribeIncomingFileTransferEvent(new FileTransferAPI.EventFileTransferIncomingCallback() {

            // A not-enough-space status only adds the dialog. The transfer still continues to
            // onEventFileTransfer, so a notification can appear as well.
            @Override
            public void onEventIncomingFileTransfer(FileTransferInfo fileTransfer, int additionalStatusCode) {
                // The int status code is compared with the value() of the
                // FT_NOT_ENOUGH_SPACE_AVAILABLE enum entry.
                if (additionalStatusCode ==
                        FileTransferDefinitions.FileTransferAdditionalStatusCode.FT_NOT_ENOUGH_SPACE_AVAILABLE.value()) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onEventIncomingFileTransfer | Free space is not enough");
                    showNoSpaceAvailableDialog(fileTransfer);
                }

                onEventFileTransfer(fileTransfer);
            }
        });

        // Set notifications for outgoing or incoming changes on File Transfer
        FileTransferAPI.subscribeFileTransferStateChangedEvent(new FileTransferAPI.EventFileTransferStateChangedCallback() {

            // State changes take the same path as new incoming transfers, so all notification
            // filtering and de-duplication happens in one place.
            @Override
            public void onEventFileTransferStateChanged(FileTransferInfo fileTransfer) {
                onEventFileTransfer(fileTransfer);
            }
        });
    }

    /**
     * Show a file transfer notification if is group chat or one to one chat msrp
     *
     * @param fileTransfer The file transfer to process
     */
    public void onEventFileTransfer(final FileTransferInfo fileTransfer) {
        // Check if this is a group chat message
        if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
            // Get group chat info
            GroupChatAPI.getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {

                // This callback runs when the group info arrives. The auto-accept preference is
                // read at that moment, not when the event was received.
                @Override
                public void onGroupChatInfo(GroupChatInfo gcInfo) {
                    showNotification(fileTransfer, gcInfo, Preferences.getFtAutoAcceptCfg());
                }
            }, fileTransfer.getPeer());

        } else if (MimeTypeUtils.isVCardType(fileTransfer.getFilePath())) {
            // The group check comes first, so a vCard sent in a group chat takes the group path
            // and ignores this flag. A one-to-one vCard is dropped silently when the flag is off.
            if (mVcardShareNotificationsEnabled)
                showNotification(fileTransfer);
        } else {
            // One-to-one transfers that are not vCards get a null group info, which later selects
            // the one-to-one intent and notification types.
            showNotification(fileTransfer, null, Preferences.getFtAutoAcceptCfg());
        }
    }

    /**
     * Show notification message
     *
     * @param fileTransfer The file transfer information
     */
    private void showNotification(FileTransferInfo fileTransfer, GroupChatInfo groupChatInfo, boolean isFTAutoAccept) {
        // Logs the direction, state and id before any filtering, so events that are later skipped
        // still appear in the log.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showNotification | FileTransfer: incoming=" + fileTransfer.isIncoming() + "; state="
                + fileTransfer.getState() + "; id=" + fileTransfer.getId());
        BaseNotification baseNotification;

        // The context is used without a null check below, so this path needs the application
        // context to exist.
        Context context = WmcApplication.getContext();

        // If auto accept is active and the transfer is on pending accept state, the notification is not presented
        if ((Preferences.getFtAutoAcceptCfg() && fileTransfer.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) ||
                !fileTransfer.isIncoming()) {
            // Outgoing transfers never notify. A pending-accept transfer is also skipped when
            // auto-accept is on, because it will be accepted without user action.
            return;
        }

        // inKeyguardRestrictedInputMode is true while the lock screen is showing. The checks below
        // use it to let notifications through for a locked device.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // If disabled all message notifications, or active notification in background while the app is on foreground,
        // or if the notification in foreground is active while the app is on background do nothing
        if ((!Preferences.hasNotificationInBackground() && !Utils.isApplicationSentToBackground(context)
                && !myKM.inKeyguardRestrictedInputMode()) ||
                (!Preferences.hasNotificationInForeground() && Utils.isApplicationSentToBackground(context)
                        && !myKM.inKeyguardRestrictedInputMode()) ||
                (!Preferences.hasNotificationInBackground() && Utils.isApplicationSentToBackground(context)) ||
                (!Preferences.hasNotificationInForeground() && !Utils.isApplicationSentToBackground(context)) ||
                !Preferences.hasNotificationChat()) {
            // With background notifications off, this returns unless the app is in the foreground
            // and the device is locked. With foreground notifications off, it returns unless the
            // app is in the background and the device is locked. For example, with both prefs on
            // and chat notifications on, nothing returns here. With background off and the app
            // backgrounded, it returns whatever the lock state is.
            return;
        }

        // If this message is from the current chat conversation and the application is on foreground, do not display notification
        if ((ChatManager.getInstance().getCurrentChat() != null &&
                (ChatManager.getInstance().getCurrentChat().hashCode() == fileTransfer.getPeer().hashCode()) &&
                !myKM.inKeyguardRestrictedInputMode())) {
            // The open chat counts as this transfer's conversation when its hash code equals the
            // peer URI's hash code. On the lock screen the notification is still shown, even for
            // the open chat.
            return;
        }

        // If message notifications are disabled or the transfer was already displayed, do nothing
        if (!Preferences.hasNotificationChat() || fileTransfer.isDisplayed()) {
            // Transfers already marked as displayed stop here, before they are recorded in the
            // notified list.
            return;
        }

        // Verify if this notification was already presented
        boolean existsNotification = false;
        // Entries are matched by id. The same id with the same state means this state was already
        // notified. A stored entry in a finished state is removed, and the break after the list
        // changes stops the loop from touching it again. A stored entry in an ongoing state is
        // replaced by the transfer with its new state.
        for (FileTransferInfo ftMessage : ftMessagesNotifications) {
            if (ftMessage.getId() == fileTransfer.getId()) {
                // Set when an entry is found, even if that entry is removed, so the add after the
                // loop does not store the transfer a second time.
                existsNotification = true;
                // If the state didn't change, the notification was already presented
                if (ftMessage.getState() == fileTransfer.getState()) {
                    // The same id in the same state as the stored entry means this exact state was
                    // already notified. The method returns with nothing posted.
                    return;
                }
                // Entries whose stored state is not an ongoing one are removed from the list,
                // ongoing ones are stored again with the new state
                ftMessagesNotifications.remove(ftMessage);
                if (ftMessage.getState() == FileTransferInfo.State.FT_STATE_IDLE ||
                        ftMessage.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT ||
                        ftMessage.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRING ||
                        ftMessage.getState() == FileTransferInfo.State.FT_STATE_TRANSFER_QUEUE) {
                    // Example: the stored entry is TRANSFERRING and the event is TRANSFERRED. The
                    // old entry is removed, the TRANSFERRED transfer is added, and a notification
                    // is shown. A second TRANSFERRED event then returns at the state check.
                    ftMessagesNotifications.add(fileTransfer);
                }
                break;
            }
        }
        // First sighting of this id. The transfer is stored with its current state.
        if (!existsNotification) {
            // After this, a later event for the same id and state returns at the state check
            // inside the loop.
            ftMessagesNotifications.add(fileTransfer);
        }

        // If is a Sticker, the notification is only presented if it is transferred.
        if (MimeTypeUtils.isStickerType(fileTransfer.getFileType())) {
            // A sticker notifies only once it is fully transferred. Its earlier states are still
            // recorded in the list above, but they produce no notification.
            if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                baseNotification = getFileTransferStickerMessageNotification(fileTransfer, groupChatInfo, true);
            } else {
                // A null notification means nothing is posted below.
                baseNotification = null;
            }
        } else {
            // isFTAutoAccept is forwarded here. The early check above read the preference directly
            // instead of using this parameter.
            baseNotification = getFileTransferMessageNotification(fileTransfer, groupChatInfo, isFTAutoAccept);
        }

        // notify core
        if (baseNotification != null) {
            // The notification is posted first and then handed to CustomNotificationManager, keyed
            // by its unique id, along with the transfer's timestamp.
            StatusNotificationManager.createNotification(context, baseNotification);

            CustomNotificationManager.getInstante().onNewChatNotification(baseNotification.getUniqueID(), baseNotification, fileTransfer.getTimestamp());
        }
    }

    /**
     * Builds a group or one-to-one notification for a transferred sticker. The body shows the
     * sticker label instead of a file name.
     */
    private BaseNotification getFileTransferStickerMessageNotification(FileTransferInfo fileTransfer, GroupChatInfo groupChatInfo,
                                                                       boolean isFTAutoAccept) {
        BaseNotification baseNotification = null;
        String contactName;
        Bitmap mContactAvatar = null;

        // Get contact name if it's in the address book
        if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
            // In a group, the peer is the group URI, so the sender's username is used as the
            // fallback name.
            contactName = fileTransfer.getFrom().getUsername();
        } else {
            contactName = fileTransfer.getPeer().getUsername();
        }

        Contact mContact;
        // The address book lookup always uses the peer's username. For a group, that is the group
        // URI's username, not the sender's.
        Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(fileTransfer.getPeer().getUsername());
        if (contacts != null && contacts.size() > 0) {
            // Only the first contact the set's iterator returns is used. Its display name replaces
            // the username fallback.
            mContact = contacts.iterator().next();
            if (mContact != null) {
                contactName = mContact.getDisplayName();
                ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(mContact.getId(), true, null);
                // A default placeholder photo is ignored, so the notification then gets no big
                // icon.
                if (avatar != null && !avatar.isDefault()) {
                    mContactAvatar = avatar.getAvatar();
                }
            }
        }

        // The ticker uses the contact name as resolved above.
        String ticker = WmcApplication.getContext().getString(R.string.notification_ticker_joyn_sticker_transfer, contactName);
        // The unread total is truncated to int for the notification count.
        int notificationCount = (int) StatusNotificationManager.getTotalMessagesUnreadCount();
        // The intent opens the chat and is flagged as XMS when the transfer tech is FT_TECH_XMS.
        Intent intent = StatusNotificationManager.getChatNotificationIntent(fileTransfer.getPeer(), fileTransfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

        // groupChatInfo is dereferenced here, so group peers need a non-null value from the
        // caller. The group path in onEventFileTransfer supplies it from the group info callback.
        if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
            String title;
            // The title falls back to the generic group chat string when the group has no subject.
            if (TextUtils.isEmpty(groupChatInfo.getSubject()))
                title = WmcApplication.getContext().getString(R.string.recent_start_group_chat);
            else
                title = groupChatInfo.getSubject();

            // The peer URI's hash code is passed as the notification id, so notifications for the
            // same peer share one id.
            baseNotification = new GroupChatNotification(groupChatInfo,
                    fileTransfer.getPeer(),
                    fileTransfer.getFrom(),
                    fileTransfer.getPeer().hashCode(),
                    BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                    AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon),
                    ticker,
                    title,
                    contactName + ": " + WmcApplication.getContext().getString(R.string.chat_sticker),
                    notificationCount,
                    intent,
                    -1);

        } else if (fileTransfer instanceof FileTransferInfo) {
            // fileTransfer was already dereferenced above, so it is non-null and this branch is
            // taken for every peer that is not a group.
            baseNotification = new ChatNotification(
                    fileTransfer.getPeer(),
                    fileTransfer.getPeer().hashCode(),
                    BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                    AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon),
                    ticker,
                    contactName,
                    WmcApplication.getContext().getString(R.string.chat_sticker),
                    notificationCount,
                    intent,
                    -1);
        }

        // Resize contact photo to the notification size
        int[] largeIconDim = BitmapUtilities.getLargeIconNotificationSize();
        // The avatar is scaled only when both notification icon dimensions are positive. Otherwise
        // the original bitmap is used as is.
        if (mContactAvatar != null && (largeIconDim[0] > 0 && largeIconDim[1] > 0)) {
            mContactAvatar = Bitmap.createScaledBitmap(mContactAvatar, largeIconDim[0], largeIconDim[1], true);
        }

        // The big icon is set only when a notification was built and a non-default photo was
        // found.
        if (baseNotification != null && mContactAvatar != null)
            baseNotification.setBigIcon(mContactAvatar);

        // Can return null when neither branch above builds a notification.
        return baseNotification;
    }

    /**
     * Returns a file transfer message notification
     *
     * @param fileTransfer The file transfer information
     * @return The notification to present to the user
     */
    private BaseNotification getFileTransferMessageNotification(FileTransferInfo fileTransfer, GroupChatInfo groupChatInfo, boolean isFTAutoAccept) {
        // Builds a group or one-to-one file transfer notification. Its text, completion flags and
        // success marker depend on the transfer state.
        BaseNotification baseNotification = null;
        String contactName;
        Bitmap mContactPhoto = null;
        Bitmap mThumbnail = null;

        // The name fallback works the same way as in the sticker builder: the sender for groups,
        // the peer otherwise. A matching contact's display name then replaces it.
        if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
            contactName = fileTransfer.getFrom().getUsername();
        } else {
            contactName = fileTransfer.getPeer().getUsername();
        }

        Contact mContact;
        // The contact lookup is keyed by the peer username, so in a group it searches with the
        // group URI's username.
        Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(fileTransfer.getPeer().getUsername());
        if (contacts != null && contacts.size() > 0) {
            mContact = contacts.iterator().next();
            if (mContact != null) {
                contactName = mContact.getDisplayName();
                ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(mContact.getId(), true, null);
                if (avatar != null && !avatar.isDefault()) {
                    mContactPhoto = avatar.getAvatar();
                }
            }
        }

        // The thumbnail is decoded at full size from its path. If decoding fails, decodeFile
        // returns null and no big picture style is applied.
        String thumbPath = fileTransfer.getThumbnailPath();
        if (thumbPath != null)
            mThumbnail = BitmapFactory.decodeFile(thumbPath);

        String ticker = WmcApplication.getContext()
                .getString(R.string.notification_ticker_joyn_file_transfer, contactName);
        int notificationCount = (int) StatusNotificationManager.getTotalMessagesUnreadCount();
        Intent intent;
        // The intent is chosen by whether group info is present, while the notification type below
        // is chosen by the peer URI.
        if (groupChatInfo == null) {
            intent = StatusNotificationManager.getChatNotificationIntent(fileTransfer.getPeer(), fileTransfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);
        } else {
            intent = StatusNotificationManager.getGroupChatNotificationIntent(WmcApplication.getContext(), groupChatInfo);
        }
        if (GroupChatUtils.isGroupChatURI(fileTransfer.getPeer())) {
            String title;
            if (TextUtils.isEmpty(groupChatInfo.getSubject()))
                title = WmcApplication.getContext().getString(R.string.recent_start_group_chat);
            else
                title = groupChatInfo.getSubject();

            String text;
            // While waiting for acceptance, the text shows the media type name and a size label
            // instead of the state label.
            if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
                text = WmcApplication.getContext().getString(R.string.notification_text_joyn_ft_wait_accept_transfer,
                        MimeTypeUtils.getMediaTypeString(fileTransfer.getFileName()), Utils.getFileSizeLabel(fileTransfer.getFileSize()));
            } else {
                // The state label is taken from the notification_ft array by the state's ordinal.
                // The array order must match the State enum. For example, the state with ordinal 3
                // uses the fourth entry. The group text also puts the sender's name in front.
                text = contactName
                        + ": "
                        + WmcApplication.getContext().getResources().getStringArray(R.array.notification_ft)[fileTransfer.getState().ordinal()]
                        + ": " + fileTransfer.getFileName();
            }
            // The first boolean is true for the terminal states: transferred, cancelled on either
            // side, or failed. The second is true for every state except pending accept.
            baseNotification = new GroupFileTransferNotification(
                    fileTransfer.getId(),
                    groupChatInfo,
                    fileTransfer.getPeer(),
                    fileTransfer.getFrom(),
                    fileTransfer.getFileName(),
                    fileTransfer.getFilePath(),
                    fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
                            fileTransfer.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY ||
                            fileTransfer.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY ||
                            fileTransfer.getState() == FileTransferInfo.State.FT_STATE_FAILED,
                    fileTransfer.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT,
                    fileTransfer.getPeer().hashCode(),
                    BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                    AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon),
                    ticker,
                    title,
                    text,
                    notificationCount,
                    intent,
                    -1);
            // Only a completed transfer is marked as a successful download. Failed and cancelled
            // transfers keep the default.
            if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                ((GroupFileTransferNotification) baseNotification).setFinishDownloadWithSuccess(true);
            }
        } else if (fileTransfer instanceof FileTransferInfo) {

            // Create text based on File Transfer state
            String text;
            // The one-to-one text follows the same state rules as the group text, but without the
            // contact name prefix, because the name is used as the title.
            if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT) {
                text = WmcApplication.getContext().getString(R.string.notification_text_joyn_ft_wait_accept_transfer,
                        MimeTypeUtils.getMediaTypeString(fileTransfer.getFileName()), Utils.getFileSizeLabel(fileTransfer.getFileSize()));
            } else {
                text = WmcApplication.getContext().getResources().getStringArray(R.array.notification_ft)[fileTransfer.getState().ordinal()]
                        + ": " + fileTransfer.getFileName();
            }

            // The arguments are the same as for the group notification, minus the group info and
            // sender, with the contact name as the title.
            baseNotification = new FileTransferNotification(fileTransfer.getId(),
                    fileTransfer.getPeer(),
                    fileTransfer.getFileName(),
                    fileTransfer.getFilePath(),
                    fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
                            fileTransfer.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY ||
                            fileTransfer.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY ||
                            fileTransfer.getState() == FileTransferInfo.State.FT_STATE_FAILED,
                    fileTransfer.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT,
                    fileTransfer.getPeer().hashCode(),
                    BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                    AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon),
                    ticker,
                    contactName,
                    text,
                    notificationCount,
                    intent,
                    -1);
            // The success marker is set only for the TRANSFERRED state.
            if (fileTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                ((FileTransferNotification) baseNotification).setFinishDownloadWithSuccess(true);
            }
        }

        // Resize contact photo to the notification size
        int[] largeIconDim = BitmapUtilities.getLargeIconNotificationSize();
        // The contact photo is scaled only when both large icon dimensions are positive.
        if (mContactPhoto != null && (largeIconDim[0] > 0 && largeIconDim[1] > 0)) {
            mContactPhoto = Bitmap.createScaledBitmap(mContactPhoto, largeIconDim[0], largeIconDim[1], true);
        }

        // The contact photo becomes the big icon and the decoded thumbnail becomes the big
        // picture. Each is applied separately, and only when it exists.
        if (baseNotification != null && mContactPhoto != null)
            baseNotification.setBigIcon(mContactPhoto);
        if (baseNotification != null && mThumbnail != null)
            baseNotification.setBigPicureStyle(mThumbnail);

        // Can return null when neither branch above builds a notification.
        return baseNotification;
    }

    /**
     * The percentage is truncated, not rounded. For example, 512 of 2048 bytes gives 25, and 999
     * of 1000 gives 99.
     */
    @Override
    public int calculateFileTransferProgress(FileTransferInfo ftInfo) {
        // A zero file size returns 0 instead of dividing by zero.
        if (ftInfo.getFileSize() == 0L) {
            return 0;
        } else {
            // The division is done in double, so large long sizes are not truncated before the
            // ratio is computed.
            return (int) ((((double) ftInfo.getTransferredSize()) / ftInfo.getFileSize()) * 100);
        }
    }

    /**
     * Reads the chat image preview height resource in pixels. The context must be non-null.
     */
    @Override
    public int getFileTransferThumbnailSize(Context context) {
        int thumbSize = context.getResources().getDimensionPixelSize(R.dimen.chat_default_image_preview_height);
        return thumbSize;
    }

    /**
     * Converts 100 dp to pixels, rounding half up.
     */
    @Override
    public int getFileTransferPreviewSize(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        // For example, a density of 2.0 gives 200, and a density of 1.5 gives (int) 150.5, which
        // is 150.
        int maxPreviewSide = (int) (100.0f * scale + 0.5f);
        return maxPreviewSide;
    }

    /**
     * Returns true as soon as the URI's string form starts with one of the provider prefixes.
     * Otherwise it returns false.
     */
    @Override
    public boolean startsWithContent(Uri uri) {
        boolean doesMatch = false;
        for (int i = 0; i < mPicasaProviders.length; i++) {
            if (uri.toString().startsWith(mPicasaProviders[i])) {
                doesMatch = true;
                break;
            }
        }
        return doesMatch;
    }

    /**
     * Returns a map from size option to a "widthxheight" label. An empty map means no resize
     * choice should be offered.
     */
    @Override
    public Map<ChatValues.ImageSize, String> getImageResize(Activity activity, File image) {
        Map<ChatValues.ImageSize, String> availableImageSizes = new HashMap<>();
        // Calculate image size in bytes and Kbytes
        int imageLength = (int) image.length();
        // Integer division truncates. For example, 2,500,000 bytes gives 2441 KB.
        int imageLengthInKb = imageLength / 1024;

        // If image size if greater than the maximum available set
        // resize command list of available sizes that can be selected
        if ((imageLengthInKb > StorageManagerImpl.IMAGE_SIZE_LIMIT) && image.exists()) {
            // A null options object leaves the map empty.
            BitmapFactory.Options options = BitmapUtilities.getBitMapFactoryOptions(image);
            if (options != null) {
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                // Compares all available image sizes with the image size in kb
                // to build the options presented on the dialog
                for (ChatValues.ImageSize availableSize : ChatValues.ImageSize.values()) {
                    // Not verify the auto size configuration
                    if (availableSize.size() >= 0) {
                        // Always add the low size
                        if (availableSize == ChatValues.ImageSize.SMALL) {
                            // SMALL is added whenever its scale is positive, with no check against
                            // the image's KB size.
                            double scale = Utils.getImageScale(imageWidth, imageHeight, availableSize.size());
                            // Estimate the image size in pixels based on the selected size
                            if (scale > 0d) {
                                // Each side is divided by the scale and truncated. For example,
                                // 4000x3000 with a scale of 4 gives "1000x750".
                                int newWidth = (int) (options.outWidth / scale);
                                int newHeight = (int) (options.outHeight / scale);
                                String imageSize = newWidth + "x" + newHeight;
                                // Add size description to size string map
                                availableImageSizes.put(availableSize, imageSize);
                            }
                            // Verify if the image size in kb fits the size that is being verified
                        } else if (imageLengthInKb <= availableSize.size()) {
                            // Every other option is considered only when the image's KB size is at
                            // most that option's size value.
                            double scale = Utils.getImageScale(imageWidth, imageHeight, availableSize.size());
                            // Estimate the image size in pixels based on the selected size
                            if (scale > 0d) {
                                int newWidth = (int) (options.outWidth / scale);
                                int newHeight = (int) (options.outHeight / scale);
                                String imageSize = newWidth + "x" + newHeight;
                                // Add size description to size string map
                                availableImageSizes.put(availableSize, imageSize);
                            }
                        }
                    }
                }
                // If there is an option available, the original image size is added too
                if (availableImageSizes.size() > 0) {
                    // The original dimensions are formatted the same way as the estimates, so they
                    // can be compared as strings.
                    String imageSize = imageWidth + "x" + imageHeight;
                    // If the original image size already exists on the
                    // list, we remove it to add the size as original
                    if (availableImageSizes.containsValue(imageSize)) {
                        // If an estimate matches the original dimensions, the first key holding
                        // that label is removed, so the size is listed only once, as ORIGINAL.
                        ChatValues.ImageSize size = Utils.getFirstKeyByValue(availableImageSizes, imageSize);
                        availableImageSizes.remove(size);
                    }
                    // ORIGINAL is added only when at least one other option exists.
                    availableImageSizes.put(ChatValues.ImageSize.ORIGINAL, imageSize);
                }
                // Clear sizes when only one option is returned
                if (availableImageSizes.size() == 1) {
                    // A single entry would offer no choice. For example, if SMALL matched the
                    // original dimensions and was removed, only ORIGINAL is left, and the map is
                    // cleared.
                    availableImageSizes.clear();
                }
            }
        }
        return availableImageSizes;
    }

    /**
     * Show notification message
     *
     * @param vCardTransfer The file transfer information
     */
    private void showNotification(FileTransferInfo vCardTransfer) {
        // Same filtering as the main notification path, except that displayed transfers stop in
        // the first check. vCards are not recorded in the de-duplication list.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showNotification | vCardSharing: incoming=" + vCardTransfer.isIncoming()
                + "; state=" + vCardTransfer.getState());

        Context context = WmcApplication.getContext();

        // If auto accept is active and the transfer is on pending accept state,
        // the notification is not presented
        if ((Preferences.getFtAutoAcceptCfg() && vCardTransfer.getState() == FileTransferInfo.State.FT_STATE_PENDING_ACCEPT)
                || !vCardTransfer.isIncoming() || vCardTransfer.isDisplayed()) {
            // Outgoing, already displayed, or auto-accepted pending vCards produce no
            // notification.
            return;
        }

        // Lock-screen state used by the two checks below.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        // If disabled all message notifications, or active notification in background while
        // the app is on foreground, or if the notification in foreground is active while the
        // app is on background do nothing
        if ((!Preferences.hasNotificationInBackground() && !Utils.isApplicationSentToBackground(context) && !myKM
                .inKeyguardRestrictedInputMode())
                || (!Preferences.hasNotificationInForeground() && Utils.isApplicationSentToBackground(context) && !myKM
                .inKeyguardRestrictedInputMode())
                || (!Preferences.hasNotificationInBackground() && Utils.isApplicationSentToBackground(context))
                || (!Preferences.hasNotificationInForeground() && !Utils.isApplicationSentToBackground(context))
                || !Preferences.hasNotificationChat()) {
            // Same rules as the main path: each foreground or background pref that is off blocks
            // the notification unless the device is locked in the other app state.
            return;
        }

        // If this message is from the current chat conversation and the application is on foreground,
        // do not display notification
        if ((ChatManager.getInstance().getCurrentChat() != null && (ChatManager.getInstance().getCurrentChat().hashCode() == vCardTransfer.getPeer()
                .hashCode()) && !myKM.inKeyguardRestrictedInputMode())) {
            // An open chat with a matching peer hash code suppresses the notification unless the
            // device is locked.
            return;
        }

        // Add the vcard notification to the menu notifications
        showVCardNotification(vCardTransfer);
    }

    /**
     * Builds and posts a vCard notification. Because there is no de-duplication list, each state
     * event that passes the filters above posts again.
     */
    private void showVCardNotification(FileTransferInfo vCardTransfer) {
        BaseNotification baseNotification;

        Context context = WmcApplication.getContext();
        String filePath;
        // The empty-vCard string is the default when the loaded first card is null.
        String text = context.getString(R.string.empty_vcard);

        // Create text based on File Transfer state
        if (vCardTransfer.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT &&
                vCardTransfer.getState() != FileTransferInfo.State.FT_STATE_CONNECTING &&
                vCardTransfer.getState() != FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY &&
                vCardTransfer.getState() != FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY) {
            // The notification is only added if the vCard file can be loaded
            filePath = vCardTransfer.getFilePath();
            // In all states except pending accept, connecting, and the two cancelled states, the
            // file is read from its path.
            List<VCard> vCards = VCard.loadFromFile(filePath);
            if (vCards == null || vCards.isEmpty()) {
                // If the file yields no cards, nothing is posted for this event.
                return;
            }
            VCard vCard = vCards.get(0);
            if (vCard != null) {
                CharSequence nameSequence = VCardUtils.getName(vCard);
                if (nameSequence == null) {
                    text = vCardTransfer.getFileName();
                } else {
                    text = nameSequence.toString();
                }
            }
        } else {
            text = vCardTransfer.getFileName();
        }
        baseNotification = getVcardMessageNotification(vCardTransfer, text);
        // getVcardMessageNotification always returns a built notification, so it is posted without
        // a null check.
        StatusNotificationManager.createNotification(context, baseNotification);

        CustomNotificationManager.getInstante().onNewChatNotification(baseNotification.getUniqueID(), baseNotification, vCardTransfer.getTimestamp());
    }

    /**
     * Always builds a one-to-one FileTransferNotification for the vCard. Its body is the state
     * label, a space, and the file name.
     */
    private BaseNotification getVcardMessageNotification(FileTransferInfo vCardTransfer, String text) {
        BaseNotification baseNotification = null;
        Context context = WmcApplication.getContext();
        // Starts empty so that the check below can fall back to the peer username.
        String contactName = "";
        Bitmap mContactPhoto = null;

        // Get contact name if it's in the address book
        Contact mContact;
        // Only the first contact from the lookup set is used, for both the name and the photo.
        Set<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(vCardTransfer.getPeer().getUsername());
        if (contacts != null && contacts.size() > 0) {
            mContact = contacts.iterator().next();
            if (mContact != null) {
                contactName = mContact.getDisplayName();
                ContactPhotoBitmap avatar = ContactManager.getInstance().getContactPhoto(mContact.getId(), true, null);
                if (avatar != null && !avatar.isDefault()) {
                    mContactPhoto = avatar.getAvatar();
                }
            }
        }
        // An empty or null display name also falls back to the peer's username.
        if (TextUtils.isEmpty(contactName)) {
            contactName = vCardTransfer.getPeer().getUsername();
        }
        String ticker = context.getString(R.string.notification_ticker_joyn_vcard_transfer, contactName);
        int notificationCount = (int) StatusNotificationManager.getTotalMessagesUnreadCount();
        // The intent opens the one-to-one chat, flagged as XMS when the tech is FT_TECH_XMS.
        Intent intent = StatusNotificationManager.getChatNotificationIntent(vCardTransfer.getPeer(),
                vCardTransfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS);

        // The terminal-state and not-pending flags follow the same rules as the file transfer
        // notification. The state label is indexed by ordinal from notification_ft.
        baseNotification = new FileTransferNotification(
                vCardTransfer.getId(),
                vCardTransfer.getPeer(),
                vCardTransfer.getFileName(),
                vCardTransfer.getFilePath(),
                vCardTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
                        vCardTransfer.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_LOCALLY ||
                        vCardTransfer.getState() == FileTransferInfo.State.FT_STATE_CANCELLED_REMOTELY ||
                        vCardTransfer.getState() == FileTransferInfo.State.FT_STATE_FAILED,
                vCardTransfer.getState() != FileTransferInfo.State.FT_STATE_PENDING_ACCEPT,
                vCardTransfer.getPeer().hashCode(),
                BaseNotification.StatusNotificationID.NOTIFICATION_IM,
                AbstractFragActivity.getAttributeId(R.attr.applicationNotificationIcon),
                ticker,
                contactName,
                context.getResources().getStringArray(R.array.notification_ft)[vCardTransfer.getState().ordinal()] + " " +
                        vCardTransfer.getFileName(),
                notificationCount,
                intent, -1);

        // Only a TRANSFERRED vCard is marked as a successful download.
        if (vCardTransfer.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
            ((FileTransferNotification) baseNotification).setFinishDownloadWithSuccess(true);
        }

        // Resize contact photo to the notification size
        int[] largeIconDim = BitmapUtilities.getLargeIconNotificationSize();
        // The photo is scaled to the large icon size only when both dimensions are positive.
        if (mContactPhoto != null && (largeIconDim[0] > 0 && largeIconDim[1] > 0)) {
            mContactPhoto = Bitmap.createScaledBitmap(mContactPhoto, largeIconDim[0], largeIconDim[1], true);
        }

        // Without a non-default contact photo, the notification has no big icon.
        if (mContactPhoto != null) {
            baseNotification.setBigIcon(mContactPhoto);
        }
        return baseNotification;
    }


    /**
     * Bind all settings in order to be possible register events and change values
     */
    private void bindSettings() {
        // Bind to settings in order to receive notifications when their value change
        SettingsManager.getInstance().bindSetting("setting_file_transfer");

        // Each bindSetting call registers one setting key with SettingsManager, so changes to its
        // value are reported.
        SettingsManager.getInstance().bindSetting("setting_roaming_file_transfer");

        SettingsManager.getInstance().bindSetting("setting_resize_size");

        // The remaining keys are registered the same way, one call per key.
        SettingsManager.getInstance().bindSetting("setting_record_hd_video");

        SettingsManager.getInstance().bindSetting("setting_image_cache_size");

        SettingsManager.getInstance().bindSetting("setting_image_cache_clear");

        // This is the last setting bound before the vCard module flag is read.
        SettingsManager.getInstance().bindSetting("setting_received_sent_files_folder");

        // Preferences for vcard notifications
        mVcardShareNotificationsEnabled =
                ModuleManager.getInstance().isBoolArgumentEnabled("Recent", "vcards_enabled");
    }
}
