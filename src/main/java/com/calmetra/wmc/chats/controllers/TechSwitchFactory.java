/*
 * Builds the two kinds of tech-switch controller for a contact, passing the callback view, contact
 * URI and caps-fetch flag through unchanged. The shorter overloads fill in
 * ChatUtils.ShareFilter.SHARE_NONE, so callers that don't filter sharing need not pass a filter.
 */
package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatUtils;

public class TechSwitchFactory implements ITechSwitchFactory {

    @Override
    public TechSwitchJoynController getTechSwitchJoynController(TechSwitchControllerCallback view, URI contactUri, boolean allowFetchCaps) {
        // Defaults the filter to SHARE_NONE; otherwise identical to the four-argument overload,
        // which passes the caller's filter straight through.
        return new TechSwitchJoynController(view, contactUri, allowFetchCaps, ChatUtils.ShareFilter.SHARE_NONE);
    }

    @Override
    public TechSwitchJoynController getTechSwitchJoynController(TechSwitchControllerCallback view, URI contactUri, boolean allowFetchCaps, ChatUtils.ShareFilter shareFilter) {
        return new TechSwitchJoynController(view, contactUri, allowFetchCaps, shareFilter);
    }

    @Override
    public TechSwitchMessageController getTechSwitchMessageController(TechSwitchControllerCallback view, URI contactUri, boolean allowFetchCaps) {
        return new TechSwitchMessageController(view, contactUri, allowFetchCaps, ChatUtils.ShareFilter.SHARE_NONE);
    }

    @Override
    public TechSwitchMessageController getTechSwitchMessageController(TechSwitchControllerCallback view, URI contactUri, boolean allowFetchCaps, ChatUtils.ShareFilter shareFilter) {
        return new TechSwitchMessageController(view, contactUri, allowFetchCaps, shareFilter);
    }
}
