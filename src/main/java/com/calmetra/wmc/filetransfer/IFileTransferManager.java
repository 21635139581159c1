/*
 * Declares what a file transfer manager offers: sending a file with a thumbnail to one contact or
 * to a group, sizing previews and thumbnails for a Context, computing transfer progress, and
 * producing resized images keyed by size.
 */
package com.calmetra.wmc.filetransfer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ChatValues;

import java.io.File;
import java.util.Map;

/**
 * FileTransferManager interface
 *
 */
public interface IFileTransferManager {

    public void sendFileTransfer(URI contactUri, String filePath, String thumbnailPath, ChatMessage.Tech tech);

    /**
     * The same as the shorter overload, with an explicit MediaType placed before tech.
     */
    public void sendFileTransfer(URI contactUri, String filePath, String thumbnailPath, MediaType mediaType, ChatMessage.Tech tech);

    /**
     * Unlike the one-to-one overload, mediaType comes before thumbnailPath here.
     */
    public void sendGroupFileTransfer(URI contactUri, String filePath, MediaType mediaType, String thumbnailPath, ChatMessage.Tech tech);

    public int getFileTransferPreviewSize(Context context);

    public int getFileTransferThumbnailSize(Context context);

    public int calculateFileTransferProgress(FileTransferInfo ftInfo);

    /**
     * Takes an Android Uri, unlike the send methods, which address contacts with the library's URI
     * type.
     */
    public boolean startsWithContent(Uri fileUri);

    public void setFileTransferNotifications();

    /**
     * The returned map holds one String per ChatValues.ImageSize key for the given file.
     */
    public Map<ChatValues.ImageSize, String> getImageResize(Activity context, final File file);

}
