/*
 * Hosts a MessageComposerFragment, built from the launching intent, for writing a new message, and
 * sets up the action bar around it. The bar has a back action that closes the composer and opens
 * the recent tab, plus a file-share action. The share action is enabled only while storage is
 * available and the fragment reports a valid share mode. Storage mount and unmount callbacks,
 * subscribed only between onResume and onPause, re-evaluate that enabled state. The Menu key
 * closes the "Action bar actions" submenu dialog if it is open, and otherwise hides the emoticon
 * grid.
 */
package com.calmetra.wmc.chats.ui;

import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.IStorageManagerOperationsCallback;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.Set;

import pt.vodafone.ephoneonenet.R;

public class MessageComposerActivity extends BaseChatActivity implements IStorageManagerOperationsCallback {

    /**
     * Found in setupActionBar and null before that, which is why updateFileTransferActionStatus
     * checks it for null.
     */
    private ActionBar mActionBar;
    /**
     * Created lazily by updateActionBarActions, and its null check makes sure the share action is
     * built and added to the bar only once.
     */
    protected IAction mFileTransferAction;

    @Override
    protected void onResume() {
        // Pairs with the unsubscribe in onPause, so media mount callbacks reach this activity only
        // while it is resumed.
        StorageManager.getInstance().subscribeStorageOperations(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        StorageManager.getInstance().unsubscribeStorageOperations(this);
        super.onPause();
    }

    @Override
    protected void createChatFragment() {
        // The intent action and extras are passed to the fragment as they are.
        mChatFragment = MessageComposerFragment.newInstance(getIntent().getAction(),
                                                            getIntent().getExtras());
    }

    @Override
    protected void setupActionBar() {
        // Final because the anonymous back action's getDrawable reads resourceId later, after
        // resolveAttribute below has filled it in.
        final TypedValue typedValue = new TypedValue();

        mActionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowBackEnabled(true);
        mActionBar.setDisplayShowSubtitleEnabled(false);
        mActionBar.setDisplayShowTitleIconEnabled(false);
        mActionBar.setTitle(getString(R.string.chat_new_message));

        // resolveRefs is true, so resourceId ends up holding the drawable id that the theme
        // attribute points to.
        getTheme().resolveAttribute(R.attr.actionBarBackIcon, typedValue, true);
        mActionBar.setBackIcon(typedValue.resourceId);
        mActionBar.setBackAction(new IAction() {
            @Override
            public int getDrawable() {
                return typedValue.resourceId;
            }

            @Override
            public void performAction(View v) {
                // Back finishes this activity and then starts the recent tab through
                // IntentCreator, instead of going back through the task stack.
                finish();
                startActivity(IntentCreator.Base.createRecentTabIntent(getApplicationContext()));
            }
        });

        updateActionBarActions();
    }

    @Override
    public void updateActionBarActions() {
        // Later calls skip creation and only refresh the enabled state, so calling this again
        // never adds a second share button.
        if (mFileTransferAction == null) {
            mFileTransferAction = createShareAction();
            // Whether the action is added at all depends on the module's "file_transfer_enabled"
            // argument; false places it on the right side.
            addActionBarAction("file_transfer_enabled",
                               mActionBar,
                               mFileTransferAction,
                               false);
        }

        updateFileTransferActionStatus(mActionBar);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A Menu key release first closes the submenu dialog if it is visible; only when no dialog
        // is open does it hide the emoticon grid. In both cases the event is still passed to
        // super.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (DialogManager.isDialogVisible("Action bar actions")) {
                DialogManager.dismissDialog("Action bar actions");
            } else {
                mChatFragment.hideEmoticonGrid();
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * A null argumentId adds the action without checking; otherwise the "Recent" module's boolean
     * argument with that id must be enabled.
     */
    private void addActionBarAction(String argumentId, ActionBar actionBar, IAction action, boolean toLeft) {
        // If its enabled through the modules argument or if does not have a string id.
        if (argumentId == null || ModuleManager.getInstance().isBoolArgumentEnabled("Recent",
                                                                                    argumentId)) {
            if (toLeft) {
                actionBar.addActionLeft(action);
            } else {
                actionBar.addAction(action);
            }
        }
    }

    private IAction createShareAction() {
        return new IAction() {

            @Override
            public void performAction(View v) {
                // The cast relies on createChatFragment having built a MessageComposerFragment.
                // With no recipients chosen, a toast replaces the share dialog.
                final Set<URI> numbers = ((MessageComposerFragment) mChatFragment).getComposerNumbers();
                if (numbers.size() == 0) {
                    Toast.makeText(MessageComposerActivity.this,
                                   getString(R.string.chat_new_message_select_a_contact),
                                   Toast.LENGTH_LONG)
                         .show();
                } else {
                    // The share dialog is limited to what the fragment's share filter allows.
                    mChatFragment.getFileTransferController()
                                 .createShareDialog(mChatFragment.getShareFilter());
                }
            }

            @Override
            public int getDrawable() {
                // The theme attribute is resolved again each time the action bar asks for the
                // icon.
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.actionBarMessageComposerShareButton,
                                            typedValue,
                                            true);
                return typedValue.resourceId;
            }
        };
    }

    private void updateFileTransferActionStatus(ActionBar actionBar) {
        // The instanceof check also covers a null fragment. The action is enabled only when both
        // storage is available and the fragment is in a valid share mode.
        if (actionBar != null && mChatFragment instanceof MessageComposerFragment) {
            actionBar.updateActionState(
                             mFileTransferAction,
                             StorageManager.getInstance()
                                           .isAvailable()
                             && ((MessageComposerFragment) mChatFragment).isValidShareComposerMode());
        }
    }

    private void createAndShowDialog() {
        // The dialog id matches the one onKeyUp checks and dismisses. The dialog is placed on top
        // only on devices without a permanent menu key.
        DialogParams.Builder dialogBuilder = new DialogParams.Builder(
                                                                             DialogParams.CustomDialogType.DIALOG_SUBMENU,
                                                                             DialogParams.PriorityLevel.PRIORITY_LOW).dialogId(
                                                                                                                               "Action bar actions")
                                                                                                                     .setEventSubscription(true)
                                                                                                                     .setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL)
                                                                                                                     .setDialogOnTop(!Utils.hasPermanentMenuKey(this))
                                                                                                                     .setDialogOnMiddle(true);

        DialogManager.createDialog(dialogBuilder.build());
    }

    @Override
    public void onActionMediaUnmounted() {
        // Storage availability is half of the enabled condition, so a media change re-runs the
        // check.
        updateFileTransferActionStatus(mActionBar);
    }

    @Override
    public void onActionMediaMounted() {
        updateFileTransferActionStatus(mActionBar);
    }

}
