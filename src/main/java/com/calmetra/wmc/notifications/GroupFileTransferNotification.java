/*
 * Holds the data behind a group-chat file-transfer notification: the transfer id, file name and
 * path, a download-finished flag and an auto-accept flag. The display arguments go to
 * GroupChatNotification. Accept and reject callbacks are not passed to any constructor; they are
 * attached afterwards through the setters and run on demand by performAccept and performReject.
 * The success flag also starts out unset and stays false until setFinishDownloadWithSuccess is
 * called.
 */
package com.calmetra.wmc.notifications;

import android.content.Intent;

import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.components.IAction;

/**
 * Group File Transfer Notification
 */
public class GroupFileTransferNotification extends GroupChatNotification {

    /**
     * Transfer id returned by getFTID. Only the constructors set it, and no setter exists, so it
     * cannot change afterwards.
     */
    protected int          mFTID;

    protected String       mFileName;
    protected String       mFilePath;

    /**
     * Taken from the constructor argument. It is stored separately from the success flag below, so
     * finishing a download does not imply it succeeded.
     */
    protected boolean      mIsFinishDownload;
    /**
     * No constructor assigns this, so it is false until setFinishDownloadWithSuccess is called.
     */
    protected boolean      mIsFinishDownloadWithSuccess;
    protected boolean      mIsFTAutoAccept;

    /**
     * Null until setAcceptAction is called; performAccept checks for null and does nothing in that
     * case. mRejectAction follows the same rule with setRejectAction and performReject.
     */
    private IAction        mAcceptAction;
    private IAction        mRejectAction;

    /**
     * Each constructor passes every argument after the five transfer arguments to the matching
     * GroupChatNotification constructor, unchanged. It then stores the same five transfer fields.
     * The super call has to come first, so the transfer fields are set only after the parent is
     * built.
     */
    public GroupFileTransferNotification(int ftID, GroupChatInfo gcInfo, URI gcURI, URI sender, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept, int id,
            StatusNotificationID type) {
        super(gcInfo, gcURI, sender, id, type);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    public GroupFileTransferNotification(int ftID, GroupChatInfo gcInfo, URI gcURI, URI sender, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept, int id,
            StatusNotificationID type, int resId) {
        super(gcInfo, gcURI, sender, id, type, resId);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    public GroupFileTransferNotification(int ftID, GroupChatInfo gcInfo, URI gcURI, URI sender, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept, int id,
            StatusNotificationID type, String title, Intent intent) {
        super(gcInfo, gcURI, sender, id, type, title, intent);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    public GroupFileTransferNotification(int ftID, GroupChatInfo gcInfo, URI gcURI, URI sender, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept, int id,
            StatusNotificationID type, int resId, String title) {
        super(gcInfo, gcURI, sender, id, type, resId, title);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    public GroupFileTransferNotification(int ftID, GroupChatInfo gcInfo, URI gcURI, URI sender, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept, int id,
            StatusNotificationID type, int resId, String title, String body) {
        super(gcInfo, gcURI, sender, id, type, resId, title, body);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    /**
     * Widest display variant. The number, intent and progress arguments go to the parent
     * unchanged. This class never reads them.
     */
    public GroupFileTransferNotification(int ftID, GroupChatInfo gcInfo, URI gcURI, URI sender, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept, int id,
            StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, int number, Intent intent, int progress) {
        super(gcInfo, gcURI, sender, id, type, resId, tickerText, contentTitle, contentText, number, intent, progress);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    public GroupFileTransferNotification(int ftID, GroupChatInfo gcInfo, URI gcURI, URI sender, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept, int id,
            StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, Intent intent) {
        super(gcInfo, gcURI, sender, id, type, resId, tickerText, contentTitle, contentText, intent);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    public GroupFileTransferNotification(int ftID, GroupChatInfo gcInfo, URI gcURI, URI sender, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept, int id,
            StatusNotificationID type, int resId, String tickerText, String contentTitle, String contentText, String contentSubText, int number, Intent intent, int progress) {
        super(gcInfo, gcURI, sender, id, type, resId, tickerText, contentTitle, contentText, contentSubText, number, intent, progress);
        mFTID = ftID;
        mFileName = fileName;
        mFilePath = filePath;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
    }

    /**
     * Check if file is downloaded
     * 
     * @return flag is finish download
     */
    public boolean isFinishDownload() {
        return mIsFinishDownload;
    }

    /**
     * Get file path
     * 
     * @return Return the file path
     */
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Get file name
     * 
     * @return Return the file name
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Check if file transfer is auto accept
     * 
     * @returns True if is file transfer auto accept
     */
    public boolean isFTAutoAccept() {
        return mIsFTAutoAccept;
    }

    /**
     * Set file transfer action accept
     * 
     * @param accept Action to be performed after accept notification
     */
    public void setAcceptAction(IAction accept) {
        mAcceptAction = accept;
    }

    /**
     * Set file transfer action reject
     * 
     * @param reject Action to be performed after reject notification
     */
    public void setRejectAction(IAction reject) {
        mRejectAction = reject;
    }

    /**
     * Perform accept action
     */
    public void performAccept() {
        // If this is called before setAcceptAction, it does nothing. Each call runs the action
        // again, so calling it twice accepts twice.
        if (mAcceptAction != null) {
            // The action gets a null argument, so the notification passes it no data. Anything the
            // action needs has to be captured when the action is built.
            mAcceptAction.performAction(null);
        }
    }

    /**
     * Perform reject action
     */
    public void performReject() {
        // Follows the same rules as performAccept: it does nothing without a reject action and
        // runs the action again on every call.
        if (mRejectAction != null) {
            mRejectAction.performAction(null);
        }
    }

    /**
     * @return the mFTID
     */
    public int getFTID() {
        return mFTID;
    }

    /**
     * Check if file transfer finish download succesfully
     * 
     * @return Return true if file transfer is finish download with success
     */
    public boolean isFinishDownloadWithSuccess() {
        return mIsFinishDownloadWithSuccess;
    }

    /**
     * Set file transfer finish download succesfully flag
     */
    public void setFinishDownloadWithSuccess(boolean flag) {
        // This is the only place the success flag changes. Setting it has no effect on
        // isFinishDownload(), so the caller keeps the two flags consistent.
        mIsFinishDownloadWithSuccess = flag;
    }
}
