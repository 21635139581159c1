package com.calmetra.wmc.contacts.profile.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.List;

import pt.vodafone.ephoneonenet.R;

/**
 * Class responsible for generating views that will compose a contact profile details
 * 
 */
public class ContactProfileDetailAdapterForPhone extends AbstractContactProfileDetailAdapter
{
	/**
	 * ContactProfile parent fragment
	 */
	private AbstractContactProfile mFragment;

	/**
	 * Flag to indicate if the contact has state to send a message
	 */
	private boolean mHasSmsAction;

	/**
	 * Constructor
	 */
	public ContactProfileDetailAdapterForPhone(AbstractContactProfile fragment,
			List<ContactProfileDetail> contactDetails)
	{
		super(fragment.getActivity(), contactDetails);
		mFragment = fragment;
		// Read once here, as in the tablet adapter; a later SIM or configuration change is seen
		// by a new adapter.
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

		if (convertView == null)
		{
			row = mInflater.inflate(R.layout.contact_profile_details_row, parent, false);
			// save layout view on holder
			holder = new ViewHolder();
			holder.topView = row.findViewById(R.id.ll_contact_profile_top_layout);
			holder.header = (TextView) row.findViewById(R.id.tv_contact_profile_details_header);
			holder.headerSeparator = (TextView) row.findViewById(R.id.tv_contact_profile_details_header_separator);
			holder.field = (TextView) row.findViewById(R.id.tv_contact_profile_details_field);
			holder.data = (TextView) row.findViewById(R.id.tv_contact_profile_details_header_field_data);
			holder.separator = (ImageView) row.findViewById(R.id.iv_contact_profile_details_header_separator);


			// Icons/actions at the right side of the row
			holder.icon1Container = row.findViewById(R.id.ll_contact_profile_details_icon1_container);
			holder.icon1 = (ImageView) row.findViewById(R.id.tv_contact_profile_details_icon);

			// Icons/actions
			holder.icon2 = (ImageView) row.findViewById(R.id.tv_contact_profile_details_icon2);

			holder.icon2Container = row.findViewById(R.id.ll_contact_profile_details_icon2_container);
			holder.iconSeparator = row.findViewById(R.id.tv_contact_profile_details_icon_separator);

			// Visible by default on inflation; DATA rows never set these again and rely on the
			// view type keeping header rows from being recycled as data rows.
			holder.field.setVisibility(View.VISIBLE);
			holder.data.setVisibility(View.VISIBLE);

			row.setTag(holder);
		}
		else
		{
			row = convertView;
			holder = (ViewHolder) row.getTag();
		}

		// Headers have no contact point, so their value is "".
		String value = detail.getContactPoint() == null ? "" : detail.getContactPoint().getValue();

		// shows separator between E-mail and phone numbers list
		if (mContactDetails.size() > position + 1)
		{
			ContactProfileDetail nextContactProfileDetail = mContactDetails.get(position + 1);

			IContactPoint contactPoint = detail.getContactPoint();
			IContactPoint contactPointNext = nextContactProfileDetail.getContactPoint();

			// Header rows have no contact point and the last row has no next row, so the line
			// appears only between two data rows whose contact point types differ.
			if (contactPoint != null && contactPointNext != null
					&& contactPoint.getIContactPointType() != contactPointNext.getIContactPointType())
			{
				holder.separator.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.separator.setVisibility(View.GONE);
			}
		}
		else
		{
			holder.separator.setVisibility(View.GONE);
		}

		switch (detail.getType())
		{
		case HEADER:
			// findViewById gives null when the inflated layout has no such view, hence the checks.
			if (holder.headerSeparator != null) {
				holder.headerSeparator.setText(detail.getLabel().toUpperCase());
				holder.headerSeparator.setVisibility(View.VISIBLE);
			}
			holder.field.setVisibility(View.GONE);
			holder.data.setVisibility(View.GONE);
			break;

		case DATA:
			if(holder.headerSeparator != null) {
				holder.headerSeparator.setVisibility(View.GONE);
			}

			String fieldLabel = detail.getLabel();

			if (!TextUtils.isEmpty(detail.getLabel()))
			{
				// Capitalises only the first letter, e.g. "mobile" becomes "Mobile"; an empty
				// label is skipped because substring(0, 1) would throw.
				fieldLabel = detail.getLabel().substring(0, 1).toUpperCase()
						+ detail.getLabel().substring(1);
			}

			holder.field.setText(fieldLabel);
			holder.data.setText(value);

			if (detail.isEmail())
			{
				// Email icon
				mActivity.getTheme().resolveAttribute(R.attr.iconContactProfileNativeEmail,
						mTypedValue, true);
				// The shared mTypedValue is overwritten by every resolveAttribute call, so its
				// resource id is read right after each one.
				holder.icon1.setImageResource(mTypedValue.resourceId);
				holder.icon1.setVisibility(View.VISIBLE);
				holder.icon1Container.setOnClickListener(getOnClickAction(
						CapabilityService.EMAIL, value));
				// Every branch sets the second icon and separator visibility, because a recycled
				// row may still show them from another contact point.
				holder.iconSeparator.setVisibility(View.GONE);
				holder.icon2Container.setVisibility(View.GONE);


			}
			else
			{
				// Call icon
				mActivity.getTheme().resolveAttribute(R.attr.iconContactProfileNativeCall,
						mTypedValue, true);
				holder.icon1.setImageResource(mTypedValue.resourceId);
				holder.icon1.setVisibility(View.VISIBLE);
				// Non e-mail rows always call as IP_VOICE_CALL, whatever getCapabilityService
				// returns for the detail.
				holder.icon1Container.setOnClickListener(getOnClickAction(
						CapabilityService.IP_VOICE_CALL, value));

				// SMS action only for contact points of type 2
				if (mHasSmsAction && detail.getContactPoint() != null
						&& detail.getContactPoint().getType() == 2)
				{
					holder.iconSeparator.setVisibility(View.VISIBLE);
					holder.icon2Container.setVisibility(View.VISIBLE);

					holder.icon2.setVisibility(View.VISIBLE);

					// SMS Details icon
					mActivity.getTheme().resolveAttribute(
							R.attr.iconContactProfileNativeSMSDetails, mTypedValue, true);
					holder.icon2.setImageResource(mTypedValue.resourceId);
					holder.icon2Container.setOnClickListener(getOnClickAction(CapabilityService.SMS,
							value));
				}
				else
				{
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
		return new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// service and value are fixed when the row is bound; getView sets a new listener
				// each time a data row is rebound.
				mFragment.startAction(service, value);
			}
		};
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
		 * Field header separator text view
		 */
		TextView headerSeparator;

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
