/*
 * Robolectric shadow of android.os.ResultReceiver that delivers results the way the platform does: on the handler
 * the receiver was made with (for the app's ContentManager, the main thread), not on the sending thread. Robolectric's
 * own shadow calls onReceiveResult on the sender's thread, so a service worker thread would run UI code.
 */
package com.calmetra.wmc.standin;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ResultReceiver.class)
public class ShadowResultReceiverOnHandler {

    @RealObject
    private ResultReceiver realResultReceiver;

    @Implementation
    protected void send(final int resultCode, final Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(realResultReceiver, "mHandler");
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                ReflectionHelpers.callInstanceMethod(realResultReceiver, "onReceiveResult",
                        ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            }
        };
        if (handler != null) {
            handler.post(deliver);
        } else {
            deliver.run();
        }
    }
}
