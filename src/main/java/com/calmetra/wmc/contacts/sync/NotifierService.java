/*
 * For each intent, reads its data URI as a raw contact URI and looks up the matching Contact. It
 * then asks CapabilitiesManager to fetch capabilities for each of that contact's phone numbers. As
 * an IntentService, it handles intents one at a time on a worker thread.
 */
package com.calmetra.wmc.contacts.sync;

import android.app.IntentService;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.List;

/**
 * This Service is called by the framework when a contact has changed
 */
public class NotifierService extends IntentService {

    private static final String TAG = "NotifierService";

    /**
     * Creates a {@link com.calmetra.wmc.contacts.sync.NotifierService}
     */
    public NotifierService() {
        // The name is used for the IntentService worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Contact notification received: " + intent);

        // If the lookup returns null, handling ends without any fetch.
        final Contact contact = ContactManager.getInstance().getContactFromRawContactUri(intent.getData());

        if (contact != null) {
            final List<PhoneNumber> numbers = contact.getNumbers();
            // Both a null and an empty number list lead to no fetch.
            if (numbers != null && !numbers.isEmpty()) {
                for (PhoneNumber number : numbers) {
                    final URI peer = number.toUri();
                    // Numbers whose toUri returns null are skipped; the rest each get their own
                    // capability fetch.
                    if (peer != null) {
                        // refresh capabilities of contact
                        CapabilitiesManager.getInstance().fetchCapabilities(peer);
                    }
                }
            }
        }
    }
}
