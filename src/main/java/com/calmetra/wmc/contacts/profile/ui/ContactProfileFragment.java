/*
 * Shows a contact's profile as the whole content of the hosting activity, with a custom action bar
 * carrying a back action, an edit action when editing is allowed, and a help action. The
 * superclass calls setUIComponents. On the first load it sets the activity layout, binds views and
 * builds the action bar; on every call it refreshes the organization, the actions grid, the
 * details list, the RCS icon and the invite button through setUIData. Module flags decide whether
 * the action bar shows the contact name and title icon and whether inviting is offered. The edit
 * action opens a bottom menu built from whichever of the edit, share, block and delete entries
 * apply. The help action overlays tips anchored to views currently on screen.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.blacklist.BlackListUtils;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.IntentCreator;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Fragment to show contact profile
 */
public class ContactProfileFragment extends AbstractContactProfile
{
    private ImageView ivRcs;
    private GridView mActionsLv;
    private TextView tvOrganization;
    private HelpDialog mHelpDialog;
    private ActionBar mActionbar;
    /**
     * Starts as true but is overwritten from the module configuration in initUIComponents before
     * it is first read.
     */
    private boolean mInviteAllowed = true;
    /**
     * Both action bar flags are read once in the constructor, so the module configuration is fixed
     * for the life of this fragment.
     */
    private boolean mActionBarDisplayContactName;
    private boolean mActionBarDisplayBackIcon;
    /**
     * Kept so the help tips can find the back and edit buttons in the action bar by tag.
     */
    private IAction mBackAction;
    private IAction mEditContactAction;
    private ScrollView mTopScrollView;

