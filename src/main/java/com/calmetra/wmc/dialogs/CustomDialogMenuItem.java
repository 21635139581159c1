package com.calmetra.wmc.dialogs;

import android.graphics.drawable.Drawable;

import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter.RowTypes;

/**
 * Option item of a custom dialog menu
 *
 */
public class CustomDialogMenuItem {

    /**
     * Row status values
     */
    public enum RowStatus{NONE, ME, ON, OFF}

    /**
     * Main text
     */
    protected String mMainText;

    /**
     * Secondary text
     */
    protected final String mSecondaryText;

    /**
     * Icon identifier
     */
    protected int mIconId;

    /**
     * Action
     */
    protected final ICustomDialogAction mAction;

    /**
     * Row type
     */
    protected final RowTypes mType;
    
    /**
     * Row status
     */
    protected final RowStatus mRowStatus;
    
    /**
     * Icon drawable
     */
    protected Drawable mIconDrawable;

    /**
     * Constructor
     * 
     * @param mainText Main text
     * @param secondaryText Secondary text
     * @param iconId Icon identifier
     * @param action Action to be executed when the item is clicked
     */
    public CustomDialogMenuItem(final String mainText, final String secondaryText, final int iconId, final ICustomDialogAction action) {
        // Resource-id constructors leave the drawable null and use a plain item row.
        this(mainText, secondaryText, iconId, null, action, RowTypes.ROW_ITEM, RowStatus.NONE);
    }
    
    /**
     * Constructor with row status
     * 
     * @param mainText Main text
     * @param secondaryText Secondary text
     * @param iconId Icon identifier
     * @param action Action to be executed when the item is clicked
     * @param rowStatus The row status
     */
    public CustomDialogMenuItem(final String mainText, final String secondaryText, final int iconId, final ICustomDialogAction action, final RowStatus rowStatus) {
        this(mainText, secondaryText, iconId, null, action, RowTypes.ROW_ITEM, rowStatus);
    }

    /**
     * Constructor
     * 
     * @param mainText Main text
     * @param secondaryText Secondary text
     * @param iconDrawable Icon drawable
     * @param action Action to be executed when the item is clicked
     */
    public CustomDialogMenuItem(final String mainText, final String secondaryText, final Drawable iconDrawable, final ICustomDialogAction action) {
        // -1 marks "no icon resource", so binding relies on the drawable.
        this(mainText, secondaryText, -1, iconDrawable, action, RowTypes.ROW_ITEM, RowStatus.NONE);
    }
    
    /**
     * Constructor with row status
     * 
     * @param mainText Main text
     * @param secondaryText Secondary text
     * @param iconDrawable Drawable object
     * @param action Action to be executed when the item is clicked
     * @param rowStatus The row status
     */
    public CustomDialogMenuItem(final String mainText, final String secondaryText, final Drawable iconDrawable, final ICustomDialogAction action, final RowStatus rowStatus) {
        this(mainText, secondaryText, -1, iconDrawable, action, RowTypes.ROW_ITEM, rowStatus);
    }

    /**
     * Constructor
     * 
     * @param mainText Main text
     * @param secondaryText Secondary text
     * @param iconId Icon identifier
     * @param action Action to be executed when the item is clicked
     * @param type Type of row
     * @param rowStatus Row status
     */
    public CustomDialogMenuItem(final String mainText, final String secondaryText, final int iconId, final ICustomDialogAction action, final RowTypes type, final RowStatus rowStatus) {
        this(mainText, secondaryText, iconId, null, action, type, rowStatus);
    }
    /**
     * Constructor
     * 
     * @param mainText Main text
     * @param secondaryText Secondary text
     * @param iconId Icon identifier
     * @param iconDrawable Icon drawable
     * @param action Action to be executed when the item is clicked
     * @param type Type of row
     * @param rowStatus Row status
     */
    public CustomDialogMenuItem(final String mainText, final String secondaryText, final int iconId, final Drawable iconDrawable, final ICustomDialogAction action, final RowTypes type, final RowStatus rowStatus) {
        // All other constructors end here. Main text, icon id and drawable stay mutable for
        // session state updates; the other fields are fixed.
        mMainText = mainText;
        mSecondaryText = secondaryText;
        mIconId = iconId;
        mAction = action;
        mType = type;
        mRowStatus = rowStatus;
        mIconDrawable = iconDrawable;
    }

    /**
     * Get main text
     * 
     * @return Main text
     */
    public String getMainText() {
        // CustomDialogMenuAdapter compares this text case-insensitively with its state strings, so
        // it should not be null for items whose adapter receives session updates.
        return mMainText;
    }

    /**
     * Get secondary text
     * 
     * @return Secondary text
     */
    public String getSecondaryText() {
        return mSecondaryText;
    }

    /**
     * Get icon identifier
     * 
     * @return Icon identifier
     */
    public int getIconId() {
        return mIconId;
    }
    
    /**
     * Get icon drawable
     * 
     * @return Drawable object
     */
    public Drawable getIconDrawable(){
        return mIconDrawable;
    }
    /**
     * Get action
     * 
     * @return Action
     */
    public ICustomDialogAction getAction() {
        // A null action makes the row disabled. CustomListDialog then neither dismisses nor runs
        // anything on click.
        return mAction;
    }

    /**
     * Get row type
     * 
     * @return Type of row
     */
    public RowTypes getRowType() { return mType; }
    
    /**
     * Set main text
     * 
     * @param mainText Main text
     */
    public void setMainText(final String mainText) {
        mMainText = mainText;
    }

    /**
     * Set icon identifier
     * 
     * @param iconId Icon Identifier
     */
    public void setIconId(final int iconId) {
        // -1 means no icon resource. A drawable set on the item still takes precedence.
        mIconId = iconId;
    }
    
    /**
     * Set Drawable object
     * 
     * @param iconDrawable Drawable object
     */
    public void setIconDrawable(final Drawable iconDrawable){
        mIconDrawable = iconDrawable;
    }
    
    /**
     * Get row status 
     * 
     * @return The row status
     */
    public RowStatus getRowStatus() {
        // In multiple-choice rows only NONE, ON and OFF change the status icon.
        return mRowStatus;
    }
    
}
