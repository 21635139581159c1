package com.calmetra.wmc.control;

/**
 * Gets the new state and the one before it, so listeners can detect a change.
 */
public interface IConnectivityListener {

	void onConnectivityChanged(boolean currentState, boolean previousState);
}
