/*
 * The host's part for the services an app starts (Robolectric only records the start): each service
 * is created once and handed each of its start intents, in order. Used by the start and by tests.
 */
package com.calmetra.wmc.standin;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class StartedServices {

    private final Application app;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public StartedServices(Application app) {
        this.app = app;
    }

    /** Hands every start intent recorded since the last call to its service. */
    public void run() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = services.get(cls);
            if (service == null) {
                service = Robolectric.buildService(cls, intent).create();
                services.put(cls, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Destroys every service created so far. */
    public void destroyAll() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }
}
