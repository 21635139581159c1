package com.calmetra.wmc.location;

import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LocationUtils {

    private static String TAG = "LocationUtils";

    /**
     * Creates an URL string pointing to Google Maps with the provided location label and coordinates
     *
     * @param label Label that will be show in Google Maps view
     * @param latitude Geographical latitude
     * @param longitude Geographical longitude
     * @return String that defines an URL pointing to Google Maps
     */
    public static CharSequence toUrl(String label, double latitude, double longitude) {
        StringBuilder builder = new StringBuilder("http://maps.google.com/maps?q=");
        if (!TextUtils.isEmpty(label)) {
            try {
                builder.append(URLEncoder.encode(label, "UTF-8"));
                // The "@" separator is only added with an encoded label, so a null, empty or
                // unencodable label leaves just the coordinates.
                builder.append("@");
            } catch (UnsupportedEncodingException e) {
                // cannot encode label, skip location label
                ReportManagerAPI.log(
                        ReportManagerAPI.LogLevel.LL_WARN,
                        TAG,
                        "Failed decoding location label: Unsupported Encoding");
            }
        }
        builder.append(latitude);
        builder.append(",");
        builder.append(longitude);
        // Returns the builder itself, not a String.
        return builder;
    }

    /**
     * Verifies if Location Share capability exists for a given contact
     *
     * @param uri Contact URI
     * @return True if contact supports Location Share; False otherwise
     */
    public static boolean isLocationShareAvailable(final URI uri) {
        // Returns false for a null URI or when no capabilities are retrieved.
        if (uri != null) {
            final Capabilities caps = CapabilitiesManager.getInstance()
                    .retrieveCapabilities(uri, false, null);
            if (caps != null) {
                return caps.hasGeoLocationPush();
            }
        }
        return false;
    }
}
