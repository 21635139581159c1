package com.calmetra.wmc.calls.entities;

/**
 * CallRejectMessage.java Class to store information related about
 * call reject message.
 *
 */
public class CallRejectMessage {
    //Reject message actions.
    public static final String REJECT_MESSAGE_OPEN_CHAT = "OPEN";
    public static final String REJECT_MESSAGE_SEND_MESSAGE = "SEND";
    //Reject message action type.
    public enum CallRejectMessageActionType {
        OPEN_CHAT,
        SEND_MESSAGE
    }
    /**
     * The reject message text .
     */
    private String mRejectMessageText;
    /**
     * The reject message description.
     */
    private String mRejectMessageDescription;
    /**
     * The reject message action.
     */
    private CallRejectMessageActionType mRejectMessageAction;

    /**
     * Constructor.
     *
     * @param rejectMessageDescription The reject message description (String).
     */
    public CallRejectMessage(String rejectMessageDescription) {
        // The description is used as the text as well, and the action defaults to SEND_MESSAGE.
        this(rejectMessageDescription, rejectMessageDescription, CallRejectMessageActionType.SEND_MESSAGE);
    }

    /**
     * Constructor.
     *
     * @param rejectMessageDescription The reject message description (String).
     * @param rejectMessageAction      The reject message action
     *                                 (CallRejectMessageActionType).
     */
    public CallRejectMessage(String rejectMessageDescription, CallRejectMessageActionType rejectMessageAction) {
        // The text becomes an empty string, not null, so getRejectMessageText returns a non-null
        // value for messages built this way.
        this(rejectMessageDescription, "", rejectMessageAction);
    }

    /**
     * Constructor.
     *
     * @param rejectMessageDescription The reject message description (String).
     * @param rejectMessageText        The reject message text (String).
     * @param rejectMessageAction      The reject message action
     *                                 (CallRejectMessageActionType).
     */
    public CallRejectMessage(String rejectMessageDescription, String rejectMessageText, CallRejectMessageActionType rejectMessageAction) {
        // The argument order is description, then text, then action. Both strings have the same
        // type, so swapping them still compiles.
        mRejectMessageDescription = rejectMessageDescription;
        mRejectMessageText = rejectMessageText;
        mRejectMessageAction = rejectMessageAction;
    }

    /**
     * Returns the reject message text.
     *
     * @return The reject message text (String).
     */
    public String getRejectMessageText() {
        return mRejectMessageText;
    }

    /**
     * Sets the new reject message text.
     *
     * @param newRejectMessageText The new reject message text (String).
     */
    public void setRejectMessageText(String newRejectMessageText) {
        // The value is stored as given, and null is accepted.
        mRejectMessageText = newRejectMessageText;
    }

    /**
     * Returns the reject message description.
     *
     * @return The reject message description.
     */
    public String getRejectMessageDescription() {
        return mRejectMessageDescription;
    }

    /**
     * Sets the new reject message description.
     *
     * @param newRejectMessageDescription The new reject message description
     *                                    (String).
     */
    public void setRejectMessageDescription(String newRejectMessageDescription) {
        // This changes only the description. A text copied from it by the single-argument
        // constructor keeps its old value.
        mRejectMessageDescription = newRejectMessageDescription;
    }

    /**
     * Returns the reject message action.
     *
     * @return The reject message action (CallRejectMessageActionType).
     */
    public CallRejectMessageActionType getRejectMessageAction() {
        return mRejectMessageAction;
    }

    /**
     * Sets the new reject message action.
     *
     * @param newRejectMessageAction The new reject message action
     *                               (CallRejectMessageActionType).
     */
    public void setRejectMessageAction(CallRejectMessageActionType newRejectMessageAction) {
        mRejectMessageAction = newRejectMessageAction;
    }
}
