package com.calmetra.wmc.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * This class is used to handle the custom action bar
 */
public class ActionBar extends RelativeLayout implements View.OnClickListener {

    private static final int ROLLOUT_DURATION_SHORT = 4500;

    private static final int ROLLOUT_DURATION_LONG = 20000;

    public enum ActionBarRolloutDuration {
        ROLLOUT_DURATION_SHORT, ROLLOUT_DURATION_LONG, ROLLOUT_DURATION_PERMANENT
    }

    public enum ActionBarRolloutTypes {
        ROLLOUT_REGISTER, ROLLOUT_SETTINGS, ROLLOUT_PROGRESS, ROLLOUT_DEFAULT, ROLLOUT_KITKAT_SMS, ROLLOUT_INVITE_FRIEND
    }

    public enum ActionType {
        INVALID,
        IMANUAL_ACTION
    }

    /**
     * ActionBar related status
     */
    private LayoutInflater mInflater;

    private RelativeLayout mActionBar;

    private LinearLayout mActionView;

    private LinearLayout mActionViewLeft;

    private LinearLayout mActionViewMiddle;

    private LinearLayout mListAction;

    /**
     * Points at either the default or the progress rollout, depending on which one was shown last.
     */
    private LinearLayout mStatusRollout;

    private ProgressBar mStatusRolloutProgressBar;

    private FrameLayout mCustomViewContainer;

    private ImageView mImageHome;

    private ImageView mImageBack;

    private TextView mTextBackTitle;

    private AvatarImageView mImageTitleIcon;

    private TextView mTextTitle;

    private TextView mTextSubtitle;

    private TextView mTextTitleCenter;

    private TextView mListTextTitle;

    private TextView mListTextSubtitle;

    private TextView mStatusRolloutText;

    private RelativeLayout rlRoot;

    private LinearLayout mTitleContainer;

    /**
     * Pending auto-hide, kept so that a later call can cancel it.
     */
    private Runnable mUpdateStatusRolloutRunnable;

    /**
     * Target visibility that the running show or hide animation applies when it ends.
     */
    private int mRolloutVisibility;

    private Map<Integer, Boolean> mViewSavedState;

    /**
     * Current Rollout
     */
    private ActionBarRolloutTypes mCurrentRolloutType = ActionBarRolloutTypes.ROLLOUT_DEFAULT;

