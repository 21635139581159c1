/*
 * Receives the FAC entry whose grid item the user tapped.
 */
package com.calmetra.wmc.calls.ui;

import com.calmetra.wmc.calls.entities.FAC;

public interface IFACEntryAction
{
	public void onFACClick(FAC fac);
}
