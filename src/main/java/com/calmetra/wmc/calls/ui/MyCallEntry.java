/*
 * Shared base for the rows of the calls list: each entry wraps one WmcCall together with the
 * hosting Activity and the IMyCallEntryAction callback that carries out user actions. Subclasses
 * supply the view, view type, duration and dragging rules, and reuse the contact lookup that fills
 * the name, number and avatar views of ViewHolderCall. Entries sort by the call's order id, and
 * two flags, dragging and loading, are set from outside and read while the view is bound.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.CallsManager;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.ContactUtils;

import pt.vodafone.ephoneonenet.R;

/**
 * Ordering by call order id lets a sorted list of entries follow the order kept on the calls.
 */
public abstract class MyCallEntry implements Comparable<MyCallEntry> {

    private static final String TAG = "MyCallEntry";

    public static class ViewHolderCall {
        ImageView avatar;
        TextView name;
        TextView number;
        TextView callState;
    }

    protected WmcCall mMyCall;
    protected Activity mContext;
    protected IMyCallEntryAction mView;
    /**
     * Set through setDragging; setVisibility reads it to hide a row while it is being dragged.
     */
    protected boolean mIsDragging;
    /**
     * Set through setmIsLoading and read by subclasses when binding, for example to show a loading
     * layer.
     */
    protected boolean mIsLoading;

    /**
     * Enum that define the types of views
     */
    public enum MyCallEntryType{
        MESSAGE_ENTRY_OUTGOING_CALL,
        MESSAGE_ENTRY_OUTGOING_CALL_LEAVE_MESSAGE,
        MESSAGE_ENTRY_INCOMMIG_CALL,
        MESSAGE_ENTRY_ONGOING_CALL,
        MESSAGE_ENTRY_ONHOLD_CALL,
        MESSAGE_ENTRY_CONFERENCE_CALL
    }

    /**
     * Constructor
     * Builds a single CallViewEntry
     * @param wmcCall The call item to be presented
     */
    public MyCallEntry(WmcCall wmcCall, Activity context, IMyCallEntryAction view){
        this.mMyCall = wmcCall;
        this.mContext = context;
        this.mView = view;
    }

    /**
     * This method is responsible to display the contact name retrieved from
     * the contacts database
     */
    protected void setContactName(Contact contact, TextView name){
        if (contact != null) {
            if (name != null) {
                Spanned nameSpann = CallUtils.ContactsUtils.getFormattedContactName(mMyCall.getPeer());
                name.setText(nameSpann);
            }
        }
    }

    public WmcCall getWmcCall(){
        return this.mMyCall;
    }

    /**
     * Return the duration of the call
     */
    public abstract int calculateCallDurationTime();

    /**
     * return true if it is allowed user to drag call
     */
    public abstract boolean allowDragging();

    /**
     * Abstract method. Must be implement by subclasses in order to retrieve the view object
     * that will be displayed in the UI
     *
     * @return The detail view depending on the type of call
     */
    public abstract View getView(int position, View view, ViewGroup viewGroup, LayoutInflater layoutInflater, MyCallsAdapter callsAdapter);


    /**
     * init view holder
     */
    protected void setupContactDetailHolder(ViewHolderCall mViewHolderCall, View convertView, LayoutInflater inflater, ViewGroup parent, MyCallsAdapter callsAdapter) {
        mViewHolderCall.name = (TextView) convertView.findViewById(R.id.tv_name);
        mViewHolderCall.number = (TextView) convertView.findViewById(R.id.tv_number);
        mViewHolderCall.avatar = (ImageView) convertView.findViewById(R.id.iv_my_calls_contact_avatar);
    }

    /**
     * Method responsible to handle the contact detail information
     */
    protected void setupContactDetailInfo(ViewHolderCall viewHolderCall) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "is number a fac: "+mMyCall.getPeer().getUsername(false));
        if (CallsManager.getInstance().isNumberAFAC(mMyCall.getPeer().getUsername(false))) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set fac number...");
            viewHolderCall.name.setText(mMyCall.getPeer().getUsername(false));
            viewHolderCall.number.setText("");
        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "get contact with number: " + mMyCall.getPeer().getUsername());
            Contact contact = ContactUtils.getCachedContact(mMyCall.getPeer().getUsername());
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "contact: " + contact);
            if (contact != null) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contact found, set contact photo");
                ContactUtils.loadContactPhoto(mContext, contact.getId(), viewHolderCall.avatar);

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contact found, set contact name");
                setContactName(contact, viewHolderCall.name);

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contact found, set contact number");
                String username = mMyCall.getPeer().getUsername();
                // A leading "PC" is removed before display, for example "PC912345" becomes
                // "912345"; an empty or null username is left unchanged.
                if (!TextUtils.isEmpty(username) && username.startsWith("PC")) {
                    username = username.substring("PC".length());
                }
                viewHolderCall.number.setText(username);
            } else {
                viewHolderCall.avatar.setImageResource(R.drawable.joyn_contact_details_photo);
                String username = ContactUtils.getContactName(mMyCall.getPeer());
                if (!TextUtils.isEmpty(username) && username.startsWith("PC")) {
                    username = username.substring("PC".length());
                }
                viewHolderCall.name.setText(username);
                viewHolderCall.number.setText("");
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contact found, set contact not found for number: " + mMyCall.getPeer().getUsername());
            }
        }
    }

    /**
     * Entries without a call sort as order id 0.
     */
    protected int getCallOrderId() {
        if (mMyCall != null)
            return mMyCall.getCallOrderId();
        return 0;
    }

    protected void setVisibility(View v) {
        if (v != null) {
            // INVISIBLE rather than GONE, so the dragged row still takes up its space in the list.
            if (mIsDragging) {
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Return the type of the view
     */
    public abstract int getViewType();

    public abstract boolean hasAction();

    @Override
    public int compareTo(MyCallEntry another) {
        // Compares the values directly rather than subtracting them, so very large or very
        // negative order ids cannot overflow into the wrong sign.
        return getCallOrderId() < another.getCallOrderId() ? -1 : (getCallOrderId() > another.getCallOrderId() ? 1 : 0);
    }

    /**
     * Keeps the call's own dragging flag in step with this entry's flag, when a call is present.
     */
    public void setDragging(boolean isDragging) {
        this.mIsDragging = isDragging;
        if (mMyCall != null) {
            mMyCall.setIsDragging(isDragging);
        }
    }

    public boolean isDragging() {
        return mIsDragging;
    }

    public boolean ismIsLoading() {
        return mIsLoading;
    }

    public void setmIsLoading(boolean mIsLoading) {
        this.mIsLoading = mIsLoading;
    }
}
