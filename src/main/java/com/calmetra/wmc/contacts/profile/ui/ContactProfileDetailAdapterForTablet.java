/*
 * Builds the tablet rows of a contact profile's detail list from the ContactProfileDetail items
 * held by the base adapter. Header rows show only a label, while data rows show a label, a value
 * and one or two action icons whose clicks go to the parent fragment's startAction with a
 * capability service and the row's value. Whether SMS is offered and whether non-VoIP rows are
 * enabled come from flags set once in the constructor. Row views are created once per recycled
 * view and re-bound on each getView call.
 */
package com.calmetra.wmc.contacts.profile.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Class responsible for generating views that will compose a contact profile details
 * 
 */
public class ContactProfileDetailAdapterForTablet extends AbstractContactProfileDetailAdapter
{
	/**
	 * ContactProfile parent fragment
	 */
	private AbstractContactProfile mFragment;

	/**
	 * Flag to indicate if the contact has state to make a CS call
	 */
	private boolean mHasCSCall;

	/**
	 * Flag to indicate if the contact has state to send a message
	 */
	private boolean mHasSmsAction;

	/**
	 * Constructor
	 */
	public ContactProfileDetailAdapterForTablet(AbstractContactProfile fragment,
			List<ContactProfileDetail> contactDetails)
	{
		// Both flags are read only here, so a later change in SIM readiness, CS call support or
		// the sms_details_enabled setting does not reach this adapter; a new adapter would read
		// the new values.
		super(fragment.getActivity(), contactDetails);
		mFragment = fragment;
		mHasCSCall = ControlManager.getInstance().hasCsCalls();
		mHasSmsAction = ControlManager.getInstance().simCardIsReady()
				&& ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile",
						"sms_details_enabled");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row;
		ViewHolder holder;

		ContactProfileDetail detail = mContactDetails.get(position);

		// Visibility for header versus data is set only when a row is first inflated. This holds
		// because the base adapter reports the detail type's ordinal as the view type, so the list
		// only hands back a convertView built for the same type.
		if (convertView == null)
		{
			row = mInflater.inflate(R.layout.contact_profile_details_row, parent, false);
			// save layout view on holder
			holder = new ViewHolder();
			holder.topView = row.findViewById(R.id.ll_contact_profile_top_layout);
			holder.header = (TextView) row.findViewById(R.id.tv_contact_profile_details_header);
			holder.field = (TextView) row.findViewById(R.id.tv_contact_profile_details_field);
			holder.data = (TextView) row.findViewById(R.id.tv_contact_profile_details_header_field_data);
			holder.separator = (ImageView) row.findViewById(R.id.iv_contact_profile_details_header_separator);

            // Icons/actions at the right side of views
			holder.icon1Container = row.findViewById(R.id.ll_contact_profile_details_icon1_container);
			holder.icon1 = (ImageView) row.findViewById(R.id.tv_contact_profile_details_icon);			
			holder.icon2 = (ImageView) row.findViewById(R.id.tv_contact_profile_details_icon2);
			holder.icon2Container = row.findViewById(R.id.ll_contact_profile_details_icon2_container);
			holder.iconSeparator = row.findViewById(R.id.tv_contact_profile_details_icon_separator);

			switch (detail.getType())
			{
			case HEADER:
                holder.header.setVisibility(View.VISIBLE);
                if (holder.separator != null) {
                    holder.separator.setVisibility(View.VISIBLE);
                }
                holder.field.setVisibility(View.GONE);
                holder.data.setVisibility(View.GONE);
                row.setOnClickListener(null);
				break;

			case DATA:
                if (holder.separator != null) {
                    holder.separator.setVisibility(View.GONE);
                }
                holder.header.setVisibility(View.GONE);
                holder.field.setVisibility(View.VISIBLE);
                holder.data.setVisibility(View.VISIBLE);
				break;

			}

			row.setTag(holder);
		}
		else
		{
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}
		
		// Headers have no contact point, so their value is an empty string rather than null.
		String value = detail.getContactPoint() == null ? "" : detail.getContactPoint().getValue();
		
