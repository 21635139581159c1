/*
 * Shows the participants of a one-to-one or group chat in a grid and lets the user add or inspect
 * them. On creation it reads the chat URI from the activity intent and builds a ChatController
 * bound to this fragment. A one-to-one URI gets an adapter right away, while a group URI asks the
 * controller to load the group info, and setupGroupChat then installs a fresh adapter on the UI
 * thread. Tapping the add button opens a multi-number picker, whose result either invites numbers
 * into an existing group or starts a new group that includes the current peer. The controller's
 * participant handling is resumed and paused along with the fragment.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

public class ChatParticipantsFragment extends BaseFragment implements ChatControllerCallback,
		AdapterView.OnItemClickListener {

	/**
	 * Replaced on each setupGroupChat, and click handling reads whichever adapter is current.
	 */
	private ChatParticipantsAdapter mAdapter;
    private Activity mActivity;
    
    // ChatController
    private ChatController mChatController;

    /**
     * Latest group chat info from the controller callbacks, null until one arrives; the adapter
     * reads it for its closed check.
     */
    private GroupChatInfo mGcInfo;
    private GroupChatInfo.GroupChatTech mTech;

    /**
     * Chat URI taken from the intent, either a group chat URI or a one-to-one peer.
     */
    private URI mUri;
    /**
     * Set once a new group has been started from a one-to-one chat, so that a later picker result
     * invites numbers instead of starting another group; setupChat clears it.
     */
    private boolean mGroupChatStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_participants_screen, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        // Everything below needs the host activity, and without one the controller and the grid
        // are left unset.
        if (mActivity != null) {
            mGroupChatStarted = false;

            mUri = (URI) mActivity.getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");

            // The controller takes this fragment as its callback and is tied to the chat URI.
            mChatController = new ChatController(this, mUri);

            setUIComponents();
        }
    }

    @Override
    public void onResume() {
        // Relies on the controller created in onActivityCreated.
        mChatController.resumeParticipants();
        super.onResume();
    }

    @Override
    public void onPause() {
        mChatController.pauseParticipants();
        super.onPause();
    }

    /**
     * Setup the UI components
     */
    private void setUIComponents() {
        // For group URIs no adapter is set here; the grid is filled when setupGroupChat runs.
        if (GroupChatUtils.isGroupChatURI(mUri)) {
            refreshGroupChatInfo();
        } else {
            mAdapter = new ChatParticipantsAdapter(this, GroupChatInfo.GroupChatTech.GC_TECH_NONE);
            mAdapter.setParticipants(mUri);

            GridView gridview = (GridView) mActivity.findViewById(R.id.gv_chat_participants);
            gridview.setAdapter(mAdapter);
            gridview.setOnItemClickListener(this);
        }

    }
    
    private void refreshGroupChatInfo() {
    	// Passes false to the controller's load call; the grid itself is updated only from
    	// setupGroupChat.
    	mChatController.loadGroupChatInfo(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks leave the chat unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT:
                Set<URI> numbers =
                        (HashSet<URI>) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
                // The list copy is used only by the invite branch.
                List<URI> newParticipants = new ArrayList<URI>(numbers);

                // An existing group, or one this fragment has already started, receives the picked
                // numbers as invitations.
                if (GroupChatUtils.isGroupChatURI(mUri) || mGroupChatStarted) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                            "Adding participants " + newParticipants);
                    // Add contacts to group
                    mChatController.inviteParticipants(newParticipants, mActivity);
                } else {
                    // Marked before starting, so a later picker result on this screen invites
                    // numbers rather than creating a second group.
                    mGroupChatStarted = true;

                    // In case of number is an UID, retrieve only the username
                    URI peerNumber = new URI(mUri);
                    // The peer URI is copied and its scheme emptied so that only the username part
                    // joins the group, and mUri itself stays unchanged.
                    peerNumber.setScheme("");
                    URIUtils.validateURI(peerNumber);

                    // Add user number to group
                    numbers.add(peerNumber);

                    // Start group chat
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating group chat" + numbers);

                    // The subject comes from the picker, which asks for one only in this
                    // one-to-one case (see onItemClick).
                    String subject =
                            data.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_GROUP_CHAT_SUBJECT");
                    // The group starts with the picked numbers plus the peer.
                    mChatController.startGroupChat(numbers, subject, null);
                }
                break;
        }
    }

    /**
     * Create remove participant dialog
     */
    public void createRemoveDialog(final URI participant) {
        // A low-priority list dialog with a single remove action.
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST,
                DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Remove participant")
                .title(getActivity().getString(R.string.chat_participant_remove_title)).icon(
                        AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon));

        // Set items
        builder.addItem(getActivity().getString(R.string.dialog_remove), new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                // The dialog is dismissed before the removal request is sent to the controller.
                DialogManager.dismissDialog(dialog);
                mChatController.removeParticipant(participant);
            }
        });

        DialogManager.createDialog(builder.build());
    }

    /**
     * Retrieve the group chat info
     * @return GroupChatInfo
     */
    public GroupChatInfo getGroupChatInfo() {
    	return mGcInfo;
    }

    @Override
    public void addChatMessage(ChatMessage message) {
        // Not necessary
    }

    @Override
    public void updateChatMessage(ChatMessage message) {
        // Not necessary
    }

    @Override
    public void updateGroupChatMessage(GroupChatMessage gcMessage) {
        // Not necessary
    }

    @Override
    public void updateGroupChatInfo(final GroupChatInfo groupChatInfo) {
    	// The info is stored first so that the adapter's closed check sees it, and then a reload
    	// is requested.
    	mGcInfo = groupChatInfo;
    	refreshGroupChatInfo();
    }

    @Override
    public void setupChat(URI peer) {
    	// A plain chat setup resets the started flag, so the next picker result would start a new
    	// group again.
    	mGroupChatStarted = false;
    }

    @Override
    public void setupGroupChat(final GroupChatInfo gcInfo, boolean firstTime) {
        // Tech and info are stored here, while the new adapter is created and all view work is
        // done through runOnUiThread. Each call feeds the grid a fully rebuilt adapter.
        mTech = gcInfo.getTech();
		mGcInfo = gcInfo;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatParticipantsAdapter adapter =
                        new ChatParticipantsAdapter(ChatParticipantsFragment.this, gcInfo.getTech());
                adapter.setParticipants(gcInfo);
                mAdapter = adapter;

                TextView groupSubject =
                        (TextView) mActivity.findViewById(R.id.tv_group_chat_subject);
                String subject = ChatManager.getInstanceInternal()
                        .getGroupChatSubject(gcInfo.getSubject());
                SpannableString subjectTextWithEmoticons =
                        EmoticonManager.getInstance(mActivity)
                        .replaceEmoticonsWithImages(mActivity, subject,
                                R.dimen.emoticon_default);
                groupSubject.setText(subjectTextWithEmoticons);

                // The title shows the participant count, which includes the local user, against
                // the configured maximum.
                ActionBar actionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
                actionBar.setTitleRight(getString(R.string.contacts_participants_n_of_m,
                        mAdapter.getParticipantsCount(), mAdapter.getMaxParticipants()));

                GridView gridview = (GridView) mActivity.findViewById(R.id.gv_chat_participants);
                gridview.setAdapter(mAdapter);
                gridview.setOnItemClickListener(ChatParticipantsFragment.this);
            }
        });
    }

    @Override
    public void updateParticipant(GroupChatParticipant participant) {
    	refreshGroupChatInfo();
    }

    @Override
    public void showTyping(URI remote) {
        // Not necessary
    }

    @Override
    public void hideTyping(URI remote) {
        // Not necessary
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In case of add button, open number picker
        if (mAdapter.isAddButton(position)) {
            ArrayList<PhoneNumber> numbers;
            // The picker limit is the number of free slots, so a maximum of 10 with a participant
            // count of 6 allows 4 more.
            int limit = mAdapter.getMaxParticipants() - mAdapter.getParticipantsCount();

            // Current members go to the picker: the group's participants once the info has loaded,
            // null before that, or just the peer for a one-to-one chat.
            if (GroupChatUtils.isGroupChatURI(mUri)) {
                if (mGcInfo != null) {
                    numbers = ChatUtils.toNumbers(mGcInfo.getParticipants());
                } else {
                    numbers = null;
                }
            } else {
                numbers = new ArrayList<PhoneNumber>();
                numbers.add(new PhoneNumber(mUri));
            }

            // A subject is requested only when this pick will create a new group from a one-to-one
            // chat.
            boolean askForSubject = !mGroupChatStarted && !GroupChatUtils.isGroupChatURI(mUri);

            // Open number picker
            startActivityForResult(IntentCreator.Contacts.pickMultiNumber(getActivity(),
                    CapabilityService.GROUP_CHAT, limit, askForSubject, numbers, ContactValues.ContactsListFilter.ANDROID_JOYN),
                    Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_GROUP_CHAT);
        }
        // Details dialog
        else {
            // Positions that are not the button hold a real participant, since isAddButton
            // returned false.
            GroupChatParticipant participant = mAdapter.getItem(position);

            //Set Contact details on Participant screen
            createParticipantDetailsDialog(participant.getUri());
        }
    }

    /**
     * Invoked after sending a message. This method needs to be invoked to take
     * the necessary action based on message send result.
     *
     * @param message The text message
     * @param operationResult The operation result
     */
    @Override
    public void onTextMessageSent(String message, ChatController.SendMessageResults operationResult){
    }

    /**
     * Create participant details dialog
     */
    public void createParticipantDetailsDialog(URI participant) {

        // The contact name becomes the dialog title, and the raw username goes into the custom
        // view.
        String displayName = ContactUtils.getContactName(participant);

        LinearLayout detailsView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(
                R.layout.participant_details_dialog_external_view, null, false);
        if (detailsView != null) {
            TextView tv_participantURI = (TextView) detailsView.findViewById(R.id.tv_participant_number);
            if (tv_participantURI != null) tv_participantURI.setText(participant.getUsername());
        }
        // Participant details Dialog
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
            DialogParams.PriorityLevel.PRIORITY_LOW).dialogId("Participant details").title(
                displayName).icon(
                AbstractFragActivity.getAttributeId(R.attr.customDialogChatListIcon)).viewType(DialogParams.ViewType.CUSTOM).externalView(detailsView);

        DialogManager.createDialog(builder.build());
    }
}
