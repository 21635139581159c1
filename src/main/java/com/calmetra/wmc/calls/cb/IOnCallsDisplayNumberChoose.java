/*
 * Callback that hands over one chosen OneNet phone number.
 */
package com.calmetra.wmc.calls.cb;

import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;

public interface IOnCallsDisplayNumberChoose {

    void onNumberSelected(OneNetPhoneNumber number);
}
