/*
 * Wraps a single inbox filter that is set once at construction and then only read.
 */
package com.calmetra.wmc.chats.ui;

import com.calmetra.wmc.chats.ChatValues;

public class ChatFilterPage {
    private ChatValues.InboxFilter mFilter;
    
    public ChatFilterPage(ChatValues.InboxFilter filter) {
        mFilter = filter;
    }
    
    public ChatValues.InboxFilter getFilter(){
        return mFilter;
    }

}
