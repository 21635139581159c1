/*
 * Builds the app's main screen: one tab per visible module whose class is loaded by reflection as
 * a BaseFragment, with those fragments swapped in and out of the tab content area as the selected
 * tab changes. onCreate builds the UI through setUIComponents, then picks the starting tab from
 * the launch intent's action or the saved index. onNewIntent later routes external actions to the
 * Recent or Main tab's fragment. Tab state lives in sMapTabs (tag to TabInfo) and sLastTab, which
 * onTabChanged, onKeyUp and the subscription helpers all read and update. A static reference to
 * the live instance lets other classes query the tab bar and change tab icons and names, and on
 * tablets a draw callback hides the tab container while the soft keyboard is shown.
 */
package com.calmetra.wmc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.BackStackEntry;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.Session.SessionState;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.calls.ui.CustomNotificationManager;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.ui.RecentFragment;
import com.calmetra.wmc.components.CustomRelativeLayout;
import com.calmetra.wmc.components.CustomRelativeLayout.OnDrawListener;
import com.calmetra.wmc.components.CustomRelativeLayout.OnMeasureListener;
import com.calmetra.wmc.components.NotificationView;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.login.LoginUtils;
import com.calmetra.wmc.main.ui.MainFragment;
import com.calmetra.wmc.modules.Module;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.ConfigUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.IntentCreator.EmailAndSMS;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import pt.vodafone.ephoneonenet.R;

/**
 * This class represents the navigation bar and its actions.
 */
public class TabNavActivity extends ContentActivity implements OnTabChangeListener {

    /**
     * Current activity.
     */
    private static TabNavActivity sActivity;

    /**
     * Container with the tab content.
     */
    private View mTabContainer;

    /**
     * The tab host.
     */
    private TabHost mTabHost;

    /**
     * Map with all tabs that are going to be used.
     */
    private Map<String, TabInfo> sMapTabs;

    /**
     * Last Tab.
     */
    private TabInfo sLastTab;

    /**
     * View that alert the user for notifications events.
     */
    private NotificationView mNotificationView;
    
    /**
     * Tab bar container, looked up in setUIComponents. It is hidden while the soft keyboard is up
     * on tablets, deselected by onTabChanged when any tab other than More is picked, and on phones
     * it is also the view that mTabContainer refers to.
     */
    private RelativeLayout rlTabContainer;

    /**
     * Key for saving the tab index.
     */
    private final static String TAB_SAVED_INDEX = "pt.vodafone.ephoneonenet.TAB_SAVED_INDEX";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = "TabNavActivity";
        // The static getters and updaters below read through this field, so they assume onCreate
        // has already run. It holds the most recently created instance until it is destroyed.
        sActivity = this;

        // Builds the layout, the tab host and every tab, and selects the first tab through
        // onTabChanged, so mTabHost and sMapTabs are ready for the tab switches below.
        setUIComponents();

        Preferences.setSplashScreenShown(this);
        // The SMS intercept flag is copied from the Configurations module each time the activity
        // is created, so a configuration change only takes effect on the next creation.
        Preferences.setSmsInterceptActive(ModuleManager.getInstance().isBoolArgumentEnabled("Configurations",
                "intercept_sms"));

        // Display OOBE Wizard if it was not shown yet and the network is available
        if (ModuleManager.getInstance().isBoolArgumentEnabled("Configurations",
                "display_oobe_wizard") && !Preferences.hasWizardBeenShown(WmcApplication.getContext())
                && isNetworkAvailable()) {
            // The wizard starts only when the option is enabled, it has not been shown yet and a
            // network is connected. It opens on top, while this activity keeps initializing below.
            startActivity(IntentCreator.Base.openOobeWizard(this));
        }

