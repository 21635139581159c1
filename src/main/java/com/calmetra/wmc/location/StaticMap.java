/*
 * Builds Google Static Maps request URLs from a location plus optional size and zoom, downloads
 * the image and decodes it into a Bitmap. The details builder asks for a centered satellite map
 * with a zoom of 18 and a default size taken from resources, while the marker builder places a red
 * "A" marker with defaults of 350x250 and zoom 14. Both pass the finished URL to the five-argument
 * overload, which does the fetch and returns null on a malformed URL or an IO error. The overload
 * taking the library's location type copies its coordinates into an Android Location and then uses
 * the marker builder.
 */
package com.calmetra.wmc.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;

import com.dortatra.wcl.ReportManagerAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import pt.vodafone.ephoneonenet.R;

public class StaticMap
{
    private static final String TAG = "StaticMap";
    
    private static final String STATIC_MAPS_API_KEY = "YOUR_STATIC_MAPS_API_KEY";
    
    public static Bitmap getGoogleStaticMapLocationDetails(Context activity, Location location, int width, int height, int zoom)
    {
        // These default dimensions are read in pixels and are only used when width or height is
        // passed as -1.
        int hDefault = activity.getResources().getDimensionPixelSize(R.dimen.location_details_default_height);
        int wDefault = activity.getResources().getDimensionPixelSize(R.dimen.location_details_default_width);
        // A value of -1 selects the default: for example, zoom -1, width 400, height -1 and a
        // default height of 300 give "&zoom=18&size=400x300".
        String zoomStr = "&zoom=" + (zoom != -1 ? zoom : 18);
        String sizeStr = "&size=" + (width != -1 ? width : wDefault) + "x" + (height != -1 ? height : hDefault);
        String latLong = location.getLatitude() + "," + location.getLongitude();
        
        String urlString = "http://maps.googleapis.com/maps/api/staticmap?" +
                            "center=" +  latLong + zoomStr + sizeStr +
                            "&maptype=satellite" + 
                            "&sensor=false&key=" + STATIC_MAPS_API_KEY;
        
        return getGoogleStaticMap(location, width, height, zoom, urlString);
    }
    
    public static Bitmap getGoogleStaticMap(Location location, int width, int height, int zoom)
    {
        // There is no leading "&" here because zoom is the first query parameter, while the
        // details builder puts center first.
        String zoomStr = "zoom=" + (zoom != -1 ? zoom : 14);
        String sizeStr = "size=" + (width != -1 ? width : 350) + "x" + (height != -1 ? height : 250);
        String latLong = location.getLatitude() + "," + location.getLongitude();
        
        String urlString = "http://maps.googleapis.com/maps/api/staticmap?" + 
        		            zoomStr + "&" + sizeStr +
        					"&markers=color:red|" + 
        					"label:A|" +
        							  latLong +
        					"&sensor=false&key=" + STATIC_MAPS_API_KEY;
        
        return getGoogleStaticMap(location, width, height, zoom, urlString);
    }
    
    /**
     * The URL is fetched as given, so the caller must supply a complete request string.
     */
    public static Bitmap getGoogleStaticMap(Location location, int width, int height, int zoom, String urlString)
    {
        Bitmap b = null;
        try
        {
            URL url = new URL(urlString);
            // the API key is masked so it does not end up in the logs
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "URL: " + urlString.replace(STATIC_MAPS_API_KEY, "***"));
            // The stream is closed in the finally block even if decoding throws.
            InputStream in = (InputStream)url.getContent();
            try
            {
                // decodeStream returns null if the response is not a decodable image, so callers
                // must handle null either way.
                b = BitmapFactory.decodeStream(in);
            }
            finally
            {
                in.close();
            }
            
        } catch (MalformedURLException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "MalformedURL getting google map: " + e.toString());
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "IO error getting google map: " + e.toString());
        } 
        
        return b;
    }
    
    public static Bitmap getGoogleStaticMap(com.dortatra.wcl.Location location, int width, int height, int zoom)
    {
        // Only latitude and longitude are copied, and the provider name is empty.
        Location loc = new Location("");
        loc.setLatitude(location.getLatitude());
        loc.setLongitude(location.getLongitude());
        return StaticMap.getGoogleStaticMap(loc, width, height, zoom);
    }
}
