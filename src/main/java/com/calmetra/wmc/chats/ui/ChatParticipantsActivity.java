/*
 * Hosts the chat participants fragment full screen under a custom action bar whose back button is
 * shown as a done button. Back press and that button both finish through one method. When the
 * fragment holds group chat info, that method reopens the group chat and returns its URI.
 */
package com.calmetra.wmc.chats.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.utils.IntentCreator;

import pt.vodafone.ephoneonenet.R;

/**
 * This class is responsible for manage chat participants fragment as Activity
 */
public class ChatParticipantsActivity extends AbstractFragActivity {

    /**
     * Found or created in onCreate and read when finishing.
     */
    private ChatParticipantsFragment mChatParticipantsFragment;

    public ChatParticipantsActivity() {
        super();
        TAG = "ChatParticipantsActivity";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_participants_activity);

        // Create the chat participants fragment
        mChatParticipantsFragment = (ChatParticipantsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_chat_participants);
        // After recreation the fragment manager restores the fragment, so a new one is only added
        // when none is found, which avoids a duplicate.
        if (mChatParticipantsFragment == null) {
            mChatParticipantsFragment = new ChatParticipantsFragment();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fl_chat_participants, mChatParticipantsFragment);
            ft.commit();
        }
        // Runs the commit now so the fragment is attached before onCreate returns rather than on a
        // later pass.
        getSupportFragmentManager().executePendingTransactions();

        // Add action bar
        addActionBar();

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "show chatParticipantsActivity");
    }

    private void addActionBar() {
        final ActionBar actionBar = (ActionBar)findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setBackAction(getBackAction());

        // Get and set action bar done icon
        TypedValue tv = new TypedValue();
        // Resolves the theme's done icon to a resource ID; the back button shows it in place of a
        // back arrow.
        getTheme().resolveAttribute(R.attr.actionBarDoneIcon, tv, true);
        actionBar.setBackIcon(tv.resourceId);

        // Get and set action bar done text
        getTheme().resolveAttribute(R.attr.actionBarDoneText, tv, true);
        // Reuses the same TypedValue, now filled with the done text's string resource ID.
        actionBar.setBackText(getString(tv.resourceId));

        actionBar.setBackAction(getBackAction());
        actionBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back press takes the same finish path as the action bar button, so a result is always
        // set.
        finishChatParticipantsActivity();
    }

    private IAction getBackAction() {
        return new IAction() {
            @Override
            public void performAction(View view) {
                finishChatParticipantsActivity();
            }

            @Override
            public int getDrawable() {
                TypedValue tv = new TypedValue();
                getTheme().resolveAttribute(R.attr.actionBarDoneIcon, tv, true);
                return tv.resourceId;
            }
        };
    }

    private void finishChatParticipantsActivity() {
        Intent intent = new Intent();
        // Without group chat info the result is an empty intent and no chat is opened.
        if (mChatParticipantsFragment != null && mChatParticipantsFragment.getGroupChatInfo() != null) {
            intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.GROUP_CHAT_INFO_URI", mChatParticipantsFragment.getGroupChatInfo().getUri());
            startActivity(IntentCreator.Chat.openGroupChat(getApplicationContext(), mChatParticipantsFragment.getGroupChatInfo()));
        }
        // RESULT_OK is set in both cases; callers tell them apart by whether the URI extra is
        // present.
        setResult(RESULT_OK, intent);
        finish();
    }
}
