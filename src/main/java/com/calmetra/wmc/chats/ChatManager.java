/*
 * Lazily creates a single shared ChatManagerImpl and returns it through either of two interface
 * views, so both accessors hand back the same object once it exists.
 */
package com.calmetra.wmc.chats;

public class ChatManager
{
    private static ChatManagerImpl sInstance;

    public static IChatManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new ChatManagerImpl();
        }
        return sInstance;
    }

    public static IChatManagerInternal getInstanceInternal()
    {
        if (sInstance == null)
        {
            sInstance = new ChatManagerImpl();
        }
        return sInstance;
    }
}
