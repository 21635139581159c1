package com.dortatra.wcl;

import com.dortatra.wcl.jni.NativeShared;

import java.util.Date;

/**
 * An instant message (IM).
 */
public class ChatMessage extends NativeShared{
  private ChatMessage() {
  }

  /**
   * Both constructors are private, so code outside this class cannot create a ChatMessage
   * directly. This one hands the objectId and props pair up to NativeShared.
   */
  private ChatMessage(long objectId, long props) {
    super(objectId, props);
  }

  /**
   * Message id
   */
  public native int  getId();

  /**
   * Message state
   */
  public native State getState();
  public native void setState(State state);


  /**
   * State timestamp
   */
  public native Date getStateTimestamp();
  public native void setStateTimestamp(Date timestamp);


  /**
   * Timeout state
   */
  public native TimeoutState getTimeoutState();

  public native void setTimeoutState(TimeoutState state);

  /**
   * Whether the message is marked as spam
   */
  public native boolean isSpam();

  public native void setIsSpam(boolean spam);

  /**
   * Timeout state as its integer value
   */
  public native int getTimeoutStateOrdinal();

  /**
   * Direction, on incoming or outgoing path of the message
   */
  public native boolean getIncoming();

  public native void setIncoming(boolean incoming);

  /**
   * Peer on the other side of the message
   */
  public native URI getPeer();

  public native void setPeer(URI uri);

  /**
   * Message timestamp
   */
  public native Date getTimestamp();

  public native void setTimestamp(Date timestamp);

  /**
   * Message content
   */
  public native String getContent();

  /**
   * Takes raw bytes, while getContent returns a String.
   */
  public native void setContent(byte[] content);

  /**
   * Message type
   */
  public native MediaType getContenttype();

  public native void setContenttype(MediaType type);

  /**
   * Technology used when sending the message
   */
  public native Tech getTech();
  public native void setTech(Tech tech);


  public native String getNetworkId();

  /**
   * Order of the message in the history
   */
  public native long getHistoryOrder();
  public native void setHistoryOrder(long id);


  /**
   * Timestamp of the message in the history
   */
  public native Date getHistoryTimestamp();
  public native void setHistoryTimestamp(Date timestamp);

  /**
   * Whether the message has been displayed
   */
  public native boolean getDisplayed();
  public native void setDisplayed(boolean dispalyed);
  /**
   * Special flags as defined in SpecialFlags subclass
   */
  public native int getSpecialFlags();
  /**
   * A bit set of SpecialFlags values. For example, store & forward is set when (getSpecialFlags()
   * & SpecialFlags.CHATMSG_SPECIAL_STFW) != 0.
   */
  public native void setSpecialFlags(int flags);

  @Override
  protected native long jniCtor();

  /**
   * Receives an objectId and props pair, the same two values the two-argument constructor accepts.
   */
  @Override
  protected native void jniDtor(long objectId, long props);

  /**
   * Although this is an inner class, its only member is a compile-time constant, so it is readable
   * without an instance.
   */
  public class SpecialFlags
  {
    public final static int CHATMSG_SPECIAL_STFW = 1;  /** store & forward message */
  }

  /**
   * Timeout decision state for a message.
   */
  public static enum TimeoutState {
    TIMEOUT_STATE_NONE,
    TIMEOUT_STATE_TIMEOUT,
    TIMEOUT_STATE_IGNORE;

    /**
     * Maps 0..2 in declaration order, e.g. 1 gives TIMEOUT_STATE_TIMEOUT. Any other value returns
     * null, so keep this switch in step with the constants.
     */
    private static TimeoutState fromInt(int val){
      TimeoutState state;
      switch (val)
      {
        case 0:
          state = TIMEOUT_STATE_NONE;
          break;
        case 1:
          state = TIMEOUT_STATE_TIMEOUT;
          break;
        case 2:
          state = TIMEOUT_STATE_IGNORE;
          break;
        default:
          state = null;
          break;
      }
      return state;
    }
  }

  public static enum Tech {
    TECH_NONE,
    TECH_IM,
    TECH_XMS,
    TECH_STDALONE;

    /**
     * Maps 0..3 in declaration order, e.g. 2 gives TECH_XMS. Any other value returns null.
     */
    private static Tech fromInt(int val){
      Tech tech;
      switch (val)
      {
        case 0:
          tech = TECH_NONE;
          break;
        case 1:
          tech = TECH_IM;
          break;
        case 2:
          tech = TECH_XMS;
          break;
        case 3:
          tech = TECH_STDALONE;
          break;
        default:
          tech = null;
          break;
      }
      return tech;
    }
  }

  public static enum State {
    STATE_NONE,
    STATE_PENDING,
    STATE_SENDING,
    STATE_SENT,
    STATE_RECEIVED,
    STATE_FAILED,
    STATE_DELIVERED,
    STATE_DISPLAYED;

    /**
     * Maps 0..7 in declaration order, e.g. 6 gives STATE_DELIVERED. Any other value returns null,
     * so new or reordered constants require matching cases.
     */
    private static State fromInt(int val){
      State state;
      switch (val)
      {
        case 0:
          state = STATE_NONE;
          break;
        case 1:
          state = STATE_PENDING;
          break;
        case 2:
          state = STATE_SENDING;
          break;
        case 3:
          state = State.STATE_SENT;
          break;
        case 4:
          state = State.STATE_RECEIVED;
          break;
        case 5:
          state = State.STATE_FAILED;
          break;
        case 6:
          state = STATE_DELIVERED;
          break;
        case 7:
          state = STATE_DISPLAYED;
          break;
        default:
          state = null;
          break;
      }
      return state;
    }
  }
}
