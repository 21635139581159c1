/*
 * Reports a new OneNet number list by its size, and a change of the selected number.
 */
package com.calmetra.wmc.calls.cb;

import com.calmetra.wmc.contacts.entities.OneNetPhoneNumber;

public interface ICallsOneNetNumbersCallback {

    void onOneNetNumbersSet(int size);

    void onOneNetNumbersSelectedNumberChanged(OneNetPhoneNumber number);
}
