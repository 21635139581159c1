package com.dortatra.wcl;

import java.util.HashMap;
import java.util.List;

/**
 * Subscriptions are held in static maps, so they are shared by all callers and last until
 * explicitly unsubscribed.
 */
public class NABAPI
{
    /**
     * Interface definition for a callback to be invoked when an
     * Event Contact Updated message is sent.
     * The Event Contact Updated message is a notification that a contact
     * has been updated.
     */
    public interface EventContactUpdatedCallback
    {
        /**
         * Invoked when the Event Contact Updated event is dispatched
         * @param updateId the client update ID
         * @param contact the updated contact
         */
        public void onEventContactUpdated( final int updateId, final NABContact contact );
    }
    
    /**
     * Interface definition for a callback to be invoked when an
     * Event Contact Removed message is sent.
     * The Event Contact Removed message is a notification that a contact
     * has been removed.
     */
    public interface EventContactRemovedCallback
    {
        /**
         * Invoked when the Event Contact Removed event is dispatched
         * @param removeId the client remove ID
         */
        public void onEventContactRemoved( final int removeId );
    }
    
    /**
     * Interface definition for a callback to be invoked when an
     * Event Contact Picture Changed message is sent.
     * The Event Contact Picture Changed message is a notification that a
     * contact picture has changed.
     */
    public interface EventContactPictureChangedCallback
    {
        /**
         * Invoked when the Event Contact Picture Changed event is dispatched
         * @param contactId the contact ID generated for the {@link NABContact}
         * @param path the full path to the contact image file
         */
        public void onEventContactPictureChanged( final int contactId, final String path );
    }
    
    /**
     * Interface definition for a callback to be invoked when an
     * Event Contact List Changed message is sent.
     * The event Contact List Changed contains the new contact list.
     */
    public interface EventContactListChangedCallback
    {
        /**
         * Invoked when the Event Contact List Changed event is dispatched.
         * @param contacts a {@link List} of {@link NABContact}
         */
        public void onEventContactListChanged( final List<NABContact> contacts );
    }
    
    /**
     * Interface definition for a callback to be invoked when an
     * Event Contact Added message is sent.
     * The Event Contact Added message is a notification that a
     * contact has been added.
     */
    public interface EventContactAddedCallback
    {
        /**
         * Invoked when the Event Contact Added event is dispatched.
         * @param addId the client add ID
         * @param contact the added contact
         */
        public void onEventContactAdded(final int addId, final NABContact contact );
    }
    
    /**
     * Interface definition for a callback to be invoked when a list of
     * contacts is retrieved.
     */
    public interface GetContactsCallback
    {
        /**
         * Invoked when the callback is dispatched
         * @param error the callback status code
         * @param contacts a {@link List} of {@link NABContact} objects
         */
        public void onGetContacts( final NABDefinitions.NABError error,
                final List<NABContact> contacts);
    }
    
    /**
     * Interface definition for a callback to be invoked when a
     * {@link NABAPI#retrieveContact(int, GetContactCallback)}
     * request completes.
     */

    public interface GetContactCallback
    {
        /**
         * Invoked when the callback is dispatched
         * @param error the callback status code
         * @param contact returns the {@link NABContact} object
         */

        public void onGetContact(final NABDefinitions.NABError error, final NABContact contact );
    }

    /**
     * Interface definition for a callback to be invoked when a
     * {@link NABAPI#fetchContactPicture(int, FetchContactPictureCallback)}
     * request completes.
     */

    public interface FetchContactPictureCallback
    {
        /**
         * Invoked when the callback is dispatched
         * @param error the callback status code
         * @param contactId the contact ID
         * @param picturePath the full path to the contact's image file
         */

        public void onFetchContactPicture( final NABDefinitions.NABError error,
                final int contactId,
                final String picturePath );
    }
    
