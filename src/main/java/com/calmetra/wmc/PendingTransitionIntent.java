package com.calmetra.wmc;

import android.content.Intent;

/**
 * PendingTransitionIntent class is a Intent wrapper
 */

public class PendingTransitionIntent {
	
	/**
	 * The Intent object which is wrapping.
	 */
	private Intent intent = null;
	/**
	 * Boolean to indicate whether the Intent
	 * flags are to be cleared.
	 */
	private boolean clearFlags = false;
	/**
	 * Boolean to indicate whether this Intent
	 * begins an action that end the current activity.
	 */
	private boolean isToFinish;
	
	/**
	 * Defaults: no intent, and both flags false.
	 */
	public PendingTransitionIntent(){
		clearFlags = false;
	}
	
	/**
	 * Stores the given intent reference as is; null is accepted. The flags are read later by
	 * whoever performs the transition.
	 */
	public PendingTransitionIntent(Intent i, boolean clear, boolean isToFinish) {
		this();
		intent = i;
		clearFlags = clear;
		this.isToFinish = isToFinish;
	}

	/**
	 * Get the Intent object wrapped in this PendingTransitionIntent object
	 * @return
	 */
	public Intent getIntent() {
		return intent;
	}
	
	/**
	 * Set the Intent object wrapped in this PendingTransitionIntent object.
	 * @param intent
	 */
	public void setIntent(Intent intent) {
		this.intent = intent;
	}
	
	/**
	 * Get the value of the clear flags
	 * @return
	 */
	public boolean isClearFlags() {
		return clearFlags;
	}
	
	/**
	 * Set the value of the clear flags.
	 * @param clearFlags
	 */
	public void setClearFlags(boolean clearFlags) {
		this.clearFlags = clearFlags;
	}

	/**
	 * Check if this Intent begins an action that end the current activity.
	 * @return
	 */
	public boolean isToFinish() {
		return isToFinish;
	}

	/**
	 * Set to true is this Intent begins an action that end the current activity.
	 * @param isToFinish
	 */
	public void setToFinish(boolean isToFinish) {
		this.isToFinish = isToFinish;
	}
	
	
}
