package com.calmetra.wmc.contacts.profile.ui;

import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.Email;
import com.calmetra.wmc.contacts.entities.IContactPoint;
import com.calmetra.wmc.modules.ModuleManager;

/**
 * Data object that holds details for a contact profile
 * 
 */
public class ContactProfileDetail
{
	/**
	 * The ordinal serves as the adapter view type and the constant count as the view type count,
	 * so adding a constant adds a view type.
	 */
	public enum DetailType
	{
		HEADER, DATA
	}

	/**
	 * Row label of the contact profile detail
	 */
	private String mLabel;

	/**
	 * Contact point associated to the contact profile detail
	 */
	private IContactPoint mContactPoint;

	/**
	 * Type of the contact profile detail
	 */
	private DetailType mType;

	/**
	 * Constructor
	 * 
	 * @param type type of the detail
	 * @param name detail name displayed in the contact profile
	 * @param contactPoint contact point associated to the detail
	 */
	private ContactProfileDetail(DetailType type, String name, IContactPoint contactPoint)
	{
		mType = type;
		// A null name becomes "", so getLabel never returns null and the adapters can call
		// toUpperCase and substring on it.
		mLabel = name == null ? "" : name;
		mContactPoint = contactPoint;
	}

	/**
	 * Creates a detail of type HEADER
	 * 
	 * @param name detail name displayed in the contact profile
	 * @return contact profile detail
	 */
	public static ContactProfileDetail newHeader(String name)
	{
		// Headers carry no contact point, so getContactPoint returns null for them.
		return new ContactProfileDetail(DetailType.HEADER, name, null);
	}

	/**
	 * Creates detail of type DATA
	 * 
	 * @param name detail name displayed in the contact profile
	 * @param contactPoint contact point associated to the detail
	 * @return contact profile detail
	 */
	public static ContactProfileDetail newData(String name, IContactPoint contactPoint)
	{
		return new ContactProfileDetail(DetailType.DATA, name, contactPoint);
	}

	/**
	 * Get detail type
	 * 
	 * @return detail type
	 */
	public DetailType getType()
	{
		return mType;
	}

	/**
	 * Get detail name
	 * 
	 * @return detail name
	 */
	public String getLabel()
	{
		return mLabel;
	}

	/**
	 * Get contact point associated to the detail
	 * 
	 * @return contact point associated to the detail
	 */
	public IContactPoint getContactPoint()
	{
		return mContactPoint;
	}

	/**
	 * Returns if this detail is associated to an e-mail address
	 * 
	 * @return {@code true} if it's an e-mail address, {@code false} otherwise
	 */
	public boolean isEmail()
	{
		// False when the contact point is null, as it is for headers.
		return mContactPoint instanceof Email;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			if (this == null)
				return true;
			else
				return false;
		}
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;

		ContactProfileDetail other = (ContactProfileDetail) obj;

		// The label is not compared: details with the same type and contact point are equal even
		// with different labels.
		if (getType() != other.getType())
			return false;

		if (getContactPoint() == null)
		{
			if (other.getContactPoint() != null)
				return false;
		}
		else if (!getContactPoint().equals(other.getContactPoint()))
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = getType() == null ? 0 : getType().hashCode();
		result = 31 * result + (getContactPoint() == null ? 0 : getContactPoint().hashCode());
		return result;
	}

	/**
	 * @return the service used to act on this detail
	 */
	public CapabilityService getCapabilityService()
	{
		// Load default capability service
		CapabilityService capabilityService = CapabilityService.CS_CALL;
		// An e-mail always maps to EMAIL, ahead of the VoIP setting; otherwise the setting picks
		// IP_VOICE_CALL over CS_CALL.
		if ((capabilityService == CapabilityService.CS_CALL) && isEmail())
		{
			// it is an email
			capabilityService = CapabilityService.EMAIL;
		}
		else if (ModuleManager.getInstance().isBoolArgumentEnabled("ContactProfile",
				"cs_call_action_as_voip"))
		{
			// calls are configured to be placed as VoIP
			capabilityService = CapabilityService.IP_VOICE_CALL;
		}
		return capabilityService;
	}

}
