/*
 * Builds the list row for an outgoing call whose row carries four buttons: send a voice message,
 * send a text, call again and ignore. getView rejects a null call, then
 * setupOutgoingLeaveMessageCall inflates a new row or reuses a recycled one, fills the avatar and
 * title from the contact cache, and wires each button to a method of the action interface held in
 * mView. The call, context and action interface are inherited from MyCallEntry, and the click
 * handlers read them when the button is pressed, not when the row is built. The entry reports zero
 * duration, allows dragging and returns false from hasAction.
 */
package com.calmetra.wmc.calls.ui;

import android.app.Activity;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.calls.CallUtils;
import com.calmetra.wmc.calls.entities.WmcCall;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.utils.ContactUtils;

import pt.vodafone.ephoneonenet.R;

/**
 * My Call Entry for initiated call for shared message (leave message) calls
 * 
 */
public class MyCallOutgoingLeaveMessage extends MyCallEntry {
	
	/**
	 * Log tag shared by every debug line of this entry.
	 */
	private static final String TAG = "MyCallOutgoingLeaveMessage";
	
	/**
	 * Constructor
	 * 
	 * @param myCall The My Call object
	 * @param context Activity context
	 * @param view Interface for actions
	 */
	public MyCallOutgoingLeaveMessage(WmcCall myCall, Activity context, IMyCallEntryAction view) {
		super(myCall, context, view);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, MyCallsAdapter callsAdapter) {
		// Fails fast with the row position in the message, because every later step dereferences
		// the call.
		if (mMyCall == null)
            throw new NullPointerException("MyCall in position: " + position + " may not be NULL");
		
		ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "outgoing Call leave message with sate: " + mMyCall.getState());

		View result;
        // Builds or rebinds the row first; setVisibility then works on the finished view.
        result = setupOutgoingLeaveMessageCall(convertView, inflater, parent, callsAdapter);
        
        // Set the visibility of the items
		setVisibility(result);
		
