/*
 * Shows the incoming caller's number, display name and photo, and whether the call is voice or
 * video. In onActivityCreated it reads the caller URI from the host activity's intent, finishing
 * the host if the URI is absent, and otherwise fills the views. The ContactsController, resumed
 * with the URI's username, calls refreshContact or setContactPhotos, and both redraw the name and
 * photo. The host must call setCallType before the views are filled. The contact selection
 * callbacks do nothing.
 */
package com.calmetra.wmc.calls.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * This Fragment is responsible to show the information about the incoming call
 * 
 */
public class CallsIncomingCallFragment extends BaseFragment
        implements IContactsControllerCallback {

    /**
     * Built in the constructor with this fragment as its callback. It is resumed with the caller's
     * username and paused in onPause.
     */
    private ContactsController mContactsController;
    private URI mUri;

    /**
     * Host activity captured in onActivityCreated and used for strings and photo loading. The type
     * label is skipped while it is null.
     */
    private FragmentActivity mActivity;
    /**
     * Set by the host through setCallType and read when the type label is filled.
     */
    private CallDefinitions.CallType mCallType;

    public CallsIncomingCallFragment() {
        mContactsController = new ContactsController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "CallsIncomingCallFragment";
        return inflater.inflate(R.layout.call_incoming_call, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        if(mActivity != null) {
            mUri = (URI) mActivity.getIntent().getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EXTRA_CALL_URI");

            // Without a URI the host is finished, the views stay empty and onResume skips the
            // contact lookup.
            if (mUri == null) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Call info not found... Finishing activity");
                mActivity.finish();
            } else {
                setUIComponents();
                setContactsUIComponents();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mUri != null) {
            // Contacts are looked up by the URI's username, the same value shown as the phone
            // number.
            mContactsController.resume(mUri.getUsername());
        }
    }

    @Override
    public void onPause() {
        mContactsController.pause();
        super.onPause();
    }

    @Override
    public void refreshContact(long oldContactId, Contact contact) {
        // Any contact change redraws name and photo from the caller URI; the ids passed in are not
        // used.
        setContactsUIComponents();
    }

    @Override
    public void setContactPhotos(long contactId) {
        setContactsUIComponents();
    }

    @Override
    public void onContactDeleted() {

    }

    /**
     * Assigns all the UI components and listeners
     */
    private void setUIComponents() {

        // Phone number
        if (getView() != null && mUri != null) {
            TextView phoneNumber = (TextView) getView().findViewById(R.id.tv_caller_phonenumber);
            phoneNumber.setText(mUri.getUsername());

            TextView callType = (TextView) getView().findViewById(R.id.tv_call_status);
            setCallTypeAsString(callType);
        }
    }

    /**
     * Assigns all the UI components related to contacts
     */
    private void setContactsUIComponents() {
        if (getView() != null && mUri != null) {
            // Display name
            TextView displayName = (TextView) getView().findViewById(R.id.tv_call_name);

            // Contact picture
            ImageView contactPicture = (ImageView) getView().findViewById(R.id.iv_caller_picture);

            // The cached contact only feeds the photo loader. The name is formatted from the URI
            // itself.
            Contact contact = ContactUtils.getCachedContact(mUri.getUsername());

            displayName.setText(CallUtils.ContactsUtils.getFormattedContactName(mUri));

            CallUtils.ContactsUtils.loadContactPhoto(mActivity, contact, contactPicture);
        }
    }

    /**
     * Set the Call Type as a String to be displayed in the UI
     *
     * @param callType the TextView where the callType will be assigned
     */
    private void setCallTypeAsString(TextView callType) {
        if (mActivity != null) {
            switch (mCallType) {
                case CALLTYPE_VIDEO: {
                    callType.setText(mActivity.getString(R.string.call_incoming_call_video_string));
                    break;
                }
                // Voice and any other type share the generic incoming-call label.
                case CALLTYPE_VOICE:
                default: {
                    callType.setText(mActivity.getString(R.string.call_incoming_call));
                    break;
                }
            }
        }
    }

    public void setCallType(CallDefinitions.CallType callType) {
        this.mCallType = callType;
    }

    @Override
    public boolean isNumberSelected(String number) {
        // Nothing on this screen is selectable, so every selection query returns false and every
        // toggle or remove does nothing.
        return false;
    }

    @Override
    public void toggleNumberSelected(String number) {}

    @Override
    public void toggleEmailSelected(long contactId, String email) {}

    @Override
    public void removeEmailSelected(long contactId, List<String> email) {}

    @Override
    public boolean isEmailSelected(long contactId, List<String>  email) {
        return false;
    }

    @Override
    public boolean isNumberFetchingCaps(String number) {
        return false;
    }

    @Override
    public void toggleFetchingNumberSelected(String number) {}

    @Override
    public void removeFetchingNumberSelected(String number) {}

    @Override
    public void toggleSelectedContact(long contactId) {}

    @Override
    public void removeSelectedContact(long contactId) {}

    @Override
    public boolean isContactSelected(long contactId) {
        return false;
    }
}
