package com.calmetra.wmc.chats.controllers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.FileTransferInfo;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.ui.BaseChatFragment;

/**
 * View side of file transfers. It supplies the hosting activity and fragment, and receives
 * transfer progress and state events.
 */
public interface FileTransferControllerCallback {
  boolean sendMessage(String message);

  /**
   * Add shared image preview
   *
   * @param filePath image file path being shared
   */
  void addFilePreview(String filePath);

  /**
   * Get activity where filetransferview is located
   *
   * @return activity
   */
  FragmentActivity getActivity();

  /**
   * Get current fragment containing this filetransfer
   *
   * @return fragment
   */
  Fragment getFragment();

  /**
   * Receives transfer progress events. The values are passed on as delivered by the transfer
   * event.
   */
  void onEventFileTransferProgress(int id, long total, long transferred);

  void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo);

  void startShare(BaseChatFragment.ShareAction shareAction);

  /**
   * Paired with getSmsMode. The view keeps the mode.
   */
  void setSmsMode(boolean state);

  boolean getSmsMode();

  void setMessageForward(MessageEntry messageToForward);

  ChatUtils.ShareFilter getShareFilter();

  void handleSelectedChatBackground(String chatBackgroundPath);

  float getSeparatorPosition();
}
