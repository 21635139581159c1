package com.calmetra.wmc.chats.controllers;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatUtils;

/**
 * Builds tech switch controllers. The message controller overloads take a group flag and the Joyn
 * ones an SMS mode flag. Each comes with and without a share filter.
 */
public interface ITechSwitchFactory {
  TechSwitchMessageController getTechSwitchMessageController(TechSwitchControllerCallback view, URI uri, boolean group);

  TechSwitchJoynController getTechSwitchJoynController(TechSwitchControllerCallback view, URI uri, boolean smsMode);

  TechSwitchMessageController getTechSwitchMessageController(TechSwitchControllerCallback view, URI uri, boolean group, ChatUtils.ShareFilter shareFilter);

  TechSwitchJoynController getTechSwitchJoynController(TechSwitchControllerCallback view, URI uri, boolean smsMode, ChatUtils.ShareFilter shareFilter);
}
