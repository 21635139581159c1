package com.calmetra.wmc.notifications;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.components.IAction;

/**
 * Chat notification for one file transfer. Equality is inherited from ChatNotification, so the
 * transfer ID, file name and path take no part in it. Two transfers with the same notification ID,
 * peer and type are equal.
 */
public class FileTransferNotification extends ChatNotification {

    protected int mFTID;
    protected String mFileName;
    protected boolean mIsFinishDownload;
    protected boolean mIsFTAutoAccept;
    /**
     * No constructor sets this flag. It stays false until setFinishDownloadWithSuccess is called.
     */
    protected boolean mIsFinishDownloadWithSuccess;
    protected String mFilePath;
    /**
     * Both actions are optional. With none set, performAccept and performReject do nothing.
     */
    private IAction mAcceptAction;
    private IAction mRejectAction;

    /**
     * Constructor to gather basic notification information, without icon and content intent.
     * @param ftID
     * @param peer (mandatory) the contact uri of the user.
     * @param fileName
     * @param isFinishDownload
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     */
    public FileTransferNotification(int ftID, URI peer, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept,
            int id, StatusNotificationID type) {
        // The two strings (name, then path) and the two booleans (finished, then auto-accept) sit
        // side by side with matching types, so swapped arguments compile without warning. Every
        // constructor stores the transfer fields after the superclass call.
        super(peer, id, type);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param ftID
     * @param peer (mandatory) the contact uri of the user.
     * @param fileName
     * @param isFinishDownload
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     */
    public FileTransferNotification(int ftID, URI peer, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept,
            int id, StatusNotificationID type, int refId) {
        super(peer, id, type, refId);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;
    }

    /**
     * Constructor to gather basic notification information, without icon.
     *
     * @param ftID
     * @param peer (mandatory) the contact uri of the user.
     * @param fileName
     * @param isFinishDownload
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public FileTransferNotification(int ftID, URI peer, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept,
            int id, StatusNotificationID type, String text, Intent intent) {
        super(peer, id, type, text, intent);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param ftID
     * @param peer (mandatory) the contact uri of the user.
     * @param fileName
     * @param isFinishDownload
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     */
    public FileTransferNotification(int ftID, URI peer, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept,
            int id, StatusNotificationID type, int refId, String title) {
        super(peer, id, type, refId, title);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;
    }

    /**
     * Constructor to gather basic notification information, without content intent.
     *
     * @param ftID
     * @param peer (mandatory) the contact uri of the user.
     * @param fileName
     * @param isFinishDownload
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     */
    public FileTransferNotification(int ftID, URI peer, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept,
            int id, StatusNotificationID type, int refId, String title, String text) {
        super(peer, id, type, refId, title, text);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;
    }

    /**
     * Constructor to gather extended notification information, without the subtext.
     *
     * @param ftID
     * @param peer (mandatory) the contact uri of the user.
     * @param fileName
     * @param isFinishDownload
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param number (mandatory) notification count.
     * @param intent (mandatory) a resolved action to be performed.
     * @param progress (mandatory) the progress of the task to perform.
     */
    public FileTransferNotification(int ftID, URI peer, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept,
            int id, StatusNotificationID type, int refId, String ticker, String title, String text,
            int number, Intent intent, int progress) {
        // Without subtext. The transfer fields come first, then the chat arguments in their usual
        // order.
        super(peer, id, type, refId, ticker, title, text, number, intent, progress);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;

    }

    /**
     * Constructor to gather extended notification information, without the progress.
     *
     * @param ftID
     * @param peer (mandatory) the contact uri of the user.
     * @param fileName
     * @param isFinishDownload
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param intent (mandatory) a resolved action to be performed.
     */
    public FileTransferNotification(int ftID, URI peer, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept,
            int id, StatusNotificationID type, int refId, String ticker, String title, String text, Intent intent) {
        super(peer, id, type, refId, ticker, title, text, intent);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;
    }

    /**
     * Constructor to gather better notification information, such as:<br>
     * <ul>
     * <li> Basic organization using ID reference.
     * <li> Different types of notifications for personalization.
     * <li> Special icon for each notification.
     * <li> Unique content intent for each notification type (used to handle events).
     * </ul>
     *
     * @param ftID
     * @param peer (mandatory) the contact uri of the user.
     * @param fileName
     * @param isFinishDownload
     * @param id (mandatory) unique id to identify the notification in a list.
     * @param type (mandatory) specification of the the type notification is represented .
     * @param refId (mandatory) the const reference id of the icon.
     * @param ticker (mandatory) ticker string of the notification.
     * @param title (mandatory) title or subject of the notification.
     * @param text (mandatory) content string of the notification.
     * @param subtext (optional) secondary content string of the notification.
     * @param number (mandatory) notification count.
     * @param intent (mandatory) a resolved action to be performed.
     * @param progress (mandatory) the progress of the task to perform.
     */
    public FileTransferNotification(int ftID, URI peer, String fileName, String filePath, boolean isFinishDownload, boolean isFTAutoAccept,
            int id, StatusNotificationID type, int refId, String ticker, String title, String text,
            String subtext, int number, Intent intent, int progress) {
        super(peer, id, type, refId, ticker, title, text, subtext, number, intent, progress);
        mFTID = ftID;
        mFileName = fileName;
        mIsFinishDownload = isFinishDownload;
        mIsFTAutoAccept = isFTAutoAccept;
        mFilePath = filePath;
    }


    /**
     * Function to get the name of the transferred file.
     */
    public String getFileName() {
        return mFileName;
    }

    @Override
    public CharSequence getClusteredString() {

        // Builds "title: text". The title must be non-null, since its length sets the bold span.
        // Example: title "File" and text "done" give "File: done" with the first 4 characters
        // bold, leaving the colon plain.
        String mString = getTitle() + ": " + getText();
        SpannableString mSpannableString = new SpannableString(mString);
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, getTitle().length(), 0);

        // The result keeps the bold span as a CharSequence.
        return TextUtils.concat(mSpannableString);
    }

    public boolean isFinishDownload() {
        return mIsFinishDownload;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public boolean isFTAutoAccept() {
        return mIsFTAutoAccept;
    }

    public void setAcceptAction(IAction accept) {
        mAcceptAction = accept;
    }

    public void setRejectAction(IAction reject) {
        mRejectAction = reject;
    }

    /**
     * The action receives null as its argument. Nothing happens if no accept action was set.
     */
    public void performAccept() {
        if (mAcceptAction != null) {
            mAcceptAction.performAction(null);
        }
    }

    /**
     * Same as accept: null argument, no-op when unset.
     */
    public void performReject() {
        if (mRejectAction != null) {
            mRejectAction.performAction(null);
        }
    }

    public int getFTID() {
        return mFTID;
    }

    public boolean isFinishDownloadWithSuccess() {
        return mIsFinishDownloadWithSuccess;
    }

    /**
     * The only way to set the success flag. It is independent of isFinishDownload.
     */
    public void setFinishDownloadWithSuccess(boolean finish) {
        mIsFinishDownloadWithSuccess = finish;
    }

}
