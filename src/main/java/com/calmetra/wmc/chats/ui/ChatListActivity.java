/*
 * Shows the chat list screen: a layout holding a ChatListFragment built from the launching intent,
 * plus an action bar with a back action. On restore, the saved fragment is looked up instead of
 * being added again, so only one fragment ends up in the container. The spam folder extra switches
 * the title and the title icon.
 */
package com.calmetra.wmc.chats.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.ContentActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;

import pt.vodafone.ephoneonenet.R;

/**
 * Chat list Activity.
 */
public class ChatListActivity extends ContentActivity {

    private ChatListFragment mFragment;

    /**
     * Sets the inherited log tag before onCreate logs with it.
     */
    public ChatListActivity() {
        TAG = "ChatListActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "onCreate");

        super.onCreate(savedInstanceState);

        // The UI is built fully on first creation. When restoring, the restored fragment is reused.
        if (savedInstanceState == null) {
            setUIComponents();
        } else {
            setContentView(R.layout.chat_list_activity);
            mFragment = (ChatListFragment) getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
            setActionBar();
        }
    }

    private void setUIComponents() {
        // Layout
        setContentView(R.layout.chat_list_activity);

        // Fragment
        mFragment = ChatListFragment.newInstance(getIntent());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.fl_fragment, mFragment).commit();
        // Runs the add at once, so the fragment is in place before the action bar is set up.
        getSupportFragmentManager().executePendingTransactions();

        // Action bar
        setActionBar();
    }

    private void setActionBar() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setDisplayShowTitleIconEnabled(true);
        actionBar.setBackIcon(AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon));

        // The back action finishes only this activity.
        actionBar.setBackAction(new IAction() {

            @Override
            public int getDrawable() {
                return AbstractFragActivity.getAttributeId(R.attr.actionBarBackIcon);
            }

            @Override
            public void performAction(View view) {
                finish();
            }
        });

        // Defaults to false, so an intent without the extra shows the regular chats title and
        // icon.
        boolean isSpamFolder = getIntent().getBooleanExtra(
                "pt.vodafone.ephoneonenet.intent.extra.IS_SPAM_FOLDER", false);
        actionBar.setTitleIcon(AbstractFragActivity.getAttributeId(isSpamFolder ? R.attr.actionBarSpamIcon
                : R.attr.actionBarChatsIcon));
        actionBar.setTitle(isSpamFolder ? R.string.setting_spam_inbox_title : R.string.tab_chat);
    }
}