		return result;
	}

	@Override
	public int getViewType() {
		// The value is the enum constant's ordinal, so reordering MyCallEntryType changes the
		// number this entry reports.
		return MyCallEntryType.MESSAGE_ENTRY_OUTGOING_CALL_LEAVE_MESSAGE.ordinal();
	}

	@Override
	public int calculateCallDurationTime() {
		// Duration is fixed at 0 for this kind of entry.
		return 0;
	}

	@Override
	public boolean allowDragging() {
		return true;
	}

	@Override
	public boolean hasAction() {
		return false;
	}
	
	/**
	 * Setup view holder for an outgoing leave message call
	 * 
	 * @param convertView Convert view
	 * @param inflater Layout inflater
	 * @param parent Parent view group
	 * @param callsAdapter Calls adapter instance
	 * @return View
	 */
    private View setupOutgoingLeaveMessageCall(View convertView, LayoutInflater inflater, ViewGroup parent, MyCallsAdapter callsAdapter) {
    	ViewHolderOutgoingCallLeaveMessage holder;
    	
        // A null convertView means nothing can be recycled, so the layout is inflated and a holder
        // is created and stored as its tag; otherwise the holder is taken from the recycled view's
        // tag.
        if (convertView == null){
        	convertView = inflater.inflate(R.layout.my_calls_outgoing_leave_message, parent, false);
        	holder = new ViewHolderOutgoingCallLeaveMessage();
        	
        	// Only the avatar and title are looked up here; the four button containers are found
        	// just below.
        	setupContactDetailHolder(holder, convertView, inflater, parent, callsAdapter);
        	
        	holder.sendVoice = convertView.findViewById(R.id.rl_send_voice);
        	holder.sendText = convertView.findViewById(R.id.rl_send_text);
        	holder.sendRecall = convertView.findViewById(R.id.rl_recall);
        	holder.sendIgnore = convertView.findViewById(R.id.rl_ignore);
        	
            convertView.setTag(holder);
        }else{
        	holder = (ViewHolderOutgoingCallLeaveMessage) convertView.getTag();
        }
        
        // The peer URI read here is only used in the next log line.
        URI number =mMyCall.getPeer();
        
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "setup outgoing call for URI: " + number);
        
		// Contact details are filled only when the layout provides both views, because
		// setupContactDetailInfo writes to both without checking.
		if(holder.avatar != null && holder.title != null){
			setupContactDetailInfo(holder);
		}
    	
		// Listeners are set on every bind, not only at inflation, so a recycled row acts on the
		// call of the entry now shown; each new listener replaces the one left by the row's
		// previous entry.
		if(holder.sendVoice != null){
			holder.sendVoice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "send voice to: " + mMyCall.getPeer());
					
					// The click is handed to the screen's action interface along with this entry's
					// call.
					mView.sendVoiceMessage(mMyCall);
				}
			});
		}
		
		if(holder.sendText != null){
			holder.sendText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "send text to: " + mMyCall.getPeer());
					
					mView.sendTextMessage(mMyCall);
				}
			});
		}
		
		if(holder.sendRecall != null){
			holder.sendRecall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "recall to: " + mMyCall.getPeer());
					
					mView.recall(mMyCall);
				}
			});
		}
		
		if(holder.sendIgnore != null){
			holder.sendIgnore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ignore: " + mMyCall.getPeer());
					
					mView.ignoreNotReplyMessage(mMyCall);
				}
			});
		}

        return convertView;
    }
    
    /**
     * Setup holder
     * 
     * @param holder View holder
     * @param convertView Convert view
     * @param inflater Layout inflater
     * @param parent Parent view group
     * @param callsAdapter Calls adapter instance
     */
    private void setupContactDetailHolder(ViewHolderOutgoingCallLeaveMessage holder, View convertView, LayoutInflater inflater, ViewGroup parent, MyCallsAdapter callsAdapter) {
        // Only the avatar and title views are looked up; the inflater, parent and adapter
        // arguments are not read.
        holder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
        holder.title = (TextView) convertView.findViewById(R.id.tv_title);
    }
    
    /**
     * Method that shows contact avatar and name, if exists
     * 
     * @param holder View holder
     */
    private void setupContactDetailInfo(ViewHolderOutgoingCallLeaveMessage holder) {
    	
    	//Show the contact name and avatar
    	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "get contact with number: " + mMyCall.getPeer().getUsername());
        // The lookup key is the username part of the peer URI, so getPeer() must not return null
        // here.
        Contact contact = ContactUtils.getCachedContact(mMyCall.getPeer().getUsername());
        
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "contact: " + contact);
        
        // A cached contact supplies the photo, loaded by contact id, and the formatted name; with
        // no match the row falls back to the theme's default avatar and the raw username.
        if (contact != null) {
        	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Contact found, set contact photo");
			ContactUtils.loadContactPhoto(mContext, contact.getId(), holder.avatar);
			
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Contact found, set contact name");
			setContactName(contact, holder.title);
			
        } else {
        	// The default avatar drawable is resolved from the current theme attribute, not from a
        	// fixed resource.
        	holder.avatar.setImageResource(AbstractFragActivity.getAttributeId(R.attr.drawableDefaultContactAvatar));
            holder.title.setText(mMyCall.getPeer().getUsername());
            
        	ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Contact found, set contact not found for number: " + mMyCall.getPeer().getUsername());
        }
    }

    @Override
    protected void setContactName(Contact contact, TextView name) {
        // The contact argument only decides whether the title is written; the name itself is
        // formatted from the call's peer URI.
        if (contact != null && name != null) {
            Spanned nameSpann = CallUtils.ContactsUtils.getFormattedContactName(mMyCall.getPeer());
            // The title is the localized outgoing-message prefix, a space, then the formatted
            // name.
            name.setText(mContext.getString(R.string.my_calls_outgoing_message_title) + " " + nameSpann);
        }
    }
    

    /**
     * This class will hold all the views needed to show an outgoing leave message call
     */
    private static class ViewHolderOutgoingCallLeaveMessage {
    	
    	/**
    	 * Filled at inflation time and read back from the view tag when a row is recycled.
    	 */
    	ImageView avatar;
		TextView title;
    	
    	/**
    	 * Plain View fields, since the button containers only need click listeners.
    	 */
    	View sendVoice;
    	View sendText;
    	
    	View sendRecall;
    	View sendIgnore;
    }
}
