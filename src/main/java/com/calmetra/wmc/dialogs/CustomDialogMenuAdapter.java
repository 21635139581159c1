package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmetra.wmc.storage.cache.ImageResizer;

import java.util.ArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * List adapter for the options of a custom dialog menu
 *
 */
public class CustomDialogMenuAdapter extends BaseAdapter {

    /**
     * Row types
     */
    public enum RowTypes {
        /**
         * Each row type has its own layout. The type is stored as the row view's tag, so a
         * recycled view is reused only for a row of the same type.
         */
        ROW_ITEM, ROW_STATE, ROW_PARTICIPANT, ROW_ME
    };
    
    /**
     * Context
     */
    private Context mContext;
    
    /**
     * Layout inflater
     */
    private LayoutInflater mInflater;
    
    /**
     * Maximum number of lines
     */
    private int mMaxLines;
    
    /**
     * Text ellipsize type
     */
    private TextUtils.TruncateAt mEllipsize;

    /**
     * List choice mode
     */
    private int choiceMode;

    /**
     * Option items
     */
    private ArrayList<CustomDialogMenuItem> mItems;

    /**
     * Constructor
     * 
     * @param choice The choice mode
     */
    public CustomDialogMenuAdapter(final int choice) {
        // -1 means no text style was given. setTextStyle(TextView) then leaves the layout's own
        // line and ellipsize settings alone.
        this.mMaxLines = -1;
        this.mEllipsize = null;
        this.mItems = new ArrayList<CustomDialogMenuItem>();
        this.choiceMode = choice;
    }

