/*
 * Shows a paged set of contact lists and turns it into the plain address book or one of several
 * pickers, as chosen in onActivityCreated from the action string in the fragment arguments.
 * initPages fixes the page list, ContactsListPagerAdapter creates one ContactsListFragment per
 * page under the child fragment manager, and setUIComponents then wires either the phone action
 * bars and tabs or the tablet header. The list fragments call back into the selection methods,
 * which keep chosen numbers, emails and contact ids in sets, refresh the title, and finally hand
 * the result to the activity or to a target fragment. Contact and capability changes are fanned
 * out to every created page fragment, or parked in ContactsListOperationBuffer when no page is
 * ready. onResume and onPause rely on the buffer, pager and mode that onActivityCreated sets up.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.TabFactory;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.calls.ui.CallsOngoingCallDialerActivity;
import com.calmetra.wmc.calls.ui.CallsOngoingCallDialerFragment;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.EmoticonsTextChangeObserver;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.EmoticonGrid;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.ILengthFilterCallback;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.components.ITextWatcherListener;
import com.calmetra.wmc.components.InteractiveLengthFilter;
import com.calmetra.wmc.components.SearchView;
import com.calmetra.wmc.components.SearchViewCallTransfer;
import com.calmetra.wmc.components.TaggedFragmentPagerAdapter;
import com.calmetra.wmc.components.TopActionsBar;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.InviteFriendsMode;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.profile.ui.ContactProfileDialog;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.DialogParams.CustomDialogType;
import com.calmetra.wmc.dialogs.DialogParams.PriorityLevel;
import com.calmetra.wmc.dialogs.DialogParams.ViewType;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.help.HelpCircularTip;
import com.calmetra.wmc.help.HelpDialog;
import com.calmetra.wmc.help.HelpTip;
import com.calmetra.wmc.help.HelpTip.HELP_ALIGNMENT;
import com.calmetra.wmc.help.HelpTip.HELP_RELATIVE_POSITION;
import com.calmetra.wmc.help.HelpTip.HELP_SIZE;
import com.calmetra.wmc.main.ui.MainFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.EmoticonManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

/**
 * Implements both controller callbacks so the ContactsController and CapabilitiesController built
 * in the constructor report back here; the callback methods either answer selection queries from
 * the page fragments from the local sets or pass changes on to those fragments.
 */
public class ContactsListPagerFragment extends BaseFragment implements IContactsControllerCallback, CapabilitiesControllerCallback {

    /**
     * Enum representing the possible list view modes
     */
    public enum ListViewMode {
        /**
         * getListViewMode maps a PhoneGridContactsListAdapter to GRID and a
         * VerticalContactsListAdapter to LIST. getListViewModeResource also indexes values() with
         * the stored preference, so GRID must stay at index 0 and LIST at index 1 for stored
         * values to keep their meaning.
         */
        GRID, LIST,
    }

    /**
     * With a value of 1, the apply actions need at least one selected entry, the done icon shows
     * as disabled while nothing is selected, and the tablet subheader is hidden until the first
     * pick.
     */
    private final int MULTIPLE_PICKER_MIN_ITEMS = 1;

    private final boolean INCLUDE_ME_ON_NUMBER_PICKER = false;

    /**
     * Passed to InteractiveLengthFilter for the group chat subject field; typing past 50
     * characters triggers the toast in onLengthExceeded.
     */
    private final int MAX_GC_SUBJECT_LEN = 50;

    /**
     * Captured in onActivityCreated; stays null before that, and the UI setup there is skipped
     * entirely when getActivity() returns null.
     */
    private FragmentActivity mActivity;

    /**
     * Created in setUIComponents; getCount() follows mPages, so every loop that walks the page
     * fragments goes through this adapter and checks it for null first.
     */
    private ContactsListPagerAdapter mAdapter;

    /**
     * Order here defines pager positions, tab order, spinner order and the position tags
     * getFragment looks up, so all of them must be read against the same list.
     */
    private List<ContactsListPage> mPages;

    /**
     * Subscribed in onResume and unsubscribed in onPause; contact info and capability updates are
     * scheduled here when no page fragment can take them yet.
     */
    private ContactsListOperationBuffer mOperationBuffer;

    /**
     * Passed to the list fragments through getNumbersToExclude and used to filter a contact's
     * numbers in the transfer, conference and chooser paths; multi-number picker modes always
     * append the user's own number when it is known.
     */
    private List<PhoneNumber> mNumbersToExclude;

    /**
     * Indexed by ContactsListFilter ordinal in getPage, updateSpinnerText and addSpinner, so the
     * resource array must list titles in the same order as the enum constants.
     */
    private String[] mPageTitles;

    private FragmentManager mChildFragManager;

    /**
     * Search bar, address-book top bar, navigation bar and contacts options bar; each may stay
     * null when its view id is absent from the layout, and the visibility toggles check for that.
     */
    private ActionBar mSearchActionbar, mActionBarTopActions, mNavActionbar, mContactsActionbar;

    /**
     * Holds the add-contact action last built by getAddContactAction; createHelpAddContact passes
     * this same object to findViewWithTag to find the button it was rendered into.
     */
    private IAction IAddContactAction;

    /**
     * Set only when addContactsTabs adds the favorites tab; it is the anchor for the favorites
     * help tip and stays null otherwise, which drops that tip.
     */
    private View mFavoriteTab;

    /*
     * New UI Search actionbar
     */
    private View mSearchAction;

    /**
     * Contact mod action on the top actionbar
     */
    private View mContactModeAction;

    /**
     * Found by id in setTopActions; null when the layout has no top actions container, in which
     * case none of the phone top actions are built.
     */
    private TopActionsBar mTopActionsBar;

    /*
     * Tablet search
     */
    private EditText searchField;

    /*
     * Tablet contact filter list
     */
    private TextView mSpinner;

    /*
     * Tablet fragment for call transfer
     */
    private View mTabletCallTransferHeader;

    /*
     * Tablet fragment for adding someone to conference
     */
    private View mTabletConferenceCallAddHeader;

    /*
     * Tablet buttons grid/list in default mode
     */
    private ImageButton mListViewModeGrid, mListViewModeList;

    /*
     * Tablet actionbar for group chat subheader information
     */
    private TextView mTabletSubheaderText;

    /*
     * Tablet actionbar buttons for group chat
     */
    private View mTabletSubheaderButtons;

    /**
     * Built in setUIComponents and installed as the custom view of the search actionbar;
     * clearSearchFilter removes its text on phones.
     */
    private SearchView mSearchView;

    /*
     * Group chat subject
     */
    private RelativeLayout mTopicEmoticonWrapper;

    /**
     * The grid, subject field, emoticon button and text observer below are bound only when
     * mShowTopic is true, so every use outside that setup checks for null first or runs only from
     * listeners set up there.
     */
    private EmoticonGrid mEmoticonGrid;

    private FontEditText mTopic;

    private FontButton mEmoticonButton;

    private EmoticonsTextChangeObserver mTextChangeObserver;

    /*
     * Phone screen
     */
    private TabHost mTabHost;

    /**
     * Its current item is the single source of the selected page; the tabs, top action tabs and
     * spinner are synchronized from it rather than the other way round.
     */
    private ViewPager mVpContactsList;

    /**
     * Built lazily by the help actions and reset to null by the dismiss listener, so the next help
     * action builds a new dialog with tips anchored to the current views.
     */
    private HelpDialog mHelpDialog;

    /*
     * Invite friends to joyn: email/facebook
     */
    private ContactValues.InviteFriendsMode mInviteMode;

    /**
     * Defaults to ADDRESS_BOOK and is replaced from the arguments; almost every UI branch in this
     * class switches on it.
     */
    private ContactValues.ContactsListMode mListMode;

    /**
     * Read from the arguments in multi-number modes; GROUP_CHAT switches
     * refreshNavigationActionBarForNumbers to the participant count strings.
     */
    private CapabilityService mPickerService;

    /**
     * When non-empty it overrides every mode-specific title in getNavActionBarTitle.
     */
    private String mPickerTitle;

    /**
     * Read once from the module arguments; when true, selecting an entry clears the filter without
     * hiding the search bar, and the back key no longer closes the search.
     */
    private boolean mIsQuickReturnSearchBarEnabled;

    /*
     * Whether the group chat subject input is shown
     */
    private boolean mShowTopic = false;

    /**
     * Records whether the search actionbar started out GONE; only in that case do the search and
     * cancel actions show and hide it on demand.
     */
    private boolean mHidenSearchActionbar = false;

    /*
     * Whether the contact profile dialog is showing
     */
    private boolean mContactDialogIsVisible = false;

    /**
     * Numbers confirmed by the list fragments; its size drives the picker limit, the title counts
     * and the apply action.
     */
    private Set<String> mNumbersSelected = new HashSet<String>();

    /**
     * Numbers picked while their capabilities are still being fetched; refreshNumbersSelected
     * drops them once capabilities say isRCSe() is false.
     */
    private Set<String> mFetchingNumbersSelected = new HashSet<String>();

    private Set<String> mEmailsSelected = new HashSet<String>();

    /**
     * Contact ids used by the call transfer and conference add flows, which act on one contact
     * from this set.
     */
    private Set<Long> mContactsSelected = new HashSet<Long>();

    /**
     * -1 means no limit; any other value caps mNumbersSelected and mContactsSelected in
     * hasNumbersAvailable and hasContactsAvailable.
     */
    private int mPickerLimit = -1;

    private ContactsController mContactsController;

    private CapabilitiesController mCapabilitiesController;

    /**
     * Empty constructor required by the Fragment Manager
     */
    public ContactsListPagerFragment() {
        // These fields come from BaseFragment. NAME is read through the application context
        // because the fragment has no activity yet while it is being constructed.
        MODULE_NAME = "Contacts";
        TAG = ContactsListPagerFragment.class.getSimpleName();
        REF_ID = AbstractFragActivity.getAttributeId(R.attr.tabContacts);
        NAME = WmcApplication.getContext().getString(R.string.tab_contacts);
        // Contacts controller to listen for contact changes
        mContactsController = new ContactsController(this);
        // Capabilities controller to listen for capabilities changes
        mCapabilitiesController = new CapabilitiesController(this);
    }

    /**
     * FragmentManager need to be able to construct the Fragment's instance
     * (when returning from background) with the same parameters used when the
     * statement was created. This method saves those parameters in a bundle.
     *
     * @param ext (Optional) Parameters used to create the Fragment
     * @return ContactsListPagerFragment instance
     */
    public static ContactsListPagerFragment newInstance(Intent ext) {

        // Routing creation through this factory keeps the arguments attached, which the
        // FragmentManager restores when it recreates the fragment with the empty constructor.
        final ContactsListPagerFragment fragment = new ContactsListPagerFragment();
        fragment.setArguments(ext);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onCreateView...");
        // Only inflates the layout; wiring waits for onActivityCreated, which needs the activity
        // and the parsed arguments.
        final View rootView = inflater.inflate(R.layout.contacts_list_pager, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onActivityCreated...");
        // Obtain activity
        mActivity = getActivity();
        // Set defaults
        mListMode = ContactValues.ContactsListMode.ADDRESS_BOOK;
        // Process extras
        getArguments();
        // Without arguments the fragment stays in ADDRESS_BOOK mode with no picker limit, service
        // or excluded numbers.
        if (getArguments() != null && !getArguments().isEmpty()) {
            final String action = getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.ACTION");
            if ("pt.vodafone.ephoneonenet.intent.action.PICK_PHONE_NUMBER".equals(action)) {
                mListMode = ContactValues.ContactsListMode.PICK_PHONE_NUMBER;
            } else if ("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER".equals(action) || "pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER".equals(action) || "pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE".equals(action)) {
                if ("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER".equals(action)) {
                    mListMode = ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER;
                } else if ("pt.vodafone.ephoneonenet.intent.action.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER".equals(action)) {
                    mListMode = ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER;
                } else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE".equals(action)) {
                    mListMode = ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE;
                }
                // A missing limit extra yields -1, which hasNumbersAvailable and
                // hasContactsAvailable treat as unlimited.
                mPickerLimit = getArguments().getInt("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_LIMIT", -1);
                // Bundle.getSerializable returns null when the key is absent, so mPickerService
                // stays null for callers that do not pass a service.
                mPickerService = (CapabilityService) getArguments().getSerializable("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_FOR_SERVICE");
                mNumbersToExclude = getArguments().getParcelableArrayList("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_NUMBERS_TO_EXCLUDE");
                mShowTopic = getArguments().getBoolean("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_WITH_GROUP_CHAT_TOPIC", false);
                /*
                 * The user own phone number must also be removed from the list.
                 * When in group chat, add me, and when in call transfer, never
                 * allow transfer to myself.
                 */
                final PhoneNumber myNumber = ChatUtils.getMyPhoneNumber();
                // When the arguments carried no exclude list a new one is created holding only the
                // user's number; the contains check keeps an existing list from holding that
                // number twice.
                if (myNumber != null) {
                    if (mNumbersToExclude == null) {
                        mNumbersToExclude = new ArrayList<PhoneNumber>();
                        mNumbersToExclude.add(myNumber);
                    } else if (!mNumbersToExclude.contains(myNumber)) {
                        mNumbersToExclude.add(myNumber);
                    }
                }
            } else if ("pt.vodafone.ephoneonenet.intent.action.PICK_CONTACT".equals(action)) {
                mListMode = ContactValues.ContactsListMode.PICK_CONTACT;
            } else if ("pt.vodafone.ephoneonenet.intent.action.INVITE_FRIENDS".equals(action)) {
                mListMode = ContactValues.ContactsListMode.INVITE_FRIENDS;
                // Starts from the first InviteFriendsMode constant and replaces it only when the
                // extra is present.
                mInviteMode = ContactValues.InviteFriendsMode.values()[0];
                if (getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.EXTRA_INVITE_MODE")) {
                    final int inviteModeIndex = getArguments().getInt("pt.vodafone.ephoneonenet.intent.extra.EXTRA_INVITE_MODE", 0);
                    // An index at or above the number of constants keeps the first constant; with
                    // two constants, index 1 selects the second and index 5 keeps the first.
                    if (ContactValues.InviteFriendsMode.values().length > inviteModeIndex) {
                        mInviteMode = ContactValues.InviteFriendsMode.values()[inviteModeIndex];
                    }
                }
                if (mInviteMode == ContactValues.InviteFriendsMode.EMAIL) {
                    // Only the EMAIL invite mode reloads the contact cache before the page is
                    // built.
                    ContactManager.getInstanceInternal().reloadContactsCache(true);
                }
            } else if ("pt.vodafone.ephoneonenet.intent.action.MANAGE_BLACKLIST".equals(action)) {
                mListMode = ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS;
            }
            // The title extra is read for every action, not just the pickers, so any mode can
            // carry its own title.
            if (getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_TITLE")) {
                mPickerTitle = getArguments().getString("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_TITLE");
            }
        }
        // Quick return search bar
        mIsQuickReturnSearchBarEnabled = ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "quick_return_search_enabled");

