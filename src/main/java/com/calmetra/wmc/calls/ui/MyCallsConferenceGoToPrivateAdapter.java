package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.entities.CallParticipant;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Adapter used to present the participants added on a group call. One of the the possibilities is
 * to go to one private call.
 */
public class MyCallsConferenceGoToPrivateAdapter extends BaseAdapter {

    /**
     * Same list object the conference call returns; in dialog mode every participant sits one row
     * below its index here because row 0 is the header.
     */
    private List<CallParticipant> mParticipants = null;
    private LayoutInflater mInflater = null;
    private FragmentActivity mActivity;
    private boolean isDialog;

    /**
     * May be null; a private call request in dialog mode then only dismisses the dialog.
     */
    private GoToPrivateCallback callback;

    /**
     * Interface for notifying the listener of the privately selected participant
     */
    public interface GoToPrivateCallback {
        void goToPrivate(URI participantUri);
    }

    /**
     * Default constructor
     *
     * @param activity Activity using this adapter
     * @param mMyConferenceCall The conference call
     * @param callback Listener notified when a private call is requested
     * @param isDialog Whether the adapter is shown in a modal dialog
     */
    public MyCallsConferenceGoToPrivateAdapter(FragmentActivity activity, WmcConferenceCall mMyConferenceCall,
                                               GoToPrivateCallback callback, boolean isDialog) {
        mActivity = activity;
        this.mParticipants = mMyConferenceCall.getCallParticipants();
        mInflater = LayoutInflater.from(activity);
        this.isDialog = isDialog;
        this.callback = callback;
    }

    /**
     * Row 0 in dialog mode is a header inflated fresh on every bind and never given a tag; all
     * other rows are participant lines built through a ViewHolder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Show the header position (only on case of this adapter is shown in modal dialog)
        if (position == 0 && isDialog) {
            convertView = mInflater.inflate(R.layout.contacts_list_conference_call_go_to_private_header, parent, false);
            View cancelView = convertView.findViewById(R.id.btn_conference_call_go_to_private_cancel);
            if (cancelView != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isDialog) {
                            // Hide the dialog
                            DialogManager.dismissDialog("dialog_fragment_my_calls_conference_private");
                        } else {
                            // Finish the activity
                            mActivity.finish();
                        }
                    }
                });
            }
        } else {
            // Get the clicked from the second position in the modal dialog case and from item
            // position on a list on case of a activity
            final CallParticipant participant = (CallParticipant) getItem(position);

            ViewHolderDialogParticipants mViewHolder = null;

            // A recycled header carries no tag, so checking the tag stops it being cast to a
            // ViewHolder and reused as a participant line.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.custom_dialog_conference_private_line, parent, false);

                mViewHolder = new ViewHolderDialogParticipants();
                mViewHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_user_picture);
                mViewHolder.contactName = (TextView) convertView.findViewById(R.id.tv_title);
                mViewHolder.chatButton = (ImageView) convertView.findViewById(R.id.btn_chat);
                mViewHolder.callButton = (ImageView) convertView.findViewById(R.id.btn_call);

                convertView.setTag(mViewHolder);

            } else {
                mViewHolder = (ViewHolderDialogParticipants) convertView.getTag();
            }

            // Get contact
            Contact contact = ContactUtils.getCachedContact(participant.getParticipantUri().getUsername());

            // With no cached contact, the row shows the default picture and the unknown-name
            // string followed by the username in parentheses.
            if (contact != null) {
                ContactUtils.loadContactPhoto(mActivity, contact.getId(), mViewHolder.avatar);
                mViewHolder.contactName.setText(contact.getDisplayName());
            } else {
                // Set default picture
                mViewHolder.avatar.setImageResource(R.drawable.joyn_contact_details_photo);
                mViewHolder.contactName.setText(mActivity.getString(R.string.call_name_unknown)
                        + " (" + participant.getParticipantUri().getUsername() + ")");
            }

            // Chat
            mViewHolder.chatButton.setOnClickListener(new View.OnClickListener() {
                // Listeners are replaced on every bind, so a recycled row always acts on the
                // participant it now shows.
                @Override
                public void onClick(View v) {
                    mActivity.startActivity(
                            IntentCreator.Chat.openChat(mActivity, new URI(participant.getParticipantUri())));
                    if (isDialog) {
                        // Hide the dialog
                        DialogManager.dismissDialog("dialog_fragment_my_calls_conference_private");
                    } else {
                        // Finish the activity
                        mActivity.finish();
                    }
                }
            });

            // Private call
            mViewHolder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dialog mode hands the URI to the callback; activity mode returns it as the
                    // EXTRA_CALL_URI extra with RESULT_OK. Either way the screen closes.
                    if (isDialog) {
                        // Call private using the callback
                        if (callback != null) {
                            callback.goToPrivate(participant.getParticipantUri());
                        }
                        // Hide the dialog
                        DialogManager.dismissDialog("dialog_fragment_my_calls_conference_private");
                    } else {
                        // Return the URI as the activity result
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI",
                                participant.getParticipantUri());
                        mActivity.setResult(Activity.RESULT_OK, returnIntent);
                        mActivity.finish();
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * In dialog mode with 3 participants there are 4 rows: position 0 gives null for the header,
     * and positions 1 to 3 give participants 0 to 2.
     */
    @Override
    public Object getItem(int position) {
        if (position == 0 && isDialog) {
            return null;
        } else if (isDialog) {
            return mParticipants.get(position - 1);
        } else {
            return mParticipants.get(position);
        }
    }

    /**
     * The id is the raw position, so it is not stable if the participant list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // Dialog mode adds one row for the header, so an empty conference still shows that header.
        return isDialog ? mParticipants.size() + 1 : mParticipants.size();
    }

    private static class ViewHolderDialogParticipants {
        ImageView avatar;
        TextView contactName;
        ImageView chatButton;
        ImageView callButton;
    }
}