        Intent mIntent = getIntent();
        // An explicit routing action takes precedence over the saved tab index. The index is only
        // restored when none of these four actions is present.
        if (mIntent != null && mIntent.getAction() != null
                && (mIntent.getAction().equals("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_RECENT_TAB")
                || mIntent.getAction().equals("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_CONTACTS_TAB")
                || mIntent.getAction().equals("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER")
                || mIntent.getAction().equals("pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS"))) {

            if (mIntent.getAction().equals("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_RECENT_TAB")) {
                mTabHost.setCurrentTabByTag("Recent");
            } else if (mIntent.getAction().equals("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_CONTACTS_TAB")) {
                mTabHost.setCurrentTabByTag("Main");
            } else if (mIntent.getAction().equals("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER")) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "TabNav onCreate setting main module, and start call action");
                mTabHost.setCurrentTabByTag("Main");
                // The tag Main is the module name with its spaces removed, as built in
                // initializeTabComponents. setCurrentTabByTag runs onTabChanged first, so the Main
                // fragment is attached before it receives the action and extras.
                getMainTab().handleExternalActions("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER", mIntent.getExtras());
            } else if (mIntent.getAction().equals("pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS")) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "TabNav onCreate go to mycalls");
                mTabHost.setCurrentTabByTag("Main");
                getMainTab().handleExternalActions("pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS", mIntent.getExtras());
            }
        } else if (savedInstanceState != null && savedInstanceState.containsKey(TAB_SAVED_INDEX)) {
            // Set previous selected tab
            int previousTab = savedInstanceState.getInt(TAB_SAVED_INDEX);
            // The bound check ignores an index saved under a larger tab set. For example, index 3
            // with only three tabs (0 to 2) is skipped, and the first tab stays selected.
            if (previousTab < mTabHost.getTabWidget().getTabCount()) {
                mTabHost.setCurrentTab(previousTab);
            }
        }

        // Only tablets install these listeners; on phones the tab container is never hidden
        // because of the keyboard.
        if (ControlManager.getInstance().isTablet()) {
            // Bar detection when keyboard appears or disappears
            final CustomRelativeLayout tabHolder = (CustomRelativeLayout) findViewById(R.id.rl_tab_holder);
            tabHolder.setOnMeausreListener(new OnMeasureListener() {

                @Override
                public void onLayoutMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    // Each measure pass requests a redraw, so onLayoutDraw runs again after the
                    // holder changes size, as when the keyboard opens or closes.
                    tabHolder.postInvalidate();
                }
            });
            tabHolder.setOnDrawListener(new OnDrawListener() {

                @Override
                public void onLayoutDraw() {
                    // The height the holder has lost relative to the root view is taken as the
                    // keyboard height. With a root of 1200 pixels and a holder of 700, the
                    // difference of 500 is compared against Values.KEYBOARD_HEIGHT.
                    int heightDiff = tabHolder.getRootView().getHeight() - tabHolder.getHeight();
                    onSoftKeyboardVisibilityChanged(heightDiff > Values.KEYBOARD_HEIGHT);
                }
            });
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Tab subscriptions are made on every resume and released in onPause, so tab icons and
        // badge counts are only updated while the activity is in the foreground.
        subscribeEvents();

        if (ModuleManager.getInstance().isBoolArgumentEnabled("Login", "display_login_screen")) {
            if (!LoginUtils.isLoginRemembered()) {
                // With the login screen enabled and login not remembered, the stored configuration
                // file is deleted on each resume.
                ConfigUtils.removeConfigFile(this);
            }
        }

        // Set default SMS application
        if (!ControlManager.getInstance().isTablet() && Preferences.hasWizardBeenShown(this)
                && Preferences.showKitKatSmsDialog()) {
            // The flag is cleared before the check, so this block is skipped on later resumes for
            // as long as the stored preference stays false, whatever the user chose.
            Preferences.setShowKitKatSmsDialog(false);
            if (!KitKatHelper.isDefaultSmsApp(this)) {
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Is not default app");
                KitKatHelper.setDefaultSmsApp(this);
            } else {
                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Is default app or pre-kitkat");
            }
        }

        // Subscribe notifications states
        if (mNotificationView != null) {
            // The notification view is subscribed on every resume. Only onDestroy unsubscribes it;
            // onPause does not.
            CustomNotificationManager.getInstante().subscriveCallsNotificationEvent(mNotificationView);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Unsubscribing before super.onPause mirrors onResume, which subscribes after
        // super.onResume.
        unsubscribeEvents();
        super.onPause();
    }

    /**
     * Releases the notification subscription, then clears the static instance only if it still
     * points at this object, so a newer instance created earlier keeps its reference.
     */
    @Override
    protected void onDestroy() {

        // Unsubscribe notifications states
        if (mNotificationView != null) {
            CustomNotificationManager.getInstante().unsubscriveCallsNotificationEvent();
        }
        super.onDestroy();
        if (sActivity == this) {
            sActivity = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the tab position rather than its tag. onCreate restores it only when the launch
        // intent carries none of the four routing actions and the index is below the current tab
        // count.
        outState.putInt(TAB_SAVED_INDEX, mTabHost.getCurrentTab());
    }

    /**
     * Logs each finish call as a warning after the normal finish has run.
     */
    @Override
    public void finish() {
        super.finish();
        ReportManagerAPI.log(LogLevel.LL_WARN, TAG, "Activity finished.");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and the returned data are examined, not the result code. Each
        // invite helper does nothing when the data or its extra is missing.
        switch (requestCode) {
        case Values.EXTRA_NUMBERS_INVITE_FRIENDS_SMS:
            inviteSms(data);
            break;

        case Values.EXTRA_NUMBERS_INVITE_FRIENDS_EMAIL:
            inviteEmail(data);
            break;
        default:
            break;
        }
    }

    /**
     * Method to invite by Email.
     *
     * @param dataintent Returning value from request invite option
     */
    private void inviteEmail(Intent dataintent) {

        if (dataintent != null) {
            // The extra is cast to a HashSet of strings. When the extra is absent the result is
            // null, and no email is composed.
            HashSet<String> emails = (HashSet<String>) dataintent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.EMAILS");
            if (emails != null) {
                inviteByEmail(emails);
            }
        }
    }

    /**
     * Opens an email composer addressed to the picked emails with the localized invite subject and
     * body. The true flag and the null argument are passed to IntentCreator as they are.
     */
    private void inviteByEmail(HashSet<String> emails) {

        String inviteSubject = this.getString(R.string.social_invite_contact_email_subject);
        String inviteText = this.getString(R.string.social_invite_contact_email);

        startActivity(EmailAndSMS.openEmailSender(this, true, inviteSubject, inviteText, null, emails));
    }

    /**
     * Method to invite by SMS.
     *
     * @param dataintent Returning value from request invite option
     */
    private void inviteSms(Intent dataintent) {

        String inviteText = this.getString(R.string.social_invite_contact_sms);

        if (dataintent != null) {
            // Numbers come back as a set of URI objects. Both a missing set and an empty one are
            // skipped, so the toast only appears after ChatController has been asked to send at
            // least one invite.
            HashSet<URI> numbers = (HashSet<URI>) dataintent.getSerializableExtra("pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBERS");
            if (numbers != null && !numbers.isEmpty()) {
                ChatController.inviteBySms(numbers, inviteText);
                Toast.makeText(TabNavActivity.this, this.getString(R.string.social_invite_sms_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Each recognized action first selects its target tab, which runs onTabChanged and
        // attaches that tab's fragment, then hands the action and extras to that fragment.
        // Unrecognized actions are only logged.
        super.onNewIntent(intent);

        if (intent != null) {
            String action = intent.getAction();
            // Only the extras' keys are logged, not their values.
            ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "External intent received. action=" + action + "; MIME type="
                    + intent.getType() + "; extras=" + (intent.getExtras() != null ? intent.getExtras().keySet() : "null"));

            if ("pt.vodafone.ephoneonenet.intent.action.START_GROUP_CHAT".equals(action)
                    || "pt.vodafone.ephoneonenet.intent.action.START_SMS_BROADCAST".equals(action)) {
                mTabHost.setCurrentTabByTag("Recent");
                getRecentTab().handleExternalActions(action, intent.getExtras());
            } else if ("pt.vodafone.ephoneonenet.intent.action.SHOW_CONTACT_PROFILE".equals(action)) {
                mTabHost.setCurrentTabByTag("Main");
                getTabFragment("Main").handleExternalActions(action, intent.getExtras());
            } else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_START_FT_FROM_URI".equals(action)
                    || "pt.vodafone.ephoneonenet.intent.action.START_FT_FILE_PICKER".equals(action)) {
                mTabHost.setCurrentTabByTag("Recent");
                getRecentTab().handleExternalActions(action, intent.getExtras());
            } else if ("pt.vodafone.ephoneonenet.intent.action.VCARD_SHARE".equals(action)) {
                mTabHost.setCurrentTabByTag("Recent");
                getRecentTab().handleExternalActions(action, intent.getExtras());
            } else if ("pt.vodafone.ephoneonenet.intent.action.START_GEO_LOCATION_PUSH".equals(action)
                    || "pt.vodafone.ephoneonenet.intent.action.START_LOCATION_FILE_PICKER".equals(action)) {
                mTabHost.setCurrentTabByTag("Recent");
                getRecentTab().handleExternalActions(action, intent.getExtras());
            } else if ("pt.vodafone.ephoneonenet.intent.action.GO_APP_HOME".equals(action)) {
                // This action, like the Contacts and Recent tab actions below, only switches tabs
                // and passes nothing to a fragment.
                mTabHost.setCurrentTabByTag("Recent");
            } else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_CONTACTS_TAB".equals(action)) {
                mTabHost.setCurrentTabByTag("Main");
            } else if ("pt.vodafone.ephoneonenet.intent.action.START_CHAT".equals(action)
                    || "pt.vodafone.ephoneonenet.intent.action.OPEN_GROUP_CHAT".equals(action)) {
                mTabHost.setCurrentTabByTag("Recent");
                getRecentTab().handleExternalActions(action, intent.getExtras());
            } else if ("pt.vodafone.ephoneonenet.intent.action.ACTION_GO_RECENT_TAB".equals(action)) {
                mTabHost.setCurrentTabByTag("Recent");
            } else if ("pt.vodafone.ephoneonenet.intent.extra.ACTION_START_CALL_FROM_DIALER".equals(action)) {
                mTabHost.setCurrentTabByTag("Main");
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "mTabHost.setCurrentTabByTag(ModuleConstants.MAIN_MODULE);");
                getMainTab().handleExternalActions(action, intent.getExtras());
            } else if ("pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS".equals(action)) {
                // Subscribe notifications states
                if (mNotificationView != null) {
                    ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on new intent subscriveCallsNotificationEvent");
                    // Subscribes the notification view again before switching to Main, as onResume
                    // does.
                    CustomNotificationManager.getInstante().subscriveCallsNotificationEvent(mNotificationView);
                }

                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "on new intent go to mycalls");
                mTabHost.setCurrentTabByTag("Main");
                getMainTab().handleExternalActions("pt.vodafone.ephoneonenet.intent.extra.ACTION_GO_TO_MY_CALLS", intent.getExtras());
            }
            // Clearing the action means this Intent object no longer carries it if it is examined
            // again.
            intent.setAction(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled;

        // sLastTab is set by onTabChanged. The current tab's fragment gets
        // the first chance at the key.
        BaseFragment fragment = sLastTab != null ? getTabFragment(sLastTab.getTag()) : null;
        // A fragment that consumes the key stops handling here, so its handleKeyUp takes priority
        // over the back behaviour below.
        if (fragment != null && fragment.handleKeyUp(keyCode)) {
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // With an empty back stack, Back sends the whole task to the background instead of
            // finishing, so tabs and fragments stay as they were when the user returns.
            moveTaskToBack(true);
            handled = true;
        } else {
            handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }
    
	/**
	 * runOnUiThread runs the body at once on the UI thread and posts it from any other thread.
	 * Visibility is only set when it differs, so repeated draws with the same keyboard state cause
	 * no extra layout pass.
	 */
	private void onSoftKeyboardVisibilityChanged(final boolean isVisible) {
       
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (rlTabContainer != null) {
                    int i = isVisible ? View.GONE : View.VISIBLE;
                    if (rlTabContainer.getVisibility() != i) {
                    	rlTabContainer.setVisibility(i);                        
                    }
                }
            }
        });
    }

    /**
     * Set the UI components.
     */
    private void setUIComponents() {

        // The view lookups below and in initializeTabComponents all rely on this layout having
        // been set first.
        setContentView(R.layout.tab_container);
        rlTabContainer = (RelativeLayout) findViewById(R.id.tabcontainer);

        initializeTabComponents();
        if (ControlManager.getInstance().isTablet()) {
            // mTabContainer is the view the notification view animates against: the content
            // wrapper on tablets, the tab bar container on phones.
            mTabContainer = findViewById(R.id.ll_tabcontent_wrapper);
        } else {
            mTabContainer = findViewById(R.id.tabcontainer);
        }

        mNotificationView = (NotificationView) findViewById(R.id.nv_custom_notifications);

        if (mNotificationView != null) {
            mNotificationView.setBottomAnimationView(mTabContainer);
        }
    }

    /**
     * Initialize the tab components.
     */
    private void initializeTabComponents() {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The map and the last tab are reset on each call, so a recreated activity starts with new
        // TabInfo objects even when fragments are reused from the fragment manager.
        sMapTabs = new HashMap<String, TabInfo>();
        sLastTab = null;

        // Set up the tab host
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost obtained with findViewById needs setup before tabs can be added.
        mTabHost.setup();

        TabInfo mTabInfo = null;
        TextView lastTabSplitter = null;
        TabWidget tWidget = (TabWidget) findViewById(android.R.id.tabs);
        tWidget.setDividerDrawable(null);
        // On phones each tab indicator gets these params with weight 0.5 and match-parent width,
        // so the visible tabs share the bar width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);

        List<Module> modules = ModuleManager.getInstance().getModules();

        // Nothing is added to this transaction; it is committed empty after the loop, while the
        // real fragment changes happen in onTabChanged.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        for (Iterator<Module> it = modules.iterator(); it.hasNext();) {
            Module module = it.next();
            // Modules with an empty name or not marked visible get no tab, and on tablets the
            // Calls module is skipped as well.
            if (TextUtils.isEmpty(module.getName()) || !module.isVisible()
                    || (ControlManager.getInstance().isTablet() && module.getName().equalsIgnoreCase("Calls"))) {
                continue;
            }

            View viewTab = inflater.inflate(R.layout.tab_content, tWidget, false);
            TextView tvTabSplitter = (TextView) viewTab.findViewById(R.id.tv_tab_splitter);

            if (!ControlManager.getInstance().isTablet()) {
                viewTab.setLayoutParams(params);
            }

            // Hides the splitter of the last module in the list. When that module is skipped, the
            // splitter of the last tab actually added is hidden after the loop instead.
            if (!it.hasNext() && tvTabSplitter != null) {
                tvTabSplitter.setVisibility(View.GONE);
            }

            Fragment startFragment;
            Class<? extends BaseFragment> baseClass;
            BaseFragment fragment;

            try {
                // The tag is the module name with all spaces removed, e.g. "My Calls" becomes
                // "MyCalls". sMapTabs, the fragment manager and setCurrentTabByTag all use this
                // same tag.
                String tag = module.getName().replaceAll(" ", "");
                TabSpec tab = mTabHost.newTabSpec(tag);
                tab.setIndicator(viewTab);
                // addTab later replaces this content factory with one built from the activity
                // before the spec is added.
                tab.setContent(new TabFactory(getBaseContext()));

                Class<?> cls = Class.forName(module.getClassName());
                // A configured class that is not a BaseFragment makes asSubclass throw
                // ClassCastException.
                baseClass = cls.asSubclass(BaseFragment.class);
                if (baseClass != null) { 
                    // A fragment already registered under the tag, such as one the fragment
                    // manager restored after recreation, is reused; otherwise a new one is built
                    // through its no-argument constructor.
                    fragment = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tag);
                    startFragment = fragment != null ? fragment : baseClass.newInstance();

                    String fragmentName = ((BaseFragment) startFragment).getName();
                    if (!ControlManager.getInstance().isTablet()) {
                        // Phones show tab names in upper case; tablets keep the fragment's own
                        // casing.
                        fragmentName = fragmentName.toUpperCase();
                    }
                    mTabInfo = new TabInfo(viewTab, tag, fragmentName, (BaseFragment) startFragment, cls);
                    // The tab is added to the host before its TabInfo enters sMapTabs.
                    addTab(tab, mTabInfo);
                    lastTabSplitter = tvTabSplitter;
                    mTabInfo.setTabIcon(((BaseFragment) startFragment).getIcon(), ((BaseFragment) startFragment).getIconStatus());
                    mTabInfo.setTabName(fragmentName);
                    sMapTabs.put(mTabInfo.getTag(), mTabInfo);
                }
            } catch (ClassNotFoundException e) {
                // A module whose class cannot be found or instantiated is logged and gets no tab,
                // since addTab only runs after the class has loaded and a fragment exists.
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
            } catch (IllegalAccessException e) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
            } catch (InstantiationException e) {
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
            }

            // This counts every configured module, including skipped ones. The tab bar is hidden
            // here when the list has exactly one entry.
            if (modules.size() == 1) {
                hideTabs(tWidget);
            }

            // On tablets the Contacts tab is created and registered but its indicator is hidden,
            // so it can still be selected by its tag.
            if (module.getName().equalsIgnoreCase("Contacts") && ControlManager.getInstance().isTablet()
                    && sMapTabs.containsKey(module.getName().replaceAll(" ", ""))) {
                sMapTabs.get(module.getName().replaceAll(" ", "")).hideTab();
            }
        }

        // Makes sure the last added tab shows no trailing splitter, even when later modules were
        // skipped.
        if (lastTabSplitter != null) {
            lastTabSplitter.setVisibility(View.GONE);
        }
        // Hides the bar when exactly one tab was added, which also covers lists where the other
        // modules were skipped.
        if (sMapTabs.size() == 1) {
            hideTabs(tWidget);
        }

        // The listener is set only after all tabs exist. TabHost selects the first tab while it is
        // being added, and with no listener yet that selection never reaches onTabChanged, so it
        // is called explicitly below.
        mTabHost.setOnTabChangedListener(this);
        ft.commit();
        // The first added tab is selected explicitly. An empty module list throws
        // IndexOutOfBoundsException here. If no module got a tab, onTabChanged logs a null
        // tab.
        String firstTabTag = mTabHost.getCurrentTabTag();
        onTabChanged(firstTabTag != null ? firstTabTag : modules.get(0).getName().replaceAll(" ", ""));
    }

    /**
     * Return the base fragment for a given tab.
     *
     * @param tag The tab name.
     * @return {@link BaseFragment}
     */
    private BaseFragment getTabFragment(final String tag) {
        // Reconciles the stored fragment with the fragment manager. If the manager holds a
        // different fragment under the tag, such as a restored one, the TabInfo is pointed at it
        // and that fragment is returned. A tag with no TabInfo gives null.
        Fragment addedFrag = getSupportFragmentManager().findFragmentByTag(tag);
        TabInfo tf = sMapTabs.get(tag);
        BaseFragment retainedFragment = null;
        if (tf != null) {
            retainedFragment = sMapTabs.get(tag).getFragment();
            if (addedFrag != null && addedFrag != retainedFragment) {
                sMapTabs.get(tag).setFragment((BaseFragment) addedFrag);
                retainedFragment = sMapTabs.get(tag).getFragment();
            }
        }
        return retainedFragment;
    }

    /**
     * Return if the activity is currently visible or not.
     */
    public static boolean isVisible() {
        boolean visible = false;
        if (sActivity != null && sActivity.findViewById(android.R.id.tabs) != null) {
            // The tab widget also has to be VISIBLE, so this reports false once hideTabs has run
            // for a single-tab setup.
            visible = TabNavActivity.isVisible && ((TabWidget) sActivity.findViewById(android.R.id.tabs)).getVisibility() == View.VISIBLE;
        }

        return visible;
    }

    /**
     * Return the current height of the tab navigation.
     */
    public static int getTabNavigationHeight() {
        // getHeight returns 0 until the tab widget has been laid out.
        return ((TabWidget) sActivity.findViewById(android.R.id.tabs)).getHeight();
    }

    /**
     * Return the current width of the tab navigation.
     */
    public static int getTabNavigationWidth() {
        return ((TabWidget) sActivity.findViewById(android.R.id.tabs)).getWidth();
    }

    /**
     * Hide tabs when only one module is available.
     *
     * @param tabs The {@link LinearLayout}
     */
    private void hideTabs(LinearLayout tabs) {
        // GONE rather than INVISIBLE, so the bar takes up no space and isVisible reports false.
        tabs.setVisibility(View.GONE);
    }

    /**
     * Update a tab icon.
     */
    public static void updateTabIcon(String tag, int refId, boolean status) {
        // The tag must be a key of sMapTabs, that is, a module name with its spaces removed.
        sActivity.sMapTabs.get(tag).setTabIcon(refId, status);
    }

    /**
     * Update a tab name.
     */
    public static void updateTabName(String tag, String tabName) {
        sActivity.sMapTabs.get(tag).setTabName(tabName);
    }

    /**
     * Swaps in a content factory built from this activity and writes the display name into the
     * indicator's name view before adding, so the tab shows its label at once.
     */
    private void addTab(final TabSpec tabSpec, final TabInfo tabInfo) {
        tabSpec.setContent(new TabFactory(this));
        ((TextView) tabInfo.getTab().findViewById(R.id.tv_tab_name)).setText(tabInfo.getName());
        mTabHost.addTab(tabSpec);
    }

    private RecentFragment getRecentTab() {
        // The cast requires the fragment behind the Recent tag to be a RecentFragment.
        return (RecentFragment) getTabFragment("Recent");
    }

    private MainFragment getMainTab() {
        return (MainFragment) getTabFragment("Main");
    }

    /**
     * Subscribe events.
     */
    private void subscribeEvents() {

        Entry<String, TabInfo> pairs;
        Iterator<Entry<String, TabInfo>> iterator = sMapTabs.entrySet().iterator();

        while (iterator.hasNext()) {
            pairs = iterator.next();
            final BaseFragment fragment = getTabFragment(pairs.getValue().getTag());
            if (fragment != null) {
                // Each fragment gets a new subscriber. Every callback posts its tab update through
                // runOnUiThread, so tab views are only changed on the UI thread.
                fragment.setSubscribers(this, new ISubscriber() {

                    @Override
                    public void onStateChanged(final Session.SessionState sessionState) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The TabInfo is looked up by the fragment's module name, which
                                // therefore has to match a tab tag. The icon status is true only
                                // for the registered session state.
                                sMapTabs.get(fragment.getModuleName()).setTabIcon(fragment.getIcon(),
                                        (sessionState == SessionState.REG_STATE_REGISTERED));
                            }
                        });
                    }

                    @Override
                    public void onNotificationCountChanged() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Updated notification count tab=" + fragment.getModuleName()
                                        + " count=" + fragment.getNotificationCount());
                                // The badge shows the count read from the fragment when the posted
                                // update runs, not when the callback fired.
                                sMapTabs.get(fragment.getModuleName()).setTabNotificationNumber(fragment.getNotificationCount());
                            }
                        });
                    }

                    // Error messages from fragments are ignored here.
                    @Override
                    public void onErrorMessage(Object obj, ICustomDialogAction dialogAction) {
                    }
                });
            }
        }
    }

    /**
     * Unsubscribe events.
     */
    private void unsubscribeEvents() {

        Entry<String, TabInfo> pairs;
        BaseFragment fragment;
        Iterator<Entry<String, TabInfo>> iterator = sMapTabs.entrySet().iterator();

        while (iterator.hasNext()) {
            pairs = iterator.next();
            fragment = getTabFragment(pairs.getValue().getTag());
            if (fragment != null) {
                // Fragments are found through getTabFragment, so the instance unsubscribed is the
                // one currently held by the fragment manager.
                fragment.unsubscribe();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = sMapTabs.get(tabId);
        // Logs the TabInfo for the tag, or null when the tag is unknown.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "OnTabChanged: " + newTab);

        // Selecting any tab other than More deselects the tab container.
        if (!tabId.equalsIgnoreCase("More".replaceAll(" ", "")) && rlTabContainer != null
        		&& rlTabContainer.isSelected()) {
            rlTabContainer.setSelected(false);
        }

        if (newTab == null) {
            ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "switching to null tab");
        } else {
            FragmentManager fragmentManager = null;
            try {
                fragmentManager = getSupportFragmentManager();
                if (fragmentManager == null) {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "getSupportFragmentManager returned null");
                } else {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    // If fragments were pushed onto the back stack, the last entry's name is taken
                    // as the tab they belong to. That tab's root fragment is queued to go back
                    // into the content area and the whole back stack is popped, so every switch
                    // starts from tab roots.
                    if (ft != null && fragmentManager.getBackStackEntryCount() > 0) {
                        BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(getSupportFragmentManager()
                                .getBackStackEntryCount() - 1);
                        sLastTab = sMapTabs.get(backStackEntry.getName());
                        if (sLastTab != null) {
                            ft.replace(android.R.id.tabcontent, getTabFragment(sLastTab.getTag()), sLastTab.getTag());
                            // popBackStackImmediate returns true while it popped an entry, so the
                            // empty loop runs until the stack is empty.
                            while (fragmentManager.popBackStackImmediate()) {
                            }
                        }
                    }

                    // The previous tab's fragment is detached rather than removed, so it stays in
                    // the fragment manager with its state and can be reattached later.
                    if (sLastTab != null) {
                        BaseFragment lastTab = getTabFragment(sLastTab.getTag());
                        if (lastTab != null) {
                            ft.detach(lastTab);
                        }
                    }

                    BaseFragment existingBaseFragment = getTabFragment(newTab.getTag());
                    if (existingBaseFragment != null) {
                        // A fragment detached by an earlier switch is reattached; one never added
                        // is placed into the content area under its tag, so findFragmentByTag
                        // finds it afterwards.
                        if (existingBaseFragment.isDetached()) {
                            ft.attach(existingBaseFragment);
                        } else {
                            ft.replace(android.R.id.tabcontent, existingBaseFragment, newTab.getTag());
                        }

                        // Show tab selected indicator
                        if (newTab.getTab().findViewById(R.id.tv_tab_selected) == null) {
                            if (sLastTab != null) {
                                sLastTab.getTab().setSelected(false);
                            }
                            // Layouts without a tv_tab_selected view also need showTabIndicator to
                            // mark the selected tab.
                            newTab.getTab().setSelected(true);
                            newTab.showTabIndicator();
                        } else {
                            if (sLastTab != null) {
                                sLastTab.getTab().setSelected(false);
                            }
                            newTab.getTab().setSelected(true);
                        }

                        // sLastTab is updated before the commit, so onKeyUp and the next switch
                        // see the new tab.
                        sLastTab = newTab;
                        ft.commit();
                        // Applying the transaction at once means the new fragment is attached
                        // before this method returns, which onNewIntent relies on when it calls
                        // handleExternalActions right after setCurrentTabByTag.
                        fragmentManager.executePendingTransactions();
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            // The soft keyboard is hidden on every successful tab change.
                            imm.hideSoftInputFromWindow(sLastTab.getTab().getWindowToken(), 0);
                        }
                    } else {
                        ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error getting fragment");
                    }
                }
            } catch (Exception e) {
                // Any failure during the switch is logged, then already committed transactions are
                // flushed when a fragment manager was obtained.
                ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Error switching Tabs: " + e.getMessage());
                e.printStackTrace();
                if (fragmentManager != null) {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Executing pending transactions!");
                    fragmentManager.executePendingTransactions();
                }
            }
        }
    }

    /**
     * Check network status.
     *
     * @return true, if network is available
     */
    private boolean isNetworkAvailable() {
        boolean result = false;

        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // getActiveNetworkInfo gives null when no network is active, which counts as
            // unavailable here, as does a network that is not connected.
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                result = true;
            }
        }

        return result;
    }
}
