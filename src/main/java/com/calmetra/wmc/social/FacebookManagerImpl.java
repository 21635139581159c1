/*
 * Keeps the Facebook session state, a map of the user's friends, and an avatar LRU cache, and
 * opens feed dialogs for invites and shares. When getSession opens a session while the friends
 * cache is neither loaded nor reloading, it runs loadFriends. That method fetches the friend list
 * asynchronously, rebuilds the id-keyed map, updates the mCacheIsReloading and mCacheLoaded flags
 * and notifies callbacks queued by subscribeCacheLoaded. getPhoto serves avatars from the cache or
 * starts a thread that downloads one at the configured size, caches it and calls back. logout and
 * onLowMemory empty the caches, and the constructor subscribes the instance to memory state
 * events.
 */
package com.calmetra.wmc.social;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Request.GraphUserListCallback;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.OnCompleteListener;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.IMemoryStateListener;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.cb.IContactPhotoLoadedCallback;
import com.calmetra.wmc.contacts.entities.ContactPhotoBitmap;
import com.calmetra.wmc.social.cb.IFriendsCacheLoaded;
import com.calmetra.wmc.social.entities.FacebookFriend;
import com.calmetra.wmc.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import pt.vodafone.ephoneonenet.R;

public class FacebookManagerImpl implements IFacebookManager, IMemoryStateListener {

    private static final String TAG = "FacebookManager";

    private Context mContext;

    /**
     * Primary strength compares base letters only, so case and accent differences do not change
     * the order.
     */
    private Collator mCollator;

    /**
     * True after a successful friends load until logout; getSession uses it to skip reloading.
     */
    private boolean mCacheLoaded = false;

    /**
     * True while a friends request is outstanding; callbacks subscribed in that window are queued
     * in mListeners.
     */
    private boolean mCacheIsReloading = false;

    private int mAvatarHeight;

    private int mAvatarWidth;

    /**
     * loadFriends replaces the whole map at once, so readers see either the old or the new map,
     * never a half-filled one.
     */
    private Map<Long, FacebookFriend> mFriends;

    /**
     * Always accessed inside synchronized (mListeners) because callbacks arrive from the request's
     * thread.
     */
    private List<IFriendsCacheLoaded> mListeners;

    /**
     * Built on the first invite and reused for every later one.
     */
    private Bundle mInviteBundle;

    private Bundle mShareBundle;

    private LruCache<Long, ContactPhotoBitmap> mAvatarCache;

