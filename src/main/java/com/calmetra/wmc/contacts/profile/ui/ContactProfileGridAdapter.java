package com.calmetra.wmc.contacts.profile.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesValues;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.PhoneNumber;
import com.calmetra.wmc.contacts.profile.entities.ContactProfileAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * The service actions of a contact profile (chat, file, voice and video call, location), one per
 * service, available when at least one of the contact's numbers supports it now (the profile
 * ignores a tap on an unavailable one), in the services' order.
 */
public class ContactProfileGridAdapter extends BaseAdapter
{
    private static final CapabilityService[] SERVICES = new CapabilityService[]{
            CapabilityService.IM,
            CapabilityService.FILE_TRANSFER,
            CapabilityService.IP_VOICE_CALL,
            CapabilityService.IP_VIDEO_CALL,
            CapabilityService.GEOLOCATION_PUSH
    };

    private final AbstractContactProfile mFragment;
    private final CapabilitiesController mCapsController;
    private final LayoutInflater mInflater;
    private List<ContactProfileAction> mActions = new ArrayList<ContactProfileAction>();

    public ContactProfileGridAdapter(AbstractContactProfile fragment, CapabilitiesController capsController)
    {
        mFragment = fragment;
        mCapsController = capsController;
        mInflater = LayoutInflater.from(fragment.getActivity());
        mActions = buildActions();
    }

    private List<ContactProfileAction> buildActions()
    {
        List<ContactProfileAction> actions = new ArrayList<ContactProfileAction>();
        for (CapabilityService service : SERVICES)
        {
            List<PhoneNumber> numbers = mCapsController.getNumberWithService(service);
            boolean online = numbers != null && !numbers.isEmpty();
            actions.add(new ContactProfileAction(service, service.getIcon(online), service.getSummaryText(online),
                    online ? CapabilitiesValues.CapabilityState.AVAILABLE : CapabilitiesValues.CapabilityState.UNAVAILABLE,
                    online ? new ArrayList<PhoneNumber>(numbers) : new ArrayList<PhoneNumber>()));
        }
        Collections.sort(actions);
        return actions;
    }

    /**
     * Rebuilds the actions from the current capabilities
     */
    public void updateActions()
    {
        mActions = buildActions();
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mActions.size();
    }

    @Override
    public ContactProfileAction getItem(int position)
    {
        return mActions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;
        if (row == null)
        {
            row = mInflater.inflate(R.layout.contact_profile_action_item, parent, false);
        }
        ContactProfileAction action = getItem(position);
        ImageView icon = (ImageView) row.findViewById(R.id.iv_contact_profile_action_icon);
        TextView text = (TextView) row.findViewById(R.id.tv_contact_profile_action_text);
        if (action.getIconResId() > 0)
        {
            icon.setImageResource(action.getIconResId());
        }
        text.setText(action.getDescription());

        // The tablet dialog lists the actions in a list sized to its rows
        if (mFragment instanceof ContactProfileDialog)
        {
            row.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.UNSPECIFIED);
            ((ContactProfileDialog) mFragment).setRcsActionsListViewHeight(row.getMeasuredHeight(), getCount());
        }
        return row;
    }
}