    /**
     * Constructor
     */
    public ContactProfileFragment()
    {
        TAG = "ContactProfileFragment";
        mActionBarDisplayContactName = ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile", "display_contact_name");
        mActionBarDisplayBackIcon = ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile", "display_back_icon");
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.contacts.profile.ui.AbstractContactProfile#setUIComponents()
     */
    @Override
    protected void setUIComponents()
    {
        // Nothing is drawn until the fragment has an activity; mIsFirstLoad then stays true, so
        // the first call with an activity still builds the layout.
        if (mActivity != null)
        {
            if (mIsFirstLoad)
            {
                // Set layout //
                mActivity.setContentView(R.layout.contact_profile);
                // addActionbar must run before setUIData, because setUIData writes the contact
                // name into mActionbar when that option is on.
                initUIComponents();
                addActionbar();
            }
            setUIData();

            mIsFirstLoad = false;
        } 
    }

    /**
     * Initialize all UI Components
     */
    private void initUIComponents()
    {
        mInviteAllowed = ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile", "invite_contact_enabled");
        mTopScrollView = (ScrollView) mActivity.findViewById(R.id.sv_contact_profile);
        ivLocker = mActivity.findViewById(R.id.iv_locker);
        ivRcs = (ImageView) mActivity.findViewById(R.id.iv_rcs);
        ivAvatarPhoto = (ImageView) mActivity.findViewById(R.id.iv_avatar_photo);
        ivCoverPhoto = (ImageView) mActivity.findViewById(R.id.iv_highres_photo);
        tvFirstName = (TextView) mActivity.findViewById(R.id.tv_contact_profile_firstname);
        tvSurname = (TextView) mActivity.findViewById(R.id.tv_contact_profile_surname);
        tvOrganization = (TextView) mActivity.findViewById(R.id.tv_contact_profile_organization);
        btStarred = (ImageView) mActivity.findViewById(R.id.iv_contact_profile_favorite_star);
        btStarred.setOnClickListener(this);
        mActionsLv = (GridView) mActivity.findViewById(R.id.hlv_contact_actions);
        mActionsLv.setOnItemClickListener(getActionsOnItemClickListener());
        detailsList = (ListView) mActivity.findViewById(R.id.lv_contact_details_list);
        mBtnInvite = (FontButton) mActivity.findViewById(R.id.bt_invite);

        // The condition reduces to "invite allowed and contact not RCS". Allowed and RCS hides the
        // button, allowed and not RCS shows it, and not allowed always hides it. mContact must
        // already be loaded here.
        mBtnInvite.setVisibility(mInviteAllowed && (!mInviteAllowed || !mContact.isRcs()) ? View.VISIBLE : View.GONE);
        mBtnInvite.setOnClickListener(getInviteContactOnClickListener());
    }

    /* (non-Javadoc)
     * @see com.calmetra.wmc.contacts.profile.ui.AbstractContactProfile#setUIData()
     */
    @Override
    protected void setUIData()
    {
        super.setUIData();

        // Show organization //
        if (!mContact.getOrganizations().isEmpty())
        {
            // Only the first organization is shown; an empty list leaves whatever text the view
            // already had.
            tvOrganization.setText(mContact.getOrganizations().get(0));
        }

        // Update action bar contact name
        if (mActionBarDisplayContactName)
        {
            // Set again on each refresh so the title follows changes to the contact's display
            // name.
            mActionbar.setTitleCenter(mContact.getDisplayName());
        }

        if(mActionsAdapter == null)
        {
            mActionsAdapter = new ContactProfileGridAdapter(this, mCapsController);

            // Add collection actions for contact //
            if (mActionsAdapter.getCount() == 0)
            {
                // The empty check runs only when the adapter is created. With no actions the grid
                // is hidden and the adapter is never attached; later refreshes only call
                // updateActions and do not change the grid's visibility.
                mActionsLv.setVisibility(View.GONE);
            }
            else
            {
                mActionsLv.setAdapter(mActionsAdapter);
            }
        }
        else
            mActionsAdapter.updateActions();

        if(mDetailAdapter == null)
        {
            // Created once and attached; later refreshes pass freshly built detail info to
            // updateActions.
            mDetailAdapter = new ContactProfileDetailAdapterForPhone(this, getContactDetailsInfo());
            detailsList.setAdapter(mDetailAdapter);
        }
        else
            mDetailAdapter.updateActions(getContactDetailsInfo());

        // Set RCS icon //
        if (mContact.isRcs())
        {
            ivRcs.setImageResource(AbstractFragActivity.getAttributeId(R.attr.imageViewCapabilitiesOn));
            ivRcs.setVisibility(View.VISIBLE);
        }
        else
        {
            ivRcs.setVisibility(View.GONE);
        }

        // Get and set the list view height
        setListViewHeightBasedOnChildren(detailsList);

        // Invite Contact Button visibility
        mBtnInvite.setVisibility(mInviteAllowed && (!mInviteAllowed || !mContact.isRcs()) ? View.VISIBLE : View.GONE);
    }

    /**
     * Add actionbar with right options
     */
    private void addActionbar()
    {
        mActionbar = (ActionBar) mActivity.findViewById(R.id.ab_contacts_actionbar);

        // Set action bar title with contact displayName //
        if (mActionBarDisplayContactName)
        {
            mActionbar.setTitleCenter(mContact.getDisplayName());
            mActionbar.setDisplayShowTitleEnabled(true);
        }
        else
        {
            mActionbar.setDisplayShowTitleEnabled(false);
        }

        //Add an icon to the action bar
        if (mActionBarDisplayBackIcon)
        {
            mActionbar.setDisplayShowTitleIconEnabled(true);
            // typedValue is a field reused by every resolveAttribute call here, so its resourceId
            // is read right after each resolve.
            mActivity.getTheme().resolveAttribute(R.attr.actionBarContactsIcon, typedValue, true);
            mActionbar.setTitleIcon(typedValue.resourceId);
        }
        else
        {
            mActionbar.setDisplayShowTitleIconEnabled(false);
        }

        // Set back action that returns back to contact list
        mActionbar.setDisplayShowBackEnabled(true);
        mActivity.getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
        mActionbar.setBackIcon(typedValue.resourceId);
        mBackAction = new IAction()
        {
            @Override
            public int getDrawable()
            {
                return typedValue.resourceId;
            }

            @Override
            public void performAction(View view)
            {
                // The activity is finished and the contacts tab is then started, so the back
                // button opens the contacts tab in place of this screen.
                mActivity.finish();

                // Create intent to go to the contacts //
                startActivity(IntentCreator.Base.createContactsTabIntent(mActivity));
            }
        };
        mActionbar.setBackAction(mBackAction);
        mActionbar.setDisplayShowHomeEnabled(false);
        mActionbar.setDisplayShowSubtitleEnabled(false);

        if (hasEditButton())
        {
            // The edit button opens the context menu rather than an editor. The action is kept in
            // mEditContactAction so createHelpEditContact can find its view.
            mActionbar.addAction(mEditContactAction = new IAction()
            {
                @Override
                public void performAction(View view)
                {
                    createAndShowContextMenuDialog();
                }

                @Override
                public int getDrawable()
                {
                    // Resolved into the shared typedValue on each call before the id is returned.
                    mActivity.getTheme().resolveAttribute(R.attr.actionBarEditContactIcon, typedValue, true);
                    return typedValue.resourceId;
                }
            });
        }

        //Add the help button
        mActionbar.addAction(getHelpAction());
    }

    /**
     * Gets the help menu action
     *
     * @return the help menu action
     */
    private IAction getHelpAction()
    {
        // Scrolls to the top so that the anchor views are on screen, builds the tips on the first
        // press and shows them.
        final IAction helpAction = new IAction()
        {
            @Override
            public void performAction(View view)
            {
                //Scroll top to make sure we can show all top elements
                mTopScrollView.scrollTo(0, 0);

                // Lazy load help dialog
                if (mHelpDialog == null)
                {
                    List<HelpTip> balloons = getHelpBallons();

                    mHelpDialog = new HelpDialog(getActivity(), balloons);
                    mHelpDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            // Clearing the reference on dismiss forces a rebuild on the next
                            // press, so the tips are anchored to the views as they are at that
                            // moment.
                            mHelpDialog = null;
                        }
                    });

                }

                // Show help
                mHelpDialog.show();
            }

