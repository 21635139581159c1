package com.calmetra.wmc.dialogs;

/**
 * Button of a custom dialog: its text, optional icon resource, kind and action.
 */
public class CustomDialogMenuButton {

    /**
     * Button kinds, placed as positive, negative and neutral buttons
     */
    public enum ButtonType {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}

    private final String mText;

    private final int mResourceId;

    private final ButtonType mButtonType;

    private final ICustomDialogAction mAction;

    public CustomDialogMenuButton(String text, ButtonType buttonType, ICustomDialogAction action) {
        this(text, 0, buttonType, action);
    }

    public CustomDialogMenuButton(String text, int resourceId, ButtonType buttonType, ICustomDialogAction action) {
        mText = text;
        mResourceId = resourceId;
        mButtonType = buttonType;
        mAction = action;
    }

    public String getText() {
        return mText;
    }

    public int getResourceId() {
        return mResourceId;
    }

    public ButtonType getButtonType() {
        return mButtonType;
    }

    public ICustomDialogAction getAction() {
        return mAction;
    }
}
