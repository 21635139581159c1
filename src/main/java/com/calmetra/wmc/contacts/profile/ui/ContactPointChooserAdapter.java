package com.calmetra.wmc.contacts.profile.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.contacts.entities.IContactPoint;

import java.util.ArrayList;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Adapter that lists the contact points a user can choose from.
 *
 */
public class ContactPointChooserAdapter extends BaseAdapter
{
    /**
     * Pairs a contact point with whether it is an RCS destination; isRcs drives the enabled state
     * of the row icon.
     */
    static class ContactPointChooserItem
    {

        public IContactPoint contactPoint;

        public boolean isRcs;

        public ContactPointChooserItem(IContactPoint contactPoint, boolean isRcs)
        {
            this.contactPoint = contactPoint;
            this.isRcs = isRcs;
        }
    }

    /**
     * Application context
     */
    private Context mContext;

    /**
     * List of contact destinations
     */
    private List<ContactPointChooserItem> mContactPoint = new ArrayList<ContactPointChooserItem>();

    /**
     * Layout inflater object
     */
    private LayoutInflater mInflater;

    /**
     * Constructor
     *
     * @param ctx application context
     * @param contactPoints list of contact destinations
     */
    public ContactPointChooserAdapter(Context ctx, List<ContactPointChooserItem> contactPoints)
    {
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mContactPoint = contactPoints;
    }

    @Override
    public int getCount()
    {
        return mContactPoint.size();
    }

    @Override
    public ContactPointChooserItem getItem(int position)
    {
        // Returns null for a position past the end instead of throwing.
        return mContactPoint.size() > position ? mContactPoint.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ContactPointChooserItem contactPoint = getItem(position);

        View row;
        ViewHolder holder;
        // Keeping the holder as the row's tag avoids repeating the findViewById lookups when a
        // recycled view is reused.
        if (convertView == null)
        {
            // inflate layout
            row = mInflater.inflate(R.layout.contacts_contact_point_chooser_row, parent, false);

            // save layout view on holder
            holder = new ViewHolder();
            holder.type = (TextView) row.findViewById(R.id.tv_type_label);
            holder.value = (TextView) row.findViewById(R.id.tv_value);
            holder.icon = (ImageView) row.findViewById(R.id.iv_icon);

            row.setTag(holder);
        }
        else
        {
            row = convertView;
            holder = (ViewHolder) row.getTag();
        }

        // All three views are set on every call, since a recycled row still shows the previous
        // item's values.
        holder.type.setText(contactPoint.contactPoint.getLabel().toLowerCase());
        holder.value.setText(contactPoint.contactPoint.getValue());
        // The icon is shown disabled for contact points that are not RCS.
        holder.icon.setEnabled(contactPoint.isRcs);

        return row;
    }


    /**
     * Class used to save data from a ViewHolder
     *
     */
    static class ViewHolder
    {
        /**
         * Text field that displays the contact point type (Mobile, Work, Home, ...)
         */
        TextView type;

        /**
         * Text field that displays the contact point value (phone number, e-mail address, ...)
         */
        TextView value;

        /**
         * icon reference
         */
        ImageView icon;
    }

}
