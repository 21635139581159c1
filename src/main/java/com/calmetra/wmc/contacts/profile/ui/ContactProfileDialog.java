/*
 * Shows a contact's profile inside a dialog fragment, inflated from the contact profile layout and
 * themed from a theme attribute. newInstance puts the contact id and lookup key into the
 * arguments. The superclass then drives setUIComponents, which binds views once on the first load
 * and, on every call, refreshes the adapters, the RCS icon and the no-actions placeholder. A
 * contact point picker, identified by a fixed dialog id, is opened per action and closed whenever
 * the configuration changes or this dialog is dismissed. An optional Runnable given at
 * construction runs on each pause.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerFragment;
import com.calmetra.wmc.contacts.profile.entities.ContactProfileAction;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Dialog that shows contact profile
 */
public class ContactProfileDialog extends AbstractContactProfile
{
    /**
     * Set by the first setRcsActionsListViewHeight call, so the actions list height is computed
     * once and later calls change nothing.
     */
    private boolean mLvHeightDefined = false;
    /**
     * Null when the dialog is built through the no-argument constructor, in which case onPause
     * does nothing extra.
     */
    private Runnable mOnPauseAction;
    private ImageView ivRcs;
    private ListView mActionsLv;
    /**
     * Placeholder shown only while the actions adapter is empty; checkNoActionsScreenVisibility
     * tolerates it being null when the layout has no such view.
     */
    private View noActionsContainer;

    /**
     * Constructor used when the dialog is restored; it has no pause action
     */
    public ContactProfileDialog()
    {
        // When the framework recreates a fragment it uses this constructor and restores only the
        // arguments bundle, so a recreated dialog has no pause action.
        this(null);
    }

    /**
     * Constructor
     */
    public ContactProfileDialog(Runnable onPauseAction)
    {
        TAG = "ContactProfileDialog";
        mOnPauseAction = onPauseAction;
    }

