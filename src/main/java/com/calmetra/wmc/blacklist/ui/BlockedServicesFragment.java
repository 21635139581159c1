/*
 * Shows the blocked-services list and turns row taps into blacklist changes. The numbers arrive
 * only through the one-argument constructor; after the no-argument constructor mNumbers stays null
 * and setUIComponents does nothing. Tapping a number row blocks or unblocks the whole number, and
 * tapping a service row toggles that service for its owning number. Both the operation callback
 * and the change-event callback post notifyDataSetChanged to the UI thread, because the adapter
 * reads blocked state on every bind.
 */
package com.calmetra.wmc.blacklist.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

public class BlockedServicesFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        BlacklistAPI.BlacklistOperationCallback, BlacklistAPI.BlacklistChangedEventCallback
{

    private BlockedServicesAdapter mAdapter;

    /**
     * Set only by the one-argument constructor and kept in memory.
     */
    private List<PhoneNumber> mNumbers;

    public BlockedServicesFragment()
    {
        TAG = "ContactBlacklistFragment";
    }

    public BlockedServicesFragment(List<PhoneNumber> numbers)
    {
        TAG = "ContactBlacklistFragment";
        mNumbers = numbers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onCreateView");
        // Only the layout is inflated here; the ListView is looked up through the activity once
        // the activity has been created.
        return inflater.inflate(R.layout.blacklist_blocked_services, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after the activity is created, so getActivity().findViewById can reach the list
        // inside the inflated layout.
        setUIComponents();
    }

    private void setUIComponents()
    {
        if (getActivity() == null || mNumbers == null)
            return;

        // With an empty list no adapter is created and no listener is set, so mAdapter stays null
        // and no rows can be tapped.
        if (!mNumbers.isEmpty())
        {
            mAdapter = new BlockedServicesAdapter(getActivity(), mNumbers);

            ListView lvServices = (ListView) getActivity().findViewById(R.id.lv_services);
            lvServices.setAdapter(mAdapter);
            lvServices.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position maps directly to the adapter's row index, because the list gets no header
        // views here.
        BlockedServicesAdapter.RowData rowData = mAdapter.getItem(position);
        if (rowData.type == BlockedServicesAdapter.RowData.RowType.NUMBER)
        {
            PhoneNumber number = (PhoneNumber) rowData.data;
            // The number row is toggled as a whole, and the URI comes from toUri rather than from
            // the raw value used for display.
            URI numberUri = number.toUri();

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG,
                    "(Un)locking all services for number: " + number);

            // The current state decides the direction: a blocked number is unblocked, otherwise it
            // is blocked, and this fragment receives the result.
            if (BlackListManager.getInstanceInternal().isBlocked(numberUri))
                BlackListManager.getInstance().unblock(numberUri, this);
            else
                BlackListManager.getInstance().block(numberUri, this);
        } else if (rowData.type == BlockedServicesAdapter.RowData.RowType.SERVICE)
        {
            CapabilityService service = (CapabilityService) rowData.data;
            // The service row's owning number is the nearest number row above it, as found by the
            // adapter.
            URI serviceNumber = new URI(mAdapter.getNumber(position).getValue());

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Toggle service: " + service + "; number: "
                    + serviceNumber.getUsername());

            BlackListManager.getInstance().toggleBlocked(serviceNumber, service, this);
        }
    }

    /**
     * Success and the old and new behaviour values are ignored; the list is refreshed after every
     * operation, because each bind reads the state again.
     */
    @Override
    public void onBlacklistOperation(URI contact, boolean success, long oldBehavior,
            long newBehavior)
    {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // The callback may arrive off the main thread, and the adapter's views may only be updated
        // on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Any blacklist change triggers a full refresh, whichever contact it concerns.
     */
    @Override
    public void onBlacklistChangedEvent(URI contact, long oldBehavior, long newBehavior)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}
