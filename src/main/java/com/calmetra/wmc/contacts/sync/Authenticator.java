/*
 * Plugs the app into the Android account framework. addAccount accepts only one fixed account
 * type; for it, addAccount answers with an intent that starts AuthenticatorActivity and carries
 * the framework's response object, so the activity can report the outcome later. Any other type
 * gets an error bundle at once. The other callbacks only log a trace line and return null, so no
 * credential check, token or feature query is served here.
 */
package com.calmetra.wmc.contacts.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dortatra.wcl.ReportManagerAPI;

/**
 *
 * The Authenticator handles authentication requests. Generally, the framework calls the Authenticator directly
 * when a component requests an authtoken from the AccountManager. The AccountManager looks up the Authenticator
 * responsible using the account type as a key.
 *
 */
public class Authenticator extends AbstractAccountAuthenticator {

    /**
     * Tag passed with every log line from this class.
     */
    private static final String TAG = "Authenticator";

    /**
     * Kept only so addAccount can build the explicit intent for AuthenticatorActivity.
     */
    private final Context mContext;

    /**
     * Class constructor that receives as argument the {@link Context}
     * @param context
     */
    public Authenticator(Context context) {
        super(context);
        this.mContext = context;
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Account authenticator created");
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addAccount: accountType=" + accountType + ", tokenType=" + authTokenType);
        // Each branch assigns this exactly once, so it can stay final.
        final Bundle result;
        // Check argument
        if (!"pt.vodafone.ephoneonenet".equals(accountType)) {
            // The literal is compared first, so a null accountType also ends up here instead of
            // throwing.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Invalid account type!");
            // Bad account type
            result = new Bundle();
            // An error code and message in the returned bundle tell AccountManager the request
            // failed, and that failure is passed back to the caller.
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "Invalid account type");
        } else {
            // Show the AccountAuthenticatorActivity, which adds the account
            final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
            // The response object goes into the intent so the AccountAuthenticatorActivity can
            // later deliver its result to the waiting AccountManager call.
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result = new Bundle();
            // A bundle holding KEY_INTENT tells AccountManager that user interface is needed, so
            // the caller launches this activity rather than getting an account back directly.
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "confirmCredentials");
        // Only logs; credentials are never checked here.
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "editProperties");
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "getAuthToken");
        // No auth token is ever issued by this authenticator.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "getAuthTokenLabel");
        // No label is provided for any token type.
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "hasFeatures");
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_TRACE, TAG, "updateCredentials");
        // Credentials cannot be updated through this authenticator.
        return null;
    }
}