		// Text, icons and listeners are set on every call, not only on inflation, because a
		// recycled row still holds the previous detail's content.
		switch (detail.getType())
		{
			case HEADER:
                holder.header.setText(detail.getLabel());
				break;
	
			case DATA:
                holder.field.setText(detail.getLabel());
                holder.data.setText(value);

                if (detail.isEmail()) {
                    // Email icon
                    mActivity.getTheme().resolveAttribute(R.attr.iconContactProfileNativeEmail, mTypedValue, true);
                    // resolveAttribute overwrites the shared mTypedValue, so its resourceId must
                    // be read right after each resolve and before the next one.
                    holder.icon1.setImageResource(mTypedValue.resourceId);
                    holder.icon1.setVisibility(View.VISIBLE);
                    holder.icon1Container.setOnClickListener(getOnClickAction(CapabilityService.EMAIL,
                            value));
                    // Email rows have a single action, so the separator and second icon are
                    // hidden. Without this, a recycled phone row would keep its SMS icon.
                    holder.iconSeparator.setVisibility(View.GONE);
                    holder.icon2Container.setVisibility(View.GONE);

                } else {
                    // Call icon
                    mActivity.getTheme().resolveAttribute(R.attr.iconContactProfileNativeCall, mTypedValue, true);
                    holder.icon1.setImageResource(mTypedValue.resourceId);
                    holder.icon1.setVisibility(View.VISIBLE);
                    holder.icon1Container.setOnClickListener(getOnClickAction(CapabilityService.IP_VOICE_CALL, value));

                    // SMS action only for contact points of type 2
                    if (mHasSmsAction &&
                            detail.getContactPoint() != null &&
                            detail.getContactPoint().getType() == 2) {
                        holder.iconSeparator.setVisibility(View.VISIBLE);
                        holder.icon2Container.setVisibility(View.VISIBLE);

                        holder.icon2.setVisibility(View.VISIBLE);

                        // SMS Details icon
                        mActivity.getTheme().resolveAttribute(R.attr.iconContactProfileNativeSMSDetails, mTypedValue, true);
                        holder.icon2.setImageResource(mTypedValue.resourceId);
                        holder.icon2Container.setOnClickListener(getOnClickAction(CapabilityService.SMS, value));

                    } else {

                        // Every view the SMS branch makes visible is hidden here, so a recycled
                        // row that showed SMS does not keep it.
                        holder.iconSeparator.setVisibility(View.GONE);
                        holder.icon2.setVisibility(View.GONE);
                        holder.icon2Container.setVisibility(View.GONE);
                    }
                }
			break;
		}

		return row;
	}

	/**
	 * @return listener that starts the given service on the contact point
	 */
	private View.OnClickListener getOnClickAction(final CapabilityService service, final String value)
	{
		// Each bind creates a new listener that captures this row's service and value. It replaces
		// the one left by the row's previous detail.
		return new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mFragment.startAction(service, value);
			}
		};
	}

	@Override
	public boolean isEnabled(int position)
	{
		ContactProfileDetail contactDetail = mContactDetails.get(position);

		if (contactDetail.getType() == ContactProfileDetail.DetailType.HEADER)
		{
			return false;
		}
		else
		{
			// Headers are never clickable. A data row is enabled when getCapabilityService gives
			// EMAIL or IP_VOICE_CALL, or when CS calls are available. For example, a phone number
			// with cs_call_action_as_voip off resolves to CS_CALL, so it is enabled only if
			// mHasCSCall is true.
			if ((contactDetail.getCapabilityService() == CapabilityService.EMAIL || contactDetail
					.getCapabilityService() == CapabilityService.IP_VOICE_CALL) || mHasCSCall)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * Class used to save data from a contact details view
	 * 
	 */
	static class ViewHolder
	{
		/**
		 * View layout
		 */
		View topView;

		/**
		 * Field header text view
		 */
		TextView header;

		/**
		 * Text field that displays the field (Mobile, Work, Home, ...)
		 */
		TextView field;

		/**
		 * Text field that displays the data (phone number, e-mail address, ...)
		 */
		TextView data;

		/**
		 * Line to separate e-mails and phone numbers
		 */
		ImageView separator;

		/**
		 * Icon 1 container
		 */
		View icon1Container;

		/**
		 * Icon 1
		 */
		ImageView icon1;

		/**
		 * Icon 2
		 */
		ImageView icon2;

		/**
		 * Icon 2 container
		 */
		View icon2Container;

		/**
		 * Icon separator
		 */
		View iconSeparator;

	}

}
