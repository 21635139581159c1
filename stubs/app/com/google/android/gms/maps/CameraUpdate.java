// Stand-in for Google Play services maps (not served): a GoogleMap that keeps its markers, camera and
// listeners, shown by a plain placeholder view (no map tiles are drawn).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    /** The zoom to set, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
