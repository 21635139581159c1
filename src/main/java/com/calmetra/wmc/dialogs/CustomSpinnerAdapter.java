package com.calmetra.wmc.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.WmcApplication;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Custom Spinner Adapter
 */
public class CustomSpinnerAdapter extends ArrayAdapter<ServiceProvider> {
    private LayoutInflater mInflater;

    private ArrayList<ServiceProvider> mServices;

    private boolean mIsCountry;

    /**
     * Constructor
     *
     * @param inflater           Inflater used to create the rows
     * @param textViewResourceId ID of the resource associated with the text view. With this resource the ArrayAdapter knows how our list should look.
     * @param services           Service providers list
     * @param isCountry          Whether it's from countries or networks spinner
     */
    public CustomSpinnerAdapter(final LayoutInflater inflater, final int textViewResourceId, final List<ServiceProvider> services,
                                final boolean isCountry) {
        // The list passed to the base class is also kept as mServices, so both read the same data.
        super(WmcApplication.getContext(), textViewResourceId, services);
        mInflater = inflater;
        // The cast requires services to be an ArrayList; any other List type throws
        // ClassCastException.
        mServices = (ArrayList<ServiceProvider>) services;
        mIsCountry = isCountry;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // The dropdown rows and the closed spinner use the same row layout.
        return getCustosView(position, convertView, parent);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        return getCustosView(position, convertView, parent);
    }

    /**
     * Builds the custom view for a row
     *
     * @param position    Item position
     * @param convertView View
     * @param parent      Parent view
     * @return The View for the current position in the spinner dropdown list
     */
    public View getCustosView(final int position, final View convertView, final ViewGroup parent) {
        // Each call inflates a fresh row from the layout, whatever convertView holds.
        View row = mInflater.inflate(R.layout.custom_dialog_spinner_list, parent, false);

        TextView label = (TextView) row.findViewById(R.id.tv_text);

        // A countries spinner shows each provider's country name; a networks spinner shows its
        // network name.
        label.setText(mIsCountry ? mServices.get(position).getCountryName() : mServices.get(position).getNetworkName());

        return row;
    }
}
