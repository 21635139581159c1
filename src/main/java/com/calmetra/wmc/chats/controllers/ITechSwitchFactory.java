package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatUtils;

/**
 * Builds tech switch controllers. The message controller and Joyn overloads take a flag allowing
 * capabilities to be fetched. Each comes with and without a share filter.
 */
public interface ITechSwitchFactory {
  TechSwitchMessageController getTechSwitchMessageController(TechSwitchControllerCallback view, URI uri, boolean allowFetchCaps);

  TechSwitchJoynController getTechSwitchJoynController(TechSwitchControllerCallback view, URI uri, boolean allowFetchCaps);

  TechSwitchMessageController getTechSwitchMessageController(TechSwitchControllerCallback view, URI uri, boolean allowFetchCaps, ChatUtils.ShareFilter shareFilter);

  TechSwitchJoynController getTechSwitchJoynController(TechSwitchControllerCallback view, URI uri, boolean allowFetchCaps, ChatUtils.ShareFilter shareFilter);
}
