/*
 * Runs a group chat screen on top of BaseChatActivity and manages its action bar, menus and
 * participant dialogs. Flags in the "Recent" module decide which actions appear: a participants
 * list action, a share action and a more-options menu. Tapping the participants action sets
 * mParticipantsListVisible and asks the chat controller to load group info;
 * createAndShowParticipantsList then builds the dialog, but only while that flag is still set. The
 * share action's enabled state depends on the chat state, storage availability and file transfer
 * support. onResume and onPause subscribe to storage events so that mount and unmount events can
 * re-run that check using mLastState. The shared typedValue holds the icon each action returns at
 * draw time, so each resolveAttribute call must come right before the action that reads it.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ListView;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.object.GroupChatParticipantContact;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Activity that allows viewing and interacting with a group chat conversation
 * 
 */
public class GroupChatActivity extends BaseChatActivity implements IStorageManagerOperationsCallback {

    /**
     * True from the moment the participants action is tapped until any of the participants
     * dialog's handlers calls removeParticipantsList. While it is true, further taps do not start
     * another load, and it also gates whether loaded info is turned into a dialog.
     */
    private boolean mParticipantsListVisible;
    private IAction mActionBarParticipantsListAction;
    private IAction mActionBarShareAction;
    /**
     * Holds the last state passed to updateShareAction. Media mount and unmount callbacks replay
     * it, so the share button can be re-evaluated without fresh state from the fragment. It starts
     * as GC_STATE_NONE, which is not CLOSED, so an early replay depends only on storage and file
     * transfer support.
     */
    private GroupChatInfo.GroupChatState mLastState = GroupChatInfo.GroupChatState.GC_STATE_NONE;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only a successful result from the phone number picker used for adding group
        // participants. Every other request code, and a non-OK result for this one, goes to the
        // base class.
        if (resultCode == Activity.RESULT_OK && requestCode == Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT) {
            // From Add Participants

            // Get the new participants
            HashSet<URI> set = (HashSet<URI>) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
            // The picked numbers come as a HashSet, so duplicates are already gone and their order
            // in the list follows set iteration order, not the order they were picked.
            List<URI> newParticipants = new ArrayList<>(set);

            // Add participants in an existing group chat
            if (GroupChatUtils.isGroupChatURI(mContactNumber)) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Adding participants " + newParticipants);
                // Invites go through the chat fragment's controller, with this activity passed
                // along. When mContactNumber is not a group chat URI, the picked numbers are
                // dropped without any action.
                mChatFragment.mChatController.inviteParticipants(newParticipants, this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        // Subscribe storage operations
        StorageManager.getInstance().subscribeStorageOperations(this);

        // Storage subscription is added here and removed in onPause, so onActionMediaMounted and
        // onActionMediaUnmounted only arrive while the activity is in the foreground.
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Unsubscribe storage operations
        StorageManager.getInstance().unsubscribeStorageOperations(this);

        // Unsubscribing before super.onPause mirrors onResume, which subscribes before
        // super.onResume, and keeps the subscription count balanced across pause and resume
        // cycles.
        super.onPause();
    }

    @Override
    protected void setupActionBar() {
        // Set the action bar
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);

        // Back and title enabled, home and subtitle disabled
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);
        // The background comes from a theme attribute resolved through AbstractFragActivity, so
        // each theme can supply its own chat top bar.
        actionBar.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.actionBarChatTopBackground));

        // Go back
        getTheme().resolveAttribute(R.attr.customDialogSendMessage, typedValue, true);
        // The back action finishes this screen and then opens the recent tab. Its getDrawable
        // reads typedValue when it is called, not the value resolved just above, because
        // typedValue is shared and overwritten by later resolveAttribute calls.
        actionBar.setBackAction(new IAction() {
            @Override
            public void performAction(View view) {
                // Finish activity and return
                finish();
                // Open the recent tab
                startActivity(IntentCreator.Base.createRecentTabIntent(getApplicationContext()));
            }

            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }
        });

        actionBar.setDisplayShowTitleIconEnabled(false);
        // resolveAttribute writes into the shared typedValue, so after this line the back action's
        // getDrawable would return the back icon, not the send-message resource.
        getTheme().resolveAttribute(R.attr.actionBarBlackBackIcon, typedValue, true);
        actionBar.setBackIcon(typedValue.resourceId);
        actionBar.setDisplayShowTitleIconEnabled(true);

        // When the participants list flag is on, the plain title is hidden, because
        // updateActionBarList shows the group title and the participant names in the action list
        // slot.
        if (!ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "group_chat_action_bar_list")) {
            actionBar.setDisplayShowTitleEnabled(true);
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Actions are built after the display options are set, so the action bar is fully
        // configured before any action is added.
        updateActionBarActions();
    }

    @Override
    public void updateActionBarActions() {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        // Every call clears all actions and the title and rebuilds them, so this method can be
        // called again whenever conditions change without creating duplicates.
        actionBar.removeAllActions();

        actionBar.setTitle("");

        // List of participants action
        if (!ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "group_chat_action_bar_list")) {
            // With the list flag off, the participants action is a plain button and a new instance
            // is made on each rebuild. With the flag on, the cached
            // mActionBarParticipantsListAction is placed by updateActionBarList.
            actionBar.addAction(createParticipantsListAction(actionBar));
        }

        // The share action needs both the module flag and the Blackbird RCS profile. If either is
        // missing, no share action is added, and mActionBarShareAction keeps whatever it held
        // before, which may be null.
        if (ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "group_chat_share")
                && ConfigurationCache.INSTANCE.isRCSBlackbirdProfile()) {
            mActionBarShareAction = createShareAction();
            actionBar.addAction(mActionBarShareAction);
        }

        // The more-options action is created once and reused across rebuilds. Its icon is not
        // fixed and comes from typedValue at draw time.
        if (mActionBarMoreAction == null) {
            mActionBarMoreAction = createContextMenuAction();
        }

        // The on-screen more button is only added when the device has no hardware menu key. The
        // more icon is resolved into typedValue right before adding it, so the action's
        // getDrawable returns that icon.
        if (!Utils.hasPermanentMenuKey(this)) {
            getTheme().resolveAttribute(R.attr.actionBarMoreBlackIcon, typedValue, true);
            addActionBarAction("context_menu_chat", actionBar, mActionBarMoreAction, false);
        }
    }

    public void updateActionBarTitle(CharSequence title) {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setTitle(title);
    }

    /**
     * Fills the title slot with the group name as header and the participants followed by their
     * count. For example, participants "Ana, Rui" with count 3 gives the text "Ana, Rui (3)". It
     * does nothing when the list flag is off.
     */
    public void updateActionBarList(final CharSequence groupTitle, final CharSequence participants,
            final int groupParticipantsCount) {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        if (ModuleManager.getInstance().isBoolArgumentEnabled(
                "Recent", "group_chat_action_bar_list")) {
            // The list action is created once and cached, so repeated calls reuse the same action
            // object.
            if (mActionBarParticipantsListAction == null) {
                mActionBarParticipantsListAction = createParticipantsListAction(actionBar);
            }
            getTheme().resolveAttribute(R.attr.actionBarMoreBlackIcon, typedValue, true);
            addActionBarList("group_chat_action_bar_list", actionBar,
                    mActionBarParticipantsListAction, groupTitle,
                    TextUtils.concat(participants, " (" + groupParticipantsCount + ")"));
        }
    }

    /**
     * Update the action bar share action state
     * 
     * @param state The group chat state
     */
    public void updateShareAction(GroupChatInfo.GroupChatState state) {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);

        // The state is stored before the checks, so later media events always replay the latest
        // state, whether or not the share button was enabled.
        mLastState = state;
        // Update the share action button state
        if (state != GroupChatInfo.GroupChatState.GC_STATE_CLOSED && StorageManager.getInstance().isAvailable()) {
            // The button is enabled only if the chat is not closed, storage is available, and the
            // group info held by the fragment reports file transfer support. For example, an open
            // chat with storage unmounted goes to the else branch and is disabled.
            actionBar.updateActionState(
                    mActionBarShareAction,
                    ChatUtils.isServiceAvailableOnGroup(((GroupChatFragment) mChatFragment).mGcInfo,
                            CapabilityService.FILE_TRANSFER));
        } else {
            actionBar.updateActionState(mActionBarShareAction, false);
        }
    }

    /**
     * Remove the action bar share action
     */
    public void removeShareAction() {
        // The share action exists only when the share flag and the RCS profile allowed it in
        // updateActionBarActions, so it may still be null here.
        if (mActionBarShareAction != null) {
            final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
            actionBar.removeAction(mActionBarShareAction);
        }
    }

    /**
     * Disable the action bar share action
     */
    public void disableShareAction() {
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        // Unlike removeShareAction, this passes mActionBarShareAction without checking for null.
        actionBar.updateActionState(mActionBarShareAction, false);
    }

    /**
     * Add an action to the action bar
     * 
     * @param moduleArg The module argument use to enable
     * @param actionBar The action bar used
     * @param action The action to add
     * @param addToLeft If should be added to the left
     */
    private void addActionBarAction(String moduleArg, final ActionBar actionBar, IAction action, boolean addToLeft) {
        // Add the action
        if (moduleArg == null
                || ModuleManager.getInstance().isBoolArgumentEnabled("Recent", moduleArg)) {
            // A null moduleArg skips the flag check and always adds the action. Otherwise the
            // "Recent" module argument decides, and the action is skipped silently when it is off.
            if (addToLeft) {
                actionBar.addActionLeft(action);
            } else {
                actionBar.addAction(action);
            }
        }
    }

    /**
     * Add an action list to the action bar in the title
     * 
     * @param moduleArg The module argument use to enable
     * @param actionBar The action bar used
     * @param action The action to add
     * @param header The action's header
     * @param text The action's text
     */
    private void addActionBarList(String moduleArg, final ActionBar actionBar, IAction action, CharSequence header,
            CharSequence text) {
        // Add the list of items
        if (moduleArg == null
                || ModuleManager.getInstance().isBoolArgumentEnabled("Recent", moduleArg)) {
            // The same gating as addActionBarAction applies. The action list takes the place of a
            // title and shows both header and text.
            actionBar.setActionList(action, header, text);
        }
    }

    /**
     * Creates a dialog with the context menu action
     * 
     * @return The requested action
     */
    private IAction createContextMenuAction() {
        // The mOptionsVisible check stops a second options dialog from opening while one is
        // showing. The item and cancel handlers in createAndShowDialog set it back to false.
        return new IAction() {
            @Override
            public void performAction(View view) {
                // Show the more options dialog if not already visible
                if (!mOptionsVisible) {
                    createAndShowDialog();
                }
            }

            @Override
            public int getDrawable() {
                // Returns whatever typedValue holds at draw time, which is the more icon resolved
                // just before this action was added.
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Create and show the more options dialog
     */
    private void createAndShowDialog() {
        // Dialog builder
        DialogParams.Builder builder =
                new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_SUBMENU,
                        DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Action bar actions")
                        .persistent(false)
                        .setEventSubscription(true)
                        .setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL)
                        .setDialogOnTop(!Utils.hasPermanentMenuKey(this))
                        .setDialogOnMiddle(Utils.hasPermanentMenuKey(this));

        // Add, view and leave options appear only for a non-SMS group whose number is a group chat
        // URI and whose state is not closed. SMS groups and closed chats get only the delete and
        // background options.
        if (((GroupChatFragment) mChatFragment).mGcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS
                && GroupChatUtils.isGroupChatURI(mContactNumber)
                && ((GroupChatFragment) mChatFragment).mGcInfo.getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {

            // The add participants entry is offered only while there is room in the group. For
            // example, with a maximum of 10, nine participants shows it and ten hides it. It opens
            // the participants screen for this group.
            if (((GroupChatFragment) mChatFragment).mGcInfo.getParticipants().size() < ConfigurationCache.INSTANCE
                    .getMaxGroupChatSize()) {
                // Add participants dialog item
                builder.addItem(
                        getString(R.string.group_chat_view_participants),
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment fragment) {
                                // Close dialog
                                DialogManager.dismissDialog(fragment);
                                // Set dialog is no visible
                                mOptionsVisible = false;
                                // Open participants
                                startActivity(IntentCreator.Chat.openParticipants(getApplicationContext(),
                                        mContactNumber));
                            }
                        });
            }

            // Leave group chat item
            builder.addItem(
                    getString(R.string.group_chat_leave_group),
                    new ICustomDialogAction() {
                        // Leaving is handed to the chat controller with this chat's number. The
                        // dialog is dismissed and the flag reset first, so the menu can be opened
                        // again afterwards.
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            // Close dialog
                            DialogManager.dismissDialog(fragment);
                            // Set dialog is no visible
                            mOptionsVisible = false;
                            // Ask for leaving group chat
                            mChatFragment.mChatController.leaveGroupChat(mContactNumber);
                        }
                    });
        }

        // Delete messages option
        if (mChatFragment != null && !mChatFragment.isMultiDeleteEnabled()) {
            // The delete option is hidden while multi-delete mode is already active, so selecting
            // it cannot reopen the delete layout on top of itself.
            builder.addItem(
                    getString(R.string.chat_more_option_delete_messages),
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            // Close dialog
                            DialogManager.dismissDialog(fragment);
                            // Set dialog is no visible
                            mOptionsVisible = false;
                            // Delete messages
                            mChatFragment.showDeleteMultipleLayout();
                        }
                    });
        }
        // Change background option
        builder.addItem(
                getString(R.string.chat_more_option_change_background),
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment fragment) {
                        DialogManager.dismissDialog(fragment);
                        mOptionsVisible = false;
                        // The dialog is dismissed and the flag cleared before the fragment opens
                        // its own background dialog.
                        mChatFragment.showBackgroundSelectionDialog();
                    }
                });
        // The key action only dismisses the dialog and does not touch mOptionsVisible, unlike the
        // item and cancel actions.
        builder.setKeyAction(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment fragment) {
                DialogManager.dismissDialog(fragment);
            }
        });
        builder.setCancelAction(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment fragment) {
                DialogManager.dismissDialog(fragment);
                mOptionsVisible = false;
            }
        });

        // Show the dialog
        mOptionsVisible = true;
        // mOptionsVisible is set just before the dialog is created, so the guard in the more
        // action is active from the moment it shows.
        DialogManager.createDialog(builder.build());
    }

    /**
     * Create the participants list action bar action
     * 
     * @param actionBar The actionbar that is associated to the action button
     * @return The requested action
     */
    private IAction createParticipantsListAction(final ActionBar actionBar) {
        // Repeated taps are ignored while the flag is set. The flag is set before the load starts,
        // so a list delivered later still passes the check in createAndShowParticipantsList.
        return new IAction() {
            @Override
            public void performAction(View view) {
                if (!mParticipantsListVisible) {
                    // Create and show participants list
                    mParticipantsListVisible = true;
                    getGroupChatInfo();
                }
            }

            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Get the group chat information
     */
    private void getGroupChatInfo() {
        // Delegates to the fragment's chat controller. The participants dialog is not built here;
        // that happens in createAndShowParticipantsList.
        mChatFragment.mChatController.loadGroupChatInfo(false);
    }

    /**
     * Create the share action bar action
     * 
     * @return The requested action
     */
    private IAction createShareAction() {
        // The share dialog is built by the fragment's file transfer controller, using the
        // fragment's share filter to limit which content can be chosen.
        return new IAction() {
            @Override
            public void performAction(View view) {
                // Create and show share dialog
                mChatFragment.getFileTransferController().createShareDialog(mChatFragment.getShareFilter());
            }

            @Override
            public int getDrawable() {
                // Unlike the other actions, this one resolves its own icon into typedValue on
                // every draw, so it does not depend on what was resolved last.
                getTheme().resolveAttribute(R.attr.actionBarShareButtonChat, typedValue, true);
                return typedValue.resourceId;
            }
        };
    }

    /**
     * Creates and shows the participants dialog
     * 
     * @param gcInfo The group chat information
     */
    public void createAndShowParticipantsList(final GroupChatInfo gcInfo) {

        // If the flag was cleared, for example because the dialog was already dismissed, the
        // loaded info is ignored and no dialog is shown.
        if (mParticipantsListVisible) {
            // Dialog builder
            DialogParams.Builder builder =
                    new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_SUBMENU,
                            DialogParams.PriorityLevel.PRIORITY_LOW)
                            .dialogId("Show participant")
                            .setEventSubscription(true)
                            .setChoiceMode(ListView.CHOICE_MODE_MULTIPLE)
                            .setDialogOnTop(true)
                            .setDialogOnLeft(true)
                            .setDialogOnMiddle(false);

            // The add button follows the same rules as the options menu, but the closed-state
            // check reads the fragment's mGcInfo while the tech check reads the gcInfo passed in.
            if (gcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS
                    && GroupChatUtils.isGroupChatURI(mContactNumber)
                    && ((GroupChatFragment) mChatFragment).mGcInfo.getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {

                // A local TypedValue is used so that resolving the add icon does not overwrite the
                // shared typedValue that other actions read at draw time.
                TypedValue value = new TypedValue();
                getTheme().resolveAttribute(R.attr.composerAddIcon, value, true);
                // Add participants dialog item
                builder.addButton(
                        getString(R.string.group_chat_view_participants),
                        value.resourceId,
                        CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL,
                        new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment fragment) {
                                // Close dialog
                                DialogManager.dismissDialog(fragment);

                                // Remove participant list
                                removeParticipantsList();

                                // Open participants
                                startActivity(IntentCreator.Chat.openParticipants(getApplicationContext(),
                                        mContactNumber));
                            }
                        });
            }

            // SMS groups get no "Me" row. For other groups, choosing it just closes the dialog and
            // clears the visibility flag.
            if (gcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS) {
                // Add me as new item
                builder.addItem(getString(R.string.group_chat_me), CustomDialogMenuAdapter.RowTypes.ROW_ME,
                        CustomDialogMenuItem.RowStatus.ME, new ICustomDialogAction() {
                            @Override
                            public void onSelection(DialogFragment fragment) {
                                DialogManager.dismissDialog(fragment);
                                removeParticipantsList();
                            }
                        });
            }

            // Fill the participants list and sort it
            List<GroupChatParticipantContact> contactsGC = new ArrayList<>();
            // Each participant is paired with the contact found for its URI username, which may be
            // null, and the pairs are sorted by the natural order of GroupChatParticipantContact.
            for (GroupChatParticipant participant : gcInfo.getParticipants()) {
                Contact contact = ChatManager.getInstanceInternal().getContactInfo(
                        participant.getUri().getUsername());
                contactsGC.add(new GroupChatParticipantContact(participant, contact));
            }
            Collections.sort(contactsGC);

            for (GroupChatParticipantContact participantContact : contactsGC) {
                GroupChatParticipant participant = participantContact.getGcParticipant();
                Contact contact = participantContact.getContact();

                // Click action only for participants that have contact information
                ICustomDialogAction action = null;
                // Only participants with a matching contact get a click action that opens that
                // contact's profile. Rows for unknown numbers keep a null action.
                if (contact != null) {
                    // Open the contact profile on selection
                    final long contactID = contact.getId();
                    final String contactLookupKey = contact.getLookupKey();
                    action = new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment fragment) {
                            DialogManager.dismissDialog(fragment);
                            removeParticipantsList();
                            startActivity(IntentCreator.Contacts.openContactProfile(getApplicationContext(),
                                    contactID, contactLookupKey));
                        }
                    };
                }

                // SMS groups and closed chats show no presence. Otherwise a connected participant
                // shows ON and any other participant state shows OFF. For example, an invited
                // member of an open RCS group shows OFF.
                CustomDialogMenuItem.RowStatus participantStatus = CustomDialogMenuItem.RowStatus.NONE;
                if (gcInfo.getTech() != GroupChatInfo.GroupChatTech.GC_TECH_SMS
                        && gcInfo.getState() != GroupChatInfo.GroupChatState.GC_STATE_CLOSED) {
                    if (participant.getState() == GroupChatParticipant.GroupChatParticipantState.GCP_STATE_CONNECTED) {
                        participantStatus = CustomDialogMenuItem.RowStatus.ON;
                    } else {
                        participantStatus = CustomDialogMenuItem.RowStatus.OFF;
                    }
                }

                // Add new dialog item
                builder.addItem(ContactUtils.getContactName(participant.getUri()),
                        CustomDialogMenuAdapter.RowTypes.ROW_PARTICIPANT, participantStatus, action);
            }

            // Cancel action
            builder.setCancelAction(new ICustomDialogAction() {
                // Cancel and dismiss both clear mParticipantsListVisible, so the next tap on the
                // participants action loads and shows the list again.
                @Override
                public void onSelection(DialogFragment fragment) {
                    DialogManager.dismissDialog(fragment);
                    removeParticipantsList();
                }
            });
            // Dismiss action
            builder.setDismissAction(new ICustomDialogAction() {
                @Override
                public void onSelection(DialogFragment fragment) {
                    DialogManager.dismissDialog(fragment);
                    removeParticipantsList();
                }
            });

            // Show the dialog
            DialogManager.createDialog(builder.build());
        }
    }

    /**
     * Set the proper grid chat group participants in the action bar
     * 
     * @param gcInfo The group chat information
     */
    public void createAndShowParticipantsPictures(final GroupChatInfo gcInfo) {
        // The title icon is rebuilt as a letter grid from the participant URIs, by way of a
        // virtual group chat made from them, and applied to the action bar's title icon view.
        AvatarImageView.Builder params = new AvatarImageView.Builder(this, AvatarImageView.Mode.GRID_LETTERS);
        params.addParticipants(ChatUtils.createVirtualGroupChat(ChatUtils.getParticipantUris(gcInfo, true)));
        final ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.getTitleIconView().applyParams(params);
    }

    /**
     * Create the group chat fragment
     */
    @Override
    protected void createChatFragment() {
        // Create the group chat fragment
        mChatFragment = GroupChatFragment.newInstance(
                getIntent().getAction(), getIntent().getExtras());
    }

    /**
     * Mark the participants list as no longer visible
     */
    private void removeParticipantsList() {
        // This is the only place the flag is cleared. It is called from every exit path of the
        // participants dialog.
        mParticipantsListVisible = false;
    }

    @Override
    public void onActionMediaUnmounted() {
        // Storage has just become unavailable, and replaying the last state lets
        // updateShareAction's isAvailable check disable the share button.
        updateShareAction(mLastState);
    }

    @Override
    public void onActionMediaMounted() {
        // Storage is available again, so replaying the last state may enable the share button if
        // the chat is still open and file transfer is supported.
        updateShareAction(mLastState);
    }
}
