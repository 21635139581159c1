package com.calmetra.wmc.capabilities;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.cb.IBaseCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.IGeneralCapabilitiesListener;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

/**
 * retrieveCapabilities returns what is already stored for the contact. The three overloads differ
 * only in how the contact is given: URI, PhoneNumber or String. A new network query happens only
 * when nothing is stored and fetchIfUnknown is true, and its result goes to the passed listener.
 */
public interface ICapabilitiesManager
{
    /**
     * Retrieve the capabilities of a given uri.
     * 
     * @param uri
     *            the uri to fetch capabilities
     * @param listener
     *            caller listener
     * @return stored Capability for URI <b>NOTE:</b>this retrieves the stored capability for URI, to query the network when nothing is stored you should specify fetchIfUnknown as true.
     */
    public abstract Capabilities retrieveCapabilities(URI uri, boolean fetchIfUnknown, ISpecificCapabilitiesListener listener);

    /**
     * Retrieve the capabilities of a given phone number.
     * 
     * @param phoneNumber
     *            the phone number to fetch capabilities
     * @param listener
     *            the caller listener
     * @return stored Capability for URI <b>NOTE:</b>this retrieves the stored capability for URI, to query the network when nothing is stored you should specify fetchIfUnknown as true.
     */
    public abstract Capabilities retrieveCapabilities(PhoneNumber phoneNumber, boolean fetchIfUnknown, ISpecificCapabilitiesListener listener);

    /**
     * Retrieve the capabilities of a given uri.
     * 
     * @param uri
     *            the uri to fetch capabilities
     * @param listener
     *            caller listener
     * @return stored Capability for URI <b>NOTE:</b>this retrieves the stored capability for URI, to query the network when nothing is stored you should specify fetchIfUnknown as true.
     */
    public abstract Capabilities retrieveCapabilities(String uri, boolean fetchIfUnknown, ISpecificCapabilitiesListener listener);

    /**
     * Subscribes an implementation of the ISpecificCapabilitiesListener for a specific uri. This listener will be used to notify of changes for same uri
     * 
     * @param listenerImpl
     *            implementation of the ISpecificCapabilitiesListener to instantiate listener
     * @param uri
     *            of the capability to be listened
     */
    public void subscribeSpecificCapabilitiesUpdatedEvent(URI uri, ISpecificCapabilitiesListener listenerImpl);

    /**
     * Subscribes an implementation of the IGeneralCapabilitiesListener for every uri fetched. This listener will be used to notify of changes for every uri
     * 
     * @param listenerImpl
     *            implementation of the IGeneralCapabilitiesListener to instantiate listener
     * @return <b>true</b> if listener has been added successfully, otherwise <b>false</b>
     */
    public abstract boolean subscribeGeneralCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener listenerImpl);

    /**
     * Unsubscribes a listener for a specific uri. This listener will no longer get notifications for the uri
     * 
     * @param listenerImpl
     *            implementation of the ISpecificCapabilitiesListener to instantiate listener
     * @param uri
     *            of the capability
     */
    public void unsubscribeSpecificCapabilitiesUpdatedEvent(URI uri, ISpecificCapabilitiesListener listenerImpl);

    /**
     * Unsubscribes an implementation of the IGeneralCapabilitiesListener This listener will no longer get notifications
     * 
     * @param listenerImpl
     *            implementation of the IGeneralCapabilitiesListener to remove
     */
    public abstract void unsubscribeGeneralCapabilitiesUpdatedEvent(IGeneralCapabilitiesListener listenerImpl);

    /**
     * Unsubscribes an implementation of IBaseCapabilitiesListener This listener will no longer get notifications
     * 
     * @param listenerImpl
     *            implementation of the IBaseCapabilitiesListener to remove listener
     */
    public abstract void unsubscribeAllCapabilitiesUpdatedEvent(IBaseCapabilitiesListener listenerImpl);

    /**
     * fetches capabilities of a given uri, with the option to force a new query. If query result is wanted in notification is required to add a GeneralCapabilitiesListener
     * to the CapabilitiesManager
     * 
     * @param uri
     *            to fetch capabilities<br>
     *            <br>
     * @param force
     *            whether or not to force a new query
     */
    public abstract void fetchCapabilities(URI uri, boolean force);

    /**
     * fetches capabilities of given uri
     * 
     * @param uri
     *            to fetch capabilities
     */
    public abstract void fetchCapabilities(URI uri);

    /**
     * fetches capabilities of a given uri
     * 
     * @param uri
     *            to fetch capabilities
     * @param listener
     *            caller listener
     * @param force
     *            whether or not to force a new query
     */
    public abstract void fetchCapabilities(URI uri, ISpecificCapabilitiesListener listener, boolean force);

    /**
     * fetches capabilities of a given uri
     * 
     * @param uri
     *            to fetch capabilities
     * @param listener
     *            caller listener
     */
    public abstract void fetchCapabilities(URI uri, ISpecificCapabilitiesListener listener);

    /**
     * Sets the texts of each service
     */
    public abstract void setServiceTexts();

    /**
     * Sets the icons of each capability service
     */
    public abstract void setServiceIcons();

    /**
     * asks the base so that we can refresh the entries for pooling once any event regarding not updating capabilities is triggered
     */
    public abstract void refreshPoolingList();
}
