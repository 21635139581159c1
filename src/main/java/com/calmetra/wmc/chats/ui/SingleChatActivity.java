/*
 * Runs a one-to-one chat screen on top of the shared chat base activity and builds its custom
 * action bar from the peer's capabilities. setupActionBar wires the back, title-icon and "more"
 * controls. updateActionBarActions adds, removes or enables the share, help and call buttons as
 * capabilities and SMS mode change. updateActionBarContactInfo rebuilds the title and the keyed
 * overflow-action map, which showContextDialog sorts by insertion order and shows as a submenu.
 * The map, the action fields and mOptionsVisible are shared state, so these methods must run after
 * the chat fragment and action bar exist.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.CallTypeWrapper;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.MutableAction;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.dialogs.ICustomSortedAction;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import pt.vodafone.ephoneonenet.R;

/**
 * Single chat activity
 *
 */
public class SingleChatActivity extends BaseChatActivity {

    private ActionBar mActionBar;

    private IAction mFileTransferAction;

    private IAction mAddParticipantsAction;

    private HelpDialog mHelpDialog;

    private IAction mHelpAction;

    /**
     * Sorts overflow entries in ascending insertion order. Orders are map sizes taken when each
     * action was added, so they are small and non-negative and the subtraction cannot overflow.
     */
    private Comparator<Entry<Integer, ICustomSortedAction>> mOverflowActionComparator = new Comparator<Entry<Integer, ICustomSortedAction>>() {

        @Override
        public int compare(Entry<Integer, ICustomSortedAction> lhs, Entry<Integer, ICustomSortedAction> rhs) {
            return lhs.getValue().getOrder() - rhs.getValue().getOrder();
        }
    };

    /**
     * Keyed by the string resource id that is also the item's label in the submenu; putting the
     * same key again replaces the earlier action.
     */
    private Map<Integer, ICustomSortedAction> mOverflowActions;

