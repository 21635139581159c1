package com.dortatra.wcl;

import java.util.HashMap;

/**
 * <p>The Image Share API is provided to enable the transfer of images between
 * users.</p>
 *
 */
public class ImageShareAPI
{
    /**
     * Interface definition for the method to be invoked when an
     * Event Image Share State Changed message is sent.
     * This message indicates a change in the state of an image share.
     */
    public static interface EventImageShareStateChangedCallback
    {
        /**
         * Invoked when the {@link EventImageShareStateChangedCallback} event
         * is dispatched.
         * @param fileTransferInfo the file transfer information
         */
        public void onEventImageShareStateChanged( final FileTransferInfo fileTransferInfo );
    }
    
    /**
     * Interface definition for the method to be invoked when an
     * Event Image Share Progress message is sent.
     * This message indicates the progress of an image share.
     */
    public static interface EventImageShareProgressCallback
    {
        /**
         * Invoked when the Event Image Share Progress event is
         * dispatched.
         * @param messageId a value that identifies the image share.
         * @param bytesTransferred the number of bytes transferred. 
         * @param bytesTotal the total number of bytes.
         */
        public void onEventImageShareProgress( final int messageId,
                final long bytesTransferred,
                final long bytesTotal );
    }
    
    // map to maintain (callback, ref address)
    private static HashMap<EventImageShareStateChangedCallback, Long> s_imageShareStateChangedEventSubscriptions = new HashMap<>();
    /**
     * Each map pairs a callback with the long reference returned when it was registered natively.
     * That reference is the only thing the matching unsubscribe passes back.
     */
    private static HashMap<EventImageShareProgressCallback, Long> s_imageShareProgressEventSubscriptions = new HashMap<>();
    
    /**
     * <p>Registers the specified
     * {@link EventImageShareStateChangedCallback}.</p>
     * @param cb a EventImageShareStateChangedCallback
     */
    public static void subscribeImageShareStateChangedEvent(
            final EventImageShareStateChangedCallback cb)
    {
        // The native subscribe runs inside the lock, so two threads subscribing the same callback
        // cannot both register it.
        synchronized( s_imageShareStateChangedEventSubscriptions )
        {
            // Subscribing a callback that is already present does nothing. Lookup uses the
            // callback's equals and hashCode, so two distinct lambda instances count as two
            // subscriptions.
            if( !s_imageShareStateChangedEventSubscriptions.containsKey(cb) )
            {
                long ref = jniSubscribeImageShareStateChangedEvent( cb );
                // If the native call throws, nothing is stored and the callback stays
                // unsubscribed.
                s_imageShareStateChangedEventSubscriptions.put( cb, ref );
            }
        }
    }
    
    /**
     * <p>Registers the specified {@link EventImageShareProgressCallback}.</p>
     * @param cb a {@link EventImageShareProgressCallback}
     */
    public static void subscribeImageShareProgressEvent(
            final EventImageShareProgressCallback cb )
    {
        // Each event kind has its own map and lock, so progress and state subscriptions never
        // block each other.
        synchronized( s_imageShareProgressEventSubscriptions )
        {
            if( !s_imageShareProgressEventSubscriptions.containsKey( cb ) ){
                final long ref = jniSubscribeImageShareProgressEvent( cb );
                s_imageShareProgressEventSubscriptions.put( cb, ref );
            }
        }
    }
    
    // filtered maps
    private static HashMap<EventImageShareStateChangedCallback, Long> s_filteredImageShareStateChangedEventSubscriptions = new HashMap<>();
    /**
     * Filtered subscriptions live in separate maps, so one callback can hold an unfiltered and a
     * filtered subscription at the same time.
     */
    private static HashMap<EventImageShareProgressCallback, Long> s_filteredImageShareProgressEventSubscriptions = new HashMap<>();
    
     /**
     * <p>Registers the specified {@link EventImageShareStateChangedCallback}
     * with the specified URI filter.</p>
     * @param cb a {@link EventImageShareStateChangedCallback}
     * @param uri the URI filter
     */
    public static void subscribeFilteredImageShareStateChangedEvent(
            final EventImageShareStateChangedCallback cb,
            final URI uri )
    {
        synchronized( s_filteredImageShareStateChangedEventSubscriptions )
        {
            // The key is the callback alone: subscribing it again with a different URI is ignored,
            // and the first filter stays in effect.
            if( !s_filteredImageShareStateChangedEventSubscriptions.containsKey( cb ) )
            {
                long ref = jniSubscribeFilteredImageShareStateChangedEvent( cb, uri );
                s_filteredImageShareStateChangedEventSubscriptions.put( cb, ref );
            }
        }
    }

