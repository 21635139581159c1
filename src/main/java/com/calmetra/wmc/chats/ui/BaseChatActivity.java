/*
 * Hosts a chat fragment inside an activity and passes window focus, back and key events to it.
 * onCreate reuses the fragment restored in R.id.fl_chat_fragment or asks the subclass to build
 * one, then reads the contact from the intent and calls setupActionBar. Subclasses supply the
 * fragment, the action bar and the more-actions action used by the menu key. For circuit-switched
 * calls the back key also finishes the activity.
 */
package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import com.dortatra.wcl.Call;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.MutableAction;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Values;

import pt.vodafone.ephoneonenet.R;

/**
 * Base chat activity that contains the necessary elements for a working chat activity.
 */
public abstract class BaseChatActivity extends AbstractFragActivity {

    /**
     * Shared scratch value for theme lookups; it is created in onCreate, so drawable lookups need
     * onCreate to have run first.
     */
    protected TypedValue typedValue;
    protected IAction mActionBarMoreAction;

    /**
     * Starts as TECH_UNKNOWN; only TECH_CS changes what the back key does.
     */
    protected Call.Tech mCallTech = Call.Tech.TECH_UNKNOWN;
    protected URI mContactNumber;
    protected BaseChatFragment mChatFragment;
    /**
     * Records whether the more-actions dialog is showing, so the menu key can toggle it.
     */
    protected boolean mOptionsVisible;
    protected MutableAction mCallAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chat_activity);

        // A recreated activity keeps the fragment restored in the container.
        mChatFragment = (BaseChatFragment) getSupportFragmentManager().findFragmentById(R.id.fl_chat_fragment);
        // createChatFragment must assign mChatFragment, because the transaction adds that field.
        // executePendingTransactions attaches it at once, so the fragment is in place before the
        // action bar setup that follows.
        if (mChatFragment == null) {
            createChatFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fl_chat_fragment, mChatFragment);
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Null when the intent lacks this extra; the value is logged and handed to the
        // participants screen as it is.
        mContactNumber = (URI) getIntent().getSerializableExtra(
                "pt.vodafone.ephoneonenet.intent.extra.PHONE_NUMBER");
        typedValue = new TypedValue();

        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "opening chat with=" + mContactNumber);

        setupActionBar();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mChatFragment != null) {
            mChatFragment.setFragmentHasFocus(hasFocus);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @SuppressLint("NewApi")
    public void onBackPressed() {

        // Default back handling runs only when a fragment exists and isEmoticonGridHided returns
        // false.
        if (mChatFragment != null && !mChatFragment.isEmoticonGridHided())
            super.onBackPressed();

        // For a circuit-switched call the activity finishes. On Jelly Bean and later,
        // finishAffinity also closes the activities of the same affinity in the task; earlier
        // releases only move the task to the background.
        if (mCallTech != null && mCallTech == Call.Tech.TECH_CS) {
            finish();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                finishAffinity();
            else
                moveTaskToBack(true);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared before the superclass runs, so the null check in onWindowFocusChanged skips
        // focus events that arrive late.
        mChatFragment = null;
        super.onDestroy();
    }

    protected abstract void createChatFragment();

    protected abstract void setupActionBar();

    public abstract void updateActionBarActions();

    /**
     * Opens the participants screen for mContactNumber with REQUEST_CODE_PICK_PARTICIPANTS; the
     * icon is resolved through the shared typedValue.
     */
    protected IAction createParticipantsListAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                Intent myIntent = IntentCreator.Chat.openParticipants(getApplicationContext(),
                        mContactNumber);
                // Request code for the participants list
                startActivityForResult(myIntent, Values.REQUEST_CODE_PICK_PARTICIPANTS);
            }

            @Override
            public int getDrawable() {
                getTheme().resolveAttribute(R.attr.actionBarGroupChatParticipantsIcon, typedValue,
                        true);
                return typedValue.resourceId;
            }
        };
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The fragment sees every key first, and a true result ends handling here.
        if (mChatFragment.handleKeyUp(keyCode)) {
            return true;
        }

        switch (keyCode) {
            // Outside the spam folder, the menu key toggles on mOptionsVisible. When the flag is
            // false it runs mActionBarMoreAction, which must be set by then, and hides the
            // emoticons. When it is true it dismisses the dialog named "Action bar actions" and
            // clears the flag. In the spam folder the key goes to default handling.
            case KeyEvent.KEYCODE_MENU:
                // Inhibit menu action when opened in spam folder
                if (!mChatFragment.isSpamFolder()) {
                    if (mOptionsVisible) {
                        DialogManager.dismissDialog("Action bar actions");
                        mOptionsVisible = false;
                    } else {
                        mActionBarMoreAction.performAction(null);
                        mChatFragment.hideEmoticonGrid();
                    }
                    return true;
                } else
                    return super.onKeyUp(keyCode, event);
        }

        return super.onKeyUp(keyCode, event);
    }
}