        if (mActivity != null) {
            // The buffer and page titles are created only here, so onResume and onPause expect
            // this branch to have run.
            mOperationBuffer = new ContactsListOperationBuffer(mActivity);
            mPageTitles = mActivity.getResources().getStringArray(R.array.contacts_list_page_titles);
            // supported pages
            initPages();
            // Set UI components
            setUIComponents(getView(), true);
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onResume...");
        // Subscribing before the refresh below lets buffered operations reach the fragments once
        // they exist.
        mOperationBuffer.subscribeChanges(this);
        // The blocked-contacts list is always reloaded on resume, without asking the controllers
        // whether anything changed.
        if (getListMode() == ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
            onContactsChanged();
        } else if (getListMode() != ContactsListMode.INVITE_FRIENDS && getInviteFriendsMode() != InviteFriendsMode.FACEBOOK) {
            // Each controller reports whether changes arrived while paused. A contact change
            // triggers a full refresh, and the capabilities-only refresh runs only when contacts
            // did not change.
            boolean contactsChanged = mContactsController.resume();
            boolean capsChanged = mCapabilitiesController.resume();
            if (contactsChanged) {
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Changes occured since last unsubscribe. Contacts list will be refreshed");
                onContactsChanged();
            } else if (capsChanged) {
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Capability updates occured since last unsubscribe. Contacts list will be refreshed");
                refreshCapabilities();
            }
        }
        // Call transfer and conference add always use the list mode
        if (mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER || mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE) {
            // Call transfer and conference add force the LIST view mode on every resume,
            // overriding the user's stored mode.
            setListMode(ListViewMode.LIST);
        }
    }