            @Override
            public int getDrawable()
            {
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }
        };
        return helpAction;

    }

    /**
     * Gets the help for the Contact Profile screen
     *
     * @return the help tips to show in the screen
     */
    protected List<HelpTip> getHelpBallons()
    {
        // Tips are added in a fixed order: back, edit, favorite star, details type, details icons,
        // actions grid, then the options bar tip, which is always present. An anchored tip is left
        // out when its view cannot be found; for example, without an edit button the list holds
        // the others only.
        List<HelpTip> balloons = new ArrayList<HelpTip>();

        //Create the back button help
        HelpTip backHelp = createHelpBack();
        if (backHelp != null)
        {
            balloons.add(backHelp);
        }

        //Create the edit contact help
        HelpTip editContactHelp = createHelpEditContact();
        if (editContactHelp != null)
        {
            balloons.add(editContactHelp);
        }

        //Create the mark as favorite and unfavorite help
        HelpTip markFavoriteHelp = createHelpMarkFavorite();
        if (markFavoriteHelp != null)
        {
            balloons.add(markFavoriteHelp);
        }

        //Create the "type" help
        HelpTip typeHelp = createHelpType();
        if (typeHelp != null)
        {
            balloons.add(typeHelp);
        }

        //The icons and actions of the details
        HelpTip iconsActionHelp = createHelpIconsAction();
        if (iconsActionHelp != null)
        {
            balloons.add(iconsActionHelp);
        }

        //Create the RCS menu icons
        HelpTip gridActionHelp = createHelpGridAction();
        if (gridActionHelp != null)
        {
            balloons.add(gridActionHelp);
        }

        //Create the options bar button help
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR, HelpTip.HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);

        return balloons;
    }

    /**
     * Creates the grid actions help
     *
     * @return the grid actions help
     */
    private HelpTip createHelpGridAction()
    {
        HelpTip tip = null;

        // mActionsLv is bound in initUIComponents, so it is null only before the first load.
        View v = mActionsLv;

        if (v != null)
        {
            tip = new HelpCircularTip(getActivity(), getString(R.string.help_contact_mode), Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, v);
        }

        return tip;
    }

    /**
     * The icons and actions of the details
     *
     * @return the icons and action help
     */
    private HelpTip createHelpIconsAction()
    {
        if (detailsList != null)
        {
            // getChildAt returns the first row currently laid out, so the tip is anchored to the
            // first visible detail row; a list with no laid-out rows yields no tip.
            View v = detailsList.getChildAt(0);

            if (v != null)
            {
                View typeView = v.findViewById(R.id.tv_contact_profile_details_header_field_icons);

                if (typeView != null)
                {
                    String text = getString(R.string.help_contact_mode);
                    HelpTip tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.LEFT, typeView, HelpTip.HELP_RELATIVE_POSITION.LEFT, HelpTip.HELP_ALIGNMENT.BOTTOM, R.drawable.onenet_white_arrow_help_top_right);
                    return tip;
                }
            }
        }
        return null;
    }


    /**
     * Creates the tip for the "Type" field
     *
     * @return the "type" field
     */
    private HelpTip createHelpType()
    {
        if (detailsList != null)
        {
            View v = detailsList.getChildAt(0);

            if (v != null)
            {
                // Uses the same first-row lookup as createHelpIconsAction, anchored on the row's
                // field label instead.
                View typeView = v.findViewById(R.id.tv_contact_profile_details_field);

                if (typeView != null)
                {
                    String text = getString(R.string.help_type);
                    HelpTip tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.LEFT, typeView, HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect);
                    return tip;
                }
            }
        }
        return null;
    }

    /**
     * Creates the mark as favorite and unfavorite tip
     *
     * @return the help tip for mark as favorite and unfavorite
     */
    private HelpTip createHelpMarkFavorite()
    {
        View view = btStarred;
        String text = getString(R.string.help_mark_favorite);

        // Returns null when btStarred has not been bound.
        if (view == null)
        {
            return null;
        }

        // Create the help tip //
        HelpTip tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HelpTip.HELP_RELATIVE_POSITION.RIGHT, HelpTip.HELP_ALIGNMENT.BOTTOM, R.drawable.onenet_white_arrow_help_top_left);
        return tip;
    }

    /**
     * Creates the edit contact tip
     *
     * @return the help tip for the edit contact button
     */
    private HelpTip createHelpEditContact()
    {
        // findViewWithTag returns null for a null tag, so when no edit button was added,
        // mEditContactAction is null and the tip is left out.
        View view = mActionbar.findViewWithTag(mEditContactAction);
        String text = getString(R.string.help_edit_contact);

        if (view == null)
        {
            return null;
        }

        // Create the help tip //
        HelpTip tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HelpTip.HELP_RELATIVE_POSITION.LEFT, HelpTip.HELP_ALIGNMENT.BOTTOM, R.drawable.onenet_white_arrow_help_top_right);
        return tip;
    }

    /**
     * Creates the back button help
     *
     * @return the help tip for the back action button
     */
    private HelpTip createHelpBack()
    {
        // Looks up the back button by the IAction it was registered with; when no such view is
        // found, no tip is made.
        View view = mActionbar.findViewWithTag(mBackAction);
        String text = getString(R.string.help_back);

        if (view == null)
        {
            return null;
        }

        // Create the help tip //
        HelpTip tip = new HelpTip(getActivity(), HelpTip.HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HelpTip.HELP_RELATIVE_POSITION.BELLOW, HelpTip.HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_left);
        return tip;
    }

    // ******************************************************************************************** //
    // *******************************  CONTEXT MENU DIALOG SHOW RELATED METHODS  ***************** //
    // ******************************************************************************************** //

    /**
     * Returns true if there is at least one menu entry
     * available to the current contact
     */
    private boolean hasMenuEntries()
    {
        return hasEditButton() || hasShareButton() || hasBlockButton() || hasDeleteButton();
    }

    /**
     * Get context menu action
     *
     * @return more action
     */
    @SuppressWarnings("unused")
    private IAction getContextMenuAction()
    {
        IAction action = new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // Show only if not created already //
                if (!DialogManager.isDialogVisible("Action bar actions"))
                {
                    createAndShowContextMenuDialog();
                }
            }

            @Override
            public int getDrawable()
            {
                mActivity.getTheme().resolveAttribute(R.attr.actionBarMoreIcon, typedValue, true);
                return typedValue.resourceId;
            }
        };
        return action;
    }

    /**
     * Create and show context menu dialog
     */
    private void createAndShowContextMenuDialog()
    {
        // Create dialog instance //
        DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_SHARE_RESIZE, DialogParams.PriorityLevel.PRIORITY_LOW)
                .dialogId("File size allowed")
                .setEventSubscription(true)
                .setDialogOnBotton(true)
                .setDialogFitWidth(true);

        // Add edit action //
        if (hasEditButton())
        {
            // Each entry dismisses the menu before running its action, so the menu is closed
            // before the chosen action starts.
            builder.addItem(getString(R.string.contacts_edit), "", -1, new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                    getEditContactAction().performAction(getView());
                }
            });
        }

        // Add share contact action //
        if (hasShareButton())
        {
            builder.addItem(getString(R.string.contacts_share), "", -1, new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                    getSendvCardAction().performAction(getView());
                }
            });
        }

        // Add block/unblock contact action //
        if (hasBlockButton())
        {
            // The label follows the current state: a contact already blocked gets the unblock
            // text, any other contact the block text.
            builder.addItem(getString(BlackListUtils.isBlocked(mContact) ? R.string.blacklist_block_unblock : R.string.blacklist_block), "", -1, new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                    manageBlockedServices();
                }
            });
        }

        // Add delete contact action //
        if (hasDeleteButton())
        {
            builder.addItem(getString(R.string.contacts_delete), "", -1, new ICustomDialogAction()
            {
                @Override
                public void onSelection(DialogFragment dialog)
                {
                    DialogManager.dismissDialog(dialog);
                    deleteContact();
                }
            });
        }

        // When opened from the edit action, which exists only if hasEditButton is true, the menu
        // holds at least the edit entry.
        DialogManager.createDialog(builder.build());
    }

    @Override
    public void onContactDeleted()
    {
        // The fragment may have no activity when deletion completes; in that case nothing is
        // finished.
        if (mActivity != null)
        {
            mActivity.finish();
        }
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
}
