package com.calmetra.wmc.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Storage operations of the app, reached only through StorageManager.getInstance(), which returns
 * the single StorageManagerImpl. On every storage broadcast after the first, StorageManager calls
 * initializeDirectoriesToStore and then storageStateChanged with the intent action, so
 * implementations must tolerate repeated directory initialization. Sizes are in bytes:
 * getFreeSpace returns bytes and resizeImageMMS takes its limit in bytes.
 */
public interface IStorageManager {

    /**
     * Initialize required directories to store
     */
    public void initializeDirectoriesToStore();

    /**
     * Checks if the storage is available in read and write mode
     */
    public boolean isAvailable();

    /**
     * Checks if the storage is available to read
     */
    public boolean isAvailableForRead();

    /**
     * Checks if the storage is available to write
     */
    public boolean isAvailableForWrite();

    /**
     * Updates internal memory path
     */
    public void updateSavedFilesFolder();

    /**
     * Subscribe the Storage operations module event listener
     */
    public void subscribeStorageOperations(IStorageManagerOperationsCallback callback);

    /**
     * Unsubscribe the Storage operations module event listener
     */
    public void unsubscribeStorageOperations(IStorageManagerOperationsCallback callback);

    /**
     * Ensures a file path is unique
     *
     * @param filePath the file path
     */
    public String ensureFileIsUnique(String filePath);

    /**
     * Scans a file on external storage
     */
    public void scanFile(String path);

    /**
     * Gets new temporary file path
     *
     * @param prefix the file name prefix
     * @param extension the file extension
     * @return an available temporary file
     */
    public String getTemporaryFilePath(String prefix, String extension);

    /**
     * Retrieves the video path
     */
    public VideoResult getVideoPath(Context context, Intent data);

    /**
     * Get image file
     */
    public File getFile(String filename, Uri data, Activity activity);

    /**
     * Cancel the requested get file
     */
    public void cancelGetFile();

    /**
     * Copy file to received files directory
     */
    public String copyFileToReceivedDir(String origin, String fileName);

    /**
     * Gets available free space
     *
     * @return the free size in bytes in the device
     */
    public long getFreeSpace();

    /**
     * Resizes an image
     *
     * @param imgSrc  Source path
     * @param maxSize to resize image
     * @return string directory with the image
     */
    public String resizeImage(String imgSrc, int maxSize);

    /**
     * ReSize an image to fullscreen
     *
     * @param image Source path
     * @return string directory with the image
     */
    public String resizeImageShare(String image);

    /**
     * Resizes a Image to be sent by MMS
     *
     * @param maxSizeBytes Max size to resize
     * @return String with the path
     */
    public String resizeImageMMS(File file, long maxSizeBytes);

    /**
     * Something changed with the external storage
     *
     * @param action Intent action
     */
    public void storageStateChanged(String action);

    /**
     * Returns the default configured path
     *
     * @return the default configured path
     */
    public String getDefaultPath();

    /**
     * Returns the external dir path
     *
     * @return the external dir path
     */
    public String getExternalDirPath();

    /**
     * Returns the Temporary Files Path
     * <p/>
     *
     * @return App directory path
     */
    public String getTemporaryFilesPath();

    /**
     * Gets the current received files path
     * <p/>
     *
     * @return The current received files path
     */
    public String getReceivedFilesPath();

    /**
     * <p>
     * Gets the remaining received files path
     * <p/>
     *
     * @return The path used by the system but without the dot filter, this
     * will make received media visible on the device.
     */
    public String getReceivedFilesRemainingPath();

    /**
     * <p>
     * Gets the sent files path with no media filter
     * <p/>
     *
     * @return The last set sent path by the user with all the files
     * inside of it visible to the device
     */
    public String getSentFilesRemainingPath();

}
