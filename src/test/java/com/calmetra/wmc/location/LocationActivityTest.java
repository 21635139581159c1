package com.calmetra.wmc.location;

import android.app.Activity;
import android.content.Intent;

import com.dortatra.wcl.standin.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.vodafone.ephoneonenet.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing a saved place on the map to send: "use this location" hands the place back to the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    @Test
    public void savedPlaceIsHandedBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_TYPE", BaseLocationFragment.LocationShareMode.LOCATION_MY_LOCATIONS);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME", "Office");
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 38.7);
        intent.putExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", -9.1);
        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class, intent).setup().get();
        Network.settle();

        screen.findViewById(R.id.b_use_location).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent chosen = shadowOf(screen).getResultIntent();
        assertEquals(38.7, chosen.getDoubleExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LATITUDE", 0), 0.0001);
        assertEquals(-9.1, chosen.getDoubleExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_LONGITUDE", 0), 0.0001);
        assertEquals("Office", chosen.getStringExtra("pt.vodafone.ephoneonenet.intent.extra.LOCATION_NAME"));
    }
}
