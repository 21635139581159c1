// Stand-in for Google Play services maps (not served): a GoogleMap that keeps its markers, camera and
// listeners, shown by a plain placeholder view (no map tiles are drawn).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mGestures = true;
    private boolean mMyLocationButton = true;
    private boolean mZoomControls = true;

    public void setAllGesturesEnabled(boolean enabled) {
        mGestures = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }
}