    public SingleChatActivity() {
        // TAG is the inherited log tag; it is set here so every log call in this class is labelled
        // with this activity.
        TAG = "SingleChatActivity";
        mOverflowActions = new HashMap<Integer, ICustomSortedAction>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is optional; when it is absent, mCallTech keeps whatever value the base class
        // gave it, and the back action later reads it to decide how to leave during a call.
        Call.Tech techType = (Call.Tech) getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_TECH");
        if(techType != null) {
            mCallTech = techType;
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results matter; cancelled pickers leave the chat open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case Values.REQUEST_CODE_PICK_PARTICIPANTS: {
                    // A result carrying the group chat info extra means the picker moved the
                    // conversation into a group chat, so this one-to-one screen closes instead of
                    // staying behind it.
                    if (data.hasExtra("pt.vodafone.ephoneonenet.intent.extra.GROUP_CHAT_INFO_URI")) {
                        finish();
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void setupActionBar() {
        mActionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowBackEnabled(true);
        mActionBar.setDisplayShowSubtitleEnabled(false);
        // The chat top background, back icon and title icon all come from theme attributes, so
        // each theme controls the look without changes here.
        mActionBar.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.actionBarChatTopBackground));
        // typedValue is a field shared by several actions, and getDrawable below returns whatever
        // resource id it holds at the moment it is called, not the value resolved on this line.
        getTheme().resolveAttribute(R.attr.customDialogSendMessage, typedValue, true);
        mActionBar.setBackAction(new IAction() {
            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }

            @SuppressLint("NewApi")
            @Override
            public void performAction(View callerView) {

                // The call state is read before finish() so the branch below still knows whether a
                // call was active.
                boolean onCall = CallUtils.StateUtils.isOnCall();
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "OnCall:" + onCall);
                finish();
                // Not on a call: leave to the recent tab, except from spam-folder chats, which
                // just close.
                if (!onCall) {
                    // go to recent only if the chat is not a spam one
                    if (!mChatFragment.isSpamFolder()) {
                        startActivity(IntentCreator.Base.createRecentTabIntent(getApplicationContext()));
                    }
                } else if (mCallTech == Call.Tech.TECH_CS) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        finishAffinity();
                    } else {
                        moveTaskToBack(true);
                    }
                }
            }
        });
        getTheme().resolveAttribute(R.attr.actionBarBlackBackIcon, typedValue, true);
        mActionBar.setBackIcon(typedValue.resourceId);
        mActionBar.setDisplayShowTitleIconEnabled(true);
        getTheme().resolveAttribute(R.attr.actionBarChatIcon, typedValue, true);
        mActionBar.setTitleIcon(typedValue.resourceId);
        mActionBar.setDisplayShowTitleEnabled(true);
        // Creates the "more" button and adds the first overflow entries;
        // updateActionBarContactInfo later clears the map and adds them again in full order.
        setupContextMenu();
    }

    @Override
    public void updateActionBarActions() {
        if (mActionBar != null) {
            // Spam-folder chats show no action buttons at all.
            if (mChatFragment.isSpamFolder()) {
                mActionBar.removeAllActions();
            } else {
                // File transfer action
                List<PhoneNumber> sharePhones = FileTransferController.getNumbersWithShare(
                        ChatUtils.toNumbers(mContactNumber),
                        mChatFragment.getShareFilter(),
                        mChatFragment.getSmsMode());
                // A null list means no peer number supports sharing, so the share button is taken
                // off and its field reset to null, which lets a later call create it again.
                if (sharePhones == null) {
                    // no one supports share
                    if (mFileTransferAction != null) {
                        // remove previous one(s)
                        mActionBar.removeAction(mFileTransferAction);
                        mFileTransferAction = null;
                    }
                } else {
                    if (mFileTransferAction == null) {
                        mFileTransferAction = createShareAction();
                        // With a hardware menu key the button goes at the end; otherwise it goes
                        // just before the last slot, leaving the last position to the "more"
                        // button.
                        mActionBar.addAction(mFileTransferAction,
                                Utils.hasPermanentMenuKey(getApplicationContext()) ?
                                        mActionBar.getActionsNumber() :
                                        mActionBar.getActionsNumber() - 1);
                    }

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "mChatFragment on sms mode: " + mChatFragment.getSmsMode() + " sms ready: " + ControlManager.getInstance().hasSMS());
                    // The share button is enabled when either path can send. In SMS mode it needs
                    // the SMS service (MMS), otherwise it needs at least one share-capable number.
                    // For example, SMS mode with SMS not ready and three share numbers gives
                    // hasMMS false and hasFT false, so the button shows but is disabled.
                    boolean hasMMS = mChatFragment.getSmsMode() && ControlManager.getInstance().hasSMS();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ft share number count: " + sharePhones.size());
                    boolean hasFT = !mChatFragment.getSmsMode() && !sharePhones.isEmpty();
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "update FT action state hasMMS: " + hasMMS + " hasFT: " + hasFT);
                    mActionBar.updateActionState(mFileTransferAction, hasMMS || hasFT);
                }
                // The help button is created once per activity and placed before the last slot,
                // regardless of the menu key.
                if (mHelpAction == null) {
                    mHelpAction = getHelpAction();
                    mActionBar.addAction(mHelpAction, mActionBar.getActionsNumber() - 1);
                }
                // Call action
                updateCallAction();
            }
        }
    }

    private IAction getHelpAction() {
        return new IAction() {

            @Override
            public void performAction(View callerView) {
                // The dialog is built on first tap and dropped on dismiss, so each new tap
                // rebuilds the tips against the views that exist at that moment.
                if (mHelpDialog == null) {
                    List<HelpTip> balloons = getHelpBallons();
                    mHelpDialog = new HelpDialog(SingleChatActivity.this, balloons);
                    mHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mHelpDialog = null;
                        }

                     });
                }
                mHelpDialog.show();
            }

            @Override
            public int getDrawable() {
                return getAttributeId(R.attr.actionBarHelpChat);
            }
        };
    }

    /**
     * Builds tips in a fixed order: share, call, emoticon, send, tech, then the options-bar tip.
     * Any tip whose anchor view cannot be found is skipped, so the list holds between one and six
     * entries and always ends with the centred options-bar tip.
     */
    private List<HelpTip> getHelpBallons() {
        List<HelpTip> balloons = new ArrayList<HelpTip>();
        HelpTip mShareHelp = createHelpShare();
        if (mShareHelp != null) {
            balloons.add(mShareHelp);
        }
        HelpTip mCallHelp = createHelpCall();
        if (mCallHelp != null) {
            balloons.add(mCallHelp);
        }
        HelpTip mEmoticonHelp = createHelpEmoticon();
        if (mEmoticonHelp != null) {
            balloons.add(mEmoticonHelp);
        }
        HelpTip mSendHelp = createHelpSend();
        if (mSendHelp != null) {
            balloons.add(mSendHelp);
        }
        HelpTip mTechHelp = createHelpTech();
        if (mTechHelp != null) {
            balloons.add(mTechHelp);
        }
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR,
                HelpTip.HELP_RELATIVE_POSITION.CENTER_IN_PARENT);
        balloons.add(mBottomTip);
        return balloons;
    }

    private HelpTip createHelpTech() {
        HelpTip tip = null;
        // Returns null when the fragment or its tech view is missing, and getHelpBallons then
        // skips this tip.
        if (mChatFragment != null) {
            View view = mChatFragment.getTechView();
            String text = getString(R.string.help_tech_message);
            if (view != null) {
                tip = new HelpTip(this, HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM
                        | Gravity.RIGHT, view, HelpTip.HELP_RELATIVE_POSITION.LEFT,
                        HelpTip.HELP_ALIGNMENT.TOP, R.drawable.onenet_white_arrow_help_bottom_right);
            }
        }
        return tip;
    }

    private HelpTip createHelpSend() {
        HelpTip tip = null;
        if (mChatFragment != null) {
            View view = mChatFragment.getSendButton();
            String text = getString(R.string.help_send_message);
            if (view != null) {
                tip = new HelpTip(this, HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM
                        | Gravity.LEFT, view, HelpTip.HELP_RELATIVE_POSITION.ABOVE,
                        HelpTip.HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_bottom_right);
            }
        }
        return tip;
    }

    private HelpTip createHelpEmoticon() {
        HelpTip tip = null;
        if (mChatFragment != null) {
            View view = mChatFragment.getEmoticonButton();
            String text = getString(R.string.help_emoticon);
            if (view != null) {
                tip = new HelpTip(this, HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM
                        | Gravity.RIGHT, view, HelpTip.HELP_RELATIVE_POSITION.ABOVE,
                        HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_bottom_left);
            }
        }
        return tip;
    }

    private HelpTip createHelpCall() {
        HelpTip tip = null;
        // Looks up the action-bar view tagged with the call action. When the call button was
        // removed, no view is found and the tip is left out.
        View view = mActionBar.findViewWithTag(mCallAction);
        String text = getString(R.string.help_start_call);
        if (view != null) {
            tip = new HelpTip(this, HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM
                    | Gravity.RIGHT, view, HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                    HelpTip.HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_top_right);
        }
        return tip;
    }

    private HelpTip createHelpShare() {
        HelpTip tip = null;
        // Same lookup for the share button; a chat with no share support yields no share tip.
        View view = mActionBar.findViewWithTag(mFileTransferAction);
        String text = getString(R.string.help_share_files);
        if (view != null) {
            tip = new HelpTip(this, HelpTip.HELP_SIZE.NORMAL, text, Gravity.BOTTOM
                    | Gravity.LEFT, view, HelpTip.HELP_RELATIVE_POSITION.BELLOW,
                    HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect);
        }
        return tip;
    }


    public void updateActionBarContactInfo() {

        if (mContactNumber != null) {
            // Resolves the contact from the cache by the peer's username. A number with no cached
            // contact, or no peer number at all, passes null, which selects the "add contact" path
            // below.
            updateActionBarContactInfo(ContactUtils.getCachedContact(mContactNumber.getUsername()));
        } else {
            updateActionBarContactInfo(null);
        }
    }

    public void updateActionBarContactInfo(final Contact contact) {
        if (mActionBar != null) {
            // Clear previous overflow actions;
            mOverflowActions.clear();
            // Show phone or contact's image
            AvatarImageView.Builder params = new AvatarImageView.Builder(this, AvatarImageView.Mode.NORMAL_LETTERS)
                    .addParticipant(mContactNumber);
            mActionBar.getTitleIconView().applyParams(params);

            // Show number
            CharSequence txt = ContactUtils.getContactName(mContactNumber);
            // For numbers that CallsManager reports through isNumberAFAC, the raw username
            // replaces the contact name in the title.
            if (CallsManager.getInstance().isNumberAFAC(mContactNumber.getUsername(false))) {
                txt = mContactNumber.getUsername(false);
            } else if (mContactNumber.getAlias() != null && txt.equals(mContactNumber.getAlias())) {
                txt = Utils.setTextStyleItalic(txt);
            }
            mActionBar.setActionTitle(new IAction() {

                @Override
                public void performAction(View v1) {
                    // The contact is fetched again at tap time rather than captured, so a contact
                    // saved after the bar was built still opens its profile; an unknown number
                    // does nothing.
                    Contact contact = ContactUtils.getCachedContact(mContactNumber.getUsername());
                    if (contact != null) {
                        startActivity(IntentCreator.Contacts.openContactProfile(getApplicationContext(), contact.getId(),
                                contact.getLookupKey()));
                    }
                }

                @Override
                public int getDrawable() {
                    return 0;
                }
            }, txt, null);

            // Title color
            mActionBar.setActionTitleColor(getResources().getColor(
                    AbstractFragActivity.getAttributeId(R.attr.actionBarChatTitleColor)));

            // Check if the folder is not spam
            if (!mChatFragment.isSpamFolder()) {
                // Called after the map was cleared above, so the contact-related keys are already
                // gone on this path.
                removeContactOverflowActions();
                mActionBar.setDisplayShowSubtitleEnabled(false);

                // Call action
                if (getBaseContext().getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_TELEPHONY)) {
                    addOverflowAction(R.string.call_call, new ICustomDialogAction() {

                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + mContactNumber));
                            startActivity(callIntent);
                        }
                    });
                }

                if (contact != null) {
                    // Add/Remove from favourites action
                    addOverflowAction(contact.isStarred() ? R.string.chat_more_option_remove_favourites :
                                    R.string.chat_more_option_add_favourites,
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    mOptionsVisible = false;
                                    ContactManager.getInstance().setContactStarred(!contact.isStarred(), contact.getId(),
                                            contact.getLookupKey());
                                    contact.setStarred(!contact.isStarred());
                                    // Refresh the action bar with the new starred state
                                    updateActionBarContactInfo(contact);
                                }
                            });

                    // View contact action
                    addOverflowAction(R.string.chat_more_option_go_to_contact,
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    mOptionsVisible = false;
                                    startActivity(IntentCreator.Contacts.openContactProfile(getApplicationContext(),
                                            contact.getId(), contact.getLookupKey()));
                                }
                            });

                } else {
                    // Add contact action
                    addOverflowAction(R.string.chat_more_option_add_contact,
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    mOptionsVisible = false;
                                    mChatFragment.startContactAdd();
                                }
                            });
                }
                // Block action
                if (hasBlockOption()) {
                    addOverflowAction(R.string.blacklist_block_unblock,
                            new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    mOptionsVisible = false;
                                    // Known contacts are passed whole to the block screen;
                                    // otherwise a PhoneNumber is built from the chat peer's
                                    // username.
                                    if (contact != null) {
                                        startActivity(
                                                IntentCreator.Blacklist.manageBlockedServices(
                                                        SingleChatActivity.this, contact));
                                    } else {
                                        startActivity(
                                                IntentCreator.Blacklist.manageBlockedServices(
                                                        SingleChatActivity.this,
                                                        new PhoneNumber(mChatFragment.getPeer()
                                                                .getUsername())));
                                    }
                                }
                            });
                }
                // Adds the delete-messages and change-background entries after the contact
                // entries, giving a typical order: call 0, favourites 1, view contact 2, block 3,
                // delete 4, background 5.
                setupContextMenu();
                // Call action
                updateCallAction();
            }

        }
    }

    private void addOverflowAction(int aKey, final ICustomDialogAction action) {
        // Order is the map size before insertion. Re-adding an existing key replaces its entry
        // without growing the map. For example, with delete at 0 and background at 1, adding
        // delete again gives it order 2, and adding background again also gives 2, so the two tie.
        final int order = mOverflowActions.size();
        mOverflowActions.put(aKey, new ICustomSortedAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                action.onSelection(dialog);
            }

            @Override
            public int getOrder() {
                return order;
            }
        });
    }

    /**
     * Drops every entry that depends on the contact or message state, leaving the call and
     * background entries in the map.
     */
    private void removeContactOverflowActions() {
        mOverflowActions.remove(Integer.valueOf(R.string.chat_more_option_go_to_contact));
        mOverflowActions.remove(Integer.valueOf(R.string.chat_more_option_remove_favourites));
        mOverflowActions.remove(Integer.valueOf(R.string.chat_more_option_add_favourites));
        mOverflowActions.remove(Integer.valueOf(R.string.chat_more_option_add_contact));
        mOverflowActions.remove(Integer.valueOf(R.string.chat_more_option_delete_messages));
        mOverflowActions.remove(Integer.valueOf(R.string.blacklist_block_unblock));
    }

    private boolean hasBlockOption() {
        List<PhoneNumber> numbers = CapabilitiesController.getNumbersWithRCS(ChatUtils.toNumbers(mContactNumber));
        // Blocking needs at least one RCS-capable number for the peer and the block_peer_enabled
        // flag of the Recent module; a null or empty list gives false.
        return !(numbers == null || numbers.isEmpty()) && ModuleManager.getInstance()
                .isBoolArgumentEnabled("Recent", "block_peer_enabled");
    }

    /**
     * Shows the overflow map as a submenu. It sits at the top when there is no hardware menu key
     * and in the middle when there is one, so exactly one placement flag is true.
     */
    private void showContextDialog() {

        DialogParams.Builder builder = new DialogParams.Builder(
                DialogParams.CustomDialogType.DIALOG_SUBMENU,
                DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("Action bar actions")
                .persistent(false)
                .setEventSubscription(true)
                .setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL)
                .setDialogOnTop(!Utils.hasPermanentMenuKey(this))
                .setDialogOnMiddle(Utils.hasPermanentMenuKey(this));

        // Sort actions
        List<Entry<Integer,ICustomSortedAction>> sortedActions =
                new ArrayList<Entry<Integer,ICustomSortedAction>>(mOverflowActions.entrySet());
        Collections.sort(sortedActions, mOverflowActionComparator );

        for (Entry<Integer, ICustomSortedAction> overflowAction : sortedActions) {
            builder.addItem(getString(overflowAction.getKey()), overflowAction.getValue());
        }

        // Back key action
        builder.setKeyAction(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mOptionsVisible = false;
            }
        });

        // Cancel action
        builder.setCancelAction(new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                mOptionsVisible = false;
            }
        });

        // Show it
        mOptionsVisible = true;
        DialogManager.createDialog(builder.build());
    }

    private void addActionBarAction(String arg, ActionBar actionBar, IAction action) {
        // A null flag name adds the action unconditionally; otherwise the named boolean of the
        // Recent module must be enabled.
        if (arg == null || ModuleManager.getInstance().isBoolArgumentEnabled("Recent", arg)) {
            actionBar.addAction(action,
                    Utils.hasPermanentMenuKey(getApplicationContext()) ?
                            mActionBar.getActionsNumber() :
                            actionBar.getActionsNumber() - 1);
        }
    }

    private IAction createShareAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // Opens the share chooser filtered by the fragment's current share filter.
                mChatFragment.getFileTransferController().createShareDialog(mChatFragment.getShareFilter());
            }

            @Override
            public int getDrawable() {
                // Resolves into the shared typedValue on each call, so the value is correct when
                // it is returned but is overwritten by the next resolve.
                SingleChatActivity.this.getTheme()
                        .resolveAttribute(R.attr.actionBarShareButtonChat, typedValue, true);
                return typedValue.resourceId;
            }
        };
    }

    private void updateCallAction() {
        // The available call type decides one of three states: inactive removes the button,
        // disabled shows it greyed out, and any other type shows it enabled.
        CallTypeWrapper callTypeAvailable = CallUtils.CapabilitiesAndActions
                .getAvailableCallTypeForChat(ChatUtils.toNumbers(mContactNumber));
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Setting call type as " + callTypeAvailable);
        if (callTypeAvailable == CallTypeWrapper.CALLTYPE_INACTIVE) {
            if (mCallAction != null) {
                mActionBar.removeAction(mCallAction);
                mCallAction = null;
            }
        } else {
            if (mCallAction != null) {
                // An existing button keeps its object and only updates its type and enabled state,
                // so the help-tip lookup by tag still finds it.
                mCallAction.setState(callTypeAvailable);
                mActionBar.updateActionState(mCallAction, callTypeAvailable != CallTypeWrapper.CALLTYPE_DISABLED);
            } else {
                mCallAction = new MutableAction(callTypeAvailable) {
                    @Override
                    public void performAction(View view) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Start call type=" + (CallTypeWrapper) state);
                        URI uri = new URI(mContactNumber);
                        // The scheme is cleared so that only the bare address goes to validation
                        // and to the call start.
                        uri.setScheme("");

                        // Check URI
                        URIUtils.validateURI(uri);

                        // Set remote URI and start call
                        CallUtils.ChatUtils.startCallFromChat((CallTypeWrapper) state, uri,
                                SingleChatActivity.this,
                                0);
                    }

                    @Override
                    public int getDrawable() {
                        TypedValue typedValue = new TypedValue();
                        // Voice and voice-and-video types use the normal call icon; every other
                        // type uses the breakout icon. A local TypedValue keeps this from
                        // disturbing the shared one.
                        if ((CallTypeWrapper) state == CallTypeWrapper.CALLTYPE_VOICE ||
                                (CallTypeWrapper) state == CallTypeWrapper.CALLTYPE_VOICE_AND_VIDEO) {
                            SingleChatActivity.this.getTheme().resolveAttribute(
                                    R.attr.actionBarCallIconChat, typedValue, true);
                        } else {
                            SingleChatActivity.this.getTheme().resolveAttribute(
                                    R.attr.actionBarCallBreakoutIconChat, typedValue, true);
                        }
                        return typedValue.resourceId;
                    }
                };
                // Position 0 puts the call button ahead of share, help and "more".
                mActionBar.addAction(mCallAction, 0);
                if (callTypeAvailable == CallTypeWrapper.CALLTYPE_DISABLED) {
                    mActionBar.updateActionState(mCallAction, false);
                }
            }
        }
    }

    @Override
    protected void createChatFragment() {
        // The fragment receives the launching intent's action and extras, so the chat it opens is
        // decided by the intent.
        mChatFragment = SingleChatFragment.newInstance(getIntent().getAction(), getIntent().getExtras());
    }

    public void setupContextMenu() {
        // The "more" button is created once, and never for spam-folder chats.
        if (mActionBarMoreAction == null && !mChatFragment.isSpamFolder()) {
            mActionBarMoreAction = new IAction() {
                @Override
                public void performAction(View view) {
                    if (!mOptionsVisible) {
                        showContextDialog();
                    }
                }

                @Override
                public int getDrawable() {
                    // Returns the shared typedValue, which is resolved to the "more" icon just
                    // before the button is added below.
                    return typedValue.resourceId;
                }
            };

            // With a hardware menu key the menu is reached through that key, so no on-screen
            // "more" button is added; otherwise the context_menu_chat flag must allow it.
            if (!Utils.hasPermanentMenuKey(this)) {
                getTheme().resolveAttribute(R.attr.actionBarMoreBlackIcon, typedValue, true);
                addActionBarAction("context_menu_chat", mActionBar, mActionBarMoreAction);
            }
        }

        // Delete messages action, unless multi delete is already enabled
        if (mChatFragment != null && !mChatFragment.isMultiDeleteEnabled()) {
            addOverflowAction(R.string.chat_more_option_delete_messages,
                    new ICustomDialogAction() {
                        @Override
                        public void onSelection(DialogFragment dialog) {
                            DialogManager.dismissDialog(dialog);
                            mOptionsVisible = false;
                            mChatFragment.showDeleteMultipleLayout();
                        }
                    });
        }

        // Change background action
        addOverflowAction(R.string.chat_more_option_change_background,
                new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        mOptionsVisible = false;
                        mChatFragment.showBackgroundSelectionDialog();
                    }
                });

    }
}
