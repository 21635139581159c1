package com.calmetra.wmc.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pt.vodafone.ephoneonenet.R;

import static com.calmetra.wmc.contacts.ContactsTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing a saved place on the map to send: "use this location" hands the place back to the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    @Test
    public void savedPlaceIsHandedBack() {
        LocationActivity screen = openSavedOffice();
        Network.settle();

        screen.findViewById(R.id.b_use_location).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent chosen = shadowOf(screen).getResultIntent();
        assertEquals(38.7, chosen.getDoubleExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 0), 0.0001);
        assertEquals(-9.1, chosen.getDoubleExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", 0), 0.0001);
        assertEquals("Office", chosen.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME"));
    }

    /** The screen opened on the saved place "Office". */
    private static LocationActivity openSavedOffice() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE", BaseLocationFragment.LocationShareMode.LOCATION_MY_LOCATIONS);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", "Office");
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 38.7);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", -9.1);
        return Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
    }

    /** The phone's geocoder finds an address of one line (the street), with its town and country. */
    @Implements(Geocoder.class)
    public static class GeocoderFindsOneLine {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Rua Augusta 1");
            address.setLocality("Lisboa");
            address.setCountryName("Portugal");
            return Collections.singletonList(address);
        }
    }

    /** The address found for the place has one line (the street): the marker shows the street, the town and the country. */
    @Test
    @Config(shadows = GeocoderFindsOneLine.class)
    public void placeAddressShowsItsOnlyLine() {
        LocationActivity screen = openSavedOffice();
        final BaseLocationFragment map = (BaseLocationFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
        waitFor("the address", () -> map.getPickLocationMarker().getSnippet() != null);
        assertEquals("Rua Augusta 1, Lisboa, Portugal", map.getPickLocationMarker().getSnippet());
    }
}
