/*
 * Single-method callback through which IControlManager subscribers receive a
 * ControlManagerImpl.ControlState when the COMLib state changes.
 */
package com.calmetra.wmc.control;

public interface ICOMLibListener {

	void onStateChanged(ControlManagerImpl.ControlState state);
}
