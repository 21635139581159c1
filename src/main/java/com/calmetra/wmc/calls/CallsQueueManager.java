/*
 * Lazily creates one CallsQueueManagerImpl on the first getInstance call and returns it as
 * ICallsQueueManager.
 */
package com.calmetra.wmc.calls;

public class CallsQueueManager {

	/**
	 * Singleton reference
	 */
    private static CallsQueueManagerImpl sInstance = null;
	
	public static ICallsQueueManager getInstance() {
		if (sInstance == null){
			sInstance = new CallsQueueManagerImpl();
		};
		return (ICallsQueueManager) sInstance;
	}
}