    /**
     * <p>Registers the specified {@link EventImageShareProgressCallback}
     * with the specified message id filter.</p>
     * @param cb a {@link EventImageShareProgressCallback}
     * @param messageId the message id filter
     */
    public static void subscribeFilteredImageShareProgressEvent(
            final EventImageShareProgressCallback cb,
            final int messageId )
    {
        synchronized( s_filteredImageShareProgressEventSubscriptions )
        {
            // Likewise, a second call with another message id is ignored until this callback is
            // unsubscribed.
            if( !s_filteredImageShareProgressEventSubscriptions.containsKey( cb ) )
            {
                long ref = jniSubscribeFilteredImageShareProgressEvent( cb, messageId );
                s_filteredImageShareProgressEventSubscriptions.put( cb, ref );
            }
        }
    }
    
    /**
     * <p>Unregisters the
     * specified {@link EventImageShareStateChangedCallback}.</p>
     * @param cb a {@link EventImageShareStateChangedCallback}
     */
    public static void unsubscribeImageShareStateChangedEvent(
            final EventImageShareStateChangedCallback cb)
    {
        synchronized( s_imageShareStateChangedEventSubscriptions )
        {
            // remove returns null for a callback that was never subscribed or was already removed,
            // so unsubscribing twice makes no native call.
            final Long ref = s_imageShareStateChangedEventSubscriptions.remove( cb );
            if( ref != null ){
                jniUnsubscribeImageShareStateChangedEvent( ref );
            }
        }
    }
    
    /**
     * <p>Unregisters the specified {@link EventImageShareProgressCallback}.</p>
     * @param cb a {@link EventImageShareProgressCallback}
     */
    public static void unsubscribeImageShareProgressEvent(
            final EventImageShareProgressCallback cb )
    {
        // Removal and the native unsubscribe happen under one lock, so a concurrent subscribe sees
        // either the old entry or none.
        synchronized( s_imageShareProgressEventSubscriptions )
        {
            final Long ref = s_imageShareProgressEventSubscriptions.remove( cb );
            if( ref != null ){
                jniUnsubscribeImageShareProgressEvent( ref );
            }
        }
    }
    
    /**
     * <p>Unregisters the specified filtered
     * {@link EventImageShareStateChangedCallback}.</p>
     * @param cb a {@link EventImageShareStateChangedCallback}
     */
    public static void unsubscribeFilteredImageShareStateChangedEvent(
            final EventImageShareStateChangedCallback cb )
    {
        synchronized( s_filteredImageShareStateChangedEventSubscriptions )
        {
            // Only the callback is needed to drop a filtered subscription; the stored reference
            // carries whichever URI it was created with.
            final Long ref = s_filteredImageShareStateChangedEventSubscriptions.remove( cb );
            if( ref != null ){
                jniUnsubscribeFilteredImageShareStateChangedEvent( ref );
            }
        }
    }
    
    /**
     * <p>Unregisters the specified filtered {@link EventImageShareProgressCallback}.</p>
     * @param cb a {@link EventImageShareProgressCallback}
     */
    public static void unsubscribeFilteredImageShareProgressEvent(
            final EventImageShareProgressCallback cb )
    {
        synchronized( s_filteredImageShareProgressEventSubscriptions )
        {
            final Long ref = s_filteredImageShareProgressEventSubscriptions.remove( cb );
            if( ref != null ){
                jniUnsubscribeFilteredImageShareProgressEvent( ref );
            }
        }
    }

    /**
     * Each subscribe returns the reference stored in the maps above, and its unsubscribe
     * counterpart takes that same value.
     */
    private static native long jniSubscribeImageShareStateChangedEvent(
            final EventImageShareStateChangedCallback cb );
    private static native void jniUnsubscribeImageShareStateChangedEvent(
            final long ref );

    private static native long jniSubscribeImageShareProgressEvent(
            final EventImageShareProgressCallback cb );
    private static native void jniUnsubscribeImageShareProgressEvent(
            final long ref );

    private static native long jniSubscribeFilteredImageShareStateChangedEvent(
            final EventImageShareStateChangedCallback cb,
            final URI uri
    );
    private static native void jniUnsubscribeFilteredImageShareStateChangedEvent(
            final long ref );

    private static native long jniSubscribeFilteredImageShareProgressEvent(
            final EventImageShareProgressCallback cb,
            final int messageId );
    private static native void jniUnsubscribeFilteredImageShareProgressEvent(
            final long ref );

    /**
     * <p>Start an image share with a user.</p>
     * @param to The URI for the other party
     * @param imagePath Full path to the image within the file
     * system including the filename and extension.
     * @param message The message to send with the image
     */
    public static native void startImageShare( final URI to, final String imagePath, final String message );

    /**
    * <p>Mark an image share as displayed.</p>
    * 
    * @param messageId The ID of the instant message of the image share
    */
    public static native void setImageShareDisplayed( final int messageId );

    /**
     * <p>Terminate an active image share</p>
     * @param messageId The ID of the instant message of the image share to terminate
     */
    public static native void terminateImageShare( final int messageId );
    
    /**
    * <p>Accept an image share</p>
    * 
    * @param messageId The ID of the instant message of the image share
    */
    public static native void acceptImageShare( final int messageId );
    
    /**
    * <p>Reject an image share</p>
    * 
    * @param messageId The ID of the instant message of the image share
    */
    public static native void rejectImageShare( final int messageId );
    
}
