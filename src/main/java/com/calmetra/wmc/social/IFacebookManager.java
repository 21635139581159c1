package com.calmetra.wmc.social;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.social.cb.IFriendsCacheLoaded;
import com.calmetra.wmc.social.entities.FacebookFriend;

import java.text.Collator;
import java.util.Set;

/**
 * Interface methods available to interact with the Facebook Manager
 */
public interface IFacebookManager {

    /**
     * Gets collator to sort friends alphabetically
     * 
     * @return Collator
     */
    public Collator getCollator();

    /**
     * Returns the current Facebook Session
     * 
     * @return Session
     */
    public Session getCurrentSession();

    /**
     * Gets the current session if it is already opened. If the session is not yet opened, it will
     * not be created nor an interactive login through the UI will be started
     * 
     * @param statusCb
     *            Status callback
     * @param activity
     *            Current activity
     * @return Session
     */
    public Session getCurrentSession(StatusCallback statusCb, Activity activity);

    /**
     * Gets the Facebook session if it is already opened. If not, an attempt to login is
     * going to be issued, with an interactive login through the UI
     * 
     * @param statusCb
     *            Status callback
     * @param activity
     *            Current activity
     * @return Session
     */
    public Session getSessionOrLogin(StatusCallback statusCb, Activity activity);

    /**
     * Logout from Facebook. The Facebook session is closed and all cookies and tokens are cleared
     * 
     * @return Session Returns the current session after the session is closed, which is supposed to
     *         be in CLOSED state
     */
    public Session logout();

    /**
     * Subscribes to be notified when the friends cache is loaded
     * 
     * @param cb
     *            IFriendsCacheLoaded
     */
    public void subscribeCacheLoaded(IFriendsCacheLoaded cb);

    /**
     * Gets the cached Facebook friends. Before getting the list, you should confirm
     * that the cache is loaded by calling {@link #subscribeCacheLoaded(IFriendsCacheLoaded)}
     * 
     * @return Set<FacebookFriend>
     */
    public Set<FacebookFriend> getCachedFriends();

    /**
     * Gets a cached entry from the list using the given id. Before getting the list, you should
     * confirm that the cache is loaded by calling {@link #subscribeCacheLoaded(IFriendsCacheLoaded)}
     * 
     * @param id
     *            Id of the friend to be returned
     * @return FacebookFriend, if exists; <code>null</code>, otherwise
     */
    public FacebookFriend getCachedFriendById(long id);

    /**
     * Gets the photo corresponding to the given id.
     * <p>
     * The photo is retrieved from cache, if existent. Otherwise, an asynchronous request to the
     * server is made.
     * </p>
     * 
     * @param id
     *            Id of the photo to retrieve
     * @param cb
     *            IContactPhotoLoadedCallback
     * @return ContactPhotoBitmap image, if existent in cache; <code>null</code>, otherwise
     */
    public ContactPhotoBitmap getPhoto(final long id, final IContactPhotoLoadedCallback cb);

    /**
     * Post an invite to the given user's feed
     * 
     * @param activity
     *            Current {@link Activity}
     * @param id
     *            Facebook id of the contact to send the request to
     */
    public void postInvite(Activity activity, long id);

    /**
     * Post share message to the user's own wall
     * 
     * @param activity
     *            Current {@link Activity}
     */
    public void shareOnMyWall(Activity activity);
}
