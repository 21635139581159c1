// Stand-in for Google Play services maps (not served): a GoogleMap that keeps its markers, camera and
// listeners, shown by a plain placeholder view (no map tiles are drawn).
package com.google.android.gms.maps;

public interface LocationSource {
    interface OnLocationChangedListener {
        void onLocationChanged(android.location.Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