    /**
     * Interface definition for a callback to be invoked when contacts
     * have been added.
     */
    public interface AddContactsCallback
    {
        /**
         * Invoked when the callback is dispatched
         * @param error the callback status code
         * @param contactIds a {@link List} of generated IDs for the
         * added {@link NABContact} items
         */
        public void onAddContacts( final NABDefinitions.NABError error,
                final List<Integer> contactIds );
    }
    
    // maps to maintain (callback, subscription ref) pairs

    private static HashMap<EventContactAddedCallback, Long> s_subscriptionsEventContactAdded = new HashMap<>();
    /**
     * Each map pairs a callback with the reference its native subscribe returned; the matching
     * unSubscribe passes only that reference back.
     */
    private static HashMap<EventContactListChangedCallback, Long> s_subscriptionsEventContactListChanged = new HashMap<>();
    private static HashMap<EventContactPictureChangedCallback, Long> s_subscriptionsEventContactPictureChanged = new HashMap<>();
    private static HashMap<EventContactRemovedCallback, Long> s_subscriptionsEventContactRemoved = new HashMap<>();
    private static HashMap<EventContactUpdatedCallback, Long> s_subscriptionsEventContactUpdated = new HashMap<>();

    /**
     * <p>Registers the specified {@link EventContactAddedCallback}.</p>
     * @param cb a {@link EventContactAddedCallback}
     */

    public static void subscribeEventContactAdded( final EventContactAddedCallback cb )
    {
        // The map itself is the lock, and the native subscribe runs inside it, so concurrent calls
        // with the same callback register it only once.
        synchronized( s_subscriptionsEventContactAdded )
        {
            // A repeat subscribe is a no-op. Equality is the callback's equals and hashCode, so
            // two lambda objects with the same body are separate subscriptions.
            if( !s_subscriptionsEventContactAdded.containsKey(cb) )
            {
                // If this native call throws, the map is left unchanged.
                final long ref = jniSubscribeEventContactAdded(cb);
                s_subscriptionsEventContactAdded.put(cb, ref);
            }
        }
    }

    /**
     * <p>Registers the specified {@link EventContactListChangedCallback}.</p>
     * @param cb a {@link EventContactListChangedCallback}
     */
    public static void subscribeEventContactListChanged( final EventContactListChangedCallback cb )
    {
        // Each event kind has its own map and lock. One object implementing several callback
        // interfaces is tracked separately in each.
        synchronized( s_subscriptionsEventContactListChanged )
        {
            // As above, a callback already in the map is not registered again.
            if( !s_subscriptionsEventContactListChanged.containsKey(cb) )
            {
                final long ref = jniSubscribeEventContactListChanged(cb);
                s_subscriptionsEventContactListChanged.put(cb, ref);
            }
        }
    }
    
    /**
    * <p>Registers the specified {@link EventContactPictureChangedCallback}.</p>
    * @param cb a {@link EventContactPictureChangedCallback}
    */
    public static void subscribeEventContactPictureChanged( final EventContactPictureChangedCallback cb )
    {
        // This lock is separate from the other subscriptions, so picture-change registration does
        // not wait on them.
        synchronized( s_subscriptionsEventContactPictureChanged )
        {
            if( !s_subscriptionsEventContactPictureChanged.containsKey(cb) )
            {
                final long ref = jniSubscribeEventContactPictureChanged(cb);
                s_subscriptionsEventContactPictureChanged.put(cb, ref);
            }
        }
    }

    /**
     * <p>Registers the specified {@link EventContactRemovedCallback}.</p>
     * @param cb a {@link EventContactRemovedCallback}
     */

    public static void subscribeEventContactRemoved( final EventContactRemovedCallback cb )
    {
            // Same check-then-register sequence under the map's lock as the other events.
            synchronized( s_subscriptionsEventContactRemoved )
            {
            if( !s_subscriptionsEventContactRemoved.containsKey(cb) )
            {
                final long ref = jniSubscribeEventContactRemoved(cb);
                s_subscriptionsEventContactRemoved.put(cb, ref);
            }
        }
    }
    /**
     * <p>Registers the specified {@link EventContactUpdatedCallback}.</p>
     * @param cb a {@link EventContactUpdatedCallback}
     */

