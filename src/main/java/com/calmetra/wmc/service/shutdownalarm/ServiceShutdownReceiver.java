/*
 * Reacts to the shutdown alarm's broadcast by starting ContentService with an intent that carries
 * the stop-service task type in both its task ID and task type extras, then logs the attempt at
 * debug level.
 */
package com.calmetra.wmc.service.shutdownalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.service.ContentService;

public class ServiceShutdownReceiver extends BroadcastReceiver
{
    private final String TAG = "ServiceShutdownReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null context falls through to the NullPointerException at the end instead of returning
        // silently.
        if (context != null)
        {
            // Task 99 asks the content service to shut down
            Intent intentShutdown = new Intent(context, ContentService.class);
            // The ID extra holds the string form of the same constant that the next line stores as
            // an int in the type extra.
            intentShutdown.putExtra("com.vodafone.onm.service.TASK.ID", String.valueOf(ContentService.TASK_TYPE_STOP_SERVICE));
            intentShutdown.putExtra("com.vodafone.onm.service.TASK.TYPE", ContentService.TASK_TYPE_STOP_SERVICE);
            context.startService(intentShutdown);

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "ServiceShutdownReceiver: Sending shutdown attempt...");

            return;
        }

        throw new NullPointerException("Context may not be null");
    }
}
