/*
 * Message tech-switch controller: it has the same inherited behaviour as the Joyn one and differs
 * only in its log tag.
 */
package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatUtils;

public class TechSwitchMessageController extends TechSwitchController {

    public TechSwitchMessageController(TechSwitchControllerCallback view, URI contactUri, boolean allowFetchCaps, ChatUtils.ShareFilter shareFilter) {
        super(view, contactUri, allowFetchCaps, shareFilter);
        // Overwritten after super() returns, as in the Joyn subclass.
        TAG = "TechSwitchMessageController";
    }
}