    /**
     * Constructor
     */
    public CustomDialogMenuAdapter() {
        // Single choice sends every row through setLayoutSingleModal and the one option layout.
        this(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Add menu option item
     * 
     * @param item Menu option item
     */
    public void addOption(final CustomDialogMenuItem item) {
        // Items keep insertion order and duplicates are kept. A row's position is its index in
        // this list.
        mItems.add(item);
    }

    /**
     * Set list item text style parameters
     * 
     * @param maxLines Maximum number of lines
     * @param ellipsize Text ellipsize type
     */
    public void setTextStyle(final int maxLines, final TextUtils.TruncateAt ellipsize) {
        // Store parameters
        mMaxLines = maxLines;
        // Takes effect when rows are next bound. Rows already on screen keep their style until the
        // list redraws.
        mEllipsize = ellipsize;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CustomDialogMenuItem getItem(final int position) {
        return mItems.get(position);
    }

    /**
     * The position is used as the id, so an id refers to a different item after the list is
     * cleared and refilled.
     */
    @Override
    public long getItemId(final int position) { return position; }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final CustomDialogMenuItem option = getItem(position);
        // The multiple-modal and multiple modes use the per-row-type layouts. Every other choice
        // mode, single included, uses the single option layout.
        return choiceMode == ListView.CHOICE_MODE_MULTIPLE_MODAL ? setLayoutMultipleModal(convertView, parent, option) :
                choiceMode == ListView.CHOICE_MODE_MULTIPLE ? setLayoutMultiple(convertView, parent, option) :
                        setLayoutSingleModal(convertView, parent, option);
    }

    /**
     * Set a custom layout for multiple modal list views
     * 
     * @param convertView A recycled view, null for a new one
     * @param parent The list view associated with this adapter
     * @param option Menu option item
     * @return The view to be used
     */
    private View setLayoutMultipleModal(View convertView, final ViewGroup parent, final CustomDialogMenuItem option) {
        // Enum constants are singletons, so a reference comparison with the tag detects a recycled
        // view of another row type. Such a view is replaced by a fresh inflation.
        if ((convertView == null) || (option.getRowType() != convertView.getTag())) {
            convertView = loadLayout(convertView, parent, option);
        }

        final TextView tvMainText = (TextView) convertView.findViewById(R.id.tv_dialog_main_text);
        tvMainText.setText(option.getMainText());

        // Set text style parameters
        setTextStyle(tvMainText);

        // Set row options state icons
        if (option.getRowType() == RowTypes.ROW_STATE) {
            final Drawable tempDrawable = option.getIconDrawable();

            // A drawable takes precedence over the icon id. With no drawable and id -1 the icon is
            // made INVISIBLE, which keeps its space so the text stays aligned.
            if (tempDrawable != null) {
                ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_session_state);
                ivIcon.setBackgroundDrawable(option.getIconDrawable());
                ivIcon.setVisibility(View.VISIBLE);
            } else {
                if (option.getIconId() != -1) {
                    ((ImageView) convertView.findViewById(R.id.iv_session_state)).setBackgroundResource(option.getIconId());
                    ((ImageView) convertView.findViewById(R.id.iv_session_state)).setVisibility(View.VISIBLE);
                } else {
                    ((ImageView) convertView.findViewById(R.id.iv_session_state)).setVisibility(View.INVISIBLE);
                }

            }
        }
        return convertView;
    }

    /**
     * Set a custom layout for multiple list views
     * 
     * @param convertView A recycled view, null for a new one
     * @param parent The list view associated with this adapter
     * @param option Menu option item
     * @return The view to be used
     */
    private View setLayoutMultiple(View convertView, final ViewGroup parent, final CustomDialogMenuItem option) {
        if ((convertView == null) || (option.getRowType() != convertView.getTag())) {
            convertView = loadLayout(convertView, parent, option);
        }

        final TextView tvMainText = (TextView) convertView.findViewById(R.id.tv_dialog_main_text);
        tvMainText.setText(option.getMainText());

        // Set text style parameters
        setTextStyle(tvMainText);

        // Set row options state icons
        final ImageView status = (ImageView) convertView.findViewById(R.id.iv_user_state);
        
        // Status icons come from theme attributes, so they follow the current theme. This path
        // needs setContext to have been called first.
        TypedValue tv = new TypedValue();
        switch(option.getRowStatus()) {
            case NONE: status.setVisibility(View.INVISIBLE); break;
            case ON:
                status.setVisibility(View.VISIBLE);
                mContext.getTheme().resolveAttribute(R.attr.groupChatParticipantUserActive, tv, true);
                status.setBackgroundResource(tv.resourceId);
                break;
            case OFF:
                status.setVisibility(View.VISIBLE);
                mContext.getTheme().resolveAttribute(R.attr.groupChatParticipantUserInactive, tv, true);
                status.setBackgroundResource(tv.resourceId);
                break;
            default: break;
        }

        return convertView;
    }

    /**
     * Load layout
     * 
     * @param convertView A recycled view, null for a new one
     * @param parent The list view associated with this adapter
     * @param option Menu option item
     * @return The view to be used
     */
    private View loadLayout(View convertView, final ViewGroup parent, final CustomDialogMenuItem option) {
        // Every RowTypes value inflates its own layout. A null row type makes this switch throw.
        switch (option.getRowType()) {
            case ROW_ITEM:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_item, parent, false);
                break;
            case ROW_STATE:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_state, parent, false);
                break;
            case ROW_PARTICIPANT:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_participant, parent, false);
                break;
            case ROW_ME:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_participant_me, parent, false);
                break;
        }

        // The tag lets the binders tell whether a later recycled view fits a row.
        convertView.setTag(option.getRowType());
        
        return convertView;
    }

    /**
     * Set single modal layout
     * 
     * @param convertView A recycled view, null for a new one
     * @param parent The list view associated with this adapter
     * @param option Menu option item
     * @return The view to be used
     */
    private View setLayoutSingleModal(View convertView, final ViewGroup parent, final CustomDialogMenuItem option) {
        // Get parent context
        final Context context = parent.getContext();
        // If we're being asked to create a new view, inflate custom layout
        if (convertView == null) {
            // Inflation here uses the parent's context. Only the drawable icon branch below reads
            // mContext.
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.custom_dialog_option, parent, false);
        }

        final TextView tvMainText = (TextView) convertView.findViewById(R.id.tv_dialog_main_text);
        tvMainText.setText(option.getMainText());

        // Set text style parameters
        setTextStyle(tvMainText);

        final Drawable tempDrawable = option.getIconDrawable();

        // Set icons
        if (tempDrawable != null) {
            // Drawable icons are scaled to the option icon size. Resource icons are drawn at their
            // intrinsic size.
            final int sizeIcon = mContext.getResources().getDimensionPixelSize(R.dimen.custom_dialog_option_icon_size);
            Drawable dr = ImageResizer.resizeDrawable(option.getIconDrawable(), sizeIcon, mContext);
            tvMainText.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);
        } else {
            if (option.getIconId() != -1) {
                final Drawable tempIcon = context.getResources().getDrawable(option.getIconId());
                tvMainText.setCompoundDrawablesWithIntrinsicBounds(tempIcon, null, null, null);
            } else {
                // Clearing matters because a recycled row may still show the previous item's icon.
                tvMainText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        // The secondary line shows only for non-null, non-empty text. Otherwise it is GONE, so it
        // takes no space and a recycled row does not keep old text.
        final TextView tvSecondaryText = (TextView) convertView.findViewById(R.id.tv_dialog_secondary_text);

        // Set secondary text
        if ((option.getSecondaryText() != null) && (option.getSecondaryText().length() > 0)) {
            tvSecondaryText.setText(option.getSecondaryText());
            tvSecondaryText.setVisibility(View.VISIBLE);
        } else {
            tvSecondaryText.setVisibility(View.GONE);
        }

        // Rows without an action are disabled, and CustomListDialog ignores clicks on them.
        convertView.setEnabled(option.getAction() != null);

        return convertView;
    }

    /**
     * Set text view style parameter
     * 
     * @param textView Text view to be styled
     */
    private void setTextStyle(final TextView textView) {
        // A limit of 1 also turns on single-line mode. Ellipsize is applied only together with a
        // line limit.
        if (mMaxLines != -1) {
            textView.setSingleLine(mMaxLines == 1 ? true : false);
            textView.setMaxLines(mMaxLines);

            if (mEllipsize != null) {
                textView.setEllipsize(mEllipsize);
            }
        }
    }

    /**
     * Clear menu option items
     */
    public void clear() {
        // Drops all items, so later addOption calls start again at position 0.
        mItems = new ArrayList<CustomDialogMenuItem>();
    }

    /**
     * Set context
     * 
     * @param context Context
     */
    public void setContext(final Context context) {
        mContext = context;
        // Must run before rows use mContext or mInflater, and before updateSessionState, which
        // reads string arrays through mContext.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Update session state icon and text
     * 
     * @param optionsState Options session state
     * @param iconID Session state icon
     * @param sessionStateString Session state text message
     */
    public void updateSessionState(final String optionsState, final int iconID, final String sessionStateString) {
        // Get item location
        final int[] index = getIconLocation(optionsState, sessionStateString);
        // Update option state text
        if (!TextUtils.isEmpty(optionsState) && (index[0] != -1)) {
            // Items are located by their current main text. An item is found only while its text
            // still matches one of the known state strings.
            mItems.get(index[0]).setMainText(optionsState);
        }
        // Update session state text and icon
        if (!TextUtils.isEmpty(sessionStateString) && (index[1] != -1)) {
            mItems.get(index[1]).setMainText(sessionStateString);
            // An icon id of -1 keeps the item's current icon.
            if (iconID != -1) {
                mItems.get(index[1]).setIconId(iconID);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Update session state icon and text
     * 
     * @param optionsState Options session state
     * @param iconDrawable Session state drawable
     * @param sessionStateString Session state string message
     */
    public void updateSessionState(final String optionsState, final Drawable iconDrawable, final String sessionStateString) {
        // Get item location
        final int[] index = getIconLocation(optionsState, sessionStateString);
        // Update option state text
        if (!TextUtils.isEmpty(optionsState) && (index[0] != -1)) {
            mItems.get(index[0]).setMainText(optionsState);
        }
        // Update session state text and icon
        if (!TextUtils.isEmpty(sessionStateString) && (index[1] != -1)) {
            mItems.get(index[1]).setMainText(sessionStateString);
            // A null drawable keeps the current one. A drawable on the item outranks its icon id
            // when the row is bound.
            if (iconDrawable != null) {
                mItems.get(index[1]).setIconDrawable(iconDrawable);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Find location of session state and options state items
     * 
     * @param optionsState Options session state
     * @param sessionStateString Session state string message
     * @return Location of items
     */
    private int[] getIconLocation(final String optionsState, final String sessionStateString) {
        // Returns {options item index, session item index}, each -1 when no item's text matches
        // the corresponding string array.
        boolean optionsFound = false;
        boolean stateFound = false;
        final int[] index = new int[2];
        
        for (int i = 0; i < index.length; i++) {
            index[i] = -1;
        }
        final String[] tempOptions = mContext.getResources().getStringArray(R.array.options_state);
        final String[] tempState = mContext.getResources().getStringArray(R.array.session_state);

        String tempString;

        // The first match wins for each slot, and the scan stops once both are found. One item can
        // fill both slots if its text appears in both arrays.
        for (int i = 0; i < mItems.size(); i++) {
            if (optionsFound && stateFound) {
                return index;
            } else {
                if (!optionsFound) {
                    for (int j = 0; j < tempOptions.length; j++) {
                        tempString = tempOptions[j];

                        // Matching ignores case. Every scanned item needs non-null main text or
                        // this throws. Example: item 2 matching the options array and item 0
                        // matching the state array gives {2, 0}.
                        if (mItems.get(i).getMainText().equalsIgnoreCase(tempString)) {
                            index[0] = i;
                            optionsFound = true;
                            break;
                        }
                    }
                }
                if (!stateFound) {
                    for (int j = 0; j < tempState.length; j++) {
                        tempString = tempState[j];
                        if (mItems.get(i).getMainText().equalsIgnoreCase(tempString)) {
                            index[1] = i;
                            stateFound = true;
                            break;
                        }
                    }
                }
            }
        }
        return index;
    }
}
