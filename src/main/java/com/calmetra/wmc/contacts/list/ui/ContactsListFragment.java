/*
 * Shows one page of a contacts pager as a list whose contents depend on a ContactsListFilter
 * passed in the fragment arguments, and on the list mode and invite mode read from the parent
 * ContactsListPagerFragment. onActivityCreated reads the filter, wires the views and builds an
 * adapter for phone or tablet, then creates a ContactsController that reports selection changes
 * back through the IContactsControllerCallback methods. Each adapter loads its data asynchronously
 * through setData, and its loaded callback attaches it to the list and re-evaluates the info
 * message. The info message is picked by getMessageState and cached in mCurrentMessageState, so
 * the views change only when the state differs. Selections are held by the parent fragment, while
 * Facebook session changes, registration events and capability polling progress each trigger a
 * refresh.
 */
package com.calmetra.wmc.contacts.list.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.SessionAPI.EventRegistrationCallback;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.components.QuickReturnListView;
import com.calmetra.wmc.components.SearchView;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMessageState;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactValues.InviteFriendsMode;
import com.calmetra.wmc.contacts.ContactValues.TabletViewMode;
import com.calmetra.wmc.contacts.ContactsController;
import com.calmetra.wmc.contacts.cb.IContactListLoadedCallback;
import com.calmetra.wmc.contacts.cb.IContactsControllerCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem.ContactItemType;
import com.calmetra.wmc.contacts.list.entities.ContactListContact;
import com.calmetra.wmc.contacts.list.ui.ContactsListPagerFragment.ListViewMode;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.social.FacebookManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

import java.util.List;
import java.util.Set;

import pt.vodafone.ephoneonenet.R;

