package com.calmetra.wmc.control;

/**
 * Gets whether the phone is connected and whether the system is failing over to another network.
 */
public interface IConnectivityListener {

	void onConnectivityChanged(boolean connected, boolean reconnecting);
}
