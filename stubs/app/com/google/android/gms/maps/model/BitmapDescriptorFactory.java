// Stand-in for Google Play services maps (not served): a GoogleMap that keeps its markers, camera and
// listeners, shown by a plain placeholder view (no map tiles are drawn).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