    /**
     * Create an instance of ContactFragment Dialog
     *
     * @param contactsListPagerFragment The fragment that is requesting to show the profile dialog
     * @param contactId the contact id
     * @param lookupKey the contact lookup key
     * @param onPauseAction action run when the dialog is paused
     * @return ContactProfileDialog instance object
     */
    public static ContactProfileDialog newInstance(ContactsListPagerFragment contactsListPagerFragment, long contactId, String lookupKey, Runnable onPauseAction)
    {
        // Assigned inside a static method, so the field is static and holds the most recent
        // requesting fragment for every instance.
        mParentFragment = contactsListPagerFragment;

        ContactProfileDialog f = new ContactProfileDialog(onPauseAction);

        // The id and lookup key travel in the arguments bundle, which survives fragment
        // re-creation, unlike constructor parameters.
        Bundle args = new Bundle();
        args.putString("pt.vodafone.ephoneonenet.intent.extra.CONTACT_LOOKUP_KEY", lookupKey);
        args.putLong("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID", contactId);
        f.setArguments(args);
        return f;
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.contacts.profile.ui.AbstractContactProfile#setUIComponents()
     */
    @Override
    protected void setUIComponents()
    {
        // Check if parent view is inflated //
        if (this.getView() == null)
        {
            // Without an inflated view none of the findViewById lookups can run, so the update is
            // skipped and mIsFirstLoad stays true for a later attempt.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to obtain current view");
            return;
        }

        // Views are looked up and listeners attached only on the first load; later calls reuse the
        // stored references and only refresh data.
        if (mIsFirstLoad)
        {
            initUIComponents();

        }
        setUIData();

        mIsFirstLoad = false;
    }

    /**
     * Initialize all UI Components
     */
    private void initUIComponents()
    {
        View view = this.getView();
        ivLocker = view.findViewById(R.id.iv_locker);
        ivAvatarPhoto = (ImageView) view.findViewById(R.id.iv_avatar_photo);
        ivCoverPhoto = (ImageView) view.findViewById(R.id.iv_highres_photo);
        ivRcs = (ImageView) view.findViewById(R.id.iv_rcs);
        tvFirstName = (TextView) view.findViewById(R.id.tv_contact_profile_firstname);
        tvSurname = (TextView) view.findViewById(R.id.tv_contact_profile_surname);
        btStarred = (ImageView) view.findViewById(R.id.iv_contact_profile_favorite_star);
        btStarred.setOnClickListener(this);
        mActionsLv = (ListView) view.findViewById(R.id.lv_contact_profile_rcs_actions);
        mActionsLv.setOnItemClickListener(getActionsOnItemClickListener());
        detailsList = (ListView) view.findViewById(R.id.lv_contact_details_list);

        noActionsContainer = view.findViewById(R.id.rl_no_contact_actions_container);
        // If contact has edit button, add the edit button
        if (hasEditButton())
        {
            // enableAction makes the button visible and routes its clicks to this dialog's
            // onClick; buttons whose check fails keep the visibility given by the layout.
            enableAction(view, R.id.bt_contacts_list_edit_contact);
        }

        // If contact has share button, add the share button
        if (hasShareButton())
        {
            enableAction(view, R.id.bt_contacts_list_send_contact);
        }

        // If contact has delete button, add the delete button
        if (hasDeleteButton())
        {
            enableAction(view, R.id.bt_contacts_list_delete_contact);
        }
    }

    /**
     * Enable an action button and add a listener
     *
     * @param contactsActionLayout the layout
     * @param id the id of the button
     */
    private void enableAction(View contactsActionLayout, int id)
    {
        TextView button = (TextView) contactsActionLayout.findViewById(id);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
    }

    @Override
    protected void setUIData()
    {
        super.setUIData();
        
        // Adapters are created and attached once; later refreshes call their update methods
        // instead of replacing the adapter on the list.
        if(mActionsAdapter == null)
        {
            mActionsAdapter = new ContactProfileGridAdapter(this, mCapsController);
            mActionsLv.setAdapter(mActionsAdapter);
        }
        else
            mActionsAdapter.updateActions();

        if(mDetailAdapter == null)
        {
            mDetailAdapter = new ContactProfileDetailAdapterForPhone(this, getContactDetailsInfo());
            detailsList.setAdapter(mDetailAdapter);
        }
        else
            mDetailAdapter.updateActions(getContactDetailsInfo());

        // Set RCS icon
        if (mContact.isRcs())
        {
            // The icon is resolved from a theme attribute, so the image follows the current theme.
            ivRcs.setImageResource(AbstractFragActivity.getAttributeId(R.attr.imageViewCapabilitiesOn));
            ivRcs.setVisibility(View.VISIBLE);
        }
        else
        {
            ivRcs.setVisibility(View.GONE);
        }

        //Check the visibility of the no actions available screen
        checkNoActionsScreenVisibility(noActionsContainer);
    }


    private void checkNoActionsScreenVisibility(View noActionsContainer)
    {
        if (noActionsContainer != null)
        {
            // Reads the adapter's current emptiness, so it must run after the adapter is created
            // or updated above; zero actions shows the placeholder, one or more hides it.
            noActionsContainer.setVisibility(mActionsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    // ******************************************************************************************** //
    // ******************************* DIALOG METHODS IMPLEMENTATION  ***************************** //
    // ******************************************************************************************** //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TypedValue tv = new TypedValue();
        // With resolveRefs true, the attribute resolves to the resource id of the dialog theme set
        // by the activity theme; that id becomes this dialog's theme, shown without a title bar.
        getActivity().getTheme().resolveAttribute(R.attr.dialogContactProfile, tv, true);
        int style = STYLE_NO_TITLE, theme = tv.resourceId;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.contact_profile, container, false);
        // A tap outside cancels the dialog, which also dismisses it and so reaches onDismiss,
        // closing any open picker.
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Runs on every pause, not only when the dialog closes, so the action can run several
        // times during the dialog's life.
        if (mOnPauseAction != null)
        {
            mOnPauseAction.run();
        }
    }

    // ******************************************************************************************** //
    // ********************************** DIALOG SHOW RELATED METHODS  **************************** //
    // ******************************************************************************************** //

    /**
     * Show the available contact points
     */
    @Override
    protected void showContactPointPicker(View view, ContactProfileAction action)
    {
        // Show only if not created already
        if (!DialogManager.isDialogVisible("Contact point picker"))
        {
            // Email actions get the email title; every other service gets the number title.
            String title = action.getService() == CapabilityService.EMAIL ? getString(R.string.social_email) : getString(R.string.help_number);

            // Create dialog instance
            DialogParams.Builder mContactPointDialogBuilder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("Contact point picker")
                    .title(title);

            // For IM only mobile numbers are offered. For example, a mobile and a home number give
            // one entry, the mobile one; a contact with no mobile number still gets the list
            // dialog, with no items.
            if (action.getService() == CapabilityService.IM)
            {
                for (IContactPoint contactPoint : action.getContactPoints())
                {
                    if (contactPoint.getType() == Phone.TYPE_MOBILE)
                    {
                        // The selection callback for each item is built by the superclass for this
                        // service and contact point.
                        mContactPointDialogBuilder.addItem(contactPoint.getValue(), "", -1, getContactPointPickerAction(action.getService(), contactPoint));
                    }
                }
            }
            else
            {
                for (IContactPoint contactPoint : action.getContactPoints())
                {
                    mContactPointDialogBuilder.addItem(contactPoint.getValue(), "", -1, getContactPointPickerAction(action.getService(), contactPoint));
                }
            }

            DialogManager.createDialog(mContactPointDialogBuilder.build());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The picker's items were built under the previous configuration, so it is closed after
        // the data refresh.
        super.onConfigurationChanged(newConfig);

        // Update UI
        setUIData();

        // Hide contact point picker if it's showing
        DialogManager.dismissDialog("Contact point picker");
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The picker is a separate dialog managed by DialogManager, so it would otherwise stay
        // open after this one closes.
        DialogManager.dismissDialog("Contact point picker");
    }

    @Override
    public void onContactDeleted()
    {
        // After deletion there is no profile left to show, so the dialog closes itself.
        dismiss();
    }

    /******************************************
     * Unused methods when edit multiple option selection 
     * ************************************************** */

    @Override
    public void toggleEmailSelected(long idContactDetail, String strEmail)
    {
    }

    @Override
    public void removeEmailSelected(long idContactDetail, List<String> strEmail)
    {
    }

    @Override
    public boolean isEmailSelected(long idContactDetail, List<String> strEmail)
    {
        return false;
    }

    @Override
    public boolean isNumberFetchingCaps(String number)
    {
        return false;
    }

    @Override
    public void toggleFetchingNumberSelected(String number)
    {
    }

    @Override
    public void removeFetchingNumberSelected(String number)
    {
    }

    @Override
    public void toggleSelectedContact(long cId)
    {
    }

    @Override
    public void removeSelectedContact(long cId)
    {
    }

    @Override
    public boolean isContactSelected(long cId)
    {
        return false;
    }

    /**
     * Sets the height of the actions list view
     *
     * @param rowHeight the item height in pixels
     * @param length the num of items
     */
    public void setRcsActionsListViewHeight(int rowHeight, int length)
    {
        // Only the first call applies. For example, rowHeight 120 px, length 3 and a 2 px divider
        // give 3*120 + 2*2 = 364 px, with one divider fewer than rows.
        if (!mLvHeightDefined)
        {
            int divHeight = mActionsLv.getDividerHeight();
            int px = length * rowHeight + ((length - 1) * divHeight);

            ViewGroup.LayoutParams par = mActionsLv.getLayoutParams();
            par.height = px;
            // The params are set back on the list so that the new height triggers a new layout
            // pass.
            mActionsLv.setLayoutParams(par);

            mLvHeightDefined = true;
        }
    }
}