public class ContactsListFragment extends BaseFragment implements
		OnItemClickListener, IContactsControllerCallback, EventRegistrationCallback {

	/**
	 * Last orientation recorded by onConfigurationChanged; -1 means none has been recorded yet.
	 */
	public int mOrientation = -1;
	
	private QuickReturnListView mListContacts;
	private ContactsListPagerFragment mParentFragment;
	private Session mSession;
	private TextView mNoContactsMessage;
	private View mNoContactsContainer;
	private AbstractContactsListAdapter mAdapter;
	private ContactsListFilter mListFilter;
	private ContactsController mContactsController;
	private SideBar sideBarIndex;
	private OnClickListener mFbLoginAction;
	private OnClickListener mNoContactsInviteAction;
	/**
	 * Last message state applied by checkNoContactsVisibility; null forces the next check to
	 * redraw, which is why onPause clears it.
	 */
	private ContactsListMessageState mCurrentMessageState = null;
	/**
	 * True while the invite method buttons replace the info message; it makes
	 * checkNoContactsVisibility return early so the buttons are not overwritten, and onResume
	 * clears it.
	 */
	private boolean mInviteMethodsIsShowing = false;
	/**
	 * Set by onCapabilitiesPollingProgress; for an empty ANDROID_JOYN list it decides between
	 * NO_JOYN_CONTACTS and NO_MESSAGE.
	 */
	private boolean mIsPoolingCompleted = false;

	/**
	 * NAME is resolved from resources through the application context, so that context must
	 * already exist when the fragment is constructed.
	 */
	public ContactsListFragment() {
		TAG = ContactsListFragment.class.getSimpleName();
		NAME = WmcApplication.getContext().getString(R.string.tab_contacts);
	}

	/**
	 * Factory method to create new instance of the fragment, with different
	 * displays for contacts
	 * 
	 * @param filter the contacts list filter
	 * @return the new fragment
	 */
	public static ContactsListFragment newInstance(ContactsListFilter filter) {
		// The filter is stored as its ordinal, so reordering the ContactsListFilter constants
		// would change which filter a restored fragment gets.
		ContactsListFragment pageFragment = new ContactsListFragment();

		Bundle bundle = new Bundle();
		// This key must match the one read in onActivityCreated.
		bundle.putInt("pt.vodafone.ephoneonenet.intent.extra.CONTACTS_LIST_FILTER", filter.ordinal());
		pageFragment.setArguments(bundle);

		return pageFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onActivityCreated...");
		
		// getListMode, getInviteMode, getPickerService and getNumbersToExclude read from the
		// parent without a null check, so the fragment is expected to be hosted in a
		// ContactsListPagerFragment.
		if (getParentFragment() != null) {
			mParentFragment = (ContactsListPagerFragment) getParentFragment();
		}
		
		// Bundle.getInt returns 0 when the key is absent, which maps to the first
		// ContactsListFilter constant.
		int filterIndex = getArguments().getInt("pt.vodafone.ephoneonenet.intent.extra.CONTACTS_LIST_FILTER");
		mListFilter = ContactsListFilter.values()[filterIndex];
		// This runs after onCreateView has inflated the layout and after mListFilter and
		// mParentFragment are set, because setUIComponents reads all three.
		setUIComponents();
		// The controller gets this fragment as its callback, so its selection calls end up in the
		// toggle and remove methods below.
		mContactsController = new ContactsController(this, getListFilter(), getListMode(), getInviteMode(), getPickerService(),
				getNumbersToExclude());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Entered onCreateView...");
		
		return inflater.inflate(R.layout.contacts_list, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Cleared on each resume so checkNoContactsVisibility can show the info message again
		// instead of stale invite buttons.
		mInviteMethodsIsShowing = false;
		
		checkNoContactsVisibility();
		
		// Facebook invite lists fetch the current session with a status callback that later calls
		// onFbSessionUpdated; ANDROID_JOYN lists instead ask the parent for polling progress.
		if (getListMode() == ContactsListMode.INVITE_FRIENDS && getInviteMode() == InviteFriendsMode.FACEBOOK) {
			// Get instance of the current session
			mSession = FacebookManager.getInstance().getCurrentSession(getStatusCallback(), getActivity());
		} else if (getListFilter() == ContactsListFilter.ANDROID_JOYN) {
			loadPollingProgress();
		}
		
		
        // Registration events reach onEventRegistration only while the fragment is resumed;
        // onPause unsubscribes.
        ControlManager.getInstance().subscribeSessionEvents(this);

		// Refresh UI components
		refreshUIComponents();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the cached state defeats the equality shortcut in checkNoContactsVisibility, so
		// the message is applied again after the next resume.
		mCurrentMessageState = null;
        ControlManager.getInstance().unsubscribeSessionEvents(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// The value is only stored here.
		if (mOrientation != newConfig.orientation) {
			mOrientation = newConfig.orientation;
		}
	}

	/**
	 * Method used to set various UI components
	 */
	private void setUIComponents() {
		
		if (getActivity() != null) {
			// getView is used directly, so this relies on onCreateView having returned the
			// inflated layout.
			mListContacts = (QuickReturnListView) getView().findViewById(R.id.lv_contacts_list);
			mNoContactsContainer = getView().findViewById(R.id.no_contacts_container);
			mNoContactsMessage = (TextView) getView().findViewById(R.id.tv_no_contacts_message);
			
			// When the parent enables the quick-return bar, a SearchView wired to the parent's
			// watcher and cancel action fills the bar, and a header row is added to the list; that
			// header shifts every list position by one, which onItemClick compensates for.
			if (mParentFragment != null && mParentFragment.isQuickReturnSearchBarEnabled()) {
				
				//quick return search bar
				FrameLayout quickReturnBar = (FrameLayout) getView().findViewById(R.id.quick_return_bar);
				SearchView searchView = new SearchView(getActivity());
				searchView.setSearchAction(mParentFragment.getSearchTextWatcher());
				searchView.setCancelAction(mParentFragment.getSearchCancelOnClickListener(false));
				quickReturnBar.addView(searchView);
	            mListContacts.prepareQuickReturn(quickReturnBar);
				
				//header view for the quick return bar
	            View mHeader = LayoutInflater.from(getActivity()).inflate(R.layout.quick_return_header, null);
	            mListContacts.addHeaderView(mHeader);
			}
			
			//configure Facebook login action or invite action
			if (getListFilter().fromFacebook()) {
				mFbLoginAction = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						FacebookManager.getInstance().getSessionOrLogin(getStatusCallback(), getActivity());
					}
				};
			} else {
				mNoContactsInviteAction = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The flag is set first so later visibility checks leave the invite
						// buttons in place.
						mInviteMethodsIsShowing = true;
						mNoContactsMessage.setText(R.string.social_how_would_you_like_to_invite);
						showNoContactsButtons(R.id.ll_invite_methods_buttons);
						setInviteButtons();
					}
				};
			}
			
			// Depending on the device, setup UI
			if (!ControlManager.getInstance().isTablet()) {
				setPhoneUI();
			} else {
				setTabletUI();
			}
		}
	}

	/**
	 * Method used to refresh UI components
	 */
	private void refreshUIComponents() {
		// Only Facebook-filtered lists change here; the work is posted to the UI thread because
		// this is also reached from the session status callback.
		if (getListFilter().fromFacebook()) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "refreshUIComponents: Current session: " + mSession);
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// An opened session shows the list and rebuilds the adapter; any other state,
					// including a null session, shows the container as a login button.
					if (mSession != null && mSession.getState() == SessionState.OPENED) {
						//Set UI to Facebook contacts visible
						// Set layouts visibility
						mListContacts.setVisibility(View.VISIBLE);
						mNoContactsContainer.setVisibility(View.GONE);
						// The login listener is removed so tapping the hidden container does
						// nothing.
						mNoContactsContainer.setOnClickListener(null);
						
						if (!ControlManager.getInstance().isTablet()) {
							setPhoneUI();
						} else {
							setTabletUI();
						}
					} else {
						// Set no Facebook contacts UI
						// Set layouts visibility
						mListContacts.setVisibility(View.GONE);
						mNoContactsContainer.setVisibility(View.VISIBLE);
						mNoContactsContainer.setOnClickListener(mFbLoginAction);
						// Set no contacts message
						mNoContactsMessage.setText(R.string.social_no_active_session);
					}
				}
			});
		}

		
	}
	
	/**
	 * Depending on the viewMode, create the adapter and set it in the list
	 * 
	 * @param mode the viewMode to be set
	 */
	public void setListMode(ListViewMode mode) {
		// The adapter is swapped only when it is of the opposite type; for example, a
		// VerticalContactsListAdapter with mode GRID becomes a GridContactsListAdapter that calls
		// setGridContactList once loaded, while a null, PhoneGrid or HorizontalTiles adapter is
		// left unchanged.
		switch (mode) {
		case GRID:
			if (mAdapter instanceof VerticalContactsListAdapter) {
				mAdapter = new GridContactsListAdapter(this);
				mAdapter.setData(new IContactListLoadedCallback() {
					@Override
					public void onContactListLoaded() {
						setGridContactList();
					}
				});
			}
			break;
		case LIST:
			if (mAdapter instanceof GridContactsListAdapter) {
				mAdapter = new VerticalContactsListAdapter(this);
				mAdapter.setData(new IContactListLoadedCallback() {
					@Override
					public void onContactListLoaded() {
						setVerticalContactList();
					}
				});
			}
			break;
		default:
			break;
		}

		// The mode is saved even when no adapter was swapped; getContactAdapter later reads it
		// back by ordinal.
		Preferences.setSelectedContactsListViewMode(mode.ordinal());
	}
	
	public void toggleListMode() {
		// A PhoneGridContactsListAdapter becomes a vertical one, and any other adapter becomes a
		// phone grid; the preference is written only after the new data has loaded.
		if (mAdapter instanceof PhoneGridContactsListAdapter) {
			mAdapter = new VerticalContactsListAdapter(this);
			mAdapter.setData(new IContactListLoadedCallback() {
				@Override
				public void onContactListLoaded() {
					setVerticalContactList();
					Preferences.setSelectedContactsListViewMode(ListViewMode.LIST.ordinal());
				}
			});
		} else {
			mAdapter = new PhoneGridContactsListAdapter(this);
			mAdapter.setData(new IContactListLoadedCallback() {
				@Override
				public void onContactListLoaded() {
					setVerticalContactList();
					Preferences.setSelectedContactsListViewMode(ListViewMode.GRID.ordinal());
				}
			});
		}
	}

	/**
	 * Used when the list is from a smartphone
	 */
	protected void setPhoneUI() {

		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Starting contacts list for smartphones. List filter=" + getListFilter().name());

		// getContactAdapter can return null, in which case nothing is attached and the list stays
		// empty.
		mAdapter = getContactAdapter();
		
		if (mAdapter != null) {
			mAdapter.setData(new IContactListLoadedCallback() {
				@Override
				public void onContactListLoaded() {
					setVerticalContactList();
				}
			});
		}
	}
	
	/**
	 * Method used to return the contact adapter, based on the list mode and the saved view mode
	 * 
	 * @return The contact adapter
	 */
	private AbstractContactsListAdapter getContactAdapter() {
		AbstractContactsListAdapter contactAdapter = null;
		int savedMode = Preferences.getSelectedContactsListViewMode(getActivity());
		// The saved value is used as an index into ListViewMode, so a value outside its range
		// throws ArrayIndexOutOfBoundsException.
		ListViewMode listViewMode = ListViewMode.values()[savedMode];
		
		// Blocked-contact lists use a grid on tablets and a vertical list on phones, call transfer
		// multi-pick is always vertical, and other modes follow the saved view mode; for example,
		// a phone with GRID saved gets a PhoneGridContactsListAdapter.
		if (getListMode() == ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
			contactAdapter = ControlManager.getInstance().isTablet() ? new GridContactsListAdapter(this) : new VerticalContactsListAdapter(this);
		}else if (getListMode() == ContactsListMode.PICK_MULTI_PHONE_NUMBER_CALL_TRANSFER) {
			contactAdapter = new VerticalContactsListAdapter(this);
		} else {	
			switch (listViewMode) {
			case GRID:
				contactAdapter = ControlManager.getInstance().isTablet() ? new GridContactsListAdapter(this) : new PhoneGridContactsListAdapter(this);
				break;
			case LIST:
				contactAdapter = new VerticalContactsListAdapter(this);
				break;
			default:
				break;
			
			}
		}
		
		return contactAdapter;
	}

	/**
	 * Used when the list is from a tablet
	 */
	protected void setTabletUI() {
		// The tablet mode comes from preferences, and MANAGE_BLOCKED_CONTACTS overrides it to
		// GRID.
		TabletViewMode viewMode = Preferences.getContactsListTabletMode();

		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Starting contacts list for tablet. View mode=" + viewMode.name());

		// Blocked contacts are always shown in grid mode
		if (getListMode() == ContactsListMode.MANAGE_BLOCKED_CONTACTS) {
			viewMode = TabletViewMode.GRID;
		}

		// Check current viewMode and settings
		switch (viewMode) {
		case HORIZONTAL_TILES:
			mAdapter = new HorizontalTilesContactsListAdapter(this);
			mAdapter.setData(new IContactListLoadedCallback() {
				@Override
				public void onContactListLoaded() {
					setHorizontalContactList();
				}
			});
			break;
		case GRID:
			// getContactAdapter can still return a vertical adapter here, for instance when LIST
			// is saved or in call transfer mode, which is why the loaded callback checks the type.
			mAdapter = getContactAdapter();

			if (mAdapter != null) {
				
				mAdapter.setData(new IContactListLoadedCallback() {
					@Override
					public void onContactListLoaded() {
						setGridContactList();
        				// setGridContactList sets no item click listener, so a vertical adapter
        				// reached through this branch needs it added for row taps to reach
        				// onItemClick.
        				if (mAdapter instanceof VerticalContactsListAdapter) {
        					mListContacts.setOnItemClickListener(ContactsListFragment.this);
        				}
					}
				});
			}

			break;
		default:
			break;
		}
	}
	/**
	 * Method used to set a list adapter containing a vertical list layout
	 */
	private void setVerticalContactList() {
		// Each of the three attach methods enables fast scroll, attaches the loaded adapter,
		// recomputes the info message and requests polling progress; the vertical and horizontal
		// ones also route row taps to onItemClick.
		mListContacts.setFastScrollEnabled(true);
		mListContacts.setOnItemClickListener(this);
		mListContacts.setAdapter(mAdapter);
		checkNoContactsVisibility();
		loadPollingProgress();
	}
	/**
	 * Method used to set a list adapter containing a grid layout
	 */
	private void setGridContactList() {
		// Unlike the other two, no item click listener is set here; grid items can be passed to
		// onItemClickForGrid instead.
		mListContacts.setFastScrollEnabled(true);
		mListContacts.setAdapter(mAdapter);
		checkNoContactsVisibility();
		loadPollingProgress();
	}

	/**
	 * Method used to set a list adapter containing a horizontal tile list layout
	 */
	private void setHorizontalContactList() {
		mListContacts.setFastScrollEnabled(true);
		mListContacts.setOnItemClickListener(this);
		mListContacts.setAdapter(mAdapter);
		checkNoContactsVisibility();
		loadPollingProgress();
	}

	/**
	 * Method used to check if the no contacts container should be visible
	 */
	public void checkNoContactsVisibility() {
		
		// Nothing changes while the invite buttons are showing or before the view exists.
		if (mInviteMethodsIsShowing || getView() == null) {
			return;
		}
		
		ContactsListMessageState state = getMessageState();
		
		// An unchanged state returns here, so texts and button visibility are not reset on every
		// call.
		if (mCurrentMessageState == state)	return;

		// With no message, the container is hidden and the quick-return bar, when enabled, is
		// shown again.
		if (state == ContactsListMessageState.NO_MESSAGE) {
			mNoContactsContainer.setVisibility(View.GONE);
			mCurrentMessageState = state;
			
			if (mParentFragment != null && mParentFragment.isQuickReturnSearchBarEnabled()) {
				View quickReturn = getView().findViewById(R.id.quick_return_bar);
				quickReturn.setVisibility(View.VISIBLE);
			}
		} else {
			//shows the info message container if the list previously had no message
			if (mCurrentMessageState == ContactsListMessageState.NO_MESSAGE || mCurrentMessageState == null) {
				mNoContactsContainer.setVisibility(View.VISIBLE);
			}

			mCurrentMessageState = state;
			
			// Passing -1 hides both button groups, so only NO_JOYN_CONTACTS below can bring the
			// invite button back.
			showNoContactsButtons(-1);
			
			switch (state) {
			case LOADING_CONTACTS:
				mNoContactsMessage.setText(R.string.loading_contacts);
				break;
			case NO_CONTACTS:
				mNoContactsMessage.setText(R.string.contacts_you_have_no_contacts);
				break;
			case NO_JOYN_CONTACTS:
				mNoContactsMessage.setText(R.string.contacts_you_have_no_joyn_contacts);
				
				// The invite button is offered only in ADDRESS_BOOK mode; other modes show just
				// the text.
				if (getListMode() == ContactsListMode.ADDRESS_BOOK) {
					//set invitation button
					showNoContactsButtons(R.id.bt_invite);
					getView().findViewById(R.id.bt_invite).setOnClickListener(mNoContactsInviteAction);
				}
				
				break;
			case NO_SEARCH_RESULTS:
				mNoContactsMessage.setText(R.string.no_contacts_could_be_found);
				break;
			case NO_FAVOURITE_CONTACTS:
				mNoContactsMessage.setText(R.string.contacts_you_have_no_favorite_contacts);
				break;
			case NOT_REGISTERED:
				mNoContactsMessage.setText(R.string.contacts_joyn_contacts_not_registered);
			default:
				break;
			}
		}
	}

	/**
	 * A non-empty adapter always gives NO_MESSAGE; an empty or missing one gives LOADING_CONTACTS
	 * until loaded, NO_SEARCH_RESULTS while a search is active, and otherwise a state chosen by
	 * the filter. For example, an empty ANDROID_JOYN list with 5 cached contacts, while registered
	 * and before polling completes, gives NO_MESSAGE.
	 */
	private ContactsListMessageState getMessageState() {
		ContactsListMessageState state;
		
		if (mAdapter == null || mAdapter.isEmpty()) {
			if (mAdapter == null || !mAdapter.isDataLoaded()) {
				state = ContactsListMessageState.LOADING_CONTACTS;
			} else if (mAdapter.isSearchFilterActive()){
				state = ContactsListMessageState.NO_SEARCH_RESULTS;
			} else {
				switch (getListFilter()) {
				case ANDROID_ALL:
					state = ContactsListMessageState.NO_CONTACTS;
					break;
				case ANDROID_FAVORITES:
					state = ContactsListMessageState.NO_FAVOURITE_CONTACTS;
					break;
				case ANDROID_JOYN:
					// With no cached contacts and neither email nor Facebook invites enabled, no
					// invite method is available, since SMS invites also need cached contacts, so
					// the plain NO_CONTACTS text is used.
					if (
							ContactManager.getInstanceInternal().getCachedContactsCount() == 0
							&&
							!hasInviteByEmail()
							&&
							!hasInviteByFacebook()
							){
						state = ContactsListMessageState.NO_CONTACTS;
					} else if (!ControlManager.getInstance().isRegistered()) {
						state = ContactsListMessageState.NOT_REGISTERED;
					} else if (mIsPoolingCompleted){
						state = ContactsListMessageState.NO_JOYN_CONTACTS;
					} else {
						state = ContactsListMessageState.NO_MESSAGE;
					}
					
					
					break;
				default:
					state = ContactsListMessageState.NO_CONTACTS;
					break;
				}
			}
		} else {
			state = ContactsListMessageState.NO_MESSAGE;
		}
		
		return state;
	}

	private void setInviteButtons() {
		// Buttons are shown only for enabled methods and only in ADDRESS_BOOK mode; the other
		// buttons keep whatever visibility they already have.
		if (getListMode() == ContactsListMode.ADDRESS_BOOK) {
			
			if (hasInviteBySms()) {
				
				setInviteButton(R.id.bt_invite_sms, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// SMS invites open a multi-number picker over ANDROID_ALL contacts and
						// expect a result under the SMS request code; email also expects a result,
						// while the Facebook invite is started without one.
						getActivity().startActivityForResult(
								IntentCreator.Contacts.pickMultiNumber(
										getActivity(),
										CapabilityService.SMS,
										new ContactsListFilter[] { ContactsListFilter.ANDROID_ALL }),
								Values.EXTRA_NUMBERS_INVITE_FRIENDS_SMS);
					}
				});
			}
			
			if (hasInviteByEmail()) {
				
				setInviteButton(R.id.bt_invite_email, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						getActivity().startActivityForResult(IntentCreator.Social.inviteByEmail(getActivity()), Values.EXTRA_NUMBERS_INVITE_FRIENDS_EMAIL);
					}
				});
			}
			
			if (hasInviteByFacebook()) {
				
				setInviteButton(R.id.bt_invite_facebook, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						startActivity(IntentCreator.Social.inviteFbFriends(getActivity()));
					}
				});
			}
		}
	}

	/**
	 * SMS invites need the module flag, SMS support on the device and at least one cached contact.
	 */
	private boolean hasInviteBySms() {
		return 
				ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "invite_by_sms_enabled") &&
				ControlManager.getInstance().hasSMS() &&
				ContactManager.getInstanceInternal().getCachedContactsCount() > 0;
	}

	private boolean hasInviteByEmail() {
		return 
				ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "invite_by_email_enabled");
	}

	private boolean hasInviteByFacebook() {
		return 
				ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "invite_on_facebook_enabled");
	}

	private void setInviteButton(int id, OnClickListener clickListener) {
		// The id must exist in the inflated layout, or findViewById returns null and the next line
		// throws.
		View button = getView().findViewById(id);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(clickListener);
	}
	
	/**
	 * show is either -1, which hides both groups, or the id of the one group to display; on
	 * tablets an extra message appears whenever a group is displayed.
	 */
	private void showNoContactsButtons(int show) {
		
		if (show == -1) {
			getView().findViewById(R.id.bt_invite).setVisibility(View.GONE);
			getView().findViewById(R.id.ll_invite_methods_buttons).setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.bt_invite).setVisibility(show == R.id.bt_invite ? View.VISIBLE : View.GONE);
			getView().findViewById(R.id.ll_invite_methods_buttons).setVisibility(show == R.id.ll_invite_methods_buttons ? View.VISIBLE : View.GONE);
		}
		
		if (ControlManager.getInstance().isTablet()) {
			getView().findViewById(R.id.tv_add_contacts_contacts_message).setVisibility(show != -1 ? View.VISIBLE : View.GONE);
		}
	}
	
	public void setContactsSearchFilter(String criteria){
		// Nothing happens when the criteria matches the adapter's current one; TextUtils.equals
		// also treats two nulls as equal.
		if (mAdapter != null && !TextUtils.equals(criteria, mAdapter.getSearchCriteria())) {
			if (mListContacts.hasQuickReturnView()) {
				// The criteria is mirrored into the quick-return SearchView through
				// setTextWithoutNotification.
				View view = mListContacts.getQuickReturnChildView();
				if (view != null && view instanceof SearchView) {
					((SearchView) view).setTextWithoutNotification(criteria);
				}
			}
			
			mAdapter.setSearchCriteria(criteria);
			
			// The adapter reloads its data with the new criteria and redraws once the load
			// completes.
			mAdapter.setData(new IContactListLoadedCallback() {
				
				@Override
				public void onContactListLoaded() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	public void applyInfoChanges(Set<Long> contactIds) {
		
		if (mAdapter != null) {
			// Passes the changed contact ids to the adapter; does nothing when no adapter exists
			// yet.
			mAdapter.applyInfoChanges(contactIds);
		}
	}
	
	@Override
	public boolean isNumberFetchingCaps(String number){
		// Every selection query here delegates to the parent and returns false when there is no
		// parent.
		return mParentFragment != null && mParentFragment.isNumberFetchingCaps(number);
	}
	
	@Override
	public boolean isNumberSelected(String number){
		return mParentFragment != null && mParentFragment.isNumberSelected(number);
	}
	
	public boolean isEmailSelected(long contactId, String email){
		return mParentFragment != null && mParentFragment.isEmailSelected(contactId, email);
	}
	

	@Override
	public boolean isEmailSelected(long contactId, List<String> email){
		return mParentFragment != null && mParentFragment.isEmailSelected(contactId, email);
	}
	
	@Override
	public boolean isContactSelected(long contactId){
		return mParentFragment != null && mParentFragment.isContactSelected(contactId);
	}
	
	/**
	 * Unlike applyInfoChanges, this reloads the adapter's full data set.
	 */
	public void onContactsChanged() {
		
		if (mAdapter != null) {
			mAdapter.setData(new IContactListLoadedCallback() {
				
				@Override
				public void onContactListLoaded() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	public void applyCapabilityChanges(Set<Long> contactIds) {
		
		if (mAdapter != null) {
			// Passes the changed ids to the adapter, whereas refreshCapabilities reloads all of
			// its data.
			mAdapter.applyCapabilityChanges(contactIds);
		}
		
	}
	
	public void refreshCapabilities() {
		
		if (mAdapter != null) {
			mAdapter.setData(new IContactListLoadedCallback() {
				
				@Override
				public void onContactListLoaded() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/*
	 * Facebook
	 */
	/**
	 * Get the status callback
	 * 
	 * @return The status callback
	 */
	private Session.StatusCallback getStatusCallback() {
		// A new callback is built on each call; it ignores the state and exception and hands the
		// session to onFbSessionUpdated.
		return new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state,
					Exception exception) {
				onFbSessionUpdated(session);
			}
		};
	}
	
	/**
	 * Method called to refresh layouts and FB friends list
	 * 
	 * @param session new updated session
	 */
	public void onFbSessionUpdated(Session session) {
		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Session status changed: " + (session != null ? session.getState() : "null"));
		// The stored session is what refreshUIComponents checks; the parent is then asked to
		// update its logout control, which requires a parent.
		this.mSession = session;
		refreshUIComponents();
		mParentFragment.checkLogoutVisibility();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// With the quick-return header present, list position 0 is the header, so positions are
		// shifted down and a tap on the header is ignored.
		if (mParentFragment != null && mParentFragment.isQuickReturnSearchBarEnabled()) {
			position --;
			
			if (position < 0) {
				return;
			}
		}
		
		BaseContactListItem item = mAdapter.getContactListItem(position);
		processOnClick(item);
	}
	
	public void onItemClickForGrid(BaseContactListItem item) {
		processOnClick(item);
	}
	
	private void processOnClick(BaseContactListItem item) {
		// Only the CONTACT, CONTACT_SINGLE_NUMBER, MY_PROFILE and BLACKLIST_CONTACT types are
		// handled; a null item or any other type is logged and ignored.
		if (item == null || (item.getType() != ContactItemType.CONTACT 
				&& item.getType() != ContactItemType.CONTACT_SINGLE_NUMBER 
				&& item.getType() != ContactItemType.MY_PROFILE && item.getType() != ContactItemType.BLACKLIST_CONTACT)) {
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG,	"onItemClick: invalid contact index or invalid contact type");
			return;
		}
		
		// The cast expects each of the four accepted types to be a ContactListContact.
		ContactListContact contactItem = (ContactListContact) item;
		
		// Check which action to take
		if (getListFilter().fromAndroid()) {
			mContactsController.startListAction(contactItem);
		} else if (getListFilter().fromFacebook() && getListMode() == ContactsListMode.INVITE_FRIENDS && getInviteMode() == InviteFriendsMode.FACEBOOK) {
			FacebookManager.getInstance().postInvite(getActivity(), contactItem.getContactId());
		}
	}

	@Override
	public void onContactDeleted() {
		//ignore
	}

	@Override
	public void setContactPhotos(long contactId) {
		//ignore
	}

	@Override
	public void refreshContact(long oldContactId, Contact contact) {
		//ignore
	}
	
	public ContactsListFilter getListFilter() {
		return mListFilter;
	}
	
	public ContactsListMode getListMode() {
		// The list mode, invite mode, picker service and excluded numbers all come from the
		// parent, so these getters need a parent.
		return mParentFragment.getListMode();
	}
	
	public InviteFriendsMode getInviteMode(){
		return mParentFragment.getInviteFriendsMode();
	}
	
	public CapabilityService getPickerService() {
		return mParentFragment.getPickerService();
	}
	
	public ListView getListView() {
		return mListContacts;
	}
	
	public ContactsListOperationBuffer getOperationManager() {
		// Unlike the getters above, this returns null when there is no parent.
		return mParentFragment != null? mParentFragment.getOperationBuffer(): null;
	}
	
	public List<PhoneNumber> getNumbersToExclude() {
		return mParentFragment.getNumbersToExclude();
	}
	
	public AbstractContactsListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void toggleFetchingNumberSelected(final String number) {
		// Each selection callback returns if the fragment is detached, posts its change to the UI
		// thread, updates the parent's selection and redraws the adapter.
		if (getActivity() == null) {
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (isNumberFetchingCaps(number)) {
					mParentFragment.deselectFetchingNumber(number);
				} else {
					mParentFragment.selectFetchingNumber(number);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void removeFetchingNumberSelected(final String number){
		if (getActivity() == null) {
			return;
		}
		
		// Run after the fetching mark that toggleFetchingNumberSelected posted
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mParentFragment.deselectFetchingNumber(number);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void toggleNumberSelected(final String number) {
        // When selecting, not deselecting, on an ANDROID_JOYN list, a number whose capabilities
        // are known and not RCSe is not selected; the list is refreshed instead. Unknown
        // capabilities (null) still allow selection.
        if (!isNumberSelected(number) && mListFilter == ContactsListFilter.ANDROID_JOYN) {
            Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities(number, false, null);
            if (capabilities != null && !capabilities.isRCSe()) {
                refreshCapabilities();
                return;
            }
        }

		
		if (getActivity() == null) {
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (isNumberSelected(number)) {
					mParentFragment.deselectNumber(number);
				} else {
					mParentFragment.selectNumber(number);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		});

	}
	
	@Override
	public void toggleSelectedContact(final long contactId) {
		if (getActivity() == null) {
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (isContactSelected(contactId)) {
					mParentFragment.deselectContact(contactId);
				} else {
					mParentFragment.selectContact(contactId);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		});
		
	}
	
	@Override
	public void removeSelectedContact(final long contactId){
		if (getActivity() == null) {
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mParentFragment.deselectContact(contactId);
				mAdapter.notifyDataSetChanged();
			}
		});
		
	}
	
	@Override
	public void toggleEmailSelected(final long contactId, final String email) {
		if (getActivity() == null) {
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (isEmailSelected(contactId, email)) {
					mParentFragment.deselectEmail(contactId, email);
				} else {
					mParentFragment.selectEmail(contactId, email);
				}
				
				mAdapter.notifyDataSetChanged();
			}
		});
		
	}

	
	@Override
	public void removeEmailSelected(final long contactId, final List<String> list){
		if (getActivity() == null) {
			return;
		}
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mParentFragment.deselectEmail(contactId, list);
				mAdapter.notifyDataSetChanged();
			}
		});
		
	}
	
	/**
	 * Polling counts as complete when nothing remains, when there was nothing to poll, or when not
	 * registered; for example, total 40 and remaining 12 while registered gives false, and
	 * remaining 0 gives true.
	 */
	public void onCapabilitiesPollingProgress(final long total, final long remaining) {
		
		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				mIsPoolingCompleted = remaining == 0 || total == 0 || !ControlManager.getInstance().isRegistered();
				checkNoContactsVisibility();
			}
		});

    }

	private boolean hasPoolingProgress() {
		// Polling progress is shown only for ANDROID_JOYN lists with the module flag enabled.
		return mListFilter == ContactsListFilter.ANDROID_JOYN && ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "pooling_progress_enabled");
	}
	
	private void loadPollingProgress() {
		// The parent performs the load, so nothing happens without one.
		if (hasPoolingProgress() && mParentFragment != null) {
			mParentFragment.loadPollingProgress();
		}
	}

	@Override
	public void onEventRegistration(com.dortatra.wcl.Session.SessionState state, com.dortatra.wcl.Session.SessionRegistrationError reasonCode, int reasonCause) {
		
		// Only a registration while the NOT_REGISTERED message is showing matters; the recheck is
		// posted to the UI thread so that stale message is replaced.
		if (state == com.dortatra.wcl.Session.SessionState.REG_STATE_REGISTERED && mCurrentMessageState == ContactsListMessageState.NOT_REGISTERED && getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					checkNoContactsVisibility();
				}
			});
		}
	}
}
