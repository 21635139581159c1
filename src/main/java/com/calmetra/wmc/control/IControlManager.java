/*
 * Declares the control layer's operations, grouped as COMLib initialization and session
 * registration, application language, COMLib session state, connectivity, SIM card checks and
 * device capabilities. Changes reach callers through three listener types, each with its own
 * subscribe and unsubscribe pair: IApplicationLanguageListener for language changes,
 * ICOMLibListener for ControlManagerImpl.ControlState values and IConnectivityListener for the
 * connected and reconnecting flags. Session events use a separate pair that takes the library's
 * SessionAPI callback.
 */
package com.calmetra.wmc.control;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;

import java.util.List;
import java.util.Locale;

public interface IControlManager {

    // ##########################################################################
    // ##################### INITIALIZATION AND REGISTRATION ####################
    // ##########################################################################

    void initialize();

    /**
     * Separate from initialize(), so showing the COMLib initialization dialog is its own call.
     */
    void comlibInitializationDialog();

    void registerSession();

    void unregisterSession();

    boolean requiresInit();

    void registerGoogleCloudMessaging();

    void unregisterGoogleCloudMessaging();

    boolean isComLibInitialized();

    boolean isRegistered();

    // ##########################################################################
    // ########################### APPLICATION LANGUAGE #########################
    // ##########################################################################
    void reloadLocalConfig(String configFile);

    /**
     * One list returns language identifiers and the other returns their descriptions;
     * languageToLocale turns one of those identifiers into a Locale.
     */
    List<String> getAvailableLanguages();

    List<String> getAvailableLanguagesDescriptions();

    Locale languageToLocale(String language);

    void applicationLanguageChanged();

    /**
     * Three overloads take an Activity, a Context or a support-library Fragment as the target of
     * the language setting.
     */
    void setApplicationLanguage(Activity activity);

    void setApplicationLanguage(Context context);

    void setApplicationLanguage(Fragment fragment);

    void subscribeApplicationLanguageChanges(IApplicationLanguageListener listener);

    void unsubscribeApplicationLanguageChanges(IApplicationLanguageListener listener);

    // ##########################################################################
    // ################################## COMLib ################################
    // ##########################################################################

    void changeSessionState();

    /**
     * Returns the library's Session.SessionState, a different type from the
     * ControlManagerImpl.ControlState that ICOMLibListener receives.
     */
    Session.SessionState getCurrentSessionState();

    void subscribeCOMLibChanges(ICOMLibListener listener);

    void unsubscribeCOMLibChanges(ICOMLibListener listener);

    // ##########################################################################
    // ############################## CONNECTIVITY ##############################
    // ##########################################################################

    void subscribeConnectivityChanges(IConnectivityListener listener);

    void unsubscribeConnectivityChanges(IConnectivityListener listener);

    // ##########################################################################
    // ################################ SIM CARD ################################
    // ##########################################################################

    boolean simCardIsReady();

    boolean hasSimCard();

    // ##########################################################################
    // ################################# OTHER ##################################
    // ##########################################################################

    boolean hasCsCalls();

    boolean isTablet();

    boolean hasSMS();

    /**
     * Session events use the library's SessionAPI.EventRegistrationCallback rather than one of
     * this package's listener interfaces.
     */
    void subscribeSessionEvents(SessionAPI.EventRegistrationCallback callback);

    void unsubscribeSessionEvents(SessionAPI.EventRegistrationCallback callback);
}
