package com.calmetra.wmc.chats.object;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatMessage;

import java.util.Date;

/**
 * Exactly one of the two messages is set. Every getter treats a null one-to-one message as meaning
 * the group message is present.
 */
public class InstantMessageWrapper {

    private ChatMessage mMessage;
    private GroupChatMessage mGCMessage;

    public InstantMessageWrapper(ChatMessage message) {
        mMessage = message;
    }

    public InstantMessageWrapper(GroupChatMessage message) {
        mGCMessage = message;
    }

    /**
     * Method that returns the InstantMessage text
     *
     * @return The InstantMessage text
     */
    public String getText() {
        return mMessage != null ? mMessage.getContent() : mGCMessage.getContent();
    }

    /**
     * Method that returns the InstantMessage timestamp
     *
     * @return The InstantMessage timestamp
     */
    public Date getTimestamp() {
        return mMessage != null ? mMessage.getTimestamp() : mGCMessage.getTimestamp();
    }

    /**
     * Method that returns the InstantMessage state
     *
     * @return The InstantMessage state
     * @see InstantMessageWrapperState
     */
    public InstantMessageWrapperState getState() {
        // One-to-one message states map one-to-one, and any other state becomes STATE_UNDEFINED.
        if (mMessage != null) {
            switch (mMessage.getState()) {
                case STATE_SENT:
                    return InstantMessageWrapperState.STATE_SENT;
                case STATE_DELIVERED:
                    return InstantMessageWrapperState.STATE_DELIVERED;
                case STATE_DISPLAYED:
                    return InstantMessageWrapperState.STATE_DISPLAYED;
                case STATE_FAILED:
                    return InstantMessageWrapperState.STATE_FAILED;
                case STATE_PENDING:
                    return InstantMessageWrapperState.STATE_PENDING;
                case STATE_SENDING:
                    return InstantMessageWrapperState.STATE_SENDING;
            }
        } else {
            // For group messages only the sender's own failed state is mapped. Every other state
            // reports STATE_UNDEFINED.
            switch (mGCMessage.getOwnState()) {
                case GCM_STATE_FAILED:
                    return InstantMessageWrapperState.STATE_FAILED;
            }
        }

        return InstantMessageWrapperState.STATE_UNDEFINED;
    }

    /**
     * Method that returns the InstantMessage instance
     *
     * @return The InstantMessage instance
     */
    public ChatMessage getChatMessage() {
        return mMessage;
    }

    /**
     * Method that returns the GroupChatMessage instance
     *
     * @return The GroupChatMessage instance
     */
    public GroupChatMessage getGroupChatMessage() {
        return mGCMessage;
    }

    /**
     * Method that returns the InstantMessage Technology
     *
     * @return The Technology of the InstantMessage
     */
    public InstantMessageWrapperTech getTech() {
        if (mMessage != null) {
            switch (mMessage.getTech()) {
                case TECH_IM:
                    return InstantMessageWrapperTech.TECH_IM;
                case TECH_XMS:
                    return InstantMessageWrapperTech.TECH_XMS;
                case TECH_STDALONE:
                    return InstantMessageWrapperTech.TECH_STDALONE;
                case TECH_NONE:
                    return InstantMessageWrapperTech.TECH_NONE;
            }
        } else {
            switch (mGCMessage.getTech()) {
                case TECH_IM:
                    return InstantMessageWrapperTech.TECH_IM;
                case TECH_XMS:
                    return InstantMessageWrapperTech.TECH_XMS;
                case TECH_STDALONE:
                    return InstantMessageWrapperTech.TECH_STDALONE;
                case TECH_NONE:
                    return InstantMessageWrapperTech.TECH_NONE;
            }
        }

        // Reached only for a tech value not listed in the switches above.
        return InstantMessageWrapperTech.TECH_NONE;
    }

    /**
     * Enumerator that represents the InstantMessage state
     */
    public enum InstantMessageWrapperState {
        /**
         * Sent
         */
        STATE_SENT,
        /**
         * Delivered
         */
        STATE_DELIVERED,
        /**
         * Displayed
         */
        STATE_DISPLAYED,
        /**
         * Failed
         */
        STATE_FAILED,
        /**
         * Pending
         */
        STATE_PENDING,
        /**
         * Undefined
         */
        STATE_UNDEFINED,
        /**
         * Sending
         */
        STATE_SENDING,
        /**
         * No delivery notifications
         */
        STATE_NO_DELIVERY_NOTIFICATIONS
    }

    /**
     * Enumerator that represents the InstantMessage technology
     */
    public enum InstantMessageWrapperTech {
        /**
         * IM technology
         */
        TECH_IM,
        /**
         * XMS technology
         */
        TECH_XMS,
        /**
         * Standalone technology
         */
        TECH_STDALONE,
        /**
         * No technology
         */
        TECH_NONE
    }

}
