/*
 * Single-method callback through which IControlManager subscribers learn that the application
 * language changed.
 */
package com.calmetra.wmc.control;

public interface IApplicationLanguageListener {

	void onApplicationLanguageChanged();
}
