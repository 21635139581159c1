package com.calmetra.wmc.contacts.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's account Authenticator to the AccountManager (declared in the manifest with
 * res/xml/authenticator.xml), so the account the contacts sync needs can be added.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
