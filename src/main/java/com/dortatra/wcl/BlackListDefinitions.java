package com.dortatra.wcl;

/**
 Black list tags facilitate filtering Communicator events from being displayed to the user.  
 These tags should only be applied during the creation of a new 
 communicator requests callback.
 Note that tags are enum values or'd together.  For example tags could be set as follows:\n
 long exampleTags = BlackListTags.BlackListTagVoIPCallIncoming.value() | BlackListTags.BlackListTagVoIPCallOutgoing.value();\n
 previous example unset tags like this:\n
 tags &= ~BlackListTags. BlackListTagVoIPCallIncoming.value();
 \param BLACKLIST_NO_TAGS Indicates no tags or black listing.
 \param BlackListTagVoIPCallIncoming Filter out incoming VoIP calls.
 \param BlackListTagVoIPCallOutgoing Filter out outgoing VoIP calls.
 \param BlacklistTagFileTransferIncoming Filter out file transfer requests from received.
 \param BlacklistTagFileTransferOutgoing Filter out file transfer requests sent.
 \param BlacklistTagChatIncoming Filter out instant messaging requests from received.
 \param BlacklistTagChatOutgoing Filter out instant messaging requests sent.
 \param BlackListTagVideoCallIncoming Filter out incoming video calls.
 \param BlackListTagVideoCallOutgoing Filter out outgoing video calls.
 \param BLACKLIST_ALL_TAGS Indicates every possible tag or action.
 \return
 Enums of varying tag actions.
 */
public class BlackListDefinitions {


	/*! \brief set of black list tag
	 *
	 *	This set of BlacklistTags object that defines Android specific action to 
	 *	be black-listed.
	 *	<li>BlackListTagVoIPCallIncoming  Filter out incoming VoIP calls.                                 
	 *	<li>BlackListTagVoIPCallOutgoing  Filter out outgoing VoIP calls.
	 *	<li>BlacklistTagFileTransferIncoming Filter out FT requests received.                             
	 *	<li>BlacklistTagFileTransferOutgoing Filter out FT requests sent.                      
	 *	<li>BlacklistTagChatIncoming Filter out IM requests received.                            
	 *	<li>BlacklistTagChatOutgoing Filter out IM requests sent.      
	 *	<li>BlackListTagVideoCallIncoming Filter out incoming video calls.
	 *	<li>BlackListTagVideoCallOutgoing Filter out outgoing video calls.
	 *	<li>BLACKLIST_ALL_TAGS		Indicates every possible tag or action. 
	 */
	public enum BlackListTags {
		/**
		 * Each tag occupies its own bit, so tags combine into one long mask with OR and are
		 * removed with AND NOT. NO_TAGS is 0.
		 */
		BLACKLIST_NO_TAGS(0),
		/**
		 * These shifts are int expressions. A tag at bit 31 or higher would need 1L << n to land
		 * in the intended bit of the long value.
		 */
		BlackListTagVoIPCallIncoming(1 << 0),
		BlackListTagVoIPCallOutgoing(1 << 1),
		BlacklistTagFileTransferIncoming(1 << 2),
		BlacklistTagFileTransferOutgoing(1 << 3),
		BlacklistTagChatIncoming(1 << 4),
		BlacklistTagChatOutgoing(1 << 5),
		BlackListTagVideoCallIncoming(1 << 6),
		BlackListTagVideoCallOutgoing(1 << 7),
		/**
		 * ~0 is the int -1. Widened to long, all 64 bits are set, so every tag is included.
		 */
		BLACKLIST_ALL_TAGS(~0),

		;
		private long mValue;

		BlackListTags(long v) {
			mValue = v;
		}

		/**
		 * Constructor for combining multiple blacklist tags.
		 * @param tags List of blacklist tags.
		 */
		BlackListTags(BlackListTags... tags) {
			mValue = 0;
			for (BlackListTags bl : tags)
				mValue |= bl.value();
		}

		public long value() {
			return mValue;
		}
	};

}