    public static void subscribeEventContactUpdated( final EventContactUpdatedCallback cb )
    {
        // Same pattern; the stored reference is what unSubscribeEventContactUpdated later hands to
        // native code.
        synchronized( s_subscriptionsEventContactUpdated )
        {
            if( !s_subscriptionsEventContactUpdated.containsKey(cb) )
            {
                final long ref = jniSubscribeEventContactUpdated(cb);
                s_subscriptionsEventContactUpdated.put(cb, ref);
            }
        }
    }

    /**
     * <p>Unregisters the specified {@link EventContactAddedCallback}.</p>
     * @param cb a {@link EventContactAddedCallback}
     */

    public static void unSubscribeEventContactAdded( final EventContactAddedCallback cb )
    {
        synchronized( s_subscriptionsEventContactAdded )
        {
            // remove returns null for a callback that was never subscribed or was already removed,
            // so repeat or unknown unsubscribes make no native call.
            final Long ref = s_subscriptionsEventContactAdded.remove(cb);
            if (ref != null){
                // The native unsubscribe runs while the lock is still held, so a concurrent
                // subscribe of the same callback waits until it finishes.
                jniUnsubscribeEventContactAdded(ref);
            }
        }
    }
    
    /**
     * <p>Unregisters the specified
     * {@link EventContactListChangedCallback}.</p>
     * @param cb a {@link EventContactListChangedCallback}
     */
    public static void unSubscribeEventContactListChanged( final EventContactListChangedCallback cb )
    {
        synchronized( s_subscriptionsEventContactListChanged )
        {
            // The map entry is removed before the native call. If that call throws, the entry is
            // already gone, and a later subscribe registers afresh.
            Long ref = s_subscriptionsEventContactListChanged.remove(cb);
            if (ref != null)
                jniUnsubscribeEventContactListChanged(ref);
        }
    }
    

    /**
    * <p>Unregisters the specified {@link EventContactPictureChangedCallback}.</p>
    * @param cb a {@link EventContactPictureChangedCallback}
    */
    public static void unSubscribeEventContactPictureChanged( final EventContactPictureChangedCallback cb )
    {
        synchronized( s_subscriptionsEventContactPictureChanged )
        {
            // Lookup is by equality with the subscribed callback; an object not equal to it finds
            // no entry, and nothing is unsubscribed.
            Long ref = s_subscriptionsEventContactPictureChanged.remove(cb);
            if (ref != null)
                jniUnsubscribeEventContactPictureChanged(ref);
        }
    }

    /**
     * <p>Unregisters the specified {@link EventContactRemovedCallback}.</p>
     * @param cb a {@link EventContactRemovedCallback}
     */
    public static void unSubscribeEventContactRemoved( final EventContactRemovedCallback cb )
    {
            synchronized( s_subscriptionsEventContactRemoved )
            {
                // Same remove-then-unsubscribe order under the map's lock.
                Long ref = s_subscriptionsEventContactRemoved.remove(cb);
                if (ref != null)
                    jniUnsubscribeEventContactRemoved(ref);
        }
    }
    
    /**
     * <p>Unregisters the specified {@link EventContactUpdatedCallback}.</p>
     * @param cb a {@link EventContactUpdatedCallback}
     */
    public static void unSubscribeEventContactUpdated( final EventContactUpdatedCallback cb )
    {
        synchronized( s_subscriptionsEventContactUpdated )
        {
                // Same order; a null result means there was no subscription to release.
                Long ref = s_subscriptionsEventContactUpdated.remove(cb);
                if (ref != null)
                jniUnsubscribeEventContactUpdated(ref);
        }
    }

