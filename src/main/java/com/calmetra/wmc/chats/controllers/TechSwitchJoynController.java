/*
 * Joyn tech-switch controller: it inherits all its behaviour and only replaces the log tag.
 */
package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatUtils;

public class TechSwitchJoynController extends TechSwitchController {

    public TechSwitchJoynController(TechSwitchControllerCallback view, URI contactUri, boolean allowFetchCaps, ChatUtils.ShareFilter shareFilter) {
        super(view, contactUri, allowFetchCaps, shareFilter);
        // Set after super() returns, so the parent constructor never sees this tag.
        TAG = "TechSwitchJoynController";
    }

}
