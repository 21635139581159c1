// Stand-in for Google Play services maps (not served): a GoogleMap that keeps its markers, camera and
// listeners, shown by a plain placeholder view (no map tiles are drawn).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();
    private TextView mView;

    public GoogleMap getMap() {
        return mMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = new TextView(inflater.getContext());
        mView.setGravity(Gravity.CENTER);
        mView.setBackgroundColor(Color.rgb(0xdd, 0xe8, 0xd0));
        mView.setTextColor(Color.DKGRAY);
        mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mMap.longClick();
                return true;
            }
        });
        mMap.setOnChange(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
        show();
        return mView;
    }

    private void show() {
        if (mView == null) {
            return;
        }
        StringBuilder sb = new StringBuilder("Map\n");
        sb.append(String.format(java.util.Locale.US, "%.5f, %.5f", mMap.getCameraPosition().target.latitude,
                mMap.getCameraPosition().target.longitude));
        android.location.Location me = mMap.getMyLocationShown();
        if (me != null) {
            sb.append(String.format(java.util.Locale.US, "\n\u25c9 (%.5f, %.5f)", me.getLatitude(), me.getLongitude()));
        }
        synchronized (mMap.getMarkers()) {
            for (Marker m : mMap.getMarkers()) {
                sb.append("\n\u25cf ").append(m.getTitle() != null ? m.getTitle() : "")
                        .append(String.format(java.util.Locale.US, " (%.5f, %.5f)", m.getPosition().latitude, m.getPosition().longitude));
            }
        }
        mView.setText(sb);
    }
}
