/*
 * Holds feature descriptor strings and the chat state enum, with a mapping from integer codes to
 * ChatState values.
 */
package com.dortatra.wcl;

public class ChatDefinitions
{
  public static final String FeatureJoynUXMessagingUXDescriptor = "JOYNMSGUX"; // Support JOYN UX label over Messaging
  public static final String FeatureOMASIMPLEIMDescriptor = "OMASIMPLEIM"; // Support OMA SIMPLE IM
  public static final String FeatureStandaloneMessagingPagerDescriptor= "STDALONEMSGPAGER"; // Support pager mode

  /**
   * Represents a (group)chat's state.
   */
  public static enum ChatState
  {
    CHATSTATE_INITIAL,
    CHATSTATE_WAITING_ACCEPT,
    CHATSTATE_PENDING_INVITE,
    CHATSTATE_CONNECTING,
    CHATSTATE_CONNECTED,
    CHATSTATE_CLOSED,
    CHATSTATE_FAILED,
    CHATSTATE_CANCELED;

    /**
     * Codes follow declaration order, so each code equals its constant's ordinal; for example, 4
     * gives CHATSTATE_CONNECTED.
     */
    private static ChatState fromInt(int val){

      switch (val)
      {

        case 0:
          return CHATSTATE_INITIAL;
        case 1:
          return CHATSTATE_WAITING_ACCEPT;
        case 2:
          return CHATSTATE_PENDING_INVITE;
        case 3:
          return CHATSTATE_CONNECTING;
        case 4:
          return CHATSTATE_CONNECTED;
        case 5:
          return CHATSTATE_CLOSED;
        case 6:
          return CHATSTATE_FAILED;
        case 7:
          return CHATSTATE_CANCELED;
      }

      // Any code outside 0 to 7, such as -1 or 8, yields null rather than an exception.
      return null;
    }
  }

}
