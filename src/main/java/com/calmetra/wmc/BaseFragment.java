package com.calmetra.wmc;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;

import java.lang.reflect.Field;

/**
 * Base class for fragments whose manager is FragmentManager.
 */
public class BaseFragment extends DialogFragment {

    /**
     * Holds the private support-library field, or null when it is not found. In that case onDetach
     * skips the reset.
     */
    private static final Field sChildFragmentManagerField;

    static {
        Field f = null;
        try {
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            // Required because the field is private to Fragment.
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BaseFragment", "Error setting mChildFragmentManager field");
        }
        sChildFragmentManagerField = f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Set application language
        ControlManager.getInstance().setApplicationLanguage(this);
        // Language is applied before the superclass restores views and child fragments.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The field is cleared after the superclass detach, so a later getChildFragmentManager
        // creates a new manager instead of reusing the one bound to the old host. Failures are
        // only logged.
        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "BaseFragment", "Error setting mChildFragmentManager field");
            }
        }
    }

    /***** ATTRIBUTES *****/
    /**
     * Reference to the TAG identifier.
     */
    protected String TAG;

    /**
     * Reference to the module's name.
     */
    protected String NAME;

    /**
     * module name
     */
    protected String MODULE_NAME;

    /**
     * Reference to the module's icon.
     */
    protected int REF_ID;

    /**
     * Reference to the module's notification count.
     */
    protected int NOTIFICATION_COUNT;

    /**
     * Retrieves the module's name.
     */
    public String getModuleName() {
        return MODULE_NAME;
    }

    /**
     * Retrieves the module's icon.
     */
    protected int getIcon() {
        return REF_ID;
    }

    /**
     * Retrieves the module's icon drawable state.
     */
    protected boolean getIconStatus() {
        return true;
    }

    /**
     * Retrieves the module's name.
     */
    protected String getName() {
        return NAME;
    }

    /**
     * Retrieves the module's notification count.
     */
    protected int getNotificationCount() {
        return NOTIFICATION_COUNT;
    }

    /**
     * Set Activity and subscribers
     *
     * @param activity   activity
     * @param subscriber subscriber
     */
    protected void setSubscribers(FragmentActivity activity, ISubscriber subscriber) {
        // Implemented by subclasses
    }

    /**
     * Unsubscribe
     */
    protected void unsubscribe() {
        // Implemented by subclasses
    }

    /**
     * Called of each module when user press on phones
     * physical buttons.
     *
     * @return true if the interceptors should intercept key press, false
     * otherwise.
     */
    public boolean handleKeyUp(int keycode) {
        // Override if needed.
        return false;
    }

    /**
     * Called from other modules to perform extra actions or changes in
     * themselves.
     *
     * @param action Action that the calling module wants to perform/communicate.
     * @param extra  Extra information to allow to perform the action with sufficient info.
     */
    public void handleExternalActions(String action, Bundle extra) {
        // Override if needed.
    }

    /**
     * Build arguments for this module from an intent carrying the action and
     * extra(s).
     *
     * @param intent {@link Intent} with action and possible extras
     */
    public void setArguments(Intent intent) {
        // Intents without extras are handled by the overload, which substitutes an empty bundle.
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        setArguments(action, extras);
    }

    /**
     * Build arguments for this module from an action and a bundle of extras (if
     * any).
     *
     * @param action {@link String} with intent action identification
     * @param extras A {@link Bundle} with intent single or multiple extras -
     *               may be null
     */
    public void setArguments(String action, Bundle extras) {
        // A null bundle becomes an empty one. The action may be null and overwrites any value
        // already stored under the same key.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString("pt.vodafone.ephoneonenet.intent.extra.ACTION", action);
        // Fragment.setArguments throws once the fragment is active, so call this before it is
        // attached.
        setArguments(extras);
    }

    /**
     * Checks whether the tab names are static.
     *
     * @return true if static tab names are enabled, false otherwise.
     */
    protected boolean isNameStatic() {
        return ModuleManager.getInstance().isBoolArgumentEnabled("Control", "static_tab_names");
    }
}