    /**
     * <p>Checks whether an address book is available.</p>
     * @return true if available, otherwise false.
     */
    public static native boolean getNABAvailable();

    /**
     * <p>Adds the specified contacts to the user's address book. The request is asynchronous.</p>
     * @param contacts the contacts objects to be added
     * @param cb {@link AddContactsCallback}
     */
    public static native void addContacts(List<NABContact> contacts, AddContactsCallback cb);
    
    /**
     * <p>Replace the entire list of contacts in the
     * user's address book. The request is asynchronous.</p>
     * @param contacts the contacts objects to be added
     * @param cb {@link AddContactsCallback}
     */
    public static native void replaceContactList(List<NABContact> contacts, AddContactsCallback cb);
    
    /**
     * <p>Adds the contact object to the user's address book.</p>
     * @param contact the contact object to be added
     * @param cb {@link AddContactsCallback}
     */
    public static native void addContact(NABContact contact, AddContactsCallback cb);
    
    /**
    * <p>Update a contact object in the address book.</p>
    * @param contact the contact object to be updated
    */
    public static native void updateContact(NABContact contact);

    /**
    * <p>Remove the specified contact from the user's address book.</p>
    * @param contactId ID of the contact to be removed
    */
    public static native void removeContact(int contactId);

    /**
    * <p>Get the address book contact specified by {@code contactId}.</p>
    * @param contactId contact id
    * @param cb a {@link GetContactCallback}
    */
    public static native void retrieveContact(int contactId, GetContactCallback cb);

    /**
    * <p>Get the list of contacts in the user's address book.</p>
    * @param cb a GetContactsCallback
    */
    public static native void retrieveContactList(GetContactsCallback cb);
    
    /**
     * <p>Get a filtered list of contacts in the user's address book.</p>
     * @param cb a GetContactsCallback
     * @param filter a value that defines what contacts to include in the list
     */
    public static native void retrieveContactListFiltered( NABFilter filter, GetContactsCallback cb);

    /**
     * <p>Enable or disable contact list synchronization.</p>
     * @param enable True to enable, false to disable
     */
    public static native void syncContactList(boolean enable);
    
    /**
     * <p>Enable or disable contact list synchronization, reporting the
     * contact list to the given callback.</p>
     * @param cb a GetContactsCallback
     * @param enable True to enable, false to disable
     */
    public static native void syncContactListWithCallback(GetContactsCallback cb, boolean enable);
    
    /**
     * <p>Retrieve the full path to the contact picture file.</p>
     * @param contactId the contact ID generated for the {@link NABContact}
     * @param cb a {@link FetchContactPictureCallback}
     */
    public static native void fetchContactPicture(int contactId, FetchContactPictureCallback cb );

    /**
     * <p>Import a list of contacts.</p>
     * @param cb a {@link AddContactsCallback}
     * @param addrbook a {@link List} of contacts
     */

    public static native void importContacts(List<NABContact> addrbook, AddContactsCallback cb);

    /**
     * Each subscribe returns the long reference stored in the maps above; the paired unsubscribe
     * takes that same value.
     */
    private static native long jniSubscribeEventContactAdded(EventContactAddedCallback callback);
    private static native void jniUnsubscribeEventContactAdded(long id);
    
    private static native long jniSubscribeEventContactListChanged(EventContactListChangedCallback callback);
    private static native void jniUnsubscribeEventContactListChanged(long id);

    private static native long jniSubscribeEventContactPictureChanged( EventContactPictureChangedCallback callback );
    private static native void jniUnsubscribeEventContactPictureChanged( long id );
    
    private static native long jniSubscribeEventContactRemoved(EventContactRemovedCallback callback);
    private static native void jniUnsubscribeEventContactRemoved(long id);

    private static native long jniSubscribeEventContactUpdated(EventContactUpdatedCallback callback);
    private static native void jniUnsubscribeEventContactUpdated(long id);
}
