/*
 * Runs when Authenticator.addAccount hands the framework its intent. One second after creation, a
 * message posted to the activity's own handler creates the account with a fixed name and password
 * and turns on automatic contacts sync. It then stores either the account name and type or an
 * error bundle as the authenticator result and finishes, which hands that result to the framework.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.utils.Values;

public class AuthenticatorActivity
        extends AccountAuthenticatorActivity
        implements Handler.Callback {

    private static final String TAG         = "AccountSyncActivity";
    /**
     * Delay in milliseconds between onCreate and the attempt to add the account.
     */
    private static final int    LOGIN_DELAY_MS = 1000;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Created in onCreate on the main thread, so the delayed message is handled on that thread
        // by this activity's handleMessage.
        mHandler = new Handler(this);
        // Add the account after a small delay
        mHandler.sendEmptyMessageDelayed(0, LOGIN_DELAY_MS);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The type must equal the one Authenticator.addAccount accepts, so the framework routes
        // this account to that authenticator.
        final Account account = new Account(Values.ACCOUNT_NAME, "pt.vodafone.ephoneonenet");
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Adding account to account manager...");
        // addAccountExplicitly returns false when the account cannot be added, for example when an
        // account with this name and type already exists.
        if (AccountManager.get(this).addAccountExplicitly(account, Values.ACCOUNT_PASS, null)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Account successfully added");
            // Enable automatic contacts sync for the account
            final String authority = ContactsContract.AUTHORITY;
            // Allows the system to run the contacts sync for this account on its own, without an
            // explicit request.
            ContentResolver.setSyncAutomatically(account, authority, true);

            final Intent i = new Intent();
            i.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            i.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // AccountAuthenticatorActivity sends this bundle to the stored response when the
            // activity finishes.
            setAccountAuthenticatorResult(i.getExtras());
            setResult(Activity.RESULT_OK, i);
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed to add account");
            // Return error
            final Bundle result = new Bundle();
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_REQUEST);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Failed to add account");
            // setResult is not called on this branch, so a caller waiting for an activity result
            // gets the default RESULT_CANCELED.
            setAccountAuthenticatorResult(result);
        }
        // Finishing is what delivers the stored authenticator result to the framework.
        finish();
        return true;
    }
}
