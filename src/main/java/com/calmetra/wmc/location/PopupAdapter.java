package com.calmetra.wmc.location;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import pt.vodafone.ephoneonenet.R;

/**
 * The window shown over a map marker: its title and, below, its snippet (the address).
 */
public class PopupAdapter implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater mInflater;

    public PopupAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View popup = mInflater.inflate(R.layout.location_popup, null);
        ((TextView) popup.findViewById(R.id.tv_popup_title)).setText(marker.getTitle());
        ((TextView) popup.findViewById(R.id.tv_popup_snippet)).setText(marker.getSnippet());
        return popup;
    }
}
