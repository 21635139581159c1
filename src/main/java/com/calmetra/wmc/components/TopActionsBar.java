package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dortatra.wcl.ReportManagerAPI;

import pt.vodafone.ephoneonenet.R;

/**
 * This class represents a top action bar.
 * <p/>
 * It has three sections, LEFT, RIGHT and CENTER to add actions.
 */
public class TopActionsBar extends RelativeLayout {

    private static final String TAG = TopActionsBar.class.getName();
    private LayoutInflater mInflater;
    private LinearLayout mLlLeftActions = null;
    private LinearLayout mLlRightActions = null;
    private LinearLayout mLlCenterActions = null;
    private RelativeLayout mTopActionsBar = null;


    public TopActionsBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setUIComponents(context);
    }

    public TopActionsBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setUIComponents(context);
    }

    public TopActionsBar(Context context) {
        super(context);
        setUIComponents(context);
    }

    private void setUIComponents(Context context) {
        // Inflate layout
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mInflater != null) {
            // Inflated with no parent, so the root's layout_* attributes from the XML are not
            // applied; addView then gives it this RelativeLayout's default parameters.
            mTopActionsBar = (RelativeLayout) mInflater.inflate(R.layout.top_actions_bar, null);
            if (mTopActionsBar != null) {
                addView(mTopActionsBar);

                // Each section stays null if its id is missing from the layout, and every add,
                // clear and visibility method then silently does nothing for that section.
                mLlLeftActions = (LinearLayout) mTopActionsBar.findViewById(R.id.ll_left_actions);
                mLlRightActions = (LinearLayout) mTopActionsBar.findViewById(R.id.ll_right_actions);
                mLlCenterActions = (LinearLayout) mTopActionsBar.findViewById(R.id.ll_center_actions);
            }
        }
    }

    /**
     * Adds an icon action to the left section. This action will be always be an image that
     * represents a certain action performed when clicking on it.
     *
     * @param iconRes The action icon drawable resource.
     * @param action  The IAction event to be performed upon a click.
     * @return The image view representing the left action.
     */
    public View addLeftIconAction(int iconRes, final IAction action) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addLeftIconAction iconRes: " + iconRes);

        ImageButton b = null;
        if (mLlLeftActions != null && mInflater != null) {
            // The section is passed as parent only so the button's layout_* attributes resolve
            // against a LinearLayout. attachToRoot is false because inflate would otherwise return
            // the parent itself, and the ImageButton cast would fail.
            b = (ImageButton) mInflater.inflate(R.layout.onenet_top_action_image_button, mLlLeftActions, false);
            if (b != null) {
                b.setImageResource(iconRes);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The action is not checked when added; a null action only fails here, on
                        // the first click.
                        action.performAction(v);
                    }
                });
                // The action is kept as the tag so callers holding the returned view can get back
                // the action bound to it.
                b.setTag(action);
                mLlLeftActions.addView(b);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "left action added, total left actions: " + mLlLeftActions.getChildCount());
            }
        }
        // Null when the section or the inflater is unavailable, so callers must check before using
        // the returned view.
        return b;
    }

    /**
     * Adds a text action to the left section. The action will be always be text that
     * represents a certain action performed when clicking on it.
     *
     * @param text   The action text to represent the action.
     * @param action The IAction event to be performed upon a click.
     * @return The button representing the left action.
     */
    public View addLeftTextIconAction(String text, final IAction action) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addLeftTextAction text: " + text);

        Button b = null;
        if (mLlLeftActions != null && mInflater != null) {
            b = (Button) mInflater.inflate(R.layout.onenet_top_action_text_button, mLlLeftActions, false);
            if (b != null) {
                b.setText(text);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.performAction(v);
                    }
                });
                b.setTag(action);
                mLlLeftActions.addView(b);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "left action added, total left actions: " + mLlLeftActions.getChildCount());
            }
        }
        return b;
    }

    /**
     * Adds a text action to the right section. This action will be always text that represents a
     * certain action performed when clicking on it.
     *
     * @param text   The action text to represent the action.
     * @param action The IAction event to be performed upon a click.
     * @return The button representing the right action.
     */
    public View addRightTextAction(String text, final IAction action) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addRightTextAction text: " + text);

        Button b = null;
        if (mLlRightActions != null && mInflater != null) {
            b = (Button) mInflater.inflate(R.layout.onenet_top_action_text_button, mLlRightActions, false);
            if (b != null) {
                b.setText(text);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.performAction(v);
                    }
                });
                b.setTag(action);
                mLlRightActions.addView(b);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "right action added, total right actions: " + mLlRightActions.getChildCount());
            }
        }
        return b;
    }

    /**
     * Adds an icon action to the right section. This action will be always an image that represents
     * a certain action performed when clicking on it.
     *
     * @param iconRes The action icon drawable resource.
     * @param action  The IAction event to be performed upon a click.
     * @return The image view representing the right action.
     */
    public View addRightIconAction(int iconRes, final IAction action) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addRightIconAction iconRes: " + iconRes);

        ImageButton b = null;
        if (mLlRightActions != null && mInflater != null) {
            b = (ImageButton) mInflater.inflate(R.layout.onenet_top_action_image_button, mLlRightActions, false);
            if (b != null) {
                b.setImageResource(iconRes);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.performAction(v);
                    }
                });
                b.setTag(action);
                mLlRightActions.addView(b);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "right action added, total right actions: " + mLlRightActions.getChildCount());
            }
        }
        return b;
    }

    /**
     * Adds an text action to the center section. This action will be always be text that represents
     * a certain action performed when clicking on it.
     *
     * @param text              The action text to represent the action.
     * @param iconResBack       The background drawable resource we want to set.
     * @param selectedByDfeault If true select the event.
     * @param action            The IAction event to be performed upon a click.
     * @return The button representing the center action.
     */
    public View addCenterTextAction(String text, int iconResBack, boolean selectedByDfeault, final IAction action) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addCenterTextAction text: " + text);

        Button b = null;
        if (mLlCenterActions != null && mInflater != null) {
            // Center buttons use their own tab layout, unlike the text buttons of the side
            // sections.
            b = (Button) mInflater.inflate(R.layout.onenet_top_action_tab_text_button, mLlCenterActions, false);
            if (b != null) {
                b.setText(text);
                b.setBackgroundResource(iconResBack);
                // Selection is set per view only; nothing here unselects the other center actions,
                // so callers showing tab behaviour call unselectCenterActions first.
                b.setSelected(selectedByDfeault);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.performAction(v);
                    }
                });
                b.setTag(action);

                mLlCenterActions.addView(b);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "center action added, total right actions: " + mLlCenterActions.getChildCount());
            }
        }
        return b;
    }

    /**
     * Adds an icon action to the center section. This action will be always be an icon that
     * represents a certain action performed when clicking on it.
     *
     * @param iconRes           The action icon drawable resource.
     * @param iconResBack       The background drawable resource we want to set
     * @param selectedByDfeault If true select the event.
     * @param action            The IAction event to be performed upon a click.
     * @return The view representing the center action.
     */
    public View addCenterIconAction(int iconRes, int iconResBack, boolean selectedByDfeault, final IAction action) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addcenterIconAction iconRes: " + iconRes);

        View topView = null;
        if (mLlCenterActions != null && mInflater != null) {
            // Unlike the other add methods, the clickable, selectable view is the inflated
            // container, and the icon is only its child.
            topView = mInflater.inflate(R.layout.onenet_top_action_tab_icon_button, mLlCenterActions, false);

            // Get image view
            ImageView b = (ImageView) topView.findViewById(R.id.top_actions_center_icon);
            // If the layout has no icon child, the inflated view is still returned but is never
            // added to the section.
            if (b != null) {
                b.setImageResource(iconRes);
                topView.setBackgroundResource(iconResBack);
                topView.setSelected(selectedByDfeault);
                topView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        action.performAction(v);
                    }
                });
                // The tag and listener sit on the container, so the view passed to performAction
                // is the container, not the ImageView.
                topView.setTag(action);
                mLlCenterActions.addView(topView);
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                        "center action added, total center actions: " + mLlCenterActions.getChildCount());
            }
        }
        return topView;
    }

    /**
     * Adds the custom view received as the center action.
     *
     * @param customView The custom view.
     */
    public void addCustomCenterAction(View customView) {
        // Nothing is inflated here, so only the section has to exist; the view must not already
        // have a parent, or addView throws.
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "addCustomCenterAction to view: " + customView);

        if (mLlCenterActions != null) {
            // Appended after any existing center actions; to replace them, call clearCenterActions
            // first.
            mLlCenterActions.addView(customView);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "custom center action added, total center actions: " + mLlCenterActions.getChildCount());
        }
    }

    /**
     * Sets the left actions view visibility
     */
    public void setLeftActionsVisibility(int vis) {
        // Expects View.VISIBLE, View.INVISIBLE or View.GONE. GONE also frees the section's space
        // in the bar, while INVISIBLE keeps it.
        if (mLlLeftActions != null) {
            mLlLeftActions.setVisibility(vis);
        }
    }

    /**
     * Sets the right actions view visibility
     */
    public void setRightActionsVisibility(int vis) {
        if (mLlRightActions != null) {
            mLlRightActions.setVisibility(vis);
        }
    }

    /**
     * Sets the center layout view visibility
     */
    public void setCenterActionsVisibility(int vis) {
        if (mLlCenterActions != null) {
            mLlCenterActions.setVisibility(vis);
        }
    }

    /**
     * Removes all left, right and center actions from the view.
     */
    public void clearAllActions() {
        // Custom center views are removed as well; every action view has to be added again
        // afterwards.
        if (mLlLeftActions != null) {
            mLlLeftActions.removeAllViews();
        }

        if (mLlRightActions != null) {
            mLlRightActions.removeAllViews();
        }

        if (mLlCenterActions != null) {
            mLlCenterActions.removeAllViews();
        }
    }

    /**
     * Removes all left actions from the view.
     */
    public void clearLeftActions() {
        if (mLlLeftActions != null) {
            mLlLeftActions.removeAllViews();
        }
    }

    /**
     * Removes all right actions from the view.
     */
    public void clearRightActions() {
        if (mLlRightActions != null) {
            mLlRightActions.removeAllViews();
        }
    }

    /**
     * Removes all center actions from the view.
     */
    public void clearCenterActions() {
        if (mLlCenterActions != null) {
            mLlCenterActions.removeAllViews();
        }
    }

    /**
     * Unselects all center actions.
     */
    public void unselectCenterActions() {
        // Only the selected state is reset, so click listeners and tags stay in place. Custom
        // center views are unselected too.
        View v = null;
        for (int i = 0; i < mLlCenterActions.getChildCount(); i++) {
            v = mLlCenterActions.getChildAt(i);
            if (v != null) {
                v.setSelected(false);
            }
        }
    }

    /**
     * These run on the inflated child rather than on this view, so the bar's look follows the
     * inner layout. The superclass constructor can call them before setUIComponents has run; the
     * null check makes such early calls no-ops, so a background set through XML attributes on this
     * view is not applied.
     */
    @Override
    public void setBackground(Drawable background) {
        if (mTopActionsBar != null) {
            mTopActionsBar.setBackground(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        if (mTopActionsBar != null) {
            mTopActionsBar.setBackgroundColor(color);
        }
    }

    @Override
    public void setBackgroundResource(int resid) {
        if (mTopActionsBar != null) {
            mTopActionsBar.setBackgroundResource(resid);
        }
    }
}
