package com.calmetra.wmc.contacts.profile.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.CallDefinitions;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerFragment;
import com.calmetra.wmc.contacts.profile.entities.ContactProfileAction;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Common part of the contact profile screens (ContactProfileFragment on phones,
 * ContactProfileDialog on tablets): loads the contact given by the CONTACT_ID and
 * CONTACT_LOOKUP_KEY arguments, follows its changes and capabilities, fills the common views and
 * runs the profile actions (services, edit, share, block, delete, favourite, invite).
 */
public abstract class AbstractContactProfile extends DialogFragment
        implements IContactsControllerCallback, CapabilitiesControllerCallback, View.OnClickListener
{
    private static final int REQUEST_SEND_VCARD = 41;

    /**
     * List that asked for the profile (tablet), set by the subclasses' newInstance
     */
    protected static ContactsListPagerFragment mParentFragment;

    protected String TAG = "AbstractContactProfile";

    protected FragmentActivity mActivity;
    protected Contact mContact;
    protected boolean mIsFirstLoad = true;

    protected View ivLocker;
    protected ImageView ivAvatarPhoto;
    protected ImageView ivCoverPhoto;
    protected ImageView btStarred;
    protected TextView tvFirstName;
    protected TextView tvSurname;
    protected ListView detailsList;
    protected FontButton mBtnInvite;

    protected ContactProfileGridAdapter mActionsAdapter;
    protected AbstractContactProfileDetailAdapter mDetailAdapter;
    protected CapabilitiesController mCapsController;
    protected TypedValue typedValue = new TypedValue();

    private ContactsController mContactsController;
    private long mContactId;
    private String mLookupKey;

    /**
     * Binds the views of the screen (first load) and then the data
     */
    protected abstract void setUIComponents();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
        {
            mContactId = args.getLong("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID", -1);
            mLookupKey = args.getString("pt.vodafone.ephoneonenet.intent.extra.CONTACT_LOOKUP_KEY");
        }
        mContactsController = new ContactsController(this);
        mCapsController = new CapabilitiesController(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mContactsController.loadContact(mContact == null ? mContactId : mContact.getId(),
                mContact == null ? mLookupKey : mContact.getLookupKey());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mContactsController.pause();
        mCapsController.pause();
    }

    // ******************************************************************************************** //
    // ************************************  CONTACT AND CAPABILITIES  **************************** //
    // ******************************************************************************************** //

    @Override
    public void refreshContact(long contactId, Contact updatedContact)
    {
        if (updatedContact == null || mActivity == null)
        {
            return;
        }
        mContact = updatedContact;
        mContactsController.resume(mContact);
        mCapsController.resume(mContact.getNumbers());
        setUIComponents();
    }

    @Override
    public void setContactPhotos(long contactId)
    {
        if (mContact != null && contactId == mContact.getId())
        {
            loadPhotos();
        }
    }

    @Override
    public void refreshedCapabilities(Capabilities... capabilities)
    {
        if (mActivity != null && mContact != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mIsFirstLoad)
                    {
                        setUIData();
                    }
                }
            });
        }
    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining)
    {
    }

    @Override
    public boolean isNumberSelected(String number)
    {
        return false;
    }

    @Override
    public void toggleNumberSelected(String number)
    {
    }

    // ******************************************************************************************** //
    // *****************************************  UI DATA  **************************************** //
    // ******************************************************************************************** //

    /**
     * Fills the views common to both screens: names, favourite star, blocked lock and photos
     */
    protected void setUIData()
    {
        tvFirstName.setText(mContact.getFirstName());
        tvSurname.setText(mContact.getSurname());
        btStarred.setSelected(mContact.isStarred());
        if (ivLocker != null)
        {
            ivLocker.setVisibility(BlackListUtils.isBlocked(mContact) ? View.VISIBLE : View.GONE);
        }
        loadPhotos();
    }

    private void loadPhotos()
    {
        if (ivAvatarPhoto != null)
        {
            ContactUtils.loadContactPhoto(mActivity, mContact.getId(), ivAvatarPhoto);
        }
        if (ivCoverPhoto != null)
        {
            ContactUtils.loadContactPhoto(mActivity, mContact.getId(), ivCoverPhoto, -1, true, true);
        }
    }

    /**
     * Numbers first, then e-mails, each group under its header
     */
    protected List<ContactProfileDetail> getContactDetailsInfo()
    {
        List<ContactProfileDetail> details = new ArrayList<ContactProfileDetail>();
        if (mContact == null)
        {
            return details;
        }
        if (!mContact.getNumbers().isEmpty())
        {
            details.add(ContactProfileDetail.newHeader(getString(R.string.contact_detail_type_phone)));
            for (PhoneNumber number : mContact.getNumbers())
            {
                details.add(ContactProfileDetail.newData(number.getLabel(), number));
            }
        }
        if (!mContact.getEmails().isEmpty())
        {
            details.add(ContactProfileDetail.newHeader(getString(R.string.contact_detail_type_email)));
            for (Email email : mContact.getEmails())
            {
                details.add(ContactProfileDetail.newData(email.getLabel(), email));
            }
        }
        return details;
    }

    /**
     * Makes a list inside a scroll view tall enough for all its rows
     */
    protected void setListViewHeightBasedOnChildren(ListView listView)
    {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null)
        {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    // ******************************************************************************************** //
    // *****************************************  ACTIONS  **************************************** //
    // ******************************************************************************************** //

    protected boolean hasEditButton()
    {
        return mContact != null && !mContact.isMyProfile() && mContact.getId() >= 0;
    }

    protected boolean hasShareButton()
    {
        return mContact != null && mContact.getId() >= 0;
    }

    protected boolean hasBlockButton()
    {
        return mContact != null && mContact.getNumbersCount() > 0
                && SettingsManager.getInstance().isSettingAvailable("setting_blocklist");
    }

    protected boolean hasDeleteButton()
    {
        return mContact != null && !mContact.isMyProfile() && mContact.getId() >= 0;
    }

    @Override
    public void onClick(View v)
    {
        if (mContact == null)
        {
            return;
        }
        if (v == btStarred)
        {
            mContact.setStarred(!mContact.isStarred());
            btStarred.setSelected(mContact.isStarred());
            final Contact contact = mContact;
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    ContactManager.getInstance().setContactStarred(contact.isStarred(), contact.getId(), contact.getLookupKey());
                }
            }).start();
        }
        else if (v.getId() == R.id.bt_contacts_list_edit_contact)
        {
            getEditContactAction().performAction(v);
        }
        else if (v.getId() == R.id.bt_contacts_list_send_contact)
        {
            getSendvCardAction().performAction(v);
        }
        else if (v.getId() == R.id.bt_contacts_list_delete_contact)
        {
            deleteContact();
        }
    }

    protected IAction getEditContactAction()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // The native editor is started by editContact itself, which then returns null
                Intent intent = IntentCreator.Contacts.editContact(mActivity, mContact);
                if (intent != null)
                {
                    ContactUtils.showEditContact(mActivity, intent);
                }
            }

            @Override
            public int getDrawable()
            {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarEditContactIcon);
            }
        };
    }

    /**
     * Picks the number the vCard goes to, then shares the contact with it (onActivityResult)
     */
    protected IAction getSendvCardAction()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                startActivityForResult(IntentCreator.Contacts.pickNumber(mActivity,
                        ContactValues.ContactsListFilter.ANDROID_ALL), REQUEST_SEND_VCARD);
            }

            @Override
            public int getDrawable()
            {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarSendvCardIcon);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEND_VCARD && resultCode == Activity.RESULT_OK && data != null && mContact != null)
        {
            URI number = (URI) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
            if (number != null)
            {
                startActivitySafely(IntentCreator.VCardShare.startVCardShare(mActivity, mContact, number));
            }
        }
    }

    protected void manageBlockedServices()
    {
        startActivitySafely(IntentCreator.Blacklist.manageBlockedServices(mActivity, mContact));
    }

    protected void deleteContact()
    {
        mContactsController.deleteContact(mContact);
    }

    protected AdapterView.OnItemClickListener getActionsOnItemClickListener()
    {
        return new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ContactProfileAction action = mActionsAdapter.getItem(position);
                if (action == null || !action.getActionState().isAvailable() || action.getContactPoints().isEmpty())
                {
                    return;
                }
                if (action.getContactPoints().size() == 1)
                {
                    startAction(action.getService(), action.getContactPoints().get(0).getValue());
                }
                else
                {
                    showContactPointPicker(view, action);
                }
            }
        };
    }

    /**
     * Lets the user choose which number or e-mail the action goes to
     */
    protected void showContactPointPicker(View view, ContactProfileAction action)
    {
        if (!DialogManager.isDialogVisible("Contact point picker"))
        {
            DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Contact point picker")
                    .title(action.getService() == CapabilityService.EMAIL ? getString(R.string.social_email) : getString(R.string.help_number));
            for (IContactPoint contactPoint : action.getContactPoints())
            {
                builder.addItem(contactPoint.getValue(), "", -1, getContactPointPickerAction(action.getService(), contactPoint));
            }
            DialogManager.createDialog(builder.build());
        }
    }

    protected ICustomDialogAction getContactPointPickerAction(final CapabilityService service, final IContactPoint contactPoint)
    {
        return new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                DialogManager.dismissDialog(dialog);
                startAction(service, contactPoint.getValue());
            }
        };
    }

    protected View.OnClickListener getInviteContactOnClickListener()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mContact != null && mContact.getNumbersCount() > 0)
                {
                    startActivitySafely(IntentCreator.EmailAndSMS.openNativeSms(mContact.getNumbers().get(0).getValue(),
                            getString(R.string.social_invite_contact_sms)));
                }
            }
        };
    }

    /**
     * Starts a service on a number (or e-mail address) of the contact
     */
    public void startAction(CapabilityService service, String value)
    {
        if (mActivity == null)
        {
            return;
        }
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "startAction: " + service + " " + value);
        switch (service)
        {
            case IP_VOICE_CALL:
            case CALL:
                CallUtils.CapabilitiesAndActions.startNewCall(value, mActivity, CallDefinitions.CallType.CALLTYPE_VOICE);
                break;
            case IP_VOICE_CALL_BREAKOUT:
                CallUtils.CapabilitiesAndActions.startNewCall(value, mActivity, CallDefinitions.CallType.CALLTYPE_VOICE_BREAKOUT);
                break;
            case IP_VIDEO_CALL:
                CallUtils.CapabilitiesAndActions.startNewCall(value, mActivity, CallDefinitions.CallType.CALLTYPE_VIDEO);
                break;
            case CS_CALL:
                startActivitySafely(IntentCreator.Calls.startCsCall(value));
                break;
            case IM:
                startActivitySafely(IntentCreator.Chat.openChat(mActivity, new URI(value)));
                break;
            case SMS:
                startActivitySafely(IntentCreator.Chat.openChat(mActivity, new URI(value), true, false));
                break;
            case FILE_TRANSFER:
                startActivitySafely(IntentCreator.FileTransfer.startFileTransfer(mActivity, new URI(value)));
                break;
            case GEOLOCATION_PUSH:
                startActivitySafely(IntentCreator.Location.startGeolocationPush(mActivity, new URI(value)));
                break;
            case SHARE_VCARD:
                startActivitySafely(IntentCreator.VCardShare.startVCardShare(mActivity, mContact, new URI(value)));
                break;
            case EMAIL:
                startActivitySafely(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + value)));
                break;
            default:
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "startAction: unsupported service " + service);
                break;
        }
    }

    private void startActivitySafely(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast.makeText(mActivity, R.string.contacts_action_cannot_be_started, Toast.LENGTH_SHORT).show();
        }
    }
}
