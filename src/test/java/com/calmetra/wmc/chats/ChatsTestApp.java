package com.calmetra.wmc.chats;

import com.calmetra.wmc.WmcApplication;

/** Temporary (helper chats, local runs only): the app without the dex CRC read that Robolectric's APK can't answer. */
public class ChatsTestApp extends WmcApplication {
    @Override
    public boolean crcTest(String libName) {
        return true;
    }
}
