package com.calmetra.wmc.contacts.list.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.calmetra.wmc.contacts.ContactValues;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.list.entities.BaseContactListItem;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.social.entities.FacebookFriend;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Listening to its own list's scroll state lets the adapter hold refreshes back until scrolling
 * stops.
 */
public abstract class AbstractBaseContactsListAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /* Misc */
    protected String mTag = "AbstractBaseContactsListAdapter";
    protected Activity mActivity;
    protected LayoutInflater mInflater;
    protected ContactsListFragment mContactListPage;

    /* Views */
    protected ListView mListView;

    /* Data */
    protected List<BaseContactListItem> mContactItems;
    private List<PhoneNumber> mNumbersToExclude;

    /* General parameters */
    protected ContactValues.ContactsViewMode mContactsViewMode;
    protected boolean mIsMultipleSelector = false;
    protected boolean mDisplayRcsStatus = true;
    protected boolean mIncludeNumber = false;
    protected boolean mIgnoreStatus = false;
    private boolean mHasPendingRefresh = false;
    private boolean mIsScrolling = false;

    public AbstractBaseContactsListAdapter(ContactsListFragment contactListPage) {
        mContactListPage = contactListPage;
        mActivity = mContactListPage.getActivity();
        mInflater = LayoutInflater.from(mActivity);
        mListView = mContactListPage.getListView();
        // An AbsListView holds one scroll listener, so this replaces any listener set on the list
        // earlier.
        mListView.setOnScrollListener(this);

        mNumbersToExclude = mContactListPage.getNumbersToExclude();
        // A null exclusion list becomes an empty one, so isExcluded never has to check for null.
        if (mNumbersToExclude == null) {
            mNumbersToExclude = new ArrayList<PhoneNumber>();
        }
        mContactItems = new ArrayList<BaseContactListItem>();

        mContactsViewMode = Preferences.getContactsViewMode();
        mIsMultipleSelector = mContactListPage.getListMode().selectsMultiple();
        // The RCS status icon is hidden in blocked-contact management, whatever the module setting
        // says.
        mDisplayRcsStatus = mContactListPage.getListMode() != ContactValues.ContactsListMode.MANAGE_BLOCKED_CONTACTS
                && ModuleManager.getInstance().isBoolArgumentEnabled("Contacts", "display_rcs_status_icon");
        mIncludeNumber = ContactUtils.includeNumberOnContactList(mContactListPage.getListMode(), mContactListPage.getListFilter());
        mIgnoreStatus = mContactListPage.getListMode() == ContactValues.ContactsListMode.INVITE_FRIENDS;
    }

    /**
     * Check if the given number should be excluded from the list
     *
     * @param number The number to check
     * @return True if the number should be excluded, false otherwise
     */
    protected boolean isExcluded(PhoneNumber number) {
        // Matching goes through PhoneNumber.equals, as List.contains uses it.
        return mNumbersToExclude.contains(number);
    }

    /**
     * Check if the given contact should be excluded from the list. A contact should be excluded when all of its numbers are all on filter list.
     *
     * @param contact The contact to check
     * @return True if the contact should be excluded, false otherwise
     */
    protected boolean isExcluded(Contact contact) {
        // The contact is dropped only when none of its numbers remain outside the exclusion list.
        // A single remaining number keeps it listed.
        return contact.getNumbersCountExcluding(mNumbersToExclude) == 0;
    }

    /**
     * Load the given contact's photo
     *
     * @param ivContactImage Image view to set the photo
     * @param contact        Contact to load photo from
     */
    protected void loadContactPhoto(ImageView ivContactImage, Contact contact) {
        // A photo requested during a scroll marks a refresh as pending, so the list is redrawn
        // once scrolling goes idle.
        if (mIsScrolling) mHasPendingRefresh = true;
        ContactUtils.loadContactListPhoto(mActivity, ivContactImage, contact.getId(), mContactListPage.getOperationManager(), mIsScrolling);
    }

    /**
     * Load the given facebook friend's photo
     *
     * @param ivContactImage Image view to set the photo
     * @param friend         Friend to load photo from
     */
    protected void loadFacebookPhoto(ImageView ivContactImage, FacebookFriend friend) {
        friend.loadPhoto(ivContactImage, getPhotoLoadedCb());
    }

    /**
     * Get the photo loaded callback for contact info update scheduling.
     *
     * @return Loaded callback.
     */
    private IContactPhotoLoadedCallback getPhotoLoadedCb() {
        return new IContactPhotoLoadedCallback() {
            @Override
            public void onPhotoLoaded(long idContact) {
                // The operation manager may be absent. In that case the info update is skipped.
                if (mContactListPage.getOperationManager() != null) {
                    mContactListPage.getOperationManager().scheduleContactInfoUpdate(idContact);
                }
            }
        };
    }

    @Override
    public void notifyDataSetChanged() {
        // While scrolling, any number of calls collapse into one pending flag, which gives a
        // single refresh when the list goes idle.
        if (mIsScrolling) {
            mHasPendingRefresh = true;
        } else
            super.notifyDataSetChanged();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Any state other than idle, such as touch scrolling or a fling, counts as scrolling.
        mIsScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        if (!mIsScrolling && mHasPendingRefresh) {
            // mIsScrolling is false at this point, so this reaches super directly. The flag is
            // cleared only after that.
            notifyDataSetChanged();
            mHasPendingRefresh = false;
        }
    }
}
