/*
 * Backs the participants grid of a chat screen by holding a list of group chat participants,
 * either a single peer or the members of a group chat info, and rendering each one as an avatar, a
 * name, a number and an optional state line. Each setParticipants call replaces the list and runs
 * applyDataSetUpdate. That step may append a null entry standing for an add button, sorts so that
 * entry ends up last, and notifies the grid. The owning fragment supplies the current group chat
 * info for the closed check and the resources for state labels, while the maximum group size comes
 * from the configuration cache.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.components.AvatarImageView;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class ChatParticipantsAdapter extends BaseAdapter {

    /**
     * Rebuilt on every setParticipants call, and it may end with one null element that stands for
     * the add button, so code reading it must allow null.
     */
    private List<GroupChatParticipant> mParticipants;
    private LayoutInflater mInflater;
    private ChatParticipantsFragment mFragment;
    /**
     * True when applyDataSetUpdate appended the null add-button entry; getParticipantsCount
     * subtracts it back out.
     */
    private boolean mHasAddButton = false;
    /**
     * Group chat technology chosen by the caller; getView hides the state line when it is none or
     * SMS.
     */
    private GroupChatInfo.GroupChatTech mTech;

    public ChatParticipantsAdapter(ChatParticipantsFragment fragment, GroupChatInfo.GroupChatTech tech) {
        mFragment = fragment;
        mInflater = LayoutInflater.from(fragment.getActivity());
        mParticipants = new ArrayList<GroupChatParticipant>();
        mTech = tech;
    }

    /**
     * Set participants to be displayed by this adapter
     *
     * @param peer Peer
     */
    public void setParticipants(URI peer) {
        // A one-to-one peer becomes a single participant with only its URI set, so its state is
        // whatever a fresh participant holds.
        mParticipants = new ArrayList<GroupChatParticipant>();
        GroupChatParticipant participant = new GroupChatParticipant();
        participant.setUri(peer);
        mParticipants.add(participant);
        applyDataSetUpdate();
    }

    /**
     * Set participants to be displayed by this adapter
     *
     * @param gcInfo Group chat info
     */
    public void setParticipants(GroupChatInfo gcInfo) {
        // Copies into a new list so that the appended add-button entry and the sort only change
        // this adapter's list.
        mParticipants = new ArrayList<GroupChatParticipant>();
        for (GroupChatParticipant participant : gcInfo.getParticipants()) {
            mParticipants.add(participant);
        }
        applyDataSetUpdate();
    }

    private void applyDataSetUpdate() {
        // Set update variables
        GroupChatInfo gcInfo = mFragment.getGroupChatInfo();
        // A missing group chat info, as with a one-to-one peer, counts as open.
        boolean isClosedGroupChat = gcInfo != null && gcInfo.getState() == GroupChatInfo.GroupChatState.GC_STATE_CLOSED;
        // One slot is kept beyond the listed participants, the same extra one getParticipantsCount
        // adds. With a maximum of 10, eight participants give 9 < 10 and allow the button, while
        // nine give 10 < 10 and do not.
        boolean moreParticipantsAllowed = !isClosedGroupChat && (mParticipants.size() + 1) < getMaxParticipants();
        // Runs before the add-button entry is appended, so every element still has a URI to read.
        boolean moreParticipantsAvailable = hasMoreRcsNumbers(mParticipants);
        mHasAddButton = moreParticipantsAllowed && moreParticipantsAvailable;

        // Add add button, if necessary
        if (mHasAddButton) {
            mParticipants.add(getAddButtonObj());
        }

        // Post processing
        Collections.sort(mParticipants, new ParticipantComparator());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mParticipants.size();
    }

    @Override
    public GroupChatParticipant getItem(int position) {
        return mParticipants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id changes whenever the list is replaced and sorted
        // again.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GroupChatParticipant participant = getItem(position);
        // Only fresh rows are inflated; a recycled row may come from either the add button or a
        // participant, so each branch below sets the fields it shows.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.chat_participant_entry, parent, false);
        }

        if (isAddButton(position)) {
            convertView = getParticipantButtonView(convertView);
        } else {
            AvatarImageView participantPhoto = (AvatarImageView) convertView
                    .findViewById(R.id.iv_chat_participant_photo);
            final AvatarImageView.Builder params =
                    new AvatarImageView.Builder(mFragment.getActivity(),
                            AvatarImageView.Mode.NORMAL_LETTERS).addParticipant(
                            participant.getUri());

            participantPhoto.applyParams(params);

            String displayName = ContactUtils.getContactDisplayName(participant.getUri());
            String alias = ContactUtils.getContactAlias(participant.getUri());

            TextView tvName = (TextView) convertView.findViewById(R.id.tv_chat_participant_name);

            // A contact display name wins; with no display name but an alias, the alias is shown
            // in italics; with neither, the raw URI username is used.
            if (TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(alias)) {
                tvName.setText(Utils.setTextStyleItalic(alias));
            } else if (!TextUtils.isEmpty(displayName)) {
                tvName.setText(displayName);
            } else {
                tvName.setText(participant.getUri().getUsername());
            }

            ((TextView) convertView.findViewById(R.id.tv_chat_participant_surname))
                    .setText(participant.getUri().getUsername());
            TextView participantState =
                    (TextView) convertView.findViewById(R.id.tv_chat_participant_state);
            // None and SMS hide the state line, and every other technology shows the participant
            // state label.
            switch (mTech) {
                case GC_TECH_NONE:
                case GC_TECH_SMS:
                    participantState.setVisibility(View.GONE);
                    break;
                default:
                    participantState.setVisibility(View.VISIBLE);
                    participantState.setText(getParticipantStateText(participant.getState()));
                    break;
            }
        }
        return convertView;
    }

    private View getParticipantButtonView(View convertView) {

        TypedValue tv = new TypedValue();
        AvatarImageView participantPhoto = (AvatarImageView) convertView
                .findViewById(R.id.iv_chat_participant_photo);

        convertView.findViewById(R.id.tv_chat_participant_state).setVisibility(View.GONE);

        // The button icon comes from a theme attribute, so it is only resolved while the fragment
        // is attached to an activity.
        if (mFragment != null && mFragment.isAdded()) {
            Activity activity = mFragment.getActivity();
            if (activity != null) {
                activity.getTheme().resolveAttribute(R.attr.iconGroupChatAddParticipant, tv, true);
                participantPhoto.applyParams(null);
                participantPhoto.setImageResource(tv.resourceId);
            }
        }

        // Text is blanked so that a recycled participant row shows no leftover name, number or
        // state under the button.
        clearText(convertView, R.id.tv_chat_participant_name);
        clearText(convertView, R.id.tv_chat_participant_surname);
        clearText(convertView, R.id.tv_chat_participant_state);

        return convertView;
    }

    private void clearText(View convertView, int id) {
        final TextView participantSurname =
                (TextView) convertView.findViewById(id);
        participantSurname.setText("");
    }

    /**
     * Maps each state to a fixed index of the chat_participant_states array: invited 0, connected
     * 1, disconnected 2, left 3, and any other state 4, so the array needs at least five entries.
     */
    private String getParticipantStateText(GroupChatParticipant.GroupChatParticipantState participantState) {

        String stateText;

        switch (participantState) {
            case GCP_STATE_INVITED:
                stateText =
                        mFragment.getResources().getStringArray(R.array.chat_participant_states)[0];
                break;
            case GCP_STATE_CONNECTED:
                stateText =
                        mFragment.getResources().getStringArray(R.array.chat_participant_states)[1];
                break;
            case GCP_STATE_DISCONNECTED:
                stateText =
                        mFragment.getResources().getStringArray(R.array.chat_participant_states)[2];
                break;
            case GCP_STATE_LEFT:
                stateText =
                        mFragment.getResources().getStringArray(R.array.chat_participant_states)[3];
                break;
            default:
                stateText =
                        mFragment.getResources().getStringArray(R.array.chat_participant_states)[4];
                break;
        }

        return stateText;
    }

    /**
     * The add button is represented by a null element, and both isAddButton and the comparator
     * treat null as that entry.
     */
    private GroupChatParticipant getAddButtonObj() {
        // Return a null participant for add button
        GroupChatParticipant participant = null;
        return participant;
    }

    public boolean isAddButton(int position) {
        // Positions past the end also count as the button, and the short-circuit keeps getItem
        // from indexing beyond the list.
        return position >= getCount() || getItem(position) == null;
    }

    /**
     * Get adapter number of participants, i.e. size of list minus add button
     *
     * @return Number of participants + sender
     */
    public int getParticipantsCount() {
        // Adds one for the local user and drops the add-button entry, so five participants plus
        // the button give 6 + 1 - 1 = 6.
        return getCount() + 1 - (mHasAddButton ? 1 : 0);
    }

    /**
     * Check if there are more RCS numbers available
     *
     * @param participants List of group chat participants
     * @return True if there are RCS numbers available, false otherwise
     */
    private boolean hasMoreRcsNumbers(List<GroupChatParticipant> participants) {
        // Participant usernames are put into international format so that cached numbers written
        // in other formats still match.
        List<String> participantUsernames = new ArrayList<String>();
        for (GroupChatParticipant participant : participants) {
            participantUsernames
                    .add(PhoneNumberUtils.toInternationalFormat(participant.getUri().getUsername()));
        }

        // Returns true at the first cached number whose capabilities mark it as RCS and that is
        // not already a participant. Numbers for which no capabilities come back are skipped.
        Collection<String> cachedNumbers = ContactManager.getInstance().getCachedPhoneNumbers();
        for (String number : cachedNumbers) {
            Capabilities capabilities =
                    CapabilitiesManager.getInstance().retrieveCapabilities(number, false, null);
            if (capabilities != null && capabilities.isRCSe()) {
                // With no participants, any RCS number qualifies, so the format conversion is
                // skipped.
                if (participantUsernames.isEmpty()) {
                    return true;
                } else {
                    // Convert cached number to international format in order to compare with
                    // participant username, if it exists
                    number = PhoneNumberUtils.toInternationalFormat(number);
                }
                if (!participantUsernames.contains(number)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Get maximum number of participants
     *
     * @return Maximum number of participants
     */
    public int getMaxParticipants() {
        return ConfigurationCache.INSTANCE.getMaxGroupChatSize();
    }

    private static class ParticipantComparator implements Comparator<GroupChatParticipant> {
        @Override
        public int compare(GroupChatParticipant participant1, GroupChatParticipant participant2) {
            // Nulls sort after participants. Usernames are compared with String.compareTo, so the
            // order is case-sensitive and follows character codes.
            if (participant1 != null && participant2 != null) {
                return participant1.getUri().getUsername()
                        .compareTo(participant2.getUri().getUsername());
            } else if (participant1 == null) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