    /**
     * Instances are created through FacebookManager.getInstance.
     */
    protected FacebookManagerImpl() {

        mContext = WmcApplication.getContext();

        mCollator = Collator.getInstance();
        mCollator.setStrength(Collator.PRIMARY);

        mListeners = new ArrayList<IFriendsCacheLoaded>();

        mAvatarHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.contact_list_avatar_height);
        mAvatarWidth = mContext.getResources().getDimensionPixelSize(
                R.dimen.contact_list_avatar_width);

        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                "FB pictures size: h=" + mAvatarHeight + "; w=" + mAvatarWidth);

        mFriends = new ConcurrentHashMap<Long, FacebookFriend>();

        // Cache size in bytes
        int cacheSize = 1024 * 1024 * Utils.getMemClass(mContext) / 16;
        // Capacity is in bytes, treating the memory class as megabytes: a value of 32 gives
        // 1024*1024*32/16 = 2,097,152 bytes.
        mAvatarCache = new LruCache<Long, ContactPhotoBitmap>(cacheSize) {

            @Override
            protected int sizeOf(Long key, ContactPhotoBitmap bitmap) {
                // Must report bytes to match the capacity unit.
                return bitmap.getBitmapSize();
            }
        };

        // Registers the instance so that onLowMemory is called.
        WmcApplication.getInstance().subscribeMemoryStateListener(FacebookManagerImpl.this);
    }

    @Override
    public Collator getCollator() {
        return mCollator;
    }

    @Override
    public Session getCurrentSession() {
        return Session.getActiveSession();
    }

    @Override
    public Session getCurrentSession(StatusCallback statusCb, Activity activity) {
        // Passes false, so a closed session never brings up the login UI.
        return getSession(statusCb, activity, false);
    }

    @Override
    public Session getSessionOrLogin(StatusCallback statusCb, Activity activity) {
        // Passes true, so a closed session may bring up the interactive login.
        return getSession(statusCb, activity, true);
    }

    private Session getSession(final StatusCallback statusCb, Activity activity,
            boolean allowLoginUi) {
        Session session = Session.getActiveSession();

        // An already opened session is returned directly, and statusCb is not called in that case.
        if (session == null || !session.isOpened()) {
            // Initializes or opens a session
            Session.openActiveSession(activity, allowLoginUi, new StatusCallback() {

                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Loads the friends only if the cache is neither loaded nor being reloaded
                    if (session != null && state != null) {

                        // Loads friends only when the cache is neither loaded nor being reloaded,
                        // so repeated state changes do not start duplicate requests.
                        if (!mCacheLoaded) {

                            if (!mCacheIsReloading) {
                                loadFriends(session);
                            }
                        }
                    }

                    // Forwarded on every state change, including those with a null session or
                    // state.
                    statusCb.call(session, state, exception);
                }
            });
        }

        // This is the session read before opening, which may be null or not yet opened; the opened
        // session reaches the caller only through statusCb.
        return session;
    }

    @Override
    public Session logout() {
        Session session = getCurrentSession();

        if (session != null) {
            // Clears the token, empties both caches and resets mCacheLoaded, so the next opened
            // session reloads the friends.
            session.closeAndClearTokenInformation();
            mFriends.clear();
            mAvatarCache.evictAll();
            mCacheLoaded = false;
        }

        return getCurrentSession();
    }

    @Override
    public void subscribeCacheLoaded(IFriendsCacheLoaded callback) {
        // Calls back at once on the caller's thread whenever no load is running, including when no
        // load has happened yet.
        if (!mCacheIsReloading) {
            // If cache is not being reloaded, notify it back
            callback.onCacheLoaded();
        }
        else {
            synchronized (mListeners) {
                mListeners.add(callback);
            }
        }
    }

    public void loadFriends(Session session) {
        if (session != null && session.isOpened()) {
            // Set before the request is sent so that callbacks subscribing in the meantime are
            // queued instead of answered at once.
            mCacheIsReloading = true;
            Request.executeMyFriendsRequestAsync(session, new GraphUserListCallback() {

                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
                    // A null list means the request failed; the response is logged below.
                    if (users != null) {
                        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                                "Loading completed: " + users.size() + " friends were found");
                        // Create a list of FacebookFriend objects
                        List<FacebookFriend> friendsList = new ArrayList<FacebookFriend>();
                        for (GraphUser user : users) {
                            try {
                                // A user whose conversion throws NumberFormatException is logged
                                // and left out.
                                FacebookFriend friend = new FacebookFriend(user);
                                friendsList.add(friend);
                            }
                            catch (NumberFormatException e) {
                                ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                                        "Unable to parse graph user: " + user);
                            }
                        }

                        // Sorts friends
                        Collections.sort(friendsList);

                        // Initializes the friends map
                        Map<Long, FacebookFriend> tmpFriendsById = new HashMap<Long, FacebookFriend>();
                        for (FacebookFriend friend : friendsList) {
                            tmpFriendsById.put(friend.getId(), friend);
                        }

                        // Swaps in the fully built map in one assignment.
                        mFriends = tmpFriendsById;

                        // Marks the cache as loaded
                        mCacheIsReloading = false;
                        mCacheLoaded = true;

                        // Notify listeners
                        synchronized (mListeners) {
                            if (!mListeners.isEmpty()) {
                                for (IFriendsCacheLoaded cb : mListeners) {
                                    cb.onCacheLoaded();
                                }

                                // Each queued callback runs once and is then removed.
                                mListeners.clear();
                            }
                        }
                    }
                    else {
                        ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                                "Loading friends failed: " + response);

                        // mCacheLoaded keeps its value, so after a failed first load the next
                        // session callback tries again; queued listeners are still notified so
                        // they stop waiting.
                        mCacheIsReloading = false;

                        // Notify listeners
                        synchronized (mListeners) {
                            for (IFriendsCacheLoaded cb : mListeners) {
                                cb.onCacheLoaded();
                            }

                            mListeners.clear();
                        }
                    }
                };
            });
        }
        else {
            // The flags are left unchanged, so subscribers are answered immediately.
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG,
                    "Facebook session not opened. Request will be aborted.");
        }
    }

    @Override
    public Set<FacebookFriend> getCachedFriends() {
        // Copies the values into a new set, so callers can change it without touching the map; the
        // sort order is not kept.
        return new HashSet<FacebookFriend>(mFriends.values());
    }

    @Override
    public FacebookFriend getCachedFriendById(long friendId) {
        // Returns null for an id that is not in the current map.
        return mFriends.containsKey(friendId)
                ? mFriends.get(friendId)
                : null;
    }

    @Override
    public ContactPhotoBitmap getPhoto(final long id, final IContactPhotoLoadedCallback cb) {
        // Initializes return bitmap
        ContactPhotoBitmap bitmap = null;

        // An entry whose avatar is null counts as missing and is fetched again.
        if (contains(id)) {
            bitmap = mAvatarCache.get(id);
        }
        else {
            // Load photo from Facebook
            loadPhoto(id, cb);
        }

        // On a miss this returns null, and cb.onPhotoLoaded(id) follows later if the download
        // succeeds.
        return bitmap;
    }

    private boolean contains(long key) {
        ContactPhotoBitmap avatar = mAvatarCache.get(key);
        return avatar != null && avatar.getAvatar() != null;
    }

    /**
     * Each call starts its own thread. The callback runs on that background thread and only on
     * success; URL and I/O errors are only logged.
     */
    private void loadPhoto(final long id, final IContactPhotoLoadedCallback cb) {
        // Spawn thread to get photo from the server
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Builds photo URL
                String query = getPhotoQuery(id);

                try {
                    URL photoUrl = new URL(query);

                    InputStream in = photoUrl.openConnection().getInputStream();
                    Bitmap avatar;
                    try {
                        avatar = BitmapFactory.decodeStream(in);
                    }
                    finally {
                        // The stream is closed even when decoding throws.
                        in.close();
                    }

                    // Adds avatar bitmap to cache
                    mAvatarCache.put(id, new ContactPhotoBitmap(avatar, false));

                    // Report completion
                    cb.onPhotoLoaded(id);
                }
                catch (MalformedURLException e) {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, "Invalid URL: " + query
                            + ". Error message: " + e.getMessage());
                }
                catch (IOException e) {
                    ReportManagerAPI.log(LogLevel.LL_ERROR, TAG,
                            "Error obtaining photo from the Facebook Graph API: " + e.getMessage());
                }
            }
        }).start();
    }

    private String getPhotoQuery(long userId) {
        // Asks the Graph API for the user's picture at the avatar size, passing the width and
        // height in pixels as query parameters.
        return "http://graph.facebook.com/" + userId + "/picture?" + "width=" + mAvatarWidth + "&"
                + "height=" + mAvatarHeight;
    }

    @Override
    public void postInvite(Activity activity, long id) {
        if (mInviteBundle == null) {
            mInviteBundle = new Bundle();
            mInviteBundle.putString("message", mContext.getString(R.string.social_invite_fb_message));
            mInviteBundle.putString("caption", mContext.getString(R.string.social_invite_fb_caption));
            mInviteBundle.putString("description", mContext.getString(R.string.social_invite_fb_description));
            mInviteBundle.putString("name", mContext.getString(R.string.social_invite_fb_name));
            mInviteBundle.putString("picture", mContext.getString(R.string.social_invite_fb_picture));
            mInviteBundle.putString("link", mContext.getString(R.string.social_invite_fb_link));
        }

        // Sends the feed dialog to the given friend; the id is turned into a string for setTo.
        getFeedDialog(activity, mInviteBundle).setTo("" + id).build().show();
    }

    @Override
    public void shareOnMyWall(Activity activity) {
        if (mShareBundle == null) {
            mShareBundle = new Bundle();
            mShareBundle.putString("message", mContext.getString(R.string.social_share_fb_message));
            mShareBundle.putString("caption", mContext.getString(R.string.social_share_fb_caption));
            mShareBundle.putString("description", mContext.getString(R.string.social_share_fb_description));
            mShareBundle.putString("name", mContext.getString(R.string.social_share_fb_name));
            mShareBundle.putString("picture", mContext.getString(R.string.social_share_fb_picture));
            mShareBundle.putString("link", mContext.getString(R.string.social_share_fb_link));
        }

        // No recipient is set, so the dialog posts to the user's own feed.
        getFeedDialog(activity, mShareBundle).build().show();
    }

    private WebDialog.FeedDialogBuilder getFeedDialog(Activity activity, Bundle params) {
        // Uses whatever session is active at the time of the call.
        WebDialog.FeedDialogBuilder feedDialog = new WebDialog.FeedDialogBuilder(
                activity, Session.getActiveSession(), params)
                .setOnCompleteListener(new OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values, FacebookException error) {
                        // A null error with a post_id means the story was posted; a null error
                        // without one means the user pressed Cancel.
                        if (error == null) {
                            // When the story is posted, echo the success and the post Id.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Posted story. Story ID: " + postId);
                            }
                            else {
                                // User clicked the Cancel button
                                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Publish cancelled by the user");
                            }
                        }
                        else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Publish cancelled by the user");
                        }
                        else {
                            // Generic, ex: network error
                            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Error posting story");
                        }
                    }

                });
        return feedDialog;
    }

    @Override
    public void onLowMemory() {
        // Because sizeOf reports bytes, size() here gives the bytes held before eviction.
        ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Cleaning Facebook photos cache: "
                + mAvatarCache.size() + " bytes will be released");

        // Cleans the cache
        mAvatarCache.evictAll();

        // Logs the cache state after eviction.
        ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, mAvatarCache.toString());
    }
}
