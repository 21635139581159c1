/*
 * Contract a chat, group or participant view implements for ChatController: it supplies the
 * activity for dialogs and receives setup requests, typing indicators, send results and message,
 * group and participant updates.
 */
package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.URI;

public interface ChatControllerCallback {
  FragmentActivity getActivity();

  void setupChat(URI uri);

  void showTyping(URI contact);

  void hideTyping(URI contact);

  void onTextMessageSent(String message, ChatController.SendMessageResults result);

  void updateChatMessage(ChatMessage chatMessage);

  void addChatMessage(ChatMessage chatMessage);

  void updateGroupChatInfo(GroupChatInfo groupChatInfo);

  void updateGroupChatMessage(GroupChatMessage groupChatMessage);

  void setupGroupChat(GroupChatInfo groupChatInfo, boolean firstTime);

  /**
   * ChatController passes null here after a successful invite to ask the participants view to
   * refresh.
   */
  void updateParticipant(GroupChatParticipant groupChatParticipant);
}
