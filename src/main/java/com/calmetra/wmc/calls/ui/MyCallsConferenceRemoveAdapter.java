/*
 * Lists the participants of a conference call and lets the user remove one of them per tap,
 * optionally under a header row. When isDialog is true, getCount adds one row and getItem shifts
 * positions down by one, so position 0 is a header with a cancel button and participants start at
 * position 1. getView fills each participant row from the contact cache. A remove tap sends a
 * one-URI request through CallsManager and then closes the dialog or finishes the activity at
 * once, without waiting for the result, which comes back later as a toast shown through
 * runOnUiThread.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ConferenceCallAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.CallParticipant;
import com.calmetra.wmc.calls.entities.WmcConferenceCall;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Adapter used to present the participants added on a group call. One of the the possibilities is
 * to removeParticipant them.
 */
public class MyCallsConferenceRemoveAdapter extends BaseAdapter {

    /**
     * Log tag passed to ReportManagerAPI.log when the removal result arrives.
     */
    private final String TAG = "MyCallsConferenceRemoveAdapter";

    /**
     * Kept so the remove request can name the call by its getOneNetCallUri.
     */
    private WmcConferenceCall mMyConferenceCall = null;
    /**
     * Fetched once in the constructor; every row position, after the header shift, indexes into
     * this list.
     */
    private List<CallParticipant> mParticipants = null;
    private LayoutInflater mInflater = null;
    private final Activity mActivity;
    /**
     * True adds the header row at position 0, and makes button taps dismiss the dialog instead of
     * finishing the activity.
     */
    private boolean isDialog;

    /**
     * Default constructor
     * 
     * @param activity Activity using this adapter
     * @param mMyConferenceCall The conference call
     * @param isDialog Whether the adapter is shown in a modal dialog
     */
    public MyCallsConferenceRemoveAdapter(Activity activity, WmcConferenceCall mMyConferenceCall, boolean isDialog) {
        mActivity = activity;
        this.mMyConferenceCall = mMyConferenceCall;
        this.mParticipants = mMyConferenceCall.getCallParticipants();
        mInflater = LayoutInflater.from(activity);
        this.isDialog = isDialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Show the header position (only on case of this adapter is shown in modal dialog)
        if (position == 0 && isDialog) {
            // The header is inflated again on every call and gets no ViewHolder tag, so if it is
            // recycled into a participant row, the null-tag check below makes that row inflate its
            // own layout.
            convertView = mInflater.inflate(R.layout.contacts_list_conference_call_remove_header, parent, false);
            View cancelView = convertView.findViewById(R.id.btn_conference_call_remove_cancel);
            // If the header layout has no cancel button, the header is shown with no cancel
            // action.
            if (cancelView != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isDialog) {
                            // Hide the dialog
                            DialogManager.dismissDialog("dialog_fragment_my_calls_conference_remove");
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

            // A recycled view is reused only if it carries a ViewHolder, which excludes header
            // views.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.custom_dialog_conference_remove_line, parent, false);

                mViewHolder = new ViewHolderDialogParticipants();
                mViewHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_user_picture);
                mViewHolder.contactName = (TextView) convertView.findViewById(R.id.tv_title);
                mViewHolder.removeButton = (Button) convertView.findViewById(R.id.btn_remove);

                convertView.setTag(mViewHolder);

            } else {
                mViewHolder = (ViewHolderDialogParticipants) convertView.getTag();
            }

            // Get contact
            Contact contact = ContactUtils.getCachedContact(participant.getParticipantUri().getUsername());

            // The removal call takes a list of URIs, but here it holds exactly one: this row's
            // participant, captured by the click listener below.
            final List<URI> urisToRemove = new ArrayList<URI>();
            urisToRemove.add(participant.getParticipantUri());

            // Both branches set the avatar and the name, so a recycled row never keeps the
            // previous participant's picture or text.
            if (contact != null) {
                ContactUtils.loadContactPhoto(mActivity, contact.getId(), mViewHolder.avatar);
                mViewHolder.contactName.setText(contact.getDisplayName());
            } else {
                // Set default picture
                mViewHolder.avatar.setImageResource(R.drawable.joyn_contact_details_photo);
                // Unknown participants show the call_name_unknown string followed by their
                // username in parentheses.
                mViewHolder.contactName.setText(mActivity.getString(R.string.call_name_unknown)
                        + " (" + participant.getParticipantUri().getUsername() + ")");
            }

            // Remove participant call
            mViewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Remove participant from call
                    CallsManager.getInstance().removeParticipantOfConferenceCall(
                            mMyConferenceCall.getOneNetCallUri(),
                            urisToRemove, new ConferenceCallAPI.ConferenceCallParticipantActionCallback() {

                                // Runs when the removal request completes; success selects which
                                // of the two toast strings is shown.
                                @Override
                                public void onConferenceCallParticipantAction(final boolean success) {
                                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Show onConferenceCallParticipantAction toast");
                                    final String toastMessage = success ? mActivity
                                            .getString(R.string.calls_conference_remove_success_toast) : mActivity
                                            .getString(R.string.calls_conference_remove_error_toast);

                                    // Posting through runOnUiThread lets the toast be shown
                                    // whichever thread delivers this callback.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mActivity, toastMessage, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });

                    // This runs right after the request is sent, so the dialog or activity is
                    // already closed when the result toast appears.
                    if (isDialog) {
                        // Hide the dialog
                        DialogManager.dismissDialog("dialog_fragment_my_calls_conference_remove");
                    } else {
                        // Finish the activity
                        mActivity.finish();
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // With three participants in dialog mode, getCount is 4: position 0 returns null for the
        // header, position 1 returns participant 0 and position 3 returns participant 2.
        if (position == 0 && isDialog) {
            return null;
        } else if (isDialog) {
            return mParticipants.get(position - 1);
        } else {
            return mParticipants.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not tied to particular participants.
        return position;
    }

    @Override
    public int getCount() {
        // One extra row for the header in dialog mode; with an empty participant list the dialog
        // shows only the header.
        return isDialog ? mParticipants.size() + 1 : mParticipants.size();
    }

    private static class ViewHolderDialogParticipants {
        ImageView avatar;
        TextView contactName;
        Button removeButton;
    }
}