    /**
     * True while a show or hide slide is running. Blocks a new show and makes hide return false.
     */
    private boolean mAnimatingRollout = false;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUIComponents(context);
    }

    /**
     * Performs an action for an IAction
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Clicks on views without an IAction tag are ignored.
        Object tag = view.getTag();
        if (tag instanceof IAction) {
            IAction action = (IAction) tag;
            action.performAction(view);
        }
    }

    /**
     * Setup the UI components
     *
     * @param context
     */
    private void setUIComponents(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the layout's root layout_ attributes are not applied.
        // addView then gives it default parameters.
        mActionBar = (RelativeLayout) mInflater.inflate(R.layout.actionbar, null);

        addView(mActionBar);

        rlRoot = (RelativeLayout) mActionBar.findViewById(R.id.rl_root);
        mImageHome = (ImageView) mActionBar.findViewById(R.id.iv_actionbar_home);
        mImageBack = (ImageView) mActionBar.findViewById(R.id.iv_actionbar_back);
        mTextBackTitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_back_title);
        mImageTitleIcon = (AvatarImageView) mActionBar.findViewById(R.id.iv_actionbar_title_icon);
        mTextTitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_title);
        mTextSubtitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_subtitle);
        mListAction = (LinearLayout) mActionBar.findViewById(R.id.ll_actionbar_action_list);
        mListTextTitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_list_title);
        mListTextSubtitle = (TextView) mActionBar.findViewById(R.id.tv_actionbar_list_subtitle);
        mTextTitleCenter = (TextView) mActionBar.findViewById(R.id.tv_actionbar_title_center);
        mTitleContainer = (LinearLayout) mActionBar.findViewById(R.id.rl_actionbar_container);
        mActionView = (LinearLayout) mActionBar.findViewById(R.id.ll_actionbar_actions_container);
        mActionViewMiddle = (LinearLayout) mActionBar.findViewById(R.id.bt_actionbar_action_middle);
        mActionViewLeft = (LinearLayout) mActionBar.findViewById(R.id.ll_action);
        mCustomViewContainer = (FrameLayout) mActionBar.findViewById(R.id.ll_actionbar_custom_view);
        mStatusRollout = (LinearLayout) mActionBar.findViewById(R.id.ll_status_rollout);
        mStatusRolloutText = (TextView) mActionBar.findViewById(R.id.tv_status_rollout);
        mStatusRolloutProgressBar = (ProgressBar) mActionBar.findViewById(R.id.pb_status_rollout_progress_progressbar);
        // Filled by setCustomView with view id mapped to whether that view was visible. It is read
        // back by removeCustomView.
        mViewSavedState = new HashMap<Integer, Boolean>();
        // Must run after the rollout views are looked up, because it posts to and adds a listener
        // on mStatusRollout.
        setupStatusRollout(context);
    }

    /**
     * @return the height of the action bar
     */
    public int getActionBarHeight() {
        // Returns 0 until the bar has been laid out.
        return mActionBar.getHeight();
    }

    /**
     * @return the subtitle of the action bar
     */
    public CharSequence getSubtitle() {
        return mTextSubtitle.getText();
    }

    /**
     * @return the title of the action bar
     */
    public CharSequence getTitle() {
        return mTextTitle.getText();
    }

    /**
     * Sets a background to the action bar
     *
     * @param d
     */
    @Override
    public void setBackgroundDrawable(Drawable d) {
        // Backgrounds go to the inflated root, not to this container, so the visible bar takes
        // them.
        rlRoot.setBackgroundDrawable(d);
    }

    /**
     * Sets the background for the action bar
     *
     * @param resid
     */
    @Override
    public void setBackgroundResource(int resid) {
        rlRoot.setBackgroundResource(resid);
    }

    /**
     * Sets whether actions are enabled
     *
     * @param showActions
     */
    public void setDisplayShowActionsEnabled(boolean showActions) {
        mActionView.setVisibility(showActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether middle actions are enabled
     *
     * @param showActions
     */
    public void setDisplayShowActionsMiddleEnabled(boolean showActions) {
        mActionViewMiddle.setVisibility(showActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether left actions are enabled
     *
     * @param showActions
     */
    public void setDisplayShowActionsLeftEnabled(boolean showActions) {
        mActionViewLeft.setVisibility(showActions ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether the back button is enabled
     *
     * @param showBack
     */
    public void setDisplayShowBackEnabled(boolean showBack) {
        mImageBack.setVisibility(showBack ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether the back button title is enabled
     *
     * @param showBack
     */
    public void setDisplayShowBackTitleEnabled(boolean showBack) {
        mTextBackTitle.setVisibility(showBack ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether the home button is enabled
     *
     * @param showHome
     */
    public void setDisplayShowHomeEnabled(boolean showHome) {
        mImageHome.setVisibility(showHome ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether the title is enabled
     *
     * @param showTitle
     */
    public void setDisplayShowTitleEnabled(boolean showTitle) {
        mTextTitle.setVisibility(showTitle ? View.VISIBLE : View.GONE);
    }

    public void setDisplayTitleCenter() {
        final LinearLayout actionbarContainer = (LinearLayout) mActionBar
                .findViewById(R.id.rl_actionbar_container);
        actionbarContainer.setGravity(Gravity.CENTER);
    }

    public void setDisplayTitleItalic() {
        mTextTitle.setTypeface(null, Typeface.ITALIC);
    }

    /***
     * Sets whether the subtitle is enabled
     *
     * @param showSubtitle
     */
    public void setDisplayShowSubtitleEnabled(boolean showSubtitle) {
        mTextSubtitle.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether the title icon is enabled
     *
     * @param showIcon
     */
    public void setDisplayShowTitleIconEnabled(boolean showIcon) {
        mImageTitleIcon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets whether the home button is enabled
     *
     * @param enabled
     */
    public void setHomeButtonEnabled(boolean enabled) {
        mImageHome.setEnabled(enabled);
    }

    /**
     * Sets whether left area is enabled
     *
     * @param enable
     */
    public void setLeftAreaEnabled(boolean enable) {
        mActionViewLeft.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public boolean isCustomViewVisible() {
        return mCustomViewContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Sets a custom view to the action bar hiding the remaining content
     */
    public void setCustomView(ActionBarCustomView customView) {
        if (customView != null) {
            // Restores any earlier saved state first. Without this, the views hidden for the
            // previous custom view would be saved as hidden and never come back.
            removeCustomView();

            mViewSavedState.put(mTextTitle.getId(), mTextTitle.getVisibility() == View.VISIBLE);
            mViewSavedState.put(mTextSubtitle.getId(), mTextSubtitle.getVisibility() == View.VISIBLE);
            mViewSavedState.put(mActionView.getId(), mActionView.getVisibility() == View.VISIBLE);
            mViewSavedState.put(mActionViewLeft.getId(), mActionViewLeft.getVisibility() == View.VISIBLE);
            mViewSavedState.put(mActionViewMiddle.getId(),
                    mActionViewMiddle.getVisibility() == View.VISIBLE);

            setDisplayShowTitleEnabled(false);
            setDisplayShowSubtitleEnabled(false);
            setDisplayShowActionsEnabled(false);
            setDisplayShowActionsLeftEnabled(false);
            setDisplayShowActionsMiddleEnabled(false);
            mCustomViewContainer.addView(customView);
        }
    }

    /**
     * Remove the custom view from the action bar restoring the old screen
     */
    public void removeCustomView() {
        // The map is never cleared, so every later call restores the same saved visibilities
        // again. Before the first setCustomView the map is empty, and this does nothing.
        if (!mViewSavedState.isEmpty()) {
            setDisplayShowTitleEnabled(mViewSavedState.get(mTextTitle.getId()));
            setDisplayShowSubtitleEnabled(mViewSavedState.get(mTextSubtitle.getId()));
            setDisplayShowActionsEnabled(mViewSavedState.get(mActionView.getId()));
            setDisplayShowActionsLeftEnabled(mViewSavedState.get(mActionViewLeft.getId()));
            setDisplayShowActionsMiddleEnabled(mViewSavedState.get(mActionViewMiddle.getId()));
            // Visibility of the container is left alone. showCustomView and hideCustomView control
            // it.
            mCustomViewContainer.removeAllViews();
        }
    }

    /**
     * Show custom view
     */
    public void showCustomView() {
        if (mCustomViewContainer.getChildCount() > 0) {
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Only the first child is used, and it must be an ActionBarCustomView, as added by
            // setCustomView.
            ActionBarCustomView view = (ActionBarCustomView) mCustomViewContainer
                    .getChildAt(0);
            view.show();

        }
    }

    /**
     * Hide custom view
     */
    public void hideCustomView() {
        if (mCustomViewContainer.getChildCount() > 0) {
            // The child's hide() runs while the container is visible. The container always ends up
            // GONE, even with no child.
            mCustomViewContainer.setVisibility(View.VISIBLE);
            ActionBarCustomView view = (ActionBarCustomView) mCustomViewContainer
                    .getChildAt(0);
            view.hide();

        }
        mCustomViewContainer.setVisibility(View.GONE);
    }

    /**
     * Sets a drawable to the back button
     *
     * @param icon
     */
    public void setBackIcon(Drawable icon) {
        mImageBack.setImageDrawable(icon);
    }

    /**
     * Sets a resource to the back button
     *
     * @param resId
     */
    public void setBackIcon(int resId) {
        mImageBack.setImageResource(resId);
    }

    /**
     * Sets a back button text
     *
     * @param back
     */
    public void setBackText(String back) {
        // Null or empty text is ignored and the previous back text stays.
        if (!TextUtils.isEmpty(back)) {
            mTextBackTitle.setText(back);
        }
    }

    /**
     * Sets the action to the back button
     *
     * @param action
     */
    public void setBackAction(IAction action) {
        LinearLayout llBackAction = (LinearLayout) mActionBar.findViewById(R.id.ll_back_action);
        llBackAction.setOnClickListener(this);
        llBackAction.setTag(action);
    }

    /**
     * Sets a drawable to the home button
     *
     * @param icon
     */
    public void setIcon(Drawable icon) {
        mImageHome.setImageDrawable(icon);
    }

    /**
     * Sets a resource to the home button
     *
     * @param resId
     */
    public void setIcon(int resId) {
        mImageHome.setImageResource(resId);
    }

    /**
     * Sets a drawable to the avatar image view
     *
     * @param icon
     */
    public void setTitleIcon(Drawable icon) {
        mImageTitleIcon.setImageDrawable(icon);
    }

    /**
     * Sets a resource to the avatar image view
     *
     * @param resId
     */
    public void setTitleIcon(int resId) {
        mImageTitleIcon.setImageResource(resId);
    }

    /**
     * Returns the avatar image view
     *
     * @return
     */
    public AvatarImageView getTitleIconView() {
        return mImageTitleIcon;
    }

    /**
     * Sets a subtitle for the action bar
     *
     * @param resId
     */
    public void setSubtitle(int resId) {
        // The container is made visible only for non-empty text, and empty text never hides it
        // again. getString throws for an unknown resource id.
        if (!TextUtils.isEmpty(getContext().getString(resId))) {
            mTitleContainer.setVisibility(View.VISIBLE);
        }

        mTextSubtitle.setText(resId);
    }

    /**
     * Sets a subtitle for the action action
     *
     * @param title
     */
    public void setSubtitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            mTitleContainer.setVisibility(View.VISIBLE);
        }

        mTextSubtitle.setText(title);
    }

    /**
     * Sets a title for the action bar
     *
     * @param resId
     */
    public void setTitle(int resId) {
        if (!TextUtils.isEmpty(getContext().getString(resId))) {
            mTitleContainer.setVisibility(View.VISIBLE);
        }

        mTextTitle.setText(resId);
    }

    /**
     * Sets a title for the action bar
     *
     * @param title
     */
    public void setTitle(CharSequence title) {
        if (!TextUtils.isEmpty(title)) {
            mTitleContainer.setVisibility(View.VISIBLE);
        }

        mTextTitle.setText(title);
    }

    /**
     * Sets a title for the action bar in the center
     *
     * @param resId
     */
    public void setTitleCenter(int resId) {
        mTextTitleCenter.setText(resId);
    }

    /**
     * Sets a title for the action bar in the center
     *
     * @param title
     */
    public void setTitleCenter(CharSequence title) {
        mTextTitleCenter.setText(title);
    }

    /**
     * Sets a title for the action bar in the right
     *
     * @param title
     */
    public void setTitleRight(CharSequence title) {
        LinearLayout llWrapper = (LinearLayout) mActionBar
                .findViewById(R.id.bt_actionbar_action_middle);

        LayoutParams rLParams = (LayoutParams) llWrapper
                .getLayoutParams();

        // The rule is added and never removed, so the middle container stays aligned to the right
        // afterwards. Its parent must be a RelativeLayout for the cast.
        rLParams.addRule(ALIGN_PARENT_RIGHT);
        llWrapper.setLayoutParams(rLParams);
        mTextTitleCenter.setText(title);
    }

    /**
     * Sets an IAction to the action bar title
     *
     * @param action
     * @param title
     * @param subtitle
     */
    public void setActionTitle(final IAction action, CharSequence title, CharSequence subtitle) {
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(subtitle)) {
            mTitleContainer.setVisibility(View.VISIBLE);
        }

        mTextTitle.setText(title);
        mTextSubtitle.setText(subtitle);
        mTitleContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is dereferenced only on click, so a null action fails then, not here.
                action.performAction(view);
            }
        });
    }

    public void setActionTitleColor(int color) {
        if (mTextTitle != null) {
            mTextTitle.setTextColor(color);
        }
    }

    public void setActionSubtitleColor(int color) {
        if (mTextSubtitle != null) {
            mTextSubtitle.setTextColor(color);
        }
    }

    /**
     * Sets and IAction that is presented as a list
     *
     * @param action
     * @param listTitle
     * @param subtitle
     */
    public void setActionList(final IAction action, CharSequence listTitle, CharSequence subtitle) {
        mListTextTitle.setText(listTitle);
        // A spannable buffer lets spans on the subtitle be changed after it is set.
        mListTextSubtitle.setText(subtitle, TextView.BufferType.SPANNABLE);
        mListAction.setVisibility(View.VISIBLE);
        mListAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                action.performAction(view);
            }
        });
    }

    /**
     * Sets an IAction to the home button
     *
     * @param action
     */
    public void setHomeAction(IAction action) {
        mImageHome.setOnClickListener(this);
        mImageHome.setTag(action);
        // The action is used straight away, so it must not be null. removeHomeAction leaves the
        // tag in place.
        mImageHome.setImageResource(action.getDrawable());
        mImageHome.setVisibility(View.VISIBLE);
    }

    public void removeHomeAction() {
        // Only the listener is dropped. The tag and image stay until the next setHomeAction.
        mImageHome.setOnClickListener(null);
        mImageHome.setVisibility(View.GONE);
    }

    /**
     * Adds a list of actions to the action bar
     *
     * @param actionList
     */
    public void addActionList(List<IAction> actionList) {
        // Actions are added in list order, each appended after the previous one.
        for (int i = 0, max = actionList.size(); i < max; i++) {
            addAction(actionList.get(i));
        }
    }

    /**
     * Adds an action to the action bar
     *
     * @param action
     */
    public void addAction(IAction action) {
        // Using the child count as the index appends the action at the end.
        final int index = mActionView.getChildCount();
        addAction(action, index);
    }

    public void addActionButton(IAction action) {
        final int index = mActionView.getChildCount();
        addActionButtonRight(action, index);
    }

    /**
     * Updates an action state in the action bar
     *
     * @param action
     * @param state
     */
    public void updateActionState(IAction action, boolean state) {
        // Only the first matching action is updated. Its background is reloaded from getDrawable,
        // so the drawable can reflect the new state.
        for (int i = 0, max = mActionView.getChildCount(); i < max; i++) {
            View view = mActionView.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof IAction
                        && tag.equals(action)) {
                    view.findViewById(R.id.btn_actionbar_item).setEnabled(state);
                    view.findViewById(R.id.btn_actionbar_item).setBackgroundResource(action.getDrawable());
                    return;
                }
            }
        }
    }

    /**
     * Updates an action state in the action bar middle
     *
     * @param action
     * @param state
     */
    public void updateActionMiddleState(IAction action, boolean state) {
        for (int i = 0, max = mActionViewMiddle.getChildCount(); i < max; i++) {
            View view = mActionViewMiddle.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof IAction
                        && tag.equals(action)) {
                    view.findViewById(R.id.btn_actionbar_item).setEnabled(state);
                    view.findViewById(R.id.btn_actionbar_item).setBackgroundResource(action.getDrawable());
                    return;
                }
            }
        }
    }

    public void updateActionButtonMiddleState(IAction action, boolean state) {
        for (int i = 0, max = mActionViewMiddle.getChildCount(); i < max; i++) {
            View view = mActionViewMiddle.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof IAction
                        && tag.equals(action)) {
                    view.findViewById(R.id.ll_actionbar_item_wrapper).setEnabled(state);
                    view.findViewById(R.id.ll_actionbar_item_wrapper).setBackgroundResource(action.getDrawable());
                    return;
                }
            }
        }
    }

    /**
     * Updates an action state in the action bar middle
     *
     * @param action
     * @param state
     */
    public void updateActionMiddleResState(IAction action, boolean state) {
        for (int i = 0, max = mActionViewMiddle.getChildCount(); i < max; i++) {
            View view = mActionViewMiddle.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof IAction
                        && tag.equals(action)) {
                    view.setEnabled(state);
                    view.setBackgroundResource(action.getDrawable());
                    // The matching view must contain iv_arrow_number, as the
                    // btn_actionbar_item_res layout does, or this lookup returns null.
                    View v = view.findViewById(R.id.iv_arrow_number);
                    if (!state) {
                        v.setVisibility(View.GONE);
                    } else {
                        v.setVisibility(View.VISIBLE);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Add an action to the action bar on the provided index
     *
     * @param action
     * @param index
     */
    public void addAction(IAction action, int index) {
        mActionView.addView(inflateAction(action, ActionType.IMANUAL_ACTION), index);
    }

    public void addActionButtonRight(IAction action, int index) {
        mActionView.addView(inflateActionButtonRight(action, ActionType.IMANUAL_ACTION), index);
    }

    /**
     * Add an action to the middle of the action bar
     *
     * @param action
     */
    public void addActionMiddle(IAction action, int rightMargin) {
        mActionViewMiddle.addView(inflateAction(action, ActionType.IMANUAL_ACTION, rightMargin),
                mActionViewMiddle.getChildCount());
    }

    /**
     * Add an action to the middle of the action bar
     *
     * @param action
     */
    public void addActionButtonMiddle(IAction action) {
        mActionViewMiddle.addView(
                inflateActionButtonLeft(action, ActionType.IMANUAL_ACTION),
                mActionViewMiddle.getChildCount());
    }

    /**
     * Add an action to the middle of the action bar
     *
     * @param action
     */
    public void addActionMiddle(IAction action) {
        mActionViewMiddle
                .addView(inflateAction(action, ActionType.IMANUAL_ACTION),
                        mActionViewMiddle.getChildCount());
    }

    public void addActionButtonLeft(IAction action) {
        mActionViewLeft.addView(inflateActionButtonLeft(action, ActionType.IMANUAL_ACTION),
                mActionViewLeft.getChildCount());
    }

    /**
     * Add an action to the left of the action bar
     *
     * @param action
     */
    public void addActionLeft(IAction action) {
        mActionViewLeft.addView(inflateAction(action, ActionType.IMANUAL_ACTION),
                mActionViewLeft.getChildCount());
    }

    /**
     * Removes all actions (includes middle and left actions)
     */
    public void removeAllActions() {
        removeRightActions();
        removeMiddleActions();
        removeLeftActions();
    }

    /**
     * Removes all left actions
     */
    private void removeLeftActions() {
        if (mActionViewLeft != null) {
            for (int i = 0; i < mActionViewLeft.getChildCount(); i++) {
                View view = mActionViewLeft.getChildAt(i);
                if (view != null) {
                    Object tag = view.getTag();

                    ActionType actionType;
                    Integer tagT = (Integer) view.getTag(R.id.tag_key_iaction_type);
                    if (tagT != null) {
                        // Reads back the ordinal stored by the inflate methods. It relies on the
                        // declaration order of ActionType, where INVALID is 0.
                        actionType = ActionType.values()[tagT];
                    } else {
                        actionType = ActionType.INVALID;
                    }
                    // Only views created through the add methods carry IMANUAL_ACTION. Other
                    // children of the left container stay in place.
                    if (tag instanceof IAction && actionType == ActionType.IMANUAL_ACTION) {
                        mActionViewLeft.removeView(view);
                        // Steps back after a removal, so the child that shifted into this index is
                        // not skipped.
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Removes all middle actions
     */
    private void removeMiddleActions() {
        if (mActionViewMiddle != null) {
            // Clearing the middle container also removes mTextTitleCenter if it sits there, so it
            // is put back to keep the centre title. removeAllMiddleActions does not put it back.
            mActionViewMiddle.removeAllViews();
            if (mTextTitleCenter != null) {
                mActionViewMiddle.addView(mTextTitleCenter);
            }
        }
    }

    /**
     * Remove all right actions
     */
    private void removeRightActions() {
        if (mActionView != null) {
            mActionView.removeAllViews();
        }
    }

    /**
     * Remote an action at a given position
     *
     * @param pos
     */
    public void removeActionAtPosition(int pos) {
        mActionView.removeViewAt(pos);
    }

    /**
     * Check if action bar has the given IAction
     *
     * @param action
     */
    public boolean hasAction(IAction action) {
        // Searches only the right-hand action container.
        for (int i = 0, max = mActionView.getChildCount(); i < max; i++) {
            View view = mActionView.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof IAction
                        && tag.equals(action)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Remote a given action
     *
     * @param action
     */
    public void removeAction(IAction action) {
        for (int i = 0, max = mActionView.getChildCount(); i < max; i++) {
            View view = mActionView.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof IAction
                        && tag.equals(action)) {
                    mActionView.removeView(view);
                }
            }
        }
    }

    /**
     * Remote a given action
     *
     * @param action
     */
    public void removeLeftAction(IAction action) {
        for (int i = 0, max = mActionViewLeft.getChildCount(); i < max; i++) {
            View view = mActionViewLeft.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof IAction
                        && tag.equals(action)) {
                    mActionViewLeft.removeView(view);
                }
            }
        }
    }

    /**
     * Returns the number of actions on the action bar
     *
     * @return
     */
    public int getActionsNumber() {
        return mActionView.getChildCount();
    }

    /**
     * Returns the view of a given IAction
     *
     * @param action
     */
    public View getActionView(IAction action) {
        for (int i = 0, max = mActionView.getChildCount(); i < max; i++) {
            View view = mActionView.getChildAt(i);
            if (view != null) {
                Object tag = view.getTag();
                if (tag instanceof IAction
                        && tag.equals(action)) {
                    // Returns the inner button, whereas getActionView(int) returns the root view
                    // at that position.
                    return view.findViewById(R.id.btn_actionbar_item);
                }
            }
        }
        return null;
    }

    /**
     * Returns the view of a position in an actionbar
     *
     * @param i
     */
    public View getActionView(int i) {
        return mActionView.getChildAt(i);
    }

    /**
     * Returns the view of a position in the left action bar
     *
     * @param i
     */
    public View getActionViewLeft(int i) {
        return mActionViewLeft.getChildAt(i);
    }

    /**
     * Returns the view of a position in the middle action bar
     *
     * @param i
     */
    public View getActionViewMiddle(int i) {
        return mActionViewMiddle.getChildAt(i);
    }

    public boolean isAlignedTop() {
        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) getLayoutParams();
        // A rule value of 0 means ALIGN_PARENT_BOTTOM is not set. The cast requires this bar to
        // sit in a RelativeLayout.
        return lParams.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM] == 0;
    }

    public void setTitlePadding(int left, int top, int right, int bottom) {
        // Arguments are in dp, converted by Utils.convertDpToPixel, and the int cast truncates any
        // fraction.
        mTextTitle.setPadding((int) Utils.convertDpToPixel(getContext(), left),
                (int) Utils.convertDpToPixel(getContext(), top),
                (int) Utils.convertDpToPixel(getContext(), right),
                (int) Utils.convertDpToPixel(getContext(), bottom));
    }

    /**
     * Inflates a new action to the action bar
     *
     * @param action
     * @return
     */
    private View inflateAction(IAction action, ActionType actionType) {
        // Inflated against mActionView without attaching, so the root gets LinearLayout
        // parameters. This also happens when it is placed in the middle or left containers.
        View view = mInflater.inflate(R.layout.actionbar_item, mActionView, false);
        Button labelView = (Button) view.findViewById(R.id.btn_actionbar_item);
        if (action instanceof ITextAction) {
            // The button's existing parameters are copied as RelativeLayout parameters so that
            // only the width changes to wrap its text.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    labelView.getLayoutParams());
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            labelView.setLayoutParams(params);
            labelView.setText(((ITextAction) action).getActionText());
            labelView.setBackgroundResource(action.getDrawable());
        } else {
            labelView.setBackgroundResource(action.getDrawable());
        }

        labelView.setOnClickListener(this);
        // The button's tag is what onClick reads. The root's tag is what the lookup and remove
        // methods compare against with equals.
        labelView.setTag(action);
        view.setTag(action);
        if (actionType != ActionType.INVALID) {
            // Stored as an ordinal so that removeLeftActions can tell views added here from other
            // children.
            view.setTag(R.id.tag_key_iaction_type, actionType.ordinal());
        }
        return view;
    }

    /**
     * Inflates a new action to the action bar
     *
     * @param action
     * @return
     */
    private View inflateActionButtonRight(IAction action, ActionType actionType) {
        View view = mInflater.inflate(R.layout.actionbar_button_item, mActionView, false);
        View topView = view.findViewById(R.id.ll_actionbar_item_wrapper);
        Button labelView = (Button) view.findViewById(R.id.btn_actionbar_item);
        if (action instanceof ITextAction) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    labelView.getLayoutParams());
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            labelView.setLayoutParams(params);
            labelView.setText(((ITextAction) action).getActionText());
            topView.setBackgroundResource(action.getDrawable());
        } else {
            topView.setBackgroundResource(action.getDrawable());
        }

        // On this layout the wrapper, not the button, receives clicks and the background.
        // updateActionButtonMiddleState targets the wrapper for the same reason.
        topView.setOnClickListener(this);
        topView.setTag(action);
        view.setTag(action);
        if (actionType != ActionType.INVALID) {
            view.setTag(R.id.tag_key_iaction_type, actionType.ordinal());
        }
        return view;
    }

    /**
     * Inflates a new action to the action bar
     *
     * @param action
     * @return
     */
    private View inflateActionButtonLeft(IAction action, ActionType actionType) {
        View view = mInflater.inflate(R.layout.actionbar_button_item, mActionView, false);
        View topView = view.findViewById(R.id.ll_actionbar_item_wrapper);
        Button labelView = (Button) view.findViewById(R.id.btn_actionbar_item);
        if (action instanceof ITextAction) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    labelView.getLayoutParams());
            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            labelView.setLayoutParams(params);
            labelView.setText(((ITextAction) action).getActionText());
            topView.setBackgroundResource(action.getDrawable());
        } else {
            topView.setBackgroundResource(action.getDrawable());
        }
        topView.setOnClickListener(this);
        topView.setTag(action);
        view.setTag(action);
        if (actionType != ActionType.INVALID) {
            view.setTag(R.id.tag_key_iaction_type, actionType.ordinal());
        }
        return view;
    }

    /**
     * Inflates a new action to the action bar
     *
     * @param action
     * @return
     */
    private View inflateAction(IAction action, ActionType actionType, int rightMargin) {
        View view = mInflater.inflate(R.layout.btn_actionbar_item_res, mActionViewMiddle, false);
        TextView labelView = (TextView) view.findViewById(R.id.btn_actionbar_item);
        if (action instanceof ITextAction) {
            labelView.setText(((ITextAction) action).getActionText());
            view.setBackgroundResource(action.getDrawable());
        } else {
            view.setBackgroundResource(action.getDrawable());
        }

        // Here the root view is clickable, and it carries the tag that onClick reads. The
        // rightMargin argument is not used.
        view.setOnClickListener(this);
        labelView.setTag(action);
        view.setTag(action);
        if (actionType != ActionType.INVALID) {
            view.setTag(R.id.tag_key_iaction_type, actionType.ordinal());
        }
        return view;
    }

    /**
     * Puts a right margin for the back image
     */
    public void setBackImageRightMargin(boolean backImageRightMargin) {
        if (backImageRightMargin) {
            // Replaces the back image's layout parameters entirely, giving a 27 dp right margin.
            // Passing false does not undo an earlier true.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, (int) Utils.convertDpToPixel(getContext(), 27), 0);
            mImageBack.setLayoutParams(lp);
        }
    }

    /**
     * Points mStatusRollout and mStatusRolloutText at the progress rollout views and hides the
     * default ones, but only when no rollout is showing, so the swap happens before
     * showStatusRollout acts on those fields. Later calls while it is visible only move the bar.
     * hideStatusRollout swaps the fields back to the default views.
     */
    public synchronized void showOrUpdateProgressStatusRollout(boolean animate,
                                                               ActionBarRolloutDuration duration, String text, int textColor, int backgroundColor,
                                                               View viewBelow, ListView listViewBelow, long size, long currentProgress) {
        if (mStatusRollout.getVisibility() != View.VISIBLE) {
            mStatusRollout = (LinearLayout) mActionBar
                    .findViewById(R.id.ll_status_rollout_progress);
            mStatusRolloutText = (TextView) mActionBar.findViewById(R.id.tv_status_rollout_progress);
            mStatusRolloutText.setVisibility(View.VISIBLE);
            ((LinearLayout) mActionBar.findViewById(R.id.ll_status_rollout_progress_content))
                    .setBackgroundColor(backgroundColor);
            ((LinearLayout) mActionBar.findViewById(R.id.ll_status_rollout))
                    .setVisibility(View.GONE);
            ((TextView) mActionBar.findViewById(R.id.tv_status_rollout)).setVisibility(View.GONE);
            showStatusRollout(animate, duration, text, textColor, backgroundColor, viewBelow, listViewBelow,
                    ActionBarRolloutTypes.ROLLOUT_PROGRESS);
        }

        updateProgressStatusRollout(size, currentProgress);

    }

    /**
     * Displays the status rollout with a specific text and colors
     *
     * @param animate         - Whether the animation should be shown
     * @param durationType    - Indicates a short, long or permanent duration
     * @param text            - The status rollout text
     * @param textColor       - The color of the status rollout text
     * @param backgroundColor - The color of the status rollout background
     */
    public synchronized void showStatusRollout(boolean animate, ActionBarRolloutDuration durationType,
                                               String text, int textColor, int backgroundColor, View viewBelow, View listViewBelow) {
        showStatusRollout(animate, durationType, text, textColor, backgroundColor, viewBelow, listViewBelow,
                ActionBarRolloutTypes.ROLLOUT_DEFAULT);
    }

    /**
     * Displays the status rollout with a specific text and colors
     *
     * @param animate         - Whether the animation should be shown
     * @param durationType    - Indicates a short, long or permanent duration
     * @param text            - The status rollout text
     * @param textColor       - The color of the status rollout text
     * @param backgroundColor - The color of the status rollout background
     */
    public synchronized void showStatusRollout(final boolean animate, ActionBarRolloutDuration durationType,
                                               String text, int textColor, int backgroundColor, final View viewBelow, final View listViewBelow,
                                               final ActionBarRolloutTypes type) {
        // set visible and check height later
        mRolloutVisibility = View.VISIBLE;
        if (type == ActionBarRolloutTypes.ROLLOUT_INVITE_FRIEND) {
            mStatusRolloutText.setMinimumHeight((int) getResources().getDimension(
                    R.dimen.action_bar_bigger_rollout_min_height));
        } else if (type == ActionBarRolloutTypes.ROLLOUT_KITKAT_SMS) {
            mStatusRolloutText.setMinimumHeight((int) getResources().getDimension(
                    R.dimen.action_bar_kitkat_rollout_min_height));
        } else {
            mStatusRolloutText.setMinimumHeight((int) getResources().getDimension(
                    R.dimen.action_bar_rollout_min_height));
        }

        // Only starts a new show when no animation is running and the rollout is not already up.
        // Otherwise the call falls through and just restarts the timer and replaces text and
        // colours on the current rollout.
        if (!mAnimatingRollout && mStatusRollout.getVisibility() != View.VISIBLE) {
            mAnimatingRollout = true;
            mCurrentRolloutType = type;
            if (animate) {
                // Height is 0 before the first layout pass. The post lets layout run, so the
                // negative margin and the slide distance below use the real height.
                if (mStatusRollout.getHeight() == 0) {
                    // If it's the first time - wait for dispatch draw and get it's height
                    mStatusRollout.post(new Runnable() {
                        @Override
                        public void run() {
                            mStatusRollout.setVisibility(View.VISIBLE);
                            // Offsets the view below, or this bar's own bottom margin, by minus
                            // the rollout height, so the layout does not jump before the slide-in
                            // starts. onAnimationEnd puts the top margin back to 0.
                            if (viewBelow != null) {
                                // Animate the margins top
                                Utils.setTopMargin(viewBelow, -mStatusRollout.getHeight());
                            } else {
                                Utils.setBottomMargin(ActionBar.this, -mStatusRollout.getHeight());
                            }
                            animateShowStatusRollout(viewBelow, listViewBelow);
                        }
                    });
                } else {
                    mStatusRollout.setVisibility(View.VISIBLE);
                    if (viewBelow != null) {
                        // Animate the margins top
                        Utils.setTopMargin(viewBelow, -mStatusRollout.getHeight());
                    } else {
                        Utils.setBottomMargin(ActionBar.this, -mStatusRollout.getHeight());
                    }
                    animateShowStatusRollout(viewBelow, listViewBelow);
                }
            } else {
                // Without animation, nothing else would clear the flag, so it is reset here
                // straight away.
                mStatusRollout.setVisibility(View.VISIBLE);
                mAnimatingRollout = false;
            }
        }

        if (durationType != ActionBarRolloutDuration.ROLLOUT_DURATION_PERMANENT) {
            // Maps the enum to the same-named int constants: SHORT is 4500 ms and LONG is 20000
            // ms.
            int duration = durationType == ActionBarRolloutDuration.ROLLOUT_DURATION_SHORT ?
                    ROLLOUT_DURATION_SHORT : ROLLOUT_DURATION_LONG;

            // Cancels any pending auto-hide, so only the most recent call's duration counts. A
            // PERMANENT call also cancels it and leaves the rollout up until hideStatusRollout is
            // called.
            if (mUpdateStatusRolloutRunnable != null) {
                mStatusRollout.removeCallbacks(mUpdateStatusRolloutRunnable);
            }

            mStatusRollout.postDelayed(mUpdateStatusRolloutRunnable = new Runnable() {
                @Override
                public void run() {
                    hideStatusRollout(animate, viewBelow, listViewBelow);
                }
            }, duration);
        } else if (mUpdateStatusRolloutRunnable != null) {
            mStatusRollout.removeCallbacks(mUpdateStatusRolloutRunnable);
        }

        // Text and colours are applied on every call, even when no show was started above, which
        // is how a visible rollout gets updated in place.
        mStatusRolloutText.setText(text);
        mStatusRolloutText.setTextColor(textColor);
        mStatusRolloutText.setBackgroundColor(backgroundColor);
    }

    /**
     * Hide the status rollout
     *
     * @param animate
     * @return true if the rollout was hidden, false otherwise
     */
    public synchronized boolean hideStatusRollout(final boolean animate, final View viewBelow,
                                                  final View listViewBelow) {

        mRolloutVisibility = View.GONE;
        // Returns false while a show or hide animation runs. mRolloutVisibility has already been
        // set to GONE, so the running animation's end handler hides the rollout instead.
        if (mAnimatingRollout) {
            // An animation is already running
            return false;
        }

        mAnimatingRollout = true;

        if (viewBelow != null) {
            // Animate the margins top back to 0
            Utils.setTopMargin(viewBelow, 0);
        }

        // The rollout type goes back to DEFAULT only if something was actually visible. INVISIBLE
        // is turned into GONE, and any other state just releases the animating flag.
        if (mStatusRollout.getVisibility() == View.VISIBLE) {
            mCurrentRolloutType = ActionBarRolloutTypes.ROLLOUT_DEFAULT;
            if (animate) {
                animateHideStatusRollout(viewBelow, listViewBelow);
            } else {
                mStatusRollout.setVisibility(View.GONE);
                Utils.setBottomMargin(this, 0);
                mAnimatingRollout = false;
            }
        } else if (mStatusRollout.getVisibility() == View.INVISIBLE) {
            mStatusRollout.setVisibility(View.GONE);
            mAnimatingRollout = false;
        } else {
            mAnimatingRollout = false;
        }
        // Always restores the fields to the default rollout views and hides the progress ones,
        // unless a slide-out is still running, whose end handler then hides them.
        // After this, a later showStatusRollout targets the default rollout again, even if the
        // progress rollout is still sliding out.
        mStatusRollout = (LinearLayout) mActionBar.findViewById(R.id.ll_status_rollout);
        mStatusRolloutText = (TextView) mActionBar.findViewById(R.id.tv_status_rollout);
        mStatusRolloutText.setVisibility(View.VISIBLE);
        if (!mAnimatingRollout) {
            ((LinearLayout) mActionBar.findViewById(R.id.ll_status_rollout_progress))
                    .setVisibility(View.GONE);
        }
        ((TextView) mActionBar.findViewById(R.id.tv_status_rollout_progress))
                .setVisibility(View.GONE);

        return true;
    }

    /**
     * Animate implementation to show the status rollout
     */
    private void animateShowStatusRollout(final View viewBelow, final View listViewBelow) {
        // Slides in from one rollout height above its place to its final place over 500 ms. The
        // view below slides down the same distance in step.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -mStatusRollout.getHeight(), 0);
        animation.setDuration(500L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mStatusRollout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewBelow != null) {
                    // Animate the margins top back to 0
                    Utils.setTopMargin(viewBelow, 0);
                }
                // Applies the latest requested visibility, not simply VISIBLE. If
                // hideStatusRollout ran while this animation was playing, it set GONE and returned
                // false. This line then honours that request, and the next block clears the bottom
                // margin.
                mStatusRollout.setVisibility(mRolloutVisibility);

                if (mRolloutVisibility == View.GONE) {
                    Utils.setBottomMargin(ActionBar.this, 0);
                }

                mAnimatingRollout = false;
            }
        });

        if (viewBelow != null) {
            // When both views are given, the list view is the one that slides down. viewBelow only
            // gets its margin reset at the end.
            if (listViewBelow != null) {
                TranslateAnimation belowAnimation = new TranslateAnimation(0, 0, 0,
                        mStatusRollout.getHeight());
                belowAnimation.setDuration(500L);
                belowAnimation.setFillBefore(true);
                belowAnimation.setFillEnabled(true);
                listViewBelow.startAnimation(belowAnimation);
            } else {
                TranslateAnimation belowAnimation = new TranslateAnimation(0, 0, 0,
                        mStatusRollout.getHeight());
                belowAnimation.setDuration(500L);
                belowAnimation.setFillBefore(true);
                belowAnimation.setFillEnabled(true);
                viewBelow.startAnimation(belowAnimation);
            }
        }

        mStatusRollout.startAnimation(animation);
    }

    /**
     * Animate implementation to hide the status rollout
     */
    private void animateHideStatusRollout(final View viewBelow, final View listViewBelow) {
        // Slides up by its own height over 500 ms while the view below moves back from that offset
        // to 0.
        final View rollout = mStatusRollout;
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -mStatusRollout.getHeight());
        animation.setDuration(500L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Set the bottom margin
                Utils.setBottomMargin(ActionBar.this, -rollout.getHeight());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hides the slid-out view if the fields were swapped to the default rollout, and
                // uses mRolloutVisibility, so a showStatusRollout call made during the slide-out
                // leaves the current rollout visible at the end.
                if (rollout != mStatusRollout) {
                    rollout.setVisibility(View.GONE);
                }
                mStatusRollout.setVisibility(mRolloutVisibility);

                // Set the bottom margin back to 0
                Utils.setBottomMargin(ActionBar.this, 0);

                mAnimatingRollout = false;
            }
        });

        if (viewBelow != null) {
            if (listViewBelow != null) {
                // Any view that is not a ListView is always animated. A ListView is animated only
                // if shouldAnimateListViewBelowRollout agrees.
                boolean isListView = listViewBelow instanceof ListView;
                if (!isListView
                        || (isListView && shouldAnimateListViewBelowRollout(
                        (ListView) listViewBelow))) {
                    TranslateAnimation belowAnimation = new TranslateAnimation(0, 0,
                            mStatusRollout.getHeight(), 0);
                    belowAnimation.setDuration(500L);
                    belowAnimation.setFillBefore(false);
                    listViewBelow.startAnimation(belowAnimation);
                }
            } else {
                TranslateAnimation belowAnimation = new TranslateAnimation(0, 0,
                        mStatusRollout.getHeight(), 0);
                belowAnimation.setDuration(500L);
                belowAnimation.setFillBefore(false);
                viewBelow.startAnimation(belowAnimation);
            }
        }

        mStatusRollout.startAnimation(animation);
    }

    /**
     * Check if the ListView below the rollout should animate, by checking if
     * the rollout is hidding any item
     */
    private boolean shouldAnimateListViewBelowRollout(ListView listView) {
        boolean shouldAnimate = true;

        // Check if the last item in the list is hidden by the rollout
        int lastRow = listView.getCount() - 1;
        int firstPosition = listView.getFirstVisiblePosition();
        int wantedChild = lastRow - firstPosition;

        // The last row is only checked when it is one of the laid-out children. An empty list
        // gives lastRow -1 and a negative index, so animation goes ahead.
        if (wantedChild >= 0 && wantedChild < listView.getChildCount()) {
            View wantedView = listView.getChildAt(wantedChild);
            // Skips the slide-back when the last row's bottom is at or below the list's bottom,
            // but by less than the rollout height. Sliding the list then would move that row
            // needlessly.
            if (wantedView.getBottom() >= listView.getHeight()
                    && wantedView.getBottom() < listView.getHeight()
                    + mStatusRollout.getHeight()) {
                shouldAnimate = false;
            }
        }

        return shouldAnimate;
    }

    /**
     * Updates the progress status rollout
     */
    private void updateProgressStatusRollout(long size, long currentProgress) {
        // The bar shows the share still remaining, not the share done. For example, size 200 and
        // currentProgress 50 give (150 * 100 / 200) = 75. The division is in float, so size 0
        // gives NaN or Infinity rather than an exception. The int cast then turns these into 0 or
        // Integer.MAX_VALUE.
        int progress = (int) ((size - currentProgress) * 100.0F / size);
        mStatusRolloutProgressBar.setProgress(progress);
    }

    /**
     * Returns the current rollout type being displayed
     */
    public ActionBarRolloutTypes getCurrentRolloutType() {
        return mCurrentRolloutType;
    }

    /**
     * Returns the top level layout of this ActionBar
     */
    public RelativeLayout getActionBarLayout() {
        return mActionBar;
    }

    /**
     * Handles the click on status rollout
     *
     * @param context
     */
    private void setupStatusRollout(final Context context) {
        // A posted runnable runs once the view is attached. A rollout that starts INVISIBLE is
        // then made GONE so it takes no space.
        mStatusRollout.post(new Runnable() {
            @Override
            public void run() {
                if (mStatusRollout.getVisibility() == View.INVISIBLE) {
                    mStatusRollout.setVisibility(View.GONE);
                }
            }
        });

        if (mStatusRollout != null) {
            mStatusRollout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dispatches on the type of the rollout shown last. Clicks while the type is
                    // DEFAULT or PROGRESS do nothing.
                    switch (mCurrentRolloutType) {
                        case ROLLOUT_REGISTER:
                            if (context != null) {
                                context.startActivity(
                                        IntentCreator.Provisioning.openProvisioningMsisdn(context, false));
                            }
                            // The register and settings rollouts hide at once without animation
                            // after opening their screen. The KitKat SMS rollout stays up.
                            hideStatusRollout(false, null, null);
                            break;
                        case ROLLOUT_SETTINGS:
                            if (context != null) {
                                Intent startActivity = new Intent(Settings.ACTION_SETTINGS);
                                // Needed because the context captured at construction may not be
                                // an Activity.
                                startActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(startActivity);
                            }
                            hideStatusRollout(false, null, null);
                            break;
                        case ROLLOUT_KITKAT_SMS:
                            if (context != null) {
                                KitKatHelper.setDefaultSmsApp(context);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    public void removeAllMiddleActions() {
        if (mActionViewMiddle != null) {
            mActionViewMiddle.removeAllViews();
        }
    }
}
