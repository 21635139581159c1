/*
 * Flattens a list of phone numbers into list rows for the blocked-services screen. Each number
 * whose toUri result is non-null gets one NUMBER row followed by one SERVICE row per blockable
 * service, so every service row belongs to the nearest number row above it. getView inflates or
 * reuses a row view by type and reads the blocked state from BlackListManager on every bind, so
 * notifyDataSetChanged is enough to refresh the lock indicators. getNumber maps any row back to
 * its owning number by walking upward through mRows.
 */
package com.calmetra.wmc.blacklist.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class BlockedServicesAdapter extends BaseAdapter
{

    /**
     * Flat interleaved list of number and service rows; the index in this list is both the list
     * position and the item id.
     */
    private List<RowData> mRows;

    private LayoutInflater mInflater;

    public BlockedServicesAdapter(Activity activity, List<PhoneNumber> numbers)
    {
        mRows = new ArrayList<RowData>();

        setData(numbers);

        mInflater = LayoutInflater.from(activity);
    }

    /**
     * Rows are appended to what mRows already holds, never cleared. For example, two numbers with
     * three blockable services give 2 × (1 + 3) = 8 rows in the order N, S, S, S, N, S, S, S.
     */
    public void setData(List<PhoneNumber> numbers)
    {
        if (!numbers.isEmpty())
        {
            for (PhoneNumber number : numbers)
            {
                URI peer = number.toUri();
                // A number whose URI is null is skipped completely: it gets no row and no
                // capability fetch.
                if (peer != null)
                {
                    mRows.add(new RowData(RowData.RowType.NUMBER, number));

                    // The blockable-service list is read again for each number, so every number
                    // gets the set BlackListManager reports at that moment.
                    List<CapabilityService> services = Arrays.asList(BlackListManager.getInstanceInternal()
                            .getBlockableServices());
                    for (CapabilityService capabilityService : services)
                    {
                        mRows.add(new RowData(RowData.RowType.SERVICE, capabilityService));
                    }

                    // Starts a capability fetch for each listed peer; nothing in this adapter
                    // reads the result.
                    CapabilitiesManager.getInstance().fetchCapabilities(peer);
                }
            }
        }
    }

    @Override
    public int getCount()
    {
        return mRows.size();
    }

    @Override
    public RowData getItem(int position)
    {
        return mRows.get(position);
    }

    @Override
    public int getViewTypeCount()
    {
        // Two view types, one per RowType value.
        return RowData.RowType.values().length;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        RowData rowData = getItem(position);

        NumberViewHolder numberViewHolder;
        ServiceViewHolder serviceViewHolder;

        switch (rowData.type)
        {
            case NUMBER:
                // A recycled view is reused only when the row-type tag set at the end of a
                // previous getView matches; otherwise the number layout is inflated and its holder
                // is stored under a second tag.
                if (convertView != null
                        && convertView.getTag(R.id.tag_key_list_row_type) == rowData.type)
                {
                    numberViewHolder = (NumberViewHolder) convertView
                            .getTag(R.id.tag_key_list_row_holder);
                } else
                {
                    convertView = mInflater.inflate(R.layout.blacklist_blocked_services_row_number,
                            parent, false);

                    numberViewHolder = new NumberViewHolder();
                    numberViewHolder.tvLabel = (TextView) convertView.findViewById(R.id.tv_label);
                    numberViewHolder.tvNumber = (TextView) convertView.findViewById(R.id.tv_number);
                    numberViewHolder.vLockAll = convertView.findViewById(R.id.ll_lock_all);

                    convertView.setTag(R.id.tag_key_list_row_holder, numberViewHolder);
                }

                PhoneNumber number = (PhoneNumber) rowData.data;
                // The label is upper-cased with the default locale before display.
                numberViewHolder.tvLabel.setText(number.getLabel().toUpperCase());
                numberViewHolder.tvNumber.setText(number.getValue());
                // The whole-number block state is checked against a URI built from the raw number
                // string; the selected state of the lock-all view shows it.
                URI numberUri = new URI(number.getValue());
                boolean isBlocked = BlackListManager.getInstanceInternal().isBlocked(numberUri);
                numberViewHolder.vLockAll.setSelected(isBlocked);
                break;

            case SERVICE:
                if (convertView != null
                        && convertView.getTag(R.id.tag_key_list_row_type) == rowData.type)
                {
                    serviceViewHolder = (ServiceViewHolder) convertView
                            .getTag(R.id.tag_key_list_row_holder);
                } else
                {
                    convertView = mInflater.inflate(R.layout.blacklist_blocked_services_row_service,
                            parent, false);

                    serviceViewHolder = new ServiceViewHolder();
                    serviceViewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
                    serviceViewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                    serviceViewHolder.ivStatus = (ImageView) convertView
                            .findViewById(R.id.iv_status);

                    convertView.setTag(R.id.tag_key_list_row_holder, serviceViewHolder);
                }

                CapabilityService service = (CapabilityService) rowData.data;
                // The owning number is found by walking back from this position, and the block
                // state is checked for that number together with this service.
                URI serviceNumber = new URI(getNumber(position).getValue());
                boolean serviceBlocked = serviceNumber != null
                        && BlackListManager.getInstance().isBlocked(serviceNumber, service);
                serviceViewHolder.ivIcon.setImageResource(service.getIcon(true));
                serviceViewHolder.tvName.setText(service.getSummaryText(true));
                serviceViewHolder.ivStatus.setSelected(serviceBlocked);
                break;

            default:
                break;
        }

        // Tagging the row type after binding is what allows the reuse check above to accept this
        // view the next time it is recycled.
        convertView.setTag(R.id.tag_key_list_row_type, rowData.type);

        return convertView;
    }

    /**
     * Checks the given row first and then each earlier row until it finds a NUMBER row, and
     * returns that row's PhoneNumber. With rows N0, S, S, N1, S, position 4 checks row 4 (a
     * service), then row 3, and returns N1. Because setData always adds a number row before its
     * services, every valid position finds one.
     */
    public PhoneNumber getNumber(int position)
    {
        PhoneNumber number = null;

        // Walks back from the given row to the number row it belongs to
        do
        {
            RowData rowData = getItem(position);
            if (rowData.type == RowData.RowType.NUMBER)
            {
                number = (PhoneNumber) rowData.data;
                break;
            }
        } while (--position >= 0);

        return number;
    }

    /**
     * Pairs a row type with its payload: a PhoneNumber for NUMBER rows and a CapabilityService for
     * SERVICE rows.
     */
    public static class RowData
    {

        public RowType type;

        public Object data;

        public enum RowType {
            NUMBER,
            SERVICE;
        }

        public RowData(RowType type, Object data)
        {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * View holders are stored on the row view under a tag key so that recycled rows skip the
     * findViewById lookups.
     */
    private static class NumberViewHolder
    {

        public TextView tvLabel;

        public TextView tvNumber;

        public View vLockAll;
    }

    private static class ServiceViewHolder
    {

        public ImageView ivIcon;

        public TextView tvName;

        public ImageView ivStatus;
    }

}