    @Override
    public void onDestroyView() {
        if (mTopic != null) {
            // The observer is detached before the view goes away and dropped, so it does not keep
            // a reference to the destroyed field.
            mTopic.removeTextChangedListener(mTextChangeObserver);
            mTextChangeObserver = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onPause...");
        // Mirrors the subscribe in onResume, so buffered updates stop arriving while the fragment
        // is hidden.
        mOperationBuffer.unsubscribe();
        // Same condition as onResume, so the controllers pause and resume in matching pairs.
        if (getListMode() != ContactValues.ContactsListMode.INVITE_FRIENDS && getInviteFriendsMode() != ContactValues.InviteFriendsMode.FACEBOOK) {
            mContactsController.pause();
            mCapabilitiesController.pause();
            // Stores the current page index under the preference key used for the last seen page.
            Preferences.putInt(mActivity, "contacts_list_lastpage_seen", mVpContactsList.getCurrentItem());
        }
    }

    /**
     * Handles external actions performed by the activity, addressed to this
     * fragment
     *
     * @param action The action to be handled
     * @param extras Parameters for the action
     */
    @Override
    public void handleExternalActions(String action, Bundle extras) {

        super.handleExternalActions(action, extras);
        if ("pt.vodafone.ephoneonenet.intent.action.SHOW_CONTACT_PROFILE".equals(action)) {
            // A missing id extra gives -1; the id and lookup key are passed to the profile dialog
            // unchanged.
            final long contactId = extras.getLong("pt.vodafone.ephoneonenet.intent.extra.CONTACT_ID", -1);
            final String lookupkey = extras.getString("pt.vodafone.ephoneonenet.intent.extra.CONTACT_LOOKUP_KEY");
            showProfileDialog(contactId, lookupkey);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Help tips are anchored to views laid out for the old configuration, so the dialog is
        // dismissed; its dismiss listener clears mHelpDialog so the next help action builds it
        // again.
        if (mHelpDialog != null && mHelpDialog.isShowing()) {
            mHelpDialog.dismiss();
        }
    }

    /**
     * Sets the UI components
     *
     * @param loadActionbars True to load the Action bars and False otherwise
     */
    protected void setUIComponents(final View view, final boolean loadActionbars) {
        // init pager & viewpager views
        mVpContactsList = (ViewPager) view.findViewById(R.id.vp_contacts_list_pager);
        // Initialize group chat subject widget on Contact picker when sending a GC
        mTopicEmoticonWrapper = (RelativeLayout) view.findViewById(R.id.topic_content_wrapper);
        // Both tablet headers are looked up for every mode; setTabletUI shows at most one of them,
        // and either may be null on layouts without it.
        mTabletCallTransferHeader = view.findViewById(R.id.rl_contacts_list_call_transfer_header_wrapper);
        mTabletConferenceCallAddHeader = view.findViewById(R.id.rl_contacts_list_conference_call_add_header_wrapper);
        // The subject input, emoticon grid and text observer are set up and shown only for group
        // chat pickers that asked for a topic.
        if (mShowTopic) {
            mTopic = (FontEditText) view.findViewById(R.id.et_topic_input_message);
            // Set the max text length
            final InputFilter[] filters = new InputFilter[1];
            // Wraps the field in a length filter that calls onLengthExceeded when an edit would go
            // past MAX_GC_SUBJECT_LEN.
            filters[0] = new InteractiveLengthFilter(MAX_GC_SUBJECT_LEN, mTopic, new ILengthFilterCallback() {

                @SuppressWarnings("boxing")
                @Override
                public void onLengthExceeded() {
                    // Show warning message
                    Toast.makeText(mActivity, R.string.group_chat_max_subject_length_reached, Toast.LENGTH_SHORT).show();
                }
            });
            // setFilters replaces any filters the field already had with this single length
            // filter.
            mTopic.setFilters(filters);

            mEmoticonButton = (FontButton) view.findViewById(R.id.btn_topic_emoticons_button);
            mEmoticonButton.setOnClickListener(createEmoticonsButtonClickListener());

            mEmoticonGrid = (EmoticonGrid) view.findViewById(R.id.eg_topic_emoticons_grid);
            // Both grid listeners target mTopic, so emoticons and deletes act on the subject field
            // at its cursor.
            mEmoticonGrid.setOnEmoticonSelectedListener(createEmoticonGridEmoticonSelectedListener(mTopic));
            mEmoticonGrid.setOnEmoticonGridDeleteListener(createInputMessageDeleteListener(mTopic));

            mTextChangeObserver = new EmoticonsTextChangeObserver(mActivity, mTopic);
            // The observer is kept in a field so onDestroyView can remove it from the same
            // EditText.
            mTopic.addTextChangedListener(mTextChangeObserver);

            /*
             * when the user clicks in the inputMessage it should be closed any
             * emoticon grid open.
             */
            mTopic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the subject closes an open emoticon grid and swaps the button icon
                    // back to match.
                    hideEmoticonGrid();
                    updateEmoticonButtonBackgroundResource();
                }

            });

            // The top subject needs to be visible at the start for group chats
            mTopicEmoticonWrapper.setVisibility(View.VISIBLE);
        }
        // Set the adapter
        mChildFragManager = getChildFragmentManager();
        // The child fragment manager nests the page fragments inside this one, and the adapter
        // tags them by position so getFragment can find them later.
        mAdapter = new ContactsListPagerAdapter(mChildFragManager);
        // set viewpager parameters and adapter
        mVpContactsList.setOffscreenPageLimit(1);
        // With an offscreen limit of 1 only pages next to the current one are kept, so getFragment
        // can return null for distant pages and every fan-out loop skips those.
        mVpContactsList.setAdapter(mAdapter);
        // The listener only syncs the phone TabHost; tablets have no TabHost, so it does nothing
        // there.
        mVpContactsList.setOnPageChangeListener(getVpPageChangeListener());
        // Instantiate search view
        mSearchView = new SearchView(mActivity);
        mSearchView.setSearchAction(getSearchTextWatcher());
        // The true argument makes cancel also restore the action bars hidden by the search action.
        mSearchView.setCancelAction(getSearchCancelOnClickListener(true));
        // Check if last page seen should be displayed
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The saved page is selected before building the phone or tablet UI, because
                // addContactsTabs, easySetupTabs and updateSpinnerText read the current item to
                // mark the selected page.
                setVpItem(getLastPage());
                if (!ControlManager.getInstance().isTablet()) {
                    setPhoneUI(view, loadActionbars);
                } else {
                    setTabletUI();
                }
            }
        });
    }

    /**
     * Obtains last seen page. Returns the first page for invite friends and
     * blocked contacts modes.
     *
     * @return Last page seen
     */
    private int getLastPage() {
        // Invite and blocked modes have only one page, so they always open at 0; other modes use
        // the stored last page, for example 1 if the user left on the second page.
        return mListMode == ContactValues.ContactsListMode.INVITE_FRIENDS || mListMode == ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS
                ? 0
                : Preferences.getLastContactsPageSeen();
    }

    private ViewPager.OnPageChangeListener getVpPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The tab is updated only when scrolling settles at idle, so mid-swipe positions
                // do not move the TabHost selection.
                if (mTabHost != null) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        mTabHost.setCurrentTab(mVpContactsList.getCurrentItem());
                    }
                }
            }
        };
    }

    private void setPhoneUI(final View view, final boolean loadActionbars) {
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup phone ui loadActionBars: " + loadActionbars);
        // loadActionbars false skips all bar setup and only applies the single-page tab hiding
        // below.
        if (loadActionbars) {
            // Top ActionBar
            if (mListMode == ContactsListMode.ADDRESS_BOOK || mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER || mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, mListMode.toString() + " - setup top ActionBar");
                addTopActionBar();
            } else {
                hideTopActionBar();
            }
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup top actions");
            // New UI top actions
            setTopActions();
            // Navigation ActionBar
            addNavActionbar();
            // The address book, call transfer and conference add modes do not use the navigation actionbar
            if (mListMode == ContactValues.ContactsListMode.ADDRESS_BOOK || mListMode == ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER || mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE) {
                // These three modes use the top actionbar instead, so the navigation bar built
                // just above is hidden.
                if (mNavActionbar != null) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Hiding navigation actionbar...");
                    mNavActionbar.setVisibility(View.GONE);
                }
            }
            // Navigation tabs
            this.addNavigationTab();
            // Search ActionBar
            addSearchActionbar();
            // The contacts options bar comes last because its visibility depends on mShowTopic and
            // the module flags, not on the bars above.
            addContactsActionbar();
        }
        /*
         * Hide the tab if there is only one page
         */
        if (mPages.size() < 2) {
            // With a single page the tab strip would show one tab, so the pager tab container is
            // removed from the layout.
            final View v = view.findViewById(R.id.pts_contacts_list_pager);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    private void setTabletUI() {

        final View view = getView();
        // getView() is null when the view was torn down before the posted setup ran; the method
        // then logs and stops.
        if (view == null) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "trying to setTabletUI with null view");
            return;
        }
        // Call transfer and conference add hide the shared header and search field and show their
        // own header with cancel and apply buttons instead.
        if (mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER) {
            final View actionBarContainer = view.findViewById(R.id.rl_contacts_list_header_container);
            // This local field shadows the class field of the same name, so the class field is
            // left untouched on this path.
            final View searchField = (EditText) getView().findViewById(R.id.et_contacts_list_search);
            if (actionBarContainer != null) {
                actionBarContainer.setVisibility(View.GONE);
            }
            if (searchField != null) {
                searchField.setVisibility(View.GONE);
            }
            setupCallTransferTabletActionBar(view);
        } else if (mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE) {
            final View actionBarContainer = view.findViewById(R.id.rl_contacts_list_header_container);
            final View searchField = (EditText) getView().findViewById(R.id.et_contacts_list_search);
            if (actionBarContainer != null) {
                actionBarContainer.setVisibility(View.GONE);
            }
            if (searchField != null) {
                searchField.setVisibility(View.GONE);
            }
            setupConferenceCallAddTabletActionBar(view);
        } else {
            // Every other mode, including plain address book and the pickers, uses the default
            // header with filter spinner and view mode buttons.
            setupDefaultTabletActionBar(view);
        }
    }

    private void setupDefaultTabletActionBar(final View view) {
        mSpinner = (TextView) view.findViewById(R.id.tv_contact_filter_text);
        // Handle big text change
        if (FontUtils.getCurrentFontSizeRatio(getActivity().getApplicationContext()) >= 1.1f) {
            // When the system font scale is 1.1 or more, the spinner text is fixed at 15sp so long
            // page titles fit.
            mSpinner.setTextSize(15.0f);
        }
        mTabletSubheaderText = (TextView) view.findViewById(R.id.tv_chat_subheader_text_container);
        mTabletSubheaderButtons = view.findViewById(R.id.ll_chat_subheader_button_container);
        // On tablets the subheader container acts as the apply button, running the same selection
        // action the phone navigation bar uses.
        mTabletSubheaderButtons.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getApplySelectionAction().performAction(v);
            }
        });
        final View help = view.findViewById(R.id.bt_contacts_help);
        if (help != null) {
            help.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // getHelpAction picks the tablet variant here, so the help dialog gets tablet
                    // anchors.
                    final IAction helpAction = getHelpAction();
                    if (helpAction != null) {
                        helpAction.performAction(v);
                    }
                }
            });
        }
        // Each of these helpers hides its button when the matching module flag or mode does not
        // allow it.
        addSearchForTablet();
        addAddContactForTablet();
        addRefreshForTablet();
        addLogoutForTablet();
        // With fewer than two pages there is nothing to switch between, so the filter spinner is
        // hidden.
        if (mPages.size() < 2) {
            mSpinner.setVisibility(View.GONE);
        } else {
            addSpinner();
        }
        mListViewModeGrid = (ImageButton) getView().findViewById(R.id.bt_contacts_list_mode_grid);
        mListViewModeList = (ImageButton) getView().findViewById(R.id.bt_contacts_list_mode_list);
        // The blocked-contacts list has no grid or list toggle; the buttons are made INVISIBLE
        // rather than GONE, so they keep their space in the header.
        if (mListMode != ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
            mListViewModeGrid.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking a mode button applies it to all created pages and moves the
                    // selected state to that button.
                    setListMode(ListViewMode.GRID);
                    v.setSelected(true);
                    mListViewModeList.setSelected(false);
                }
            });
            mListViewModeList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setListMode(ListViewMode.LIST);
                    v.setSelected(true);
                    mListViewModeGrid.setSelected(false);
                }
            });
            // Initial selection comes from the adapter of the first created page fragment; if none
            // exists yet, neither button starts selected.
            final ListViewMode lvm = getListViewMode();
            if (lvm != null) {
                switch (lvm) {
                    case GRID:
                        mListViewModeGrid.setSelected(true);
                        break;
                    case LIST:
                        mListViewModeList.setSelected(true);
                        break;
                }
            }
        } else {
            mListViewModeGrid.setVisibility(View.INVISIBLE);
            mListViewModeList.setVisibility(View.INVISIBLE);
        }
    }

    private void setupCallTransferTabletActionBar(final View view) {
        // When the layout lacks this header the setup only logs an error, leaving call transfer
        // with no buttons.
        if (mTabletCallTransferHeader != null) {
            mTabletCallTransferHeader.setVisibility(View.VISIBLE);
            EditText searchField = (EditText) mTabletCallTransferHeader.findViewById(R.id.et_contacts_list_search_call_transfer);
            if (hasSearchActionForTablet()) {
                // A new DelayedTextWatcher is bound to the field, feeding typed text into
                // setSearchFilter for every page.
                getSearchTextWatcher().setListener(searchField);
            } else {
                searchField.setVisibility(View.GONE);
            }
            // Each button is looked up and wired independently, so a layout missing one of them
            // still gets the others.
            final Button btnCancel = (Button) mTabletCallTransferHeader.findViewById(R.id.btn_call_transfer_cancel);
            final Button btnTransfer = (Button) mTabletCallTransferHeader.findViewById(R.id.btn_call_transfer);
            final ImageView btnDialerTransfer = (ImageView) mTabletCallTransferHeader.findViewById(R.id.showDialer);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAction action = getCancelCallTransferAction();
                        if (action != null) {
                            action.performAction(v);
                        }
                    }
                });
            }
            if (btnTransfer != null) {
                btnTransfer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAction action = getApplyCallTransferAction();
                        if (action != null) {
                            action.performAction(v);
                        }
                    }
                });
            }
            if (btnDialerTransfer != null) {
                btnDialerTransfer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialer icon opens the ongoing-call dialer so a number can be typed
                        // instead of picked.
                        showTransferDialer(v);
                    }
                });
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL mTabletCallTransferHeader");
        }
    }

    private void setupConferenceCallAddTabletActionBar(final View view) {
        if (mTabletConferenceCallAddHeader != null) {
            mTabletConferenceCallAddHeader.setVisibility(View.VISIBLE);
            // Unlike the call transfer header, this one also forces the search field visible when
            // search is enabled.
            final EditText searchField = (EditText) mTabletConferenceCallAddHeader.findViewById(R.id.et_contacts_list_search_conference_call_add);
            if (hasSearchActionForTablet()) {
                searchField.setVisibility(View.VISIBLE);
                getSearchTextWatcher().setListener(searchField);
            } else {
                searchField.setVisibility(View.GONE);
            }
            final Button btnCancel = (Button) mTabletConferenceCallAddHeader.findViewById(R.id.btn_conference_call_add_cancel);
            final Button btnTransfer = (Button) mTabletConferenceCallAddHeader.findViewById(R.id.btn_conference_call_add);
            if (btnCancel != null) {
                btnCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAction action = getCancelConferenceCallAddAction();
                        if (action != null) {
                            action.performAction(v);
                        }
                    }
                });
            }
            if (btnTransfer != null) {
                btnTransfer.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IAction action = getApplyConferenceCallAddAction();
                        if (action != null) {
                            action.performAction(v);
                        }
                    }
                });
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "NULL mTabletConferenceCallAddHeader");
        }
    }

    /**
     * Defines which pages should be supported for the contact list.
     */
    private void initPages() {

        // The list is rebuilt from scratch each time, so a later call replaces the page set.
        mPages = new ArrayList<ContactsListPage>();
        // Invite modes get one page chosen by invite mode, blocked contacts gets only
        // ANDROID_BLOCKED, and the other modes use the argument pages or module flags.
        if (mListMode != ContactsListMode.INVITE_FRIENDS) {
            if (mListMode == ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
                mPages.add(getPage(ContactValues.ContactsListFilter.ANDROID_BLOCKED));
            } else {
                if (getArguments() != null && getArguments().containsKey("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_PAGES")) {
                    /*
                     * Create the pages that were specified as arguments
                     */
                    final HashSet<ContactValues.ContactsListFilter> argPages = (HashSet<ContactValues.ContactsListFilter>) getArguments().getSerializable("pt.vodafone.ephoneonenet.intent.extra.CONTACT_PICKER_PAGES");
                    // HashSet iteration order decides the page order for argument-supplied pages,
                    // not the order the caller added them.
                    for (ContactValues.ContactsListFilter filter : argPages) {
                        mPages.add(getPage(filter));
                    }
                    /*
                     * If there was at least one page specified as argument,
                     * that will be the only one displayed. When no pages are
                     * specified, use the pages defined in the module arguments
                     */
                    if (!mPages.isEmpty()) {
                        // Returning here skips the module-flag pages, so argument pages fully
                        // replace the default set; an empty argument set falls through to the
                        // defaults.
                        return;
                    }
                }
                // The default order is all, joyn, favorites, each added only if isPageSupported
                // allows it.
                if (isPageSupported(ContactValues.ContactsListFilter.ANDROID_ALL)) {
                    mPages.add(getPage(ContactValues.ContactsListFilter.ANDROID_ALL));
                }

                // isPageSupported leaves ANDROID_JOYN unsupported, so this page appears only when
                // a caller lists it in the picker pages argument.
                if (isPageSupported(ContactValues.ContactsListFilter.ANDROID_JOYN)) {
                    mPages.add(getPage(ContactValues.ContactsListFilter.ANDROID_JOYN));
                }

                if (isPageSupported(ContactValues.ContactsListFilter.ANDROID_FAVORITES)) {
                    mPages.add(getPage(ContactValues.ContactsListFilter.ANDROID_FAVORITES));
                }

            }
        } else {
            // The invite screens list the e-mail contacts or the Facebook friends
            mPages.add(getPage(mInviteMode == InviteFriendsMode.FACEBOOK ? ContactValues.ContactsListFilter.FACEBOOK_ALL : ContactValues.ContactsListFilter.ANDROID_EMAIL));
        }
    }

    private ContactsListPage getPage(ContactValues.ContactsListFilter filter) {
        // Html.fromHtml strips markup from the resource title, so the page keeps plain text for
        // tabs and the pager title.
        final Spanned html = Html.fromHtml(mPageTitles[filter.ordinal()]);
        return new ContactsListPage(filter, html.toString());
    }

    /**
     * Verifies if this type of page should be included on Contact's list
     *
     * @param filter
     * @return true if page is supported
     */
    private boolean isPageSupported(ContactValues.ContactsListFilter filter) {
        // Filters not listed in the switch, such as ANDROID_BLOCKED, keep the default false.
        boolean supported = false;
        switch (filter) {
            case ANDROID_FAVORITES:
                supported = ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "contacts_page_favorites_enabled");
                break;
            case ANDROID_JOYN:
                break;
            case ANDROID_ALL:
                supported = ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "contacts_page_all_enabled");
                break;
            case ANDROID_EMAIL:
                supported = true;
                break;
            case FACEBOOK_ALL:
                supported = true;
                break;
        }
        return supported;
    }

    private void addSpinner() {
        // The spinner label is set to the current page before the click listener is attached.
        updateSpinnerText();
        mSpinner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner's on-screen x position becomes the dialog's left offset, so the
                // popup opens under the spinner.
                int[] loc = new int[2];
                mSpinner.getLocationOnScreen(loc);
                // A non-persistent low-priority submenu, placed on top and on the left, with bold
                // text truncated at the end.
                final DialogParams.Builder builder = new DialogParams
                        .Builder(CustomDialogType.DIALOG_SUBMENU, PriorityLevel.PRIORITY_LOW)
                        .dialogId("Contact spinner")
                        .persistent(false)
                        .setEventSubscription(true)
                        .setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
                        .setDialogOnTop(true)
                        .setDialogOnLeft(true)
                        .setOffsetLeft(loc[0])
                        .setTextStyle(Typeface.BOLD, TruncateAt.END);
                int checkedIcon = AbstractFragActivity.getAttributeId(R.attr.iconContactFilterChecked);
                for (ContactsListPage page : mPages) {
                    int filterId = page.type.ordinal();
                    final Spanned html = Html.fromHtml(mPageTitles[filterId]);
                    // The current page row gets the checked icon, the state row type and an action
                    // that only dismisses; every other row switches to its page.
                    if (mPages.get(mVpContactsList.getCurrentItem()).type == page.type) {
                        builder.addItem(html.toString(), checkedIcon ,getActiveDialogAction(), CustomDialogMenuAdapter.RowTypes.ROW_STATE);
                    } else {
                        builder.addItem(html.toString(), getDialogAction(page.type));
                    }
                }
                // Dismissing without choosing just closes the dialog, leaving the page as it was.
                builder.setDismissAction(new ICustomDialogAction() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                });
                // DialogManager owns showing the dialog; this listener only builds its parameters.
                DialogManager.createDialog(builder.build());
            }
        });
    }

    private void updateSpinnerText() {
        // Looks up the current page's filter ordinal to fetch its title, so the label follows
        // whatever page the pager shows.
        final Spanned text = Html.fromHtml(mPageTitles[mPages.get(mVpContactsList.getCurrentItem()).type.ordinal()]);
        mSpinner.setText(text);
    }

    /**
     * Method that will run when clicking on the current active item.
     * */
    private ICustomDialogAction getActiveDialogAction() {
        // Picking the page that is already shown changes nothing, so this action only closes the
        // menu.
        return new ICustomDialogAction() {
            
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        };
    }

    private ICustomDialogAction getDialogAction(final ContactValues.ContactsListFilter filter) {
        return new ICustomDialogAction() {
            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
                // A filter that is not among mPages gives -1, and the dialog then closes without
                // moving the pager.
                int pageIndex = getPageIndex(filter);
                if (pageIndex >= 0) {
                    setVpItem(pageIndex);
                    updateSpinnerText();
                }
            }
        };
    }

    /**
     * Gets the ContactsListPage index according to the filter
     *
     * @param filter
     * @return Index of the supported page or -1 if the filter is not enabled
     */
    private int getPageIndex(ContactValues.ContactsListFilter filter) {
        // Linear scan; returns the first matching index or -1 when the filter is not among the
        // pages.
        int pageIndex = -1;
        for (int i = 0; i < mPages.size(); i++) {
            if (filter.equals(mPages.get(i).type)) {
                pageIndex = i;
                break;
            }
        }
        return pageIndex;
    }

    private void addSearchForTablet() {
        // Stores the field in the class field, which clearSearchFilter and isSearchViewVisible use
        // on tablets.
        searchField = (EditText) getView().findViewById(R.id.et_contacts_list_search);
        if (hasSearchActionForTablet()) {
            getSearchTextWatcher().setListener(searchField);
        } else {
            // Without the tablet search flag the field is hidden and gets no watcher.
            searchField.setVisibility(View.GONE);
        }
    }

    private void addAddContactForTablet() {
        // The button is shown only with the tablet add-contact flag in ADDRESS_BOOK mode; it opens
        // the edit-contact screen through ContactUtils.
        final View addContactButton = getView().findViewById(R.id.bt_contacts_list_addcontact);
        if (hasAddContactActionForTablet()) {
            addContactButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactUtils.showEditContact(getActivity(), IntentCreator.Contacts.addContact(getActivity()));
                }
            });
        } else {
            addContactButton.setVisibility(View.GONE);
        }
    }

    private void addRefreshForTablet() {
        // Shown only when hasRefreshAction allows it; a click asks ContactManager to sync
        // contacts.
        final View refreshButton = getView().findViewById(R.id.bt_contacts_list_refresh);
        if (hasRefreshAction()) {
            refreshButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContactManager.getInstanceInternal().syncContacts();
                }
            });
        } else {
            refreshButton.setVisibility(View.GONE);
        }
    }

    private void addLogoutForTablet() {
        if (getView() != null) {
            final View logoutButton = getView().findViewById(R.id.bt_contacts_list_logout);
            // The logout button stays visible only in the FACEBOOK invite mode; every other mode
            // hides it.
            if (getInviteFriendsMode() != ContactValues.InviteFriendsMode.FACEBOOK) {
                logoutButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTopActions() {
        // Top action bar with tabs and search/list view buttons
        mTopActionsBar = (TopActionsBar) getView().findViewById(R.id.ll_top_actions);
        if (mTopActionsBar != null) {
            // Actions are cleared first because setTopActions may run again, and adding to a
            // filled bar would duplicate buttons.
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "start setup top , clear previous actions");
            // Clear previous actions
            mTopActionsBar.clearAllActions();
            // Call transfer/conference call top actions
            if (mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup call transfer top actions...");
                // Call transfer top actions
                setupCallTransferTopActions();
            } else if (mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup call transfer top actions...");
                // Conference call top actions
                setupConferenceCallAddTopActions();
            } else {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "setup default top actions...");
                // Default top actions
                setupDefaultTopActions();
            }
        }
    }

    private void setupDefaultTopActions() {
        // Contact list tabs
        if (mListMode != ContactsListMode.MANAGE_BLOCKED_CONTACTS && mPages.size() > 1) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "add tabs action");
            addContactsTabs(mTopActionsBar);
        }
        // Change mode button
        if (mListMode != ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "add list mode action");
            // The blocked-contacts list gets neither tabs nor the view mode button, only search.
            addListViewChangeModeButton(mTopActionsBar);
        }
        // Search button
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "add search action");
        addSearchButton(mTopActionsBar);
    }

    private void setupConferenceCallAddTopActions() {
        if (mTopActionsBar != null) {
            // Change mode button
            int listModeRes = getListViewModeResource();
            // getListViewModeResource returns -1 only when no page fragment exists and the stored
            // mode matched neither case, so the grid icon is the fallback.
            if (listModeRes == -1) {
                listModeRes = AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_listview_mode_grid);
            }
            if (mTopActionsBar != null) {
                // The left icon toggles grid and list on every created page and then swaps its own
                // icon.
                mTopActionsBar.addLeftIconAction(listModeRes, new IAction() {
                    @Override
                    public void performAction(View view) {
                        toggleListMode(view);
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                });
            }
            // Center action
            SearchViewCallTransfer searchView = new SearchViewCallTransfer(mActivity);
            // The center search view gets its own watcher; search is always offered here,
            // independent of the module search flags.
            searchView.setSearchAction(getSearchTextWatcher());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            searchView.setLayoutParams(lp);
            mTopActionsBar.addCustomCenterAction(searchView);
        }
    }

    private void setupCallTransferTopActions() {
        if (mTopActionsBar != null) {
            // Change mode button
            int listModeRes = getListViewModeResource();
            if (listModeRes == -1) {
                listModeRes = AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_listview_mode_grid);
            }

            // Dialer button
            if (mTopActionsBar != null) {
                // The dialer button is added before the view mode button, so it ends up as the
                // first left action.
                mTopActionsBar.addLeftIconAction(R.drawable.joyn_white_btn_dialer_normal, new IAction() {
                    @Override
                    public void performAction(View view) {
                        showTransferDialer(view);
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                });
            }

            if (mTopActionsBar != null) {
                mTopActionsBar.addLeftIconAction(listModeRes, new IAction() {
                    @Override
                    public void performAction(View view) {
                        toggleListMode(view);
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                });
            }
            // Center action
            SearchViewCallTransfer searchView = new SearchViewCallTransfer(mActivity);
            searchView.setSearchAction(getSearchTextWatcher());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            searchView.setLayoutParams(lp);
            // The center slot holds the call transfer search view, matching the conference add
            // layout.
            mTopActionsBar.addCustomCenterAction(searchView);
        }
    }

    private void showTransferDialer(final View view) {
        // Phones launch the dialer as an activity for a result; tablets show it as a dialog
        // fragment that reports back through the target fragment.
        if (!ControlManager.getInstance().isTablet()) {
            final Intent intent = new Intent(mActivity, CallsOngoingCallDialerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Request code 31 is matched in onActivityResult, which turns the returned number into
            // the picker result.
            startActivityForResult(intent, 31);
            // No transition animation
            mActivity.overridePendingTransition(0, 0);
        } else {
            final Intent i = new Intent();
            final CallsOngoingCallDialerFragment dialerFragment = CallsOngoingCallDialerFragment.newInstance(i);
            // Setting this fragment as target with code 31 makes the dialog's result come back
            // through the same onActivityResult branch.
            dialerFragment.setTargetFragment(this, 31);
            dialerFragment.show(mActivity.getSupportFragmentManager(), "callOngoingCallDialerDialog");
        }
    }

    private IAction getAddContactAction() {

        // Assigns the field as it returns, so the help tip can find the rendered button through
        // its tag.
        return IAddContactAction = new IAction() {
            @Override
            public void performAction(View view) {
                // Opens the system-style edit contact screen for a new contact via ContactUtils.
                ContactUtils.showEditContact(getActivity(), IntentCreator.Contacts.addContact(getActivity()));
            }

            @Override
            public int getDrawable() {

                return AbstractFragActivity.getAttributeId(R.attr.actionBarAddUserIcon);
            }
        };
    }

    /**
     * New UI Top actions buttons
     */
    private void addSearchButton(final TopActionsBar topActionsBar) {
        if (topActionsBar != null) {
            // Set search parameters
            mSearchAction = topActionsBar.addRightIconAction(AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_search), getSetSearchFilterAction());
            // The margins are set on the returned view's layout params, so the search icon sits
            // 0dp from its left neighbour and 2dp from the right edge.
            if (mSearchAction != null) {
                ((ViewGroup.MarginLayoutParams) mSearchAction.getLayoutParams()).leftMargin = (int) Utils.convertDpToPixel(mActivity, 0);
                ((ViewGroup.MarginLayoutParams) mSearchAction.getLayoutParams()).rightMargin = (int) Utils.convertDpToPixel(mActivity, 2);
            }
        }
    }

    private void addListViewChangeModeButton(final TopActionsBar topActions) {
        int listModeRes = getListViewModeResource();
        // The fallback uses the grid icon when neither the pages nor the stored preference decide
        // it.
        if (listModeRes == -1) {
            listModeRes = AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_listview_mode_grid);
        }
        if (topActions != null) {
            // Kept in a field so createHelpContactViewMode can anchor its tip to this button.
            mContactModeAction = topActions.addRightIconAction(listModeRes, new IAction() {
                @Override
                public void performAction(View view) {
                    toggleListMode(view);
                }

                @Override
                public int getDrawable() {
                    return 0;
                }
            });
        }
    }

    private void setListMode(ListViewMode mode) {
        if (mAdapter != null) {
            // Only pages whose fragment already exists are switched; pages created later set their
            // own mode.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    frag.setListMode(mode);
                }
            }
        }
    }

    /**
     * Each created page flips its own mode, and the icon is then read back from the first created
     * page, so it reflects the new state.
     */
    private void toggleListMode(View v) {
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    frag.toggleListMode();
                }
            }
        }
        // The icon is updated only when the clicked view is an ImageButton and a resource is
        // known; a 0 result is still applied.
        int listModeRes = getListViewModeResource();
        if (v != null && v instanceof ImageButton) {
            if (listModeRes != -1) {
                ((ImageButton) v).setImageResource(listModeRes);
            }
        }
    }

    /**
     * The icon shows the mode a click switches to: grid pages get the list icon, list pages the
     * grid icon.
     */
    private int getListViewModeResource() {
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    AbstractContactsListAdapter adapter = frag.getAdapter();
                    // Only the first created page is consulted; its adapter type decides for every
                    // page.
                    if (adapter instanceof PhoneGridContactsListAdapter) {
                        // If we are in grid mode, the change mode button should show list
                        return AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_listview_mode_list);
                    } else if (adapter instanceof VerticalContactsListAdapter) {
                        // If we are in list mode, the change mode button should show grid
                        return AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_listview_mode_grid);
                    } else {
                        // A page with any other adapter type yields 0, which callers accept as a
                        // valid resource id.
                        return 0;
                    }
                }
            }
        }
        // With no page created, the stored preference is read as an index into ListViewMode, 0 for
        // GRID and 1 for LIST.
        ListViewMode lvm = ListViewMode.values()[Preferences.getSelectedContactsListViewMode(mActivity).intValue()];
        switch (lvm) {
            case GRID:
                return AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_listview_mode_list);
            case LIST:
                return AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_listview_mode_grid);
            default:
                break;
        }
        // Reached only when the switch falls to its default case.
        return -1;
    }

    private ListViewMode getListViewMode() {

        // Returns the mode of the first created page, or null when no page exists yet or its
        // adapter is of another type.
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    AbstractContactsListAdapter adapter = frag.getAdapter();
                    if (adapter instanceof PhoneGridContactsListAdapter) {
                        return ListViewMode.GRID;
                    } else if (adapter instanceof VerticalContactsListAdapter) {
                        return ListViewMode.LIST;
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private void addContactsTabs(final TopActionsBar topActions) {
        if (topActions != null) {
            final int currentItem = mVpContactsList.getCurrentItem();
            // The current page decides which of the two tabs starts selected.
            ContactsListPage page = mPages.get(currentItem);
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "add contacts tabs, current tab: " + currentItem);
            // Contact`s top actions contacts page tabs
            if (pagesCountainsPage(ContactValues.ContactsListFilter.ANDROID_ALL)) {
                // The all tab uses the left rounded corner background and the favorites tab the
                // right one, so together they form one segmented control.
                final View action = topActions.addCenterTextAction(getString(R.string.contacts_tab_all), AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_round_corner_left), ContactValues.ContactsListFilter.ANDROID_ALL == page.type, new IAction() {
                    @Override
                    public void performAction(View view) {
                        // Each tab switches the pager without animation and then moves the
                        // selected state onto itself.
                        changeToContactPage(ContactValues.ContactsListFilter.ANDROID_ALL);
                        unselectTabs();
                        view.setSelected(true);
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                });
                if (action != null) {
                    ((ViewGroup.MarginLayoutParams) action.getLayoutParams()).leftMargin = (int) Utils.convertDpToPixel(mActivity, 2);
                }
            }
            // Stored in mFavoriteTab so the favorites help tip has an anchor; it stays null when
            // there is no favorites page.
            if (pagesCountainsPage(ContactValues.ContactsListFilter.ANDROID_FAVORITES)) {
                // Contact`s top actions contacts favorites tabs
                mFavoriteTab = topActions.addCenterIconAction(AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_star), AbstractFragActivity.getAttributeId(R.attr.onenet_top_action_tab_round_corner_right), ContactValues.ContactsListFilter.ANDROID_FAVORITES == page.type, new IAction() {
                    @Override
                    public void performAction(View view) {
                        changeToContactPage(ContactValues.ContactsListFilter.ANDROID_FAVORITES);
                        unselectTabs();
                        view.setSelected(true);
                    }

                    @Override
                    public int getDrawable() {
                        return 0;
                    }
                });
            }
        }
    }

    /**
     * Reports whether the given filter is among the current pages.
     */
    private boolean pagesCountainsPage(ContactValues.ContactsListFilter pageType) {
        for (ContactsListPage p : mPages) {
            if (p.type == pageType) {
                return true;
            }
        }
        return false;
    }

    private void unselectTabs() {
        if (mTopActionsBar != null) {
            // Clears selection on every center action so only the tapped tab is marked afterwards.
            mTopActionsBar.unselectCenterActions();
        }
    }

    private void changeToContactPage(ContactValues.ContactsListFilter pageFilter) {
        int currentItem = mVpContactsList.getCurrentItem();
        // When no page matches, newItem stays at mPages.size() and is passed to setCurrentItem
        // unchanged.
        int newItem = mPages.size();
        for (int i = 0; i < mPages.size(); i++) {
            ContactsListPage page = mPages.get(i);
            if (page.type == pageFilter) {
                newItem = i;
                break;
            }
        }
        // No animation, matching setVpItem.
        mVpContactsList.setCurrentItem(newItem, false);
    }

    /**
     * Adds the TopActionBar for the Contacts module, used to access the search bar, list view mode and page changing 
     */
    private void addTopActionBar() {
        // Needs both the activity and an attached fragment because it reads views and strings;
        // otherwise it only logs.
        if (mActivity != null && isAdded()) {
            mActionBarTopActions = (ActionBar) getView().findViewById(R.id.ab_top_actionbar_contacts);
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mActionBarTopActions: " + mActionBarTopActions);
            if (mActionBarTopActions != null) {
                // Remove actions
                final int actions = mActionBarTopActions.getActionsNumber();
                // Existing actions are removed first so repeated setup does not stack duplicate
                // buttons.
                if (actions > 0) {
                    mActionBarTopActions.removeAllActions();
                }
                // Disable actions
                mActionBarTopActions.setDisplayShowHomeEnabled(false);
                // Back is enabled while home, subtitle and title icon are turned off, and
                // left-side actions are allowed.
                mActionBarTopActions.setDisplayShowSubtitleEnabled(false);
                mActionBarTopActions.setDisplayShowBackEnabled(true);
                mActionBarTopActions.setDisplayShowTitleIconEnabled(false);
                mActionBarTopActions.setDisplayShowActionsLeftEnabled(true);
                // Set the title
                mActionBarTopActions.setTitleCenter(getNavActionBarTitle());
                // Add right action
                mActionBarTopActions.addAction(getActionRight());
                // Only call transfer has a left action here, its cancel button.
                if (getActionLeft() != null) {
                    mActionBarTopActions.addActionLeft(getActionLeft());
                }
                // Left actions
                if (mListMode == ContactValues.ContactsListMode.ADDRESS_BOOK) {
                    // The add-contact button is added for the plain address book only.
                    mActionBarTopActions.addActionLeft(getAddContactAction());
                }
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "add top actionbar mActivity: " + mActivity + " isAdded: " + isAdded());
        }
    }

    private void hideTopActionBar() {
        // Looked up through the activity, unlike addTopActionBar, which searches the fragment's
        // view.
        mActionBarTopActions = (ActionBar) mActivity.findViewById(R.id.ab_top_actionbar_contacts);
        if (mActionBarTopActions != null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "hide top actionbar");
            mActionBarTopActions.setVisibility(View.GONE);
        }
    }

    private IAction getActionRight() {
        // In call transfer the right slot holds the transfer button; in other modes it opens help.
        return mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER ? getApplyCallTransferAction() : getHelpAction();
    }

    private IAction getActionLeft() {
        // Returns null outside call transfer, and addTopActionBar then adds nothing on the left.
        return mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER ? getCancelCallTransferAction() : null;
    }

    /**
     * Sets up the navigation actionbar, used for group chat subject only or for multiple selection of contacts (either for invite friends to joyn or to be added to the group chat)
     */
    private void addNavActionbar() {
        // Runs again from checkLogoutVisibility on phones, so it first clears the bar's previous
        // actions.
        if (mActivity != null && isAdded()) {
            mNavActionbar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
            if (mNavActionbar != null) {
                // Remove actions
                int actions = mNavActionbar.getActionsNumber();
                if (actions > 0) {
                    mNavActionbar.removeAllActions();
                }
                mNavActionbar.setDisplayShowHomeEnabled(false);
                mNavActionbar.setDisplayShowSubtitleEnabled(false);
                mNavActionbar.setDisplayShowBackEnabled(true);
                mNavActionbar.setDisplayShowTitleIconEnabled(false);
                // The picker background comes from a theme attribute, so themes can style the
                // picker bar differently.
                mNavActionbar.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.actionBarPickerBackground));

                // A theme boolean decides whether the title is centered, in which case the back
                // image gets a right margin to keep the title balanced.
                if (mActivity.getResources().getBoolean(AbstractFragActivity.getAttributeId(R.attr.actionBarContactsTextCentered))) {
                    mNavActionbar.setDisplayShowTitleEnabled(true);
                    mNavActionbar.setTitleCenter(getNavActionBarTitle());
                    mNavActionbar.setBackImageRightMargin(true);
                } else {
                    mNavActionbar.setDisplayShowTitleEnabled(true);
                    mNavActionbar.setTitle(getNavActionBarTitle());
                }
                mNavActionbar.setBackIcon(AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon));
                // Back simply finishes the activity, returning no result.
                mNavActionbar.setBackAction(getBackAction());
                if (mListMode == ContactsListMode.INVITE_FRIENDS && mInviteMode == InviteFriendsMode.FACEBOOK) {
                }
                // Single-number picking gets a button to type a number by hand; the multi pickers
                // and the EMAIL invite mode get the done button.
                if (mListMode == ContactsListMode.PICK_PHONE_NUMBER) {
                    mNavActionbar.addAction(createSendMessageAction());
                } else if (mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER || mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER || mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE || (mListMode == ContactsListMode.INVITE_FRIENDS && mInviteMode == InviteFriendsMode.EMAIL)) {
                    mNavActionbar.addAction(getApplySelectionAction());
                } 
            }
        }
    }

    private String getNavActionBarTitle() {
        // Precedence is: caller title, invite, blocklist, call transfer, conference add, then the
        // themed contacts title for every other mode.
        return !TextUtils.isEmpty(mPickerTitle) ? mPickerTitle : mListMode == ContactsListMode.INVITE_FRIENDS ? getString(R.string.social_invite_friends) : mListMode == ContactsListMode.MANAGE_BLOCKED_CONTACTS ? getString(R.string.setting_blocklist_title) : mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER ? getString(R.string.my_calls_call_transfer) : mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE ? getString(R.string.my_calls_add_to_conference) : getString(AbstractFragActivity.getAttributeId(R.attr.actionBarContactsText));
    }

    /**
     * Adds the tabs that are displayed below the action bar.
     */
    private void addNavigationTab() {
        if (mActivity != null) {
            // Looked up on the activity; when the pager container is absent no tabs are set up and
            // mTabHost stays null.
            final RelativeLayout listPager = (RelativeLayout) mActivity.findViewById(R.id.rl_contacts_list_pager);
            if (listPager != null) {
                easySetupTabs(listPager);
            }
        }
    }

    private void easySetupTabs(final RelativeLayout listPager) {
        mTabHost = (TabHost) listPager.findViewById(android.R.id.tabhost);
        // TabHost.setup() must run before tabs are added when the host is used without a
        // TabActivity.
        mTabHost.setup();
        // A single page hides the tab host; mTabHost is still set, so the page listener keeps
        // calling setCurrentTab on it.
        if (mPages.size() < 2) {
            // Only one tab will be displayed, hide the tabs
            mTabHost.setVisibility(View.GONE);
        } else {
            final TabWidget tWidget = (TabWidget) mActivity.findViewById(android.R.id.tabs);
            final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            for (ContactsListPage page : mPages) {
                // Each tab is tagged with its filter name, which onTabChanged compares against
                // mPages to find the pager position.
                final TabSpec tab = mTabHost.newTabSpec(page.type.name());
                final View viewTab = inflater.inflate(R.layout.tab_content, tWidget, false);
                // Weight 1/2 splits the width between tabs, which fills the row when there are two
                // pages.
                viewTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f / 2));
                ((TextView) viewTab.findViewById(R.id.tv_tab_name)).setText(page.title);
                tab.setIndicator(viewTab);
                // TabFactory supplies the tab content; the visible page is still the ViewPager, so
                // the tabs act only as indicators.
                tab.setContent(new TabFactory(mActivity));
                mTabHost.addTab(tab);
            }
            // The tab follows the page already chosen by setVpItem in setUIComponents.
            mTabHost.setCurrentTab(mVpContactsList.getCurrentItem());
            mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
                @Override
                public void onTabChanged(String tag) {
                    // Every page whose name matches the tag moves the pager; filter names are
                    // unique in practice, so one page matches.
                    for (int i = 0; i < mPages.size(); i++) {
                        if (mPages.get(i).type.name().equals(tag)) {
                            setVpItem(i);
                        }
                    }
                }
            });
        }
    }

    private void setVpItem(int item) {
        // Do not use the animation, it may break the normal flow
        mVpContactsList.setCurrentItem(item, false);
    }

    /**
     * Adds the search actionbar
     */
    private void addSearchActionbar() {
        // Searched through the activity; when absent, search opening and closing only touch the
        // other bars.
        mSearchActionbar = (ActionBar) mActivity.findViewById(R.id.ab_contact_list_search_actionbar);
        if (mSearchActionbar != null) {
            // The initial visibility decides the behaviour for the rest of the fragment's life: a
            // bar visible at start stays visible and shows the search view at once.
            mHidenSearchActionbar = mSearchActionbar.getVisibility() == View.GONE;
            mSearchActionbar.setDisplayShowBackEnabled(false);
            mSearchActionbar.setDisplayShowHomeEnabled(false);
            mSearchActionbar.setDisplayShowSubtitleEnabled(false);
            mSearchActionbar.setDisplayShowTitleEnabled(false);
            mSearchActionbar.setDisplayShowTitleIconEnabled(false);
            mSearchActionbar.setLeftAreaEnabled(false);
            mSearchActionbar.setCustomView(mSearchView);
            // An always-visible search bar takes the place of the subject area, so the topic
            // wrapper is hidden.
            if (!mHidenSearchActionbar) {
                mSearchActionbar.showCustomView();
                // show search actionbar and hide topic background
                mTopicEmoticonWrapper.setVisibility(View.GONE);
            }
            // The background is set whether or not the bar starts hidden.
            mSearchActionbar.setBackgroundResource(AbstractFragActivity.getAttributeId(R.attr.actionBarSearchBackground));
        }
    }

    /**
     * Finishes the activity without setting a result.
     */
    private IAction getBackAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                mActivity.finish();
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon);
            }
        };
    }

    private IAction createSendMessageAction() {

        return new IAction() {
            @Override
            public void performAction(View view) {
                String title = mActivity.getString(R.string.dialog_send_message_title);
                int iconId = AbstractFragActivity.getAttributeId(R.attr.customDialogSendMessage);

                // Opens a number-input dialog; the OK button validates before closing, so an empty
                // or invalid number leaves the dialog open with a toast.
                DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW).dialogId("Send message").title(title).icon(iconId).viewType(ViewType.INPUT_NUMBER).addButton(mActivity.getString(R.string.dialog_ok), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        final String phoneNumber = ((CustomButtonDialog) dialog).getEditTextValue();
                        // An empty entry shows a warning; a non-empty entry must pass
                        // PhoneNumberUtils.isValidNumber before it is accepted.
                        if (TextUtils.isEmpty(phoneNumber)) {
                            Toast.makeText(mActivity, getString(R.string.dialog_msisdn_warn), Toast.LENGTH_SHORT).show();
                        } else if (!PhoneNumberUtils.isValidNumber(phoneNumber)) {
                            Toast.makeText(mActivity, getString(R.string.contacts_invalid_phone_number_action_cannot_be_started), Toast.LENGTH_SHORT).show();
                        } else {
                            // Only a valid number closes the dialog and returns it as the picker
                            // result wrapped in a URI.
                            DialogManager.dismissDialog(dialog);
                            // The result is returned to the Intent that created
                            // this Activity
                            mActivity.setResult(Activity.RESULT_OK, IntentCreator.Contacts.phoneNumberPickerResult(new URI(phoneNumber)));
                            mActivity.finish();
                        }
                    }
                }).addButton(mActivity.getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                    }
                }).build();
                DialogManager.createDialog(params);
            }

            @Override
            public int getDrawable() {

                return AbstractFragActivity.getAttributeId(R.attr.actionBarSendMessageIcon);
            }
        };
    }

    private IAction createLogoutFacebookAction() {

        return new IAction() {
            @Override
            public void performAction(View view) {
                // Wraps logoutFb with the themed logout icon.
                logoutFb();
            }

            @Override
            public int getDrawable() {

                return AbstractFragActivity.getAttributeId(R.attr.actionBarLogoutIcon);
            }
        };
    }

    private void addContactsActionbar() {
        // Found through the activity; when absent nothing is set up and mContactsActionbar stays
        // null.
        ActionBar contactsActionbar = (ActionBar) mActivity.findViewById(R.id.ab_contacts_actionbar);
        if (contactsActionbar != null) {
            // The bar is hidden when none of add, search or refresh is enabled, or when the
            // subject input needs the space; only the third branch stores it in
            // mContactsActionbar.
            if (!hasAddContactAction() && !hasSearchAction() && !hasRefreshAction()) {
                // Hide the ActionBar if none of the options are enabled
                contactsActionbar.setVisibility(View.GONE);
            } else if (mShowTopic) {
                // Hide the ActionBar when the group chat subject is shown
                contactsActionbar.setVisibility(View.GONE);
            } else {
                // Initialize the ActionBar with the options
                mContactsActionbar = contactsActionbar;
                mContactsActionbar.setDisplayShowHomeEnabled(false);
                mContactsActionbar.setDisplayShowBackEnabled(false);
                mContactsActionbar.setDisplayShowTitleEnabled(false);
                mContactsActionbar.setDisplayShowTitleIconEnabled(false);
                mContactsActionbar.setDisplayShowSubtitleEnabled(false);
                // Search sits on the left and refresh on the right; no add-contact button is
                // placed in this bar.
                if (hasSearchAction()) {
                    mContactsActionbar.addActionLeft(getSetSearchFilterAction());
                }
                if (hasRefreshAction()) {
                    mContactsActionbar.addAction(getRefreshAction());
                }
            }
        }
    }

    /**
     * @return True if the Add Contact option should be displayed
     */
    private boolean hasAddContactAction() {

        // The module flag alone is not enough; add contact is only offered in the plain address
        // book.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "add_contact_enabled") && ContactValues.ContactsListMode.ADDRESS_BOOK == mListMode;
    }

    /**
     * @return True if the ListView interface and Search option should be
     * displayed
     */
    private boolean hasSearchAction() {

        // Only the module flag decides; the list mode does not matter here.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "search_contacts_enabled");
    }

    private boolean hasSearchActionForTablet() {

        // Separate flag for tablets, also used by the call transfer and conference add headers.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "contacts_tablet_search_enabled");
    }

    private boolean hasAddContactActionForTablet() {
        // Like hasAddContactAction, but read from the tablet flag.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "add_contact_tablet_enabled") && ContactValues.ContactsListMode.ADDRESS_BOOK == mListMode;
    }

    /**
     * @return True if the Refresh option should be displayed
     */
    private boolean hasRefreshAction() {

        // Needs the module flag, NAB as the contacts data source, and not the FACEBOOK invite
        // mode. For example, invite with EMAIL still allows refresh, while invite with FACEBOOK
        // does not.
        return ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "refresh_enabled") && ContactValues.ContactsDataSource.NAB == Preferences.getContactsDataSource() && (ContactsListMode.INVITE_FRIENDS != mListMode || InviteFriendsMode.FACEBOOK != mInviteMode);
    }

    private IAction getHelpAction() {
        IAction action = null;
        // Phones and tablets anchor their tips to different views, so each gets its own action.
        if (!ControlManager.getInstance().isTablet()) {
            action = getPhoneHelp();
        } else {
            action = getTabletHelp();
        }
        return action;
    }

    private IAction getPhoneHelp() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                // Reuses an open dialog; a new one is built only after the last one was dismissed.
                if (mHelpDialog == null) {
                    List<HelpTip> balloons = getHelpBallons();
                    mHelpDialog = new HelpDialog(getActivity(), balloons);
                    // Clearing the field on dismiss is what allows the next click to rebuild the
                    // tips from the current layout.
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
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }
        };
    }

    private IAction getTabletHelp() {
        // Same lifecycle as the phone help action, but with the tablet tip list.
        return new IAction() {

            @Override
            public void performAction(View view) {
                if (mHelpDialog == null) {
                    List<HelpTip> balloons = getTabletHelpBallons();
                    mHelpDialog = new HelpDialog(getActivity(), balloons);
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
                return AbstractFragActivity.getAttributeId(R.attr.iconMoreHelp);
            }
        };
    }

    private List<HelpTip> getTabletHelpBallons() {
        List<HelpTip> balloons = new ArrayList<HelpTip>();
        // When the main screen is not slideable, tips for the main screen's controls are added
        // first; isSlideable returns true when there is no MainFragment two levels up.
        if (!isSlideable()) {
            HelpTip mChangeNumberHelp = getChangeNumberHelpTip();
            if (mChangeNumberHelp != null) {
                balloons.add(mChangeNumberHelp);
            }
            HelpTip mAddContactHelp = getAddContactHelpTip();
            if (mAddContactHelp != null) {
                balloons.add(mAddContactHelp);
            }
            HelpTip mStartChatHelp = getStartChatHelpTip();
            if (mStartChatHelp != null) {
                balloons.add(mStartChatHelp);
            }
            HelpTip mDialNumberHelp = getDialNumberHelpTip();
            if (mDialNumberHelp != null) {
                balloons.add(mDialNumberHelp);
            }
        }
        // View mode and add-contact tips are added in both cases, and the options bar tip always
        // comes last.
        HelpTip mViewContactListHelp = getViewContactListHelpTip();
        if (mViewContactListHelp != null) {
            balloons.add(mViewContactListHelp);
        }
        HelpTip mAddContactListHelp = getAddContactListHelpTip();
        if (mAddContactListHelp != null) {
            balloons.add(mAddContactListHelp);
        }
        // A centered text tip with no anchor view, added unconditionally.
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR, HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);
        return balloons;
    }

    private HelpTip getAddContactListHelpTip() {
        HelpTip tip = null;
        // Shown only when the tablet add-contact button exists and is enabled for this mode.
        View addContactButton = getView().findViewById(R.id.bt_contacts_list_addcontact);
        if (addContactButton != null && hasAddContactActionForTablet()) {
            String text = getString(R.string.help_add_contact_list);
            tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.RIGHT, addContactButton, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect);
        }
        return tip;
    }

    private HelpTip getViewContactListHelpTip() {
        // Anchored to the list mode button; null when setupDefaultTabletActionBar did not run,
        // which drops the tip.
        View view = mListViewModeList;
        String text = getString(R.string.help_view_contact_list);
        return view == null ? null : new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_top_right);
    }

    private HelpTip getDialNumberHelpTip() {
        HelpTip tip = null;
        // Walks two levels of parent fragments and casts the grandparent to MainFragment to find
        // the dialer button.
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                // The cast assumes the grandparent is a MainFragment whenever one exists.
                MainFragment mainFragment = ((MainFragment) main);
                View view = mainFragment.getDialerView();
                if (view != null) {
                    String text = getString(R.string.help_dial_number);
                    tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HELP_RELATIVE_POSITION.LEFT, HELP_ALIGNMENT.BOTTOM, R.drawable.onenet_white_arrow_help_top_right);
                }
            }
        }
        return tip;
    }

    private HelpTip getStartChatHelpTip() {
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = ((MainFragment) main);
                // Anchored above the send message view, aligned right.
                View view = mainFragment.getSendMessageView();
                if (view != null) {
                    String text = getString(R.string.help_send_message);
                    tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HELP_RELATIVE_POSITION.ABOVE, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_bottom_left);
                }
            }
        }
        return tip;
    }

    private HelpTip getAddContactHelpTip() {
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = ((MainFragment) main);
                // Anchored above the add contact view of the main screen.
                View view = mainFragment.getAddContactView();
                if (view != null) {
                    String text = getString(R.string.help_add_to_contacts);
                    tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.LEFT, view, HELP_RELATIVE_POSITION.ABOVE, HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_bottom_right);
                }
            }
        }
        return tip;
    }

    private HelpTip getChangeNumberHelpTip() {
        HelpTip tip = null;
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = ((MainFragment) main);
                // Anchored below the number dropdown of the main screen.
                View view = mainFragment.getAClisDropDownView();
                if (view != null) {
                    String text = getString(R.string.help_aclis);
                    tip = new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.CENTER, view, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_top_right);
                }
            }
        }
        return tip;
    }

    private boolean isSlideable() {
        Fragment callsList = getParentFragment();
        if (callsList != null) {
            Fragment main = callsList.getParentFragment();
            if (main != null) {
                MainFragment mainFragment = ((MainFragment) main);
                return mainFragment.isSlideable();
            }
        }
        // Without both parent levels the screen counts as slideable, which skips the main-screen
        // tips.
        return true;
    }

    protected List<String> getHelpPreferences() {
        // Returns a new empty list each time.
        List<String> sharedPreferences = new ArrayList<String>();
        return sharedPreferences;
    }

    protected List<HelpTip> getHelpBallons() {
        List<HelpTip> balloons = new ArrayList<HelpTip>();
        // Each tip is added only when its anchor view exists, in the order add contact, favorites,
        // search, view mode, center, then the options bar tip.
        HelpTip addContactHelp = createHelpAddContact();
        if (addContactHelp != null) {
            balloons.add(addContactHelp);
        }
        HelpTip favoriteHelp = createHelpFavorite();
        if (favoriteHelp != null) {
            balloons.add(favoriteHelp);
        }
        HelpTip searchHelp = createHelpSearch();
        if (searchHelp != null) {
            balloons.add(searchHelp);
        }
        HelpTip contactMode = createHelpContactViewMode();
        if (contactMode != null) {
            balloons.add(contactMode);
        }
        HelpTip centerTip = getCenterTip();
        if (centerTip != null) {
            balloons.add(centerTip);
        }
        // Always last and unanchored, so the list is never empty.
        HelpTip mBottomTip = new HelpTip(getString(R.string.help_options_bar), HelpTip.FONT_TYPE.REGULAR, HELP_RELATIVE_POSITION.CENTER);
        balloons.add(mBottomTip);
        return balloons;
    }

    private HelpCircularTip getCenterTip() {
        HelpCircularTip tip = null;
        // Only the current page's fragment is used, and only if it has been created.
        Fragment f = getFragment(mVpContactsList.getCurrentItem());
        if (f != null && f instanceof ContactsListFragment) {
            ContactsListFragment frag = (ContactsListFragment) f;
            if (frag != null && frag.getView() != null) {
                // The page layout provides a dummy view as the circle's anchor; without it no
                // center tip is shown.
                View dummyView = frag.getView().findViewById(R.id.help_dummy_view);
                if (dummyView != null) {
                    String textRecent = getString(R.string.help_fac_contact_list);
                    tip = new HelpCircularTip(getActivity(), textRecent, Gravity.CENTER, dummyView);
                }
            }
        }
        return tip;
    }

    private HelpTip createHelpContactViewMode() {
        // Null when the view mode button was never added, for example in blocked contacts mode.
        View view = mContactModeAction;
        String text = getString(R.string.help_view_mode_contact);
        return view == null ? null : new HelpTip(getActivity(), HELP_SIZE.MEDIUM_CURVED, text, Gravity.LEFT, view, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_medium_top_right_curved);
    }

    private HelpTip createHelpSearch() {
        // Null when addSearchButton never ran, such as on tablets.
        View view = mSearchAction;
        String text = getString(R.string.help_search_contact);
        return view == null ? null : new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.RIGHT, view, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_top_rect);
    }

    private HelpTip createHelpFavorite() {
        // Null when there is no favorites page tab.
        View view = mFavoriteTab;
        String text = getString(R.string.help_favorite_contacts);
        return view == null ? null : new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.LEFT, view, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.RIGHT, R.drawable.onenet_white_arrow_help_top_right);
    }

    private HelpTip createHelpAddContact() {
        // Finds the rendered add-contact button by its action tag; mActionBarTopActions must
        // already be set, since it is dereferenced here without a check.
        View view = mActionBarTopActions.findViewWithTag(IAddContactAction);
        String text = getString(R.string.help_add_new_contact);
        return view == null ? null : new HelpTip(getActivity(), HELP_SIZE.NORMAL, text, Gravity.LEFT, view, HELP_RELATIVE_POSITION.BELLOW, HELP_ALIGNMENT.LEFT, R.drawable.onenet_white_arrow_help_top_rect);
    }

    private IAction getSetSearchFilterAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // Only a bar that started hidden is shown here; the topic area and top actions
                // make room for it, with top actions kept INVISIBLE to hold their space.
                if (mHidenSearchActionbar) {
                    mSearchActionbar.showCustomView();
                    if (mTopicEmoticonWrapper != null) {
                        mTopicEmoticonWrapper.setVisibility(View.GONE);
                    }
                    mTopActionsBar.setVisibility(View.INVISIBLE);
                    mSearchActionbar.setVisibility(View.VISIBLE);
                }
                // The options bar and the top actionbar are hidden whenever search opens, whatever
                // the bar's initial state.
                if (mContactsActionbar != null) {
                    mContactsActionbar.setVisibility(View.GONE);
                }
                if (mActionBarTopActions != null) {
                    mActionBarTopActions.setVisibility(View.GONE);
                }
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarSearchIcon);
            }
        };
    }

    private IAction getRefreshAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                // Asks ContactManager to sync; the lists update later through the contact change
                // callbacks.
                ContactManager.getInstanceInternal().syncContacts();
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarRefreshIcon);
            }
        };
    }

    public DelayedTextWatcher getSearchTextWatcher() {

        // A new watcher is made on every call, so each search field gets its own; it passes text
        // to setSearchFilter only after the 500L delay given here.
        return new DelayedTextWatcher(500L, new ITextWatcherListener() {

            @Override
            public void applyChanges(String text) {
                setSearchFilter(text);
            }
        });
    }

    public OnClickListener getSearchCancelOnClickListener(final boolean hideSearchActionBar) {

        // The flag is captured per listener, so callers choose whether cancel also restores the
        // bars.
        return new OnClickListener() {

            @Override
            public void onClick(final View v) {
                clearSearchFilter(hideSearchActionBar);
            }
        };
    }

    /**
     * Applies the search filter to all Contacts and Favorites lists
     *
     * @param searchFilter
     */
    private void setSearchFilter(String searchFilter) {

        // Lowercased once here so every page gets the same filter; null is passed through and
        // clears the filter.
        final String s = searchFilter == null ? null : searchFilter.toLowerCase();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Only created fragments receive the filter; pages created later do not get it
                // from this call.
                ContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    frag.setContactsSearchFilter(s);
                }
            }
        }
    }

    private void clearSearchFilter(final boolean hideSearchActionBar) {
        // Call transfer and conference add never clear their search here, so selecting an entry
        // keeps the typed filter.
        if (mListMode == ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER || mListMode == ContactValues.ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE) {
            return;
        }
        // Clearing the filter on every page happens whether or not the bars are restored.
        setSearchFilter(null);
        if (hideSearchActionBar) {
            // Tablets clear their own search field, phones clear the search view text.
            if (ControlManager.getInstance().isTablet() && searchField != null) {
                searchField.setText("");
            } else {
                mSearchView.removeSearchText();
            }
            // Only a search bar that started hidden is hidden again; one visible from the start
            // stays up.
            if (mHidenSearchActionbar) {
                mSearchActionbar.hideCustomView();
                mSearchActionbar.setVisibility(View.GONE);
            }
            if (mContactsActionbar != null) {
                mContactsActionbar.setVisibility(View.VISIBLE);
            }
            if (mTopActionsBar != null) {
                mTopActionsBar.setVisibility(View.VISIBLE);
            }
            // The top actionbar is restored only in ADDRESS_BOOK, the mode that keeps it visible.
            if (mActionBarTopActions != null && mListMode == ContactsListMode.ADDRESS_BOOK) {
                mActionBarTopActions.setVisibility(View.VISIBLE);
            }
            // The subject wrapper comes back only for group chat pickers with a topic.
            if (mTopicEmoticonWrapper != null && mShowTopic) {
                mTopicEmoticonWrapper.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean isSearchViewVisible() {
        // True when the tablet field holds text while the search bar did not start hidden, or when
        // the search actionbar is visible; handleKeyUp uses this to decide whether back closes the
        // search.
        return (!mHidenSearchActionbar && searchField != null && !TextUtils.isEmpty(searchField.getText())) || (mSearchActionbar != null && mSearchActionbar.getVisibility() == View.VISIBLE);
    }

    /*
     * Selection state methods, called by the contact lists
     */

    @Override
    public boolean isNumberFetchingCaps(String number) {
        // Queried by the list fragments while drawing rows, so lookups must stay cheap; both sets
        // are HashSets.
        return mFetchingNumbersSelected.contains(number);
    }

    @Override
    public boolean isNumberSelected(String number) {
        return mNumbersSelected.contains(number);
    }

    /**
     * The contact id is ignored; emails are matched across all contacts.
     */
    public boolean isEmailSelected(long contactId, String email) {
        return mEmailsSelected.contains(email);
    }

    @Override
    public boolean isEmailSelected(long contactId, List<String> emails) {
        // True if any of the contact's emails is selected, so one selected address marks the whole
        // contact.
        for (String e : emails) {
            if (mEmailsSelected.contains(e)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isContactSelected(long contactId) {
        // The long id is boxed for the HashSet lookup.
        return mContactsSelected.contains(contactId);
    }

    public void deselectFetchingNumber(String number) {
        // Unlike deselectNumber, this does not refresh the title, since pending numbers are not
        // counted there.
        if (mFetchingNumbersSelected.contains(number)) {
            mFetchingNumbersSelected.remove(number);
        }
    }

    public void deselectNumber(String number) {
        if (mNumbersSelected.contains(number)) {
            mNumbersSelected.remove(number);
        }
        // The title is refreshed even when the number was not selected.
        refreshNavigationActionBarForNumbers();
    }

    public void selectFetchingNumber(String number) {
        // The limit is checked against confirmed numbers only, so pending numbers can be added
        // beyond it.
        if (hasNumbersAvailable()) {
            mFetchingNumbersSelected.add(number);
            // Clear the search filter after a number is selected, so that the
            // user sees the number he just added
            clearSearchFilter(!isQuickReturnSearchBarEnabled());
        }
    }

    public void selectNumber(String number) {
        // At the limit the number is dropped silently; for example with a limit of 3 and three
        // numbers selected, a fourth is not added.
        if (hasNumbersAvailable()) {
            mNumbersSelected.add(number);
            refreshNavigationActionBarForNumbers();
            // Clear the search filter after a number is selected, so that the
            // user sees the number he just added
            clearSearchFilter(!isQuickReturnSearchBarEnabled());
        }
    }

    public void refreshNumbersSelected() {
        int deletedNumbersCount = 0;
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Numbers fetch selected: " + mFetchingNumbersSelected.size());
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Numbers selected: " + mNumbersSelected.size());
        // Nothing to check when both sets are empty.
        if (!mNumbersSelected.isEmpty() || !mFetchingNumbersSelected.isEmpty()) {
            boolean isRefreshNeeded = false;
            boolean hasJoynPage = false;
            // Checks only stop once the ANDROID_JOYN page is seen; without that page nothing is
            // removed.
            for (int i = 0; i < mPages.size(); i++) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "page Type: " + mPages.get(i).type.toString());
                if (mPages.get(i).type == ContactValues.ContactsListFilter.ANDROID_JOYN) {
                    hasJoynPage = true;
                    break;
                }
            }
            // Only check numbers if we have JOYN page enabled
            if (hasJoynPage) {
                // Not selected
                Iterator<String> it = mNumbersSelected.iterator();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Start retrieving capabilities for selected numbers");
                // Numbers whose capabilities are known and not isRCSe() are removed; a null result
                // means unknown and keeps the number.
                while (it.hasNext()) {
                    Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(it.next(), false, null);
                    // The Iterator's remove is used so the set can shrink during the loop.
                    if (capabilities != null && !capabilities.isRCSe()) {
                        it.remove();
                        isRefreshNeeded = true;
                        deletedNumbersCount ++;
                    }
                }
                // Selected
                Iterator<String> it_fetch = mFetchingNumbersSelected.iterator();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Start retrieving capabilities fetching cap numbers");
                while (it_fetch.hasNext()) {
                    String num = it_fetch.next();
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Start retrieving capabilities for num: " + PhoneNumberUtils.toInternationalFormat(num));
                    // Pending numbers are converted to international format before the lookup,
                    // unlike the confirmed set above.
                    Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(PhoneNumberUtils.toInternationalFormat(num), false, null);
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "capabilities: " + capabilities);
                    if (capabilities != null && !capabilities.isRCSe()) {
                        it_fetch.remove();
                        isRefreshNeeded = true;
                        deletedNumbersCount ++;
                    }
                }
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "isRefreshNeeded: " + isRefreshNeeded);
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mActivity: " + mActivity);
                // The UI is touched only when something was removed and the activity exists.
                if (isRefreshNeeded && mActivity != null) {
                    String message = null;
                    // One removal picks the single message, two or more the plural one.
                    if (deletedNumbersCount == 1 ) {
                        message = getString(R.string.contacts_number_deleted_not_rcs_single);
                    } else if (deletedNumbersCount > 1) {
                        message = getString(R.string.contacts_number_deleted_not_rcs_multiple);
                    }
                    
                    final String notRCSMessage = message;
                    
                    // Posted to the UI thread because capability callbacks can call this method.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshNavigationActionBarForNumbers();
                            if (!TextUtils.isEmpty(notRCSMessage)) {
                                int currentPage = mVpContactsList.getCurrentItem();
                                // The toast is shown only while the user is on the ANDROID_JOYN
                                // page; the title is refreshed either way.
                                if (currentPage >= 0 && currentPage < mPages.size()) {
                                    ContactsListPage clp = mPages.get(currentPage);
                                    if (clp != null && clp.type == ContactValues.ContactsListFilter.ANDROID_JOYN) {
                                        Toast.makeText(mActivity, notRCSMessage, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    });
                    // Returning after posting changes nothing, since the method would end here
                    // anyway.
                    return;
                }
            }
        }
    }

    /**
     * Contact selection goes through selectContact and deselectContact instead; this callback and
     * the ones below do nothing here.
     */
    @Override
    public void toggleSelectedContact(long contactId) {
    }
    
    @Override
    public void removeSelectedContact(long contactId) {
    }

    public void deselectContact(long contactId) {
        // Removes the id if present; the selection title is not refreshed for contacts.
        if (mContactsSelected.contains(contactId)) {
            mContactsSelected.remove(contactId);
        }
    }

    public void selectContact(long contactId) {
        // Respects the same mPickerLimit as numbers, counted against mContactsSelected.
        if (hasContactsAvailable()) {
            mContactsSelected.add(contactId);
        }
    }

    @Override
    public void toggleNumberSelected(String number) {
    }

    @Override
    public void toggleEmailSelected(long contactId, String email) {
    }

    @Override
    public void toggleFetchingNumberSelected(String number) {
    }

    @Override
    public void refreshContact(long oldContactId, Contact contact) {
        // The old id and new contact are not used; every Android-backed page reloads fully.
        onContactsChanged();
    }

    @Override
    public void setContactPhotos(long contactId) {
    }

    @Override
    public void onContactDeleted() {
    }

    @Override
    public void removeFetchingNumberSelected(String number) {
    }

    @Override
    public void removeEmailSelected(long contactId, List<String> emails) {
    }

    public void deselectEmail(long contactId, String email) {
        // The title is refreshed even when the email was not selected.
        if (mEmailsSelected.contains(email)) {
            mEmailsSelected.remove(email);
        }
        refreshNavigationActionBarForEmails();
    }

    public void deselectEmail(long contactId, List<String> emails) {
        // Removes each of the contact's emails that is selected, then refreshes the title once.
        for (String e : emails) {
            if (mEmailsSelected.contains(e)) {
                mEmailsSelected.remove(e);
            }
        }
        refreshNavigationActionBarForEmails();
    }

    public void selectEmail(long contactId, String email) {
        // Emails have no limit check, unlike numbers and contacts.
        mEmailsSelected.add(email);
        refreshNavigationActionBarForEmails();
        // Clear the search filter after an email is selected, so that the user
        // sees the email he just added
        clearSearchFilter(!isQuickReturnSearchBarEnabled());
    }

    private List<Contact> getContactsSelected() {
        List<Contact> contacts = new ArrayList<Contact>();
        // Ids whose contact is no longer in the cache are dropped, so the list can be shorter than
        // the set.
        for (long id : mContactsSelected) {
            Contact c = ContactManager.getInstance().getCachedContactById(id);
            if (c != null) {
                contacts.add(c);
            }
        }
        return contacts;
    }

    private HashSet<URI> getNumbersSelected() {
        HashSet<URI> numbers = new HashSet<URI>();
        for (String number : mNumbersSelected) {
            // Each stored string is wrapped in a URI for the result intent.
            numbers.add(new URI(number));
        }
        return numbers;
    }

    private HashSet<String> getEmailsSelected() {
        // Returns a copy, so the result intent does not share the live selection set.
        HashSet<String> emails = new HashSet<String>();
        for (String email : mEmailsSelected) {
            emails.add(email);
        }
        return emails;
    }

    /**
     * @return True if it is possible to select more numbers
     */
    private boolean hasNumbersAvailable() {
        // With a limit of 5 and 4 selected this is true; with 5 selected it is false.
        return mPickerLimit == -1 || mPickerLimit > mNumbersSelected.size();
    }

    /**
     * @return True if it is possible to select more contacts
     */
    private boolean hasContactsAvailable() {
        return mPickerLimit == -1 || mPickerLimit > mContactsSelected.size();
    }

    /**
     * Selects the title to present on the actionbar
     */
    private void refreshNavigationActionBarForNumbers() {
        String title;
        // GROUP_CHAT shows participant counts and any other service shows number counts; an empty
        // selection goes back to the default title.
        if (mPickerService == CapabilityService.GROUP_CHAT) {
            if (mNumbersSelected.isEmpty()) {
                title = getNavActionBarTitle();
            } else if (mPickerLimit == -1) {
                // Without a limit only the count is shown; with a limit of 5 and 2 selected the
                // n-of-m string gets 2 and 5.
                title = getString(R.string.contacts_participants_n, mNumbersSelected.size());
            } else {
                title = getString(R.string.contacts_participants_n_of_m, mNumbersSelected.size(), mPickerLimit);
            }
        } else {
            if (mNumbersSelected.isEmpty()) {
                title = getNavActionBarTitle();
            } else if (mPickerLimit == -1) {
                title = getString(R.string.contacts_numbers_n, mNumbersSelected.size());
            } else {
                title = getString(R.string.contacts_numbers_n_of_m, mNumbersSelected.size(), mPickerLimit);
            }
        }
        // On tablets the subheader shows the title; phones update the navigation bar instead.
        if (ControlManager.getInstance().isTablet()) {
            if ((mListMode != ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER) || mListMode == ContactsListMode.PICK_MULTI_PHONE_NUMBER_ADD_TO_CONFERENCE) {
                // The subheader appears once MULTIPLE_PICKER_MIN_ITEMS entries are selected and is
                // hidden below that.
                getActivity().findViewById(R.id.rl_chat_subheader_container).setVisibility(mNumbersSelected.size() < MULTIPLE_PICKER_MIN_ITEMS ? View.GONE : View.VISIBLE);
                mTabletSubheaderText.setText(title);
            }
        } else {
            // The done action is rebuilt so its icon is read again from the new count.
            mNavActionbar.setTitleCenter(title);
            mNavActionbar.removeAllActions();
            mNavActionbar.addAction(getApplySelectionAction());
        }
    }

    /**
     * Selects the title to present on the actionbar
     */
    private void refreshNavigationActionBarForEmails() {
        String title;
        if (mEmailsSelected.isEmpty()) {
            title = getNavActionBarTitle();
        } else {
            // The count is passed as the format argument, for example 3 selected emails fills 3
            // into n_invite_emails.
            title = getString(R.string.n_invite_emails, mEmailsSelected.size());
        }
        if (ControlManager.getInstance().isTablet()) {
            // Same subheader rule as for numbers, counted on emails.
            getActivity().findViewById(R.id.rl_chat_subheader_container).setVisibility(mEmailsSelected.size() < MULTIPLE_PICKER_MIN_ITEMS ? View.GONE : View.VISIBLE);
            mTabletSubheaderText.setText(title);
        } else {
            mNavActionbar.setTitleCenter(title);
            // Re-adding the apply action refreshes its enabled or disabled icon.
            mNavActionbar.removeAllActions();
            mNavActionbar.addAction(getApplySelectionAction());
        }
    }

    /**
     * Returns the action that is applied when the a selection operation is finished (selecting contacts fro group chat or for inviting friends to joyn)
     */
    private IAction getApplySelectionAction() {

        return new IAction() {

            @Override
            public void performAction(View view) {
                final HashSet<URI> numbers = getNumbersSelected();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Numbers selected: " + numbers);
                // Numbers take priority: when at least one number is selected the number result is
                // returned, even in invite mode.
                if (numbers.size() >= MULTIPLE_PICKER_MIN_ITEMS) {
                    // If group chat, and the subject is empty, show a dialog
                    // asking the user if he wants to start it without a subject
                    if (mShowTopic && mTopic != null && TextUtils.isEmpty(mTopic.getText())) {
                        // An empty subject shows a confirmation first, passing the same numbers so
                        // the result matches what was shown.
                        showEmptySubjectDialog(numbers);
                    } else {
                        // Non-topic pickers return an empty subject rather than null.
                        String subject = "";
                        if (mShowTopic && mTopic != null) {
                            subject = mTopic.getText().toString();
                        }
                        // The result is returned to the Intent that created this Activity
                        mActivity.setResult(Activity.RESULT_OK, IntentCreator.Contacts.multiPhoneNumberPickerResultForGroupChat(numbers, subject));
                        mActivity.finish();
                        // The close animation replaces the default exit transition.
                        mActivity.overridePendingTransition(0, R.anim.joyn_activity_close_exit);
                    }
                } else if (!mEmailsSelected.isEmpty() && mListMode == ContactsListMode.INVITE_FRIENDS && mInviteMode == InviteFriendsMode.EMAIL) {
                    // The result is returned to the Intent that created this Activity
                    mActivity.setResult(Activity.RESULT_OK, IntentCreator.Contacts.multiEmailPickerResult(getEmailsSelected()));
                    mActivity.finish();
                }
            }

            @Override
            public int getDrawable() {
                // The attribute is resolved at the end, so only the attribute choice varies:
                // disabled when the relevant selection is empty.
                int drawable = R.attr.actionBarDoneIcon;
                // Invite by email judges by emails, every other mode by numbers.
                if (mListMode == ContactsListMode.INVITE_FRIENDS && mInviteMode == InviteFriendsMode.EMAIL) {
                    if (mEmailsSelected.isEmpty()) {
                        drawable = R.attr.actionBarDoneDisabledIcon;
                    }
                } else {
                    if (mNumbersSelected.size() < MULTIPLE_PICKER_MIN_ITEMS) {
                        drawable = R.attr.actionBarDoneDisabledIcon;
                    }
                }
                return AbstractFragActivity.getAttributeId(drawable);
            }
        };
    }

    private void showNumberChooserDialog(final Contact contact) {
        // Skipped when the fragment is detached, since the title needs the activity.
        if (getActivity() != null) {
            final DialogParams.Builder builder = new DialogParams.Builder(CustomDialogType.DIALOG_LIST, PriorityLevel.PRIORITY_LOW).dialogId("Contact number chooser").title(getActivity().getString(R.string.select_a_number)).icon(AbstractFragActivity.getAttributeId(R.attr.iconContactParticipants));
            // Only numbers not in mNumbersToExclude are offered; a contact with no other number
            // gives an empty list.
            for (final PhoneNumber number : contact.getNumbersExcluding(mNumbersToExclude)) {
                builder.addItem(number.getValue(), new ICustomDialogAction() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);

                        HashSet<URI> numbers = new HashSet<URI>();
                        // The chosen number is returned alone, with a null subject.
                        numbers.add(number.toUri());

                        Intent resIntent = IntentCreator.Contacts.multiPhoneNumberPickerResultForGroupChat(numbers, null);
                        // Phones return the result through the activity; tablets hand it to the
                        // target of the dialog fragment tagged ContactsListPagerFragment and
                        // dismiss that dialog.
                        if (!ControlManager.getInstance().isTablet()) {
                            mActivity.setResult(Activity.RESULT_OK, resIntent);
                            mActivity.finish();
                            mActivity.overridePendingTransition(0, R.anim.joyn_activity_close_exit);
                        } else {
                            // When no fragment has that tag, the choice is dropped after the
                            // chooser closes.
                            Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("ContactsListPagerFragment");
                            if (prev != null) {
                                DialogFragment df = (DialogFragment) prev;
                                df.getTargetFragment().onActivityResult(df.getTargetRequestCode(), Activity.RESULT_OK, resIntent);
                                df.dismiss();
                            }
                        }

                    }
                });
            }
            DialogManager.createDialog(builder.build());
        }
    }

    /**
     * @return The action that is applied for call transfer operation
     */
    private IAction getApplyCallTransferAction() {
        return new ITextAction() {
            @Override
            public void performAction(View view) {

                // Contacts missing from the cache are dropped before the count check.
                final List<Contact> contacts = getContactsSelected();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contacts selected: " + contacts);
                if (contacts.size() >= MULTIPLE_PICKER_MIN_ITEMS) {
                    // Only one contact is used; which one comes first depends on HashSet order
                    // when several are selected.
                    Contact contact = contacts.get(0);
                    // Exactly one usable number is returned directly; zero or several open the
                    // chooser instead.
                    if (contact.getNumbersCountExcluding(mNumbersToExclude) == 1) {
                        HashSet<URI> numbers = new HashSet<URI>();
                        numbers.add(contact.getNumbersExcluding(mNumbersToExclude).get(0).toUri());

                        Intent resIntent = IntentCreator.Contacts.multiPhoneNumberPickerResultForGroupChat(numbers, null);
                        if (!ControlManager.getInstance().isTablet()) {
                            mActivity.setResult(Activity.RESULT_OK, resIntent);
                            mActivity.finish();
                            mActivity.overridePendingTransition(0, R.anim.joyn_activity_close_exit);
                        } else {
                            Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("ContactsListPagerFragment");
                            if (prev != null) {
                                DialogFragment df = (DialogFragment) prev;
                                df.getTargetFragment().onActivityResult(df.getTargetRequestCode(), Activity.RESULT_OK, resIntent);
                                df.dismiss();
                            }
                        }
                    } else {
                        // The chooser lets the user pick which of the contact's numbers receives
                        // the call.
                        showNumberChooserDialog(contact);
                    }
                }
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
            }

            @Override
            public String getActionText() {
                return getString(R.string.my_calls_transfer);
            }
        };
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; a cancelled dialer leaves the picker open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Code 31 is the dialer started by showTransferDialer; other codes, including the
                // sticker code, reach only the super call.
                case 31:
                    // The dialer returns the number as a serializable URI, which becomes the
                    // single-number result.
                    final URI uri = (URI) data.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
                    HashSet<URI> numbers = new HashSet<URI>();
                    numbers.add(uri);
                    // The same result building and phone or tablet delivery as the transfer
                    // action, so callers see one format.
                    final Intent resIntent = IntentCreator.Contacts.multiPhoneNumberPickerResultForGroupChat(numbers, null);
                    if (!ControlManager.getInstance().isTablet()) {
                        mActivity.setResult(Activity.RESULT_OK, resIntent);
                        mActivity.finish();
                        mActivity.overridePendingTransition(0, R.anim.joyn_activity_close_exit);
                    } else {
                        final Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("ContactsListPagerFragment");
                        if (prev != null) {
                            DialogFragment df = (DialogFragment) prev;
                            df.getTargetFragment().onActivityResult(df.getTargetRequestCode(), Activity.RESULT_OK, resIntent);
                            df.dismiss();
                        }
                    }
                    break;
            }

        }
    }

    /**
     * @return The action that is applied for adding someone to conference call
     * operation
     */
    private IAction getApplyConferenceCallAddAction() {
        return new ITextAction() {
            @Override
            public void performAction(View view) {

                final List<Contact> contacts = getContactsSelected();
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Contacts selected: " + contacts);
                if (contacts.size() >= MULTIPLE_PICKER_MIN_ITEMS) {
                    Contact contact = contacts.get(0);
                    // Same single-number rule as call transfer: one usable number returns at once,
                    // otherwise the chooser opens.
                    if (contact.getNumbersCountExcluding(mNumbersToExclude) == 1) {
                        HashSet<URI> numbers = new HashSet<URI>();
                        numbers.add(contact.getNumbersExcluding(mNumbersToExclude).get(0).toUri());

                        Intent resIntent = IntentCreator.Contacts.multiPhoneNumberPickerResultForGroupChat(numbers, null);
                        if (!ControlManager.getInstance().isTablet()) {
                            mActivity.setResult(Activity.RESULT_OK, resIntent);
                            mActivity.finish();
                            mActivity.overridePendingTransition(0, R.anim.joyn_activity_close_exit);
                        } else {
                            Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("ContactsListPagerFragment");
                            if (prev != null) {
                                DialogFragment df = (DialogFragment) prev;
                                df.getTargetFragment().onActivityResult(df.getTargetRequestCode(), Activity.RESULT_OK, resIntent);
                                df.dismiss();
                            }
                        }
                    } else {
                        showNumberChooserDialog(contact);
                    }
                }
            }

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
            }

            @Override
            public String getActionText() {
                return getString(R.string.my_calls_add_to_conference);
            }
        };
    }

    /**
     * @return The action that is applied when the call transfer operation is cancelled
     */
    private IAction getCancelCallTransferAction() {

        return new ITextAction() {

            @Override
            public void performAction(View view) {
                // Cancel returns no result; phones finish the activity and tablets dismiss the
                // hosting dialog.
                if (!ControlManager.getInstance().isTablet()) {
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, R.anim.joyn_activity_close_exit);
                } else {
                    Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("ContactsListPagerFragment");
                    if (prev != null) {
                        DialogFragment df = (DialogFragment) prev;
                        df.dismiss();
                    }
                }
            }

            @Override
            public int getDrawable() {

                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
            }

            @Override
            public String getActionText() {
                return getString(R.string.cancel);
            }
        };
    }

    /**
     * @return The action that is applied when the conference call add operation
     * is cancelled
     */
    private IAction getCancelConferenceCallAddAction() {

        // Identical to the call transfer cancel apart from the method name.
        return new ITextAction() {

            @Override
            public void performAction(View view) {
                if (!ControlManager.getInstance().isTablet()) {
                    mActivity.finish();
                    mActivity.overridePendingTransition(0, R.anim.joyn_activity_close_exit);
                } else {
                    Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag("ContactsListPagerFragment");
                    if (prev != null) {
                        DialogFragment df = (DialogFragment) prev;
                        df.dismiss();
                    }
                }
            }

            @Override
            public int getDrawable() {

                return AbstractFragActivity.getAttributeId(R.attr.actionBarButton);
            }

            @Override
            public String getActionText() {
                return getString(R.string.cancel);
            }
        };
    }

    /**
     * Show a dialog to confirm starting a GC with an empty subject. A GC
     * without a subject is allowed, but a warning should be shown
     *
     * @param numbers Numbers to be passed as the result. If the user confirms,
     * the activity's result must have the same numbers.
     */
    private void showEmptySubjectDialog(final HashSet<URI> numbers) {
        // Persistent so the choice is not lost; cancel keeps the picker open for entering a
        // subject.
        final DialogParams params = new DialogParams.Builder(CustomDialogType.DIALOG_BUTTONS, PriorityLevel.PRIORITY_LOW).dialogId("Group chat empty subject").title(mActivity.getString(R.string.group_chat_empty_subject)).icon(AbstractFragActivity.getAttributeId(R.attr.imageViewCapabilitiesOn)).message(mActivity.getString(R.string.group_chat_empty_subject_message)).persistent(true).addButton(mActivity.getString(R.string.dialog_cancel), ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                DialogManager.dismissDialog(dialog);
            }
        }).addButton(mActivity.getString(R.string.dialog_continue), ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {

            @Override
            public void onSelection(DialogFragment dialog) {
                // Continuing returns the numbers with an empty subject and closes the picker.
                DialogManager.dismissDialog(dialog);
                // Continue with the subject empty
                mActivity.setResult(Activity.RESULT_OK, IntentCreator.Contacts.multiPhoneNumberPickerResultForGroupChat(numbers, ""));
                mActivity.finish();
                mActivity.overridePendingTransition(0, R.anim.joyn_activity_close_exit);
            }
        }).build();
        DialogManager.createDialog(params);
    }

    /**
     * Applies the list of changes to all Lists in the contacts module. It
     * iterates through all Contacts and
     * Favorites contacts lists and updates their information.
     *
     * @param contactIds Set of contact ID's of contacts that were modified
     */
    public void applyInfoChanges(Set<Long> contactIds) {
        // When no page can take updates yet, each id is scheduled in the buffer instead.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                if (frag != null) {
                    frag.applyInfoChanges(contactIds);
                }
            }
        } else {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Fragment is not fully initialized. Rescheduling contact info update for " + contactIds.size() + " contacts");
            // Ids are scheduled one by one, so the buffer receives every contact that changed.
            for (long id : contactIds) {
                mOperationBuffer.scheduleContactInfoUpdate(id);
            }
        }
    }

    /**
     * Shows the Profile Dialog of a contact
     */
    public void showProfileDialog(final long contactId, final String lookupkey) {
        // Calling onPause pauses the controllers and buffer while the dialog covers the list; the
        // dismiss callback calls onResume to start them again.
        onPause();
        // The flag keeps a second tap from opening a second profile dialog.
        if (!mContactDialogIsVisible) {
            final ContactProfileDialog mProfileDialog = ContactProfileDialog.newInstance(this, contactId, lookupkey, new Runnable() {

                @Override
                public void run() {
                    // Cleared before onResume so another profile can be opened afterwards.
                    mContactDialogIsVisible = false;
                    onResume();
                }
            });
            mProfileDialog.show(mActivity.getSupportFragmentManager(), "contact_profile");
            // Set after show so the flag follows the dialog that was actually shown.
            mContactDialogIsVisible = true;
        }
    }

    public void checkLogoutVisibility() {
        // Tablets re-check the logout button and phones rebuild the navigation bar; checking only
        // on tablets would leave the phone bar unchanged.
        if (ControlManager.getInstance().isTablet()) {
            addLogoutForTablet();
        } else {
            addNavActionbar();
        }
    }

    private void logoutFb() {
    }

    public void onContactsChanged() {
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                // Only pages whose filter comes from Android reload; others, such as the FACEBOOK
                // list, keep their data.
                if (frag != null && frag.getListFilter().fromAndroid()) {
                    frag.onContactsChanged();
                }
            }
        }
    }

    /**
     * Fragment has been initialized - apply capabilities changes
     *
     * @param contactIds
     */
    public void applyCapabilityChanges(Set<Long> contactIds) {
        // Delivers to created Android pages; the buffer takes the update when a page is missing or
        // not ready.
        if (mAdapter != null && mAdapter.getCount() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                // A position whose fragment is absent or has no filter reschedules the whole id
                // set instead.
                if (frag != null && frag.getListFilter() != null) {
                    if (frag.getListFilter().fromAndroid()) {
                        frag.applyCapabilityChanges(contactIds);
                    }
                } else {
                    ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Fragment is not fully initialized. Rescheduling capabilities update for " + contactIds.size() + " contacts");
                    mOperationBuffer.scheduleContactCapsUpdate(contactIds);
                }
            }
        } else {
            // With no adapter or no pages, the whole set is buffered for later.
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Fragment is not fully initialized. Rescheduling capabilities update for " + contactIds.size() + " contacts");
            mOperationBuffer.scheduleContactCapsUpdate(contactIds);
        }
    }

    public void refreshCapabilities() {
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                // Only Android-backed pages refresh capabilities.
                if (frag != null && frag.getListFilter().fromAndroid()) {
                    frag.refreshCapabilities();
                }
            }
        }
    }

    public void loadPollingProgress() {
        // Passed straight to the capabilities controller, which reports back through
        // onCapabilitiesPollingProgress.
        mCapabilitiesController.loadPollingProgress();
    }

    @Override
    public void refreshedCapabilities(Capabilities... capabilitiesList) {
        Set<Long> contactIds = new HashSet<Long>();
        for (Capabilities capabilities : capabilitiesList) {
            // Each capability number may belong to several cached contacts, and all of their ids
            // are collected.
            final Set<Contact> contactsByNumber = ContactManager.getInstanceInternal().getCachedContactsByNumber(capabilities.getNumber());
            if (!contactsByNumber.isEmpty()) {
                for (Contact c : contactsByNumber) {
                    contactIds.add(c.getId());
                }
            }
        }
        // Updates go through the buffer rather than straight to the pages, and the selection is
        // then rechecked against the new capabilities.
        if (!contactIds.isEmpty()) {
            mOperationBuffer.scheduleContactCapsUpdate(contactIds);
            refreshNumbersSelected();
        }
    }

    @Override
    public void onCapabilitiesPollingProgress(long total, long remaining) {
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                ContactsListFragment frag = getFragment(i);
                // Only pages using the ANDROID_JOYN filter show polling progress.
                if (frag != null && frag.getListFilter() == ContactValues.ContactsListFilter.ANDROID_JOYN) {
                    frag.onCapabilitiesPollingProgress(total, remaining);
                }
            }
        }
    }

    private ContactsListFragment getFragment(int position) {
        // Fragments are tagged with their position as a string; the cast assumes every page is a
        // ContactsListFragment, and null means not yet created.
        return (ContactsListFragment) mAdapter.getFragment(mVpContactsList, String.valueOf(position));
    }

    /**
     * Helper class to store on list page data
     */
    private class ContactsListPage {
        /**
         * Plain text title, used by tabs and the pager adapter.
         */
        public String title;

        public ContactValues.ContactsListFilter type;

        /**
         * Constructor for the ContactsListPage class
         *
         * @param type - the type of list for the page
         * @param title - title to display in the page tab
         */
        public ContactsListPage(ContactValues.ContactsListFilter type, String title) {
            super();
            this.type = type;
            this.title = title;
        }
    }

    /**
     * Adapter used for the ViewPager.
     */
    protected class ContactsListPagerAdapter extends TaggedFragmentPagerAdapter {

        /**
         * Constructor for the ContactsListPagerAdapter class
         *
         * @param fm FragmentManager instance
         */
        public ContactsListPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Follows mPages directly, so initPages must run before the adapter is attached.
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each position gets a new list fragment for its page filter.
            ContactsListPage page = mPages.get(position);
            return ContactsListFragment.newInstance(page.type);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns the plain text title built in getPage.
            return mPages.get(position).title;
        }
    }

    public ContactsListOperationBuffer getOperationBuffer() {
        // Exposed to the page fragments, which can schedule or read buffered operations.
        return mOperationBuffer;
    }

    /**
     * @return the listMode
     */
    public ContactValues.ContactsListMode getListMode() {
        return mListMode;
    }

    /**
     * @return the inviteMode
     */
    public ContactValues.InviteFriendsMode getInviteFriendsMode() {
        return mInviteMode;
    }

    /**
     * @return The capability service for the mode to pick numbers
     */
    public CapabilityService getPickerService() {
        return mPickerService;
    }

    /**
     * @return A List with numbers that should not be included on lists
     */
    public List<PhoneNumber> getNumbersToExclude() {
        return mNumbersToExclude;
    }

    /**
     * @return True if quick return search bar is enabled
     */
    public boolean isQuickReturnSearchBarEnabled() {
        return mIsQuickReturnSearchBarEnabled;
    }

    @Override
    public boolean handleKeyUp(final int keyCode) {
        // Check for used back button press
        if (KeyEvent.KEYCODE_BACK == keyCode && !isQuickReturnSearchBarEnabled() && isSearchViewVisible()) {
            // Back first closes an open search when the quick return bar is off, and the key
            // counts as handled.
            clearSearchFilter(true);
            return true;
        } else {
            // Otherwise back closes the emoticon grid if open; the return value says whether
            // anything was consumed.
            return hideEmoticonGrid();
        }
    }

    private boolean hideEmoticonGrid() {
        boolean handled = false;
        // Only a visible grid counts as handled, so back passes on when the grid is already
        // closed.
        if (mEmoticonGrid != null && mEmoticonGrid.getVisibility() == View.VISIBLE) {
            mEmoticonGrid.setVisibility(View.GONE);
            handled = true;
        }
        return handled;
    }

    private void updateEmoticonButtonBackgroundResource() {
        // Load a drawable for smiley / keyboard icon, based on whether emoticon grid is visible
        TypedValue tv = new TypedValue();
        // An open grid gets the keyboard icon, offering a switch back to typing; a closed grid
        // gets the emoticon icon.
        if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
            mEmoticonGrid.hideStickers();
            mActivity.getTheme().resolveAttribute(R.attr.drawableChatKeyboard, tv, true);
        } else {
            mActivity.getTheme().resolveAttribute(R.attr.drawableChatEmoticonKeyboard, tv, true);
        }
        // The theme attribute was resolved into tv, whose resource id becomes the button
        // background.
        mEmoticonButton.setBackgroundResource(tv.resourceId);
    }

    private OnClickListener createEmoticonsButtonClickListener() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hide/Show the emoticonGrid and the keyboard.
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The button toggles between the grid and the soft keyboard so they never show
                // together.
                if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
                    mEmoticonGrid.setVisibility(View.GONE);
                    /*
                     * Request the focus on the inputMessageView and show the keyboard
                     */
                    mTopic.requestFocus();
                    // Focus is requested first so the keyboard opens for the subject field.
                    imm.showSoftInput(mTopic, 0);
                } else {
                    /*
                     * Hide the keyboard
                     */
                    imm.hideSoftInputFromWindow(mTopic.getWindowToken(), 0);
                    // The keyboard is hidden before the grid appears, so the grid takes its place.
                    mEmoticonGrid.setVisibility(View.VISIBLE);
                }
                // The icon is updated after the toggle, so it matches the new state.
                updateEmoticonButtonBackgroundResource();
            }
        };
    }

    private IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(final FontEditText inputMessage) {
        return new IEmoticonSelectedListener() {
            @Override
            public void onSelectEmo(Emoticon selected) {
                // append the emoticon on inputMessage
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "selected:" + selected.toString());

                // Editable.insert changes the field's text in place, so the length filter and text
                // observer see the edit.
                final Editable oldText = inputMessage.getText();
                // The first expression of the emoticon is inserted at the cursor; with no
                // selection the cursor position from getSelectionStart is used.
                oldText.insert(inputMessage.getSelectionStart(), selected.getExpressions()[0]);

                // Add emoticon to recents
                EmoticonManager.getInstance(mActivity).addRecent(selected);
            }

            @Override
            public void onSelectSticker(Emoticon selected) {
                Intent result = new Intent();
                result.putExtra("pt.vodafone.ephoneonenet.intent.extra.STICKER", selected.getPath());
                // The sticker path is wrapped in a result intent and passed to onActivityResult
                // with the sticker request code.
                onActivityResult(Values.REQUEST_CODE_PICK_STICKER, Activity.RESULT_OK, result);
            }
        };
    }

    private IInputMessageDeleteListener createInputMessageDeleteListener(final FontEditText inputMessage) {
        return new IInputMessageDeleteListener() {
            @Override
            public void onDelete() {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "inputMessage delete");
                // A synthetic DEL key event with soft keyboard flags makes the field delete as a
                // keyboard backspace would, handling the cursor and emoticon spans itself.
                final KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                inputMessage.dispatchKeyEvent(event);
            }

            @Override
            public void onLongPress() {
                // A long press on delete clears the whole subject.
                inputMessage.setText("");
            }
        };
    }
}
