/*
 * Shows a popup list dialog built from DialogParams items, with an optional single button below
 * the list. The constructor fills a CustomDialogMenuAdapter. onCreateView picks the layout, sets
 * up and positions the window, and links list clicks to the item actions. When the params request
 * it, the dialog also listens for session registration events, pushes the new state into the
 * adapter on the UI thread, and unsubscribes in onDestroy.
 */
package com.calmetra.wmc.dialogs;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;

import pt.vodafone.ephoneonenet.R;

/**
 * Depicts a custom dialog with sub menu items
 */
public class CustomSubMenuDialog extends CustomDialogFragment implements AdapterView.OnItemClickListener, SessionAPI.EventRegistrationCallback {
    /**
     * Creates a custom dialog
     *
     * @param dialogParams to be used in the custom dialog
     */
    public CustomSubMenuDialog(final DialogParams dialogParams) {
        super(dialogParams);
        TAG = "CustomSubMenuDialog";
        // The adapter is built and filled in the constructor, so the items exist before any view
        // is created; choice mode and line or ellipsize style are fixed here.
        mAdapter = new CustomDialogMenuAdapter(mDialogParams.getChoiceMode());
        mAdapter.setTextStyle(mDialogParams.getMaxLines(), mDialogParams.getEllipsize());
        if (mDialogParams.getItems() != null && !mDialogParams.getItems().isEmpty()) {
            for (CustomDialogMenuItem item : mDialogParams.getItems()) {
                mAdapter.addOption(item);
            }
        }
    }

    private final CustomDialogMenuAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean hasButton = false;
        View dialogView;

        // A non-empty button list selects the layout that has a button row; only the first button
        // is used later.
        if (mDialogParams.getButtons() != null && !mDialogParams.getButtons().isEmpty()) {
            dialogView = inflater.inflate(R.layout.custom_dialog_submenu_button, container);
            hasButton = true;
        } else {
            dialogView = inflater.inflate(R.layout.custom_dialog_submenu, container);
        }

        // getDialog() is dereferenced without a check, so this fragment must be shown as a dialog.
        getDialog().setCanceledOnTouchOutside(!mDialogParams.isPersistent());
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Unlike the share dialog, background dimming is always cleared here, whatever the fading
        // setting.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams wParams = getDialog().getWindow().getAttributes();

        // Branch order sets precedence: top-left, then top-right, then bottom-left, then
        // bottom-centre, and bottom-right by default. Every branch except the centred one sets a y
        // offset of one action bar height.
        if (mDialogParams.isOnTop() && mDialogParams.isOnLeft()) {
            wParams.gravity = Gravity.TOP | Gravity.LEFT;
            wParams.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_height);
            wParams.x = mDialogParams.getOffsetLeft();
        } else if (mDialogParams.isOnTop()) {
            wParams.gravity = Gravity.TOP | Gravity.RIGHT;
            wParams.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_height);
        } else if (mDialogParams.isOnLeft()) {
            wParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            wParams.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_height);
            wParams.x = mDialogParams.getOffsetLeft();
        } else if (mDialogParams.isOnMiddle()) {
            // The centred case sets no x or y, so the window keeps its existing offsets.
            wParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        } else {
            wParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            wParams.y = getResources().getDimensionPixelOffset(R.dimen.action_bar_default_height);
        }

        // A button dialog overrides the branch offsets: x becomes 0 and y is rounded with
        // getDimensionPixelSize. For example, 56.5 px gives 57 here but 56 from
        // getDimensionPixelOffset above.
        if (hasButton) {
            wParams.x = 0;
            wParams.y = getResources().getDimensionPixelSize(R.dimen.action_bar_default_height);
        }

        getDialog().getWindow().setAttributes(wParams);

        ListView lvOptions = (ListView) dialogView.findViewById(R.id.lv_custom_dialog_options);
        lvOptions.setVisibility(View.VISIBLE);
        lvOptions.setAdapter(mAdapter);
        lvOptions.setOnItemClickListener(this);

        final LinearLayout button = (LinearLayout) dialogView.findViewById(R.id.ll_button);
        if (hasButton) {
            TextView text = (TextView) dialogView.findViewById(R.id.tv_button_text);
            ImageView icon = (ImageView) dialogView.findViewById(R.id.iv_button_icon);

            final CustomDialogMenuButton dialogButton = mDialogParams.getButtons().get(0);
            text.setText(dialogButton.getText());
            icon.setBackgroundResource(dialogButton.getResourceId());

            // With no action the button row gets no click listener.
            if (dialogButton.getAction() != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogButton.getAction().onSelection(CustomSubMenuDialog.this);
                    }
                });
            }
        }

        // Subscribing depends on the same flag that onDestroy checks, so each subscription is
        // paired with an unsubscribe.
        if (mDialogParams.hasEventSubscription()) {
            SessionAPI.subscribeRegistrationEvent(this);
        }

        return dialogView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter receives the activity before the base class continues its own setup.
        mAdapter.setContext(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        if (mDialogParams.hasEventSubscription()) {
            SessionAPI.unsubscribeRegistrationEvent(this);
        }
        // Emptying the adapter after unsubscribing means no later event can update it.
        mAdapter.clear();
        super.onDestroy();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final CustomDialogMenuItem menuItem = mAdapter.getItem(position);
        // Items without an action do nothing and the dialog stays open; otherwise the action runs
        // first and the dialog is dismissed after it.
        if (menuItem.getAction() != null) {
            menuItem.getAction().onSelection(CustomSubMenuDialog.this);
            super.dismiss();
        }
    }

    @Override
    public void onEventRegistration(final Session.SessionState sessionState, final Session.SessionRegistrationError registrationError, final int reasonCause) {
        FragmentActivity activity = getActivity();
        // Events can arrive after the fragment has detached; with no activity there are no
        // resources to read, so the event is ignored.
        if (activity == null) {
            return;
        }

        final String optionsState;
        final String sessionStateString;
        final int iconId;
        final TypedArray sessionStateIcons = activity.getResources().obtainTypedArray(R.array.session_state_icons);

        // Only REG_STATE_REGISTERED takes the first branch: options_state[1], session_state[0] and
        // icon index 0. Every other state uses the opposite indexes. A missing icon resource gives
        // -1.
        switch (sessionState) {
            case REG_STATE_REGISTERED:
                optionsState = activity.getResources().getStringArray(R.array.options_state)[1];
                sessionStateString = activity.getResources().getStringArray(R.array.session_state)[0];
                iconId = sessionStateIcons.getResourceId(0, -1);
                break;
            default:
                optionsState = activity.getResources().getStringArray(R.array.options_state)[0];
                sessionStateString = activity.getResources().getStringArray(R.array.session_state)[1];
                iconId = sessionStateIcons.getResourceId(1, -1);
                break;
        }
        // The TypedArray is recycled once both icon ids have been read, so it must not be used
        // after this point.
        sessionStateIcons.recycle();

        // The adapter backs a ListView, so the update is posted to the UI thread, and it runs at
        // once if already there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.updateSessionState(optionsState, iconId, sessionStateString);
            }
        });
    }
}
