package com.calmetra.wmc.contacts.profile.entities;

import com.calmetra.wmc.capabilities.CapabilitiesValues;
import com.calmetra.wmc.capabilities.CapabilityService;
import com.calmetra.wmc.contacts.entities.IContactPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Object to save ContactProfileAction data
 * 
 */
public class ContactProfileAction implements Comparable<ContactProfileAction>
{
	/**
	 * Identity of the action: equals and hashCode use only this field, so two actions for the same
	 * service are equal whatever their icon, state or contact points.
	 */
	private CapabilityService mService;

	private int mIconResId;

	private String mDescription;

	private CapabilitiesValues.CapabilityState mActionState;

	private List<IContactPoint> mContactPoints;

    /**
     * One counter per contact point; setting a counter again for the same point replaces it rather
     * than adding to it.
     */
    private Map<IContactPoint, Long> mUnreadCounters = new HashMap<>();

	/**
	 * Constructor
	 * 
	 * @param service associated service in this profile action
	 * @param iconResId icon resource id
	 * @param description description displayed in the view
	 * @param actionState state of the action
	 * @param contacts list of available contact points this action
	 */
	public ContactProfileAction(CapabilityService service, int iconResId, String description,
						 CapabilitiesValues.CapabilityState actionState, List<? extends IContactPoint> contacts)
	{
		// The contacts list is cast, not copied, so removeContactPoint changes the caller's list,
		// and a list that does not support removal makes it throw.
		mService = service;
		mIconResId = iconResId;
		mDescription = description;
		mActionState = actionState;
		// initialize as empty to make sure no null objects are going to be used
		mContactPoints = contacts == null ? new ArrayList<IContactPoint>() : (List<IContactPoint>) contacts;
	}

	/**
	 * Get feature
	 * 
	 * @return associated service
	 */
	public CapabilityService getService()
	{
		return mService;
	}

	/**
	 * Get icon resource id
	 * 
	 * @return icon resource id
	 */
	public int getIconResId()
	{
		return mIconResId;
	}

	/**
	 * Get description
	 * 
	 * @return description
	 */
	public String getDescription()
	{
		return mDescription;
	}

	/**
	 * Get action state
	 * 
	 * @return action state
	 */
	public CapabilitiesValues.CapabilityState getActionState()
	{
		return mActionState;
	}

	/**
	 * Get contact points available for this action
	 * 
	 * @return contact points available for this action
	 */
	public List<IContactPoint> getContactPoints()
	{
		return mContactPoints;
	}

	/**
	 * Get if contact is available for this profile action based on the number
	 * 
	 * @param number contact point number to be verified
	 * @return {@code true} if it is available, {@code false} otherwise
	 */
	public boolean hasContactPoint(String number)
	{
		// validate if contact point number is available
		for (IContactPoint contactPoint : mContactPoints)
		{
			// Returns on the first match, while removeContactPoint removes every matching point.
			if (contactPoint.sameAs(number))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Remove contact point
	 *
	 * @param number number to be removed
	 */
	public void removeContactPoint(String number)
	{
		// Removing through the iterator lets every match be dropped during the loop; removing
		// through the list here would throw ConcurrentModificationException.
		for (Iterator<IContactPoint> iterator = mContactPoints.iterator(); iterator.hasNext(); )
		{
			IContactPoint point = iterator.next();
			if (point.sameAs(number))
			{
				iterator.remove();
			}
		}
	}


    /**
     * Get the sum of all unread counters from this action
     *
	 * @return sum of the unread counters
     */
    public long getUnreadCounter()
    {
        // Example: counters {a=3, b=4} give 7; an empty map gives 0.
        long unreadCounters = 0;

        for (long counter : mUnreadCounters.values())
        {
            unreadCounters += counter;
        }

        return unreadCounters;
    }

    /**
     * Get the unread counters map, where the key corresponds to a contact point
     *
     * @return unread counters per contact point
     */
    public Map<IContactPoint, Long> getUnreadCounters()
    {
        // The live map is returned, so changes made through it affect getUnreadCounter.
        return mUnreadCounters;
    }

    /**
     * Set the unread counter value from the corresponding contact point
     *
     * @param contactPoint contact point the counter belongs to
     * @param counter unread counter value
     */
    public void setUnreadCounter(IContactPoint contactPoint, long counter)
    {
        mUnreadCounters.put(contactPoint, counter);
    }

	@Override
	public int compareTo(ContactProfileAction another)
	{
		// Sorts ascending by the service's order value; a negative result puts this action first.
		return getService().getOrder() - another.getService().getOrder();
	}

	@Override
	public String toString()
	{
		return "Feature: " + mService + "; Description: " + mDescription + "; Action State: "
				+ mActionState + "; Contact points: " + mContactPoints;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mService == null) ? 0 : mService.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ContactProfileAction other = (ContactProfileAction) obj;
		if (mService != other.mService)
			return false;
		return true;
	}

}
