package com.calmetra.wmc.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.provider.ContactsContract;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.settings.SettingsManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

/**
 * Holds the single process-wide contact manager, created on first use.
 */
public class ContactManager {

    private static final String TAG = "ContactManager";
    private static volatile IContactManagerInternal sInstance = null;

    /**
     * Double-checked creation. Both getters return the same instance.
     */
    public static IContactManager getInstance() {
        if (sInstance == null) {
            synchronized (ContactManager.class) {
                if (sInstance == null)
                    sInstance = buildContactManager();
            }
        }
        return sInstance;
    }

    public static IContactManagerInternal getInstanceInternal() {
        if (sInstance == null) {
            synchronized (ContactManager.class) {
                if (sInstance == null)
                    sInstance = buildContactManager();
            }
        }
        return sInstance;
    }

    /**
     * Always builds a new manager, replacing any current one and repeating the account and sync
     * checks.
     */
    public static void invalidateInstance() {
        synchronized (ContactManager.class) {
            sInstance = buildContactManager();
        }
    }

    /**
     * The order is utility init, account check, sync status log, then the implementation chosen
     * from preferences.
     */
    private static IContactManagerInternal buildContactManager() {
        // init the contact utility class
        ContactUtils.init();

        // validate account
        Account account = new Account(Values.ACCOUNT_NAME, "pt.vodafone.ephoneonenet");
        ensureAccountExists(account);
        // check sync status
        checkSyncStatus(account);

        // based on the datasource desired, build the ContactManager instance
        IContactManagerInternal contactManager = null;
        // The implementation is read from the stored preference on every build.
        switch (Preferences.getContactsDataSource()) {
            case ANDROID:
                contactManager = new AndroidContactManagerImpl();
                break;
            case NAB:
                contactManager = new NABContactManagerImpl();
                break;
        }
        return contactManager;
    }

    /**
     * Ensure account exists for contacts synchronization.
     * 
     * @param account The account to create if none of its type exists
     * @return If a new account has been created
     */
    private static boolean ensureAccountExists(Account account) {
	    AccountManager accountManager = AccountManager.get(WmcApplication.getContext());
	    // Only the account type is compared. Any existing account of that type counts, whatever
	    // its name.
	    Account[] accounts = accountManager.getAccountsByType("pt.vodafone.ephoneonenet");
	    // account existed
	    if (accounts.length > 0) {
		    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Account already exists");
		    return false;
	    }

	    // Automatic sync is enabled only for an account created here. An account that already
	    // existed keeps its current sync setting.
	    boolean created = accountManager.addAccountExplicitly(account, Values.ACCOUNT_PASS, null);
	    if (created) {
		    // created ok, make sure account will sync automatically when added to the device
		    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Account created");
		    ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
	    } else {
		    ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Account could not be created");
	    }
	    return created;
    }

    /**
     * Check sync status for the specified account.
     * 
     * @param account The account to check sync status for
     */
    private static void checkSyncStatus(Account account) {
	    // This only logs the current setting and never changes it.
	    boolean enabled = ContentResolver.getSyncAutomatically(account,ContactsContract.AUTHORITY);
	    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "checkSyncStatus: enabled? " + enabled);
    }

    /**
     * Binds application to contact related settings
     */
    public static void bindSettings() {
        // Keys are plain strings and must match the setting names exactly.
        SettingsManager.getInstance().bindSetting("setting_sort_contacts");
        SettingsManager.getInstance().bindSetting("setting_view_contacts_as");
        SettingsManager.getInstance().bindSetting("setting_contacts_list_mode");
        SettingsManager.getInstance().bindSetting("setting_raw_contacts_enabled");
        SettingsManager.getInstance().bindSetting("setting_contacts_source");
        SettingsManager.getInstance().bindSetting("setting_import_contacts");
        SettingsManager.getInstance().bindSetting("setting_use_joyn_edit_screen");
    }
}
