/*
 * Manages the app's folders on external storage and the file work done in them: copying picked
 * videos and received files, making downscaled image copies, and downloading content into a local
 * file. The constructor and several operations call initializeDirectoriesToStore, which works out
 * the temporary, received, sent and avatar folders, creates them and records some of them in
 * Preferences. The resize methods read an image's bounds, decode it with a power-of-two
 * inSampleSize, fix its rotation and write a JPEG or PNG under a unique name. On any failure they
 * return the input path, and callers detect failure by comparing paths. Storage mount and unmount
 * actions reach subscribers through storageStateChanged.
 */
package com.calmetra.wmc.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatValues;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.utils.BitmapUtilities;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.vodafone.ephoneonenet.R;

/**
 * StorageManager implementation
 *
 */
public class StorageManagerImpl implements IStorageManager {

    /**
     * Longest side, in pixels, that resizeImageShare gives an image whose width or height is above
     * this value.
     */
    public static final int IMAGESHARE_MAX_DIMENSION = 1280;

    private static final String TAG = "StorageManagerImpl";
    public static int IMAGE_SIZE_LIMIT = 50;

    /**
     * Set by initializeDirectoriesToStore: true once it has seen mounted storage, even if a folder
     * could not be created.
     */
    private boolean mAvailable = false;
    /**
     * These stay empty until initializeDirectoriesToStore runs, and they become empty again
     * whenever storage is not mounted at that time.
     */
    private String mTemporaryDirPath = "";
    private String mReceivedDirPath = "";
    private String mSentDirPath = "";

    /**
     * A copy-on-write list, so storageStateChanged can iterate over it while other threads
     * subscribe or unsubscribe.
     */
    private List<IStorageManagerOperationsCallback> mStorageOperationsCallbacks = new CopyOnWriteArrayList<IStorageManagerOperationsCallback>();

    /**
     * Relative path of a dot-prefixed folder named after the app's name resource, with a leading
     * and a trailing slash so it can be appended directly to the external storage root.
     */
    private final String TEMPORARY_FOLDER = "/." + WmcApplication.getContext().getString(R.string.app_name) + "/tmp/";
    /**
     * Config folder names are normalised by getPathFromAppConfig, so each one starts and ends with
     * '/' unless it is empty.
     */
    private final String RECEIVED_FOLDER = getPathFromAppConfig(Values.RECEIVED_FILES_FOLDER);
    private final String SENT_FOLDER = getPathFromAppConfig(Values.SENT_FILES_FOLDER);
    private final String AVATAR_FOLDER = getPathFromAppConfig(Values.AVATARS_FOLDER);

    /**
     * The external storage root is fetched once and cached; it is fetched again only while it is
     * null or blank.
     */
    private String mExternalDir;
    /**
     * Volatile so a cancelGetFile call from another thread is seen by the copy loop in getFile.
     */
    private volatile boolean mCancelGetFile;

    /**
     * Last value read by getExternalStorageState.
     */
    private String state;

    public StorageManagerImpl() {
        // Field initializers run before this body, so the folder constants are ready when the
        // paths are built.
        initializeDirectoriesToStore();
    }

    /**
     * Wraps a non-empty value in slashes, adding each one only if it is missing: "Received" and
     * "Received/" both become "/Received/". An empty value is returned unchanged.
     */
    private String getPathFromAppConfig(String value) {
        if (!value.isEmpty()) {
            if (!value.startsWith("/")) {
                value = "/" + value;
            }
            if (!value.endsWith("/")) {
                value += "/";
            }
        }
        return value;
    }

    /**
     * It initializes the temporary and received files directories
     */
    @Override
    public void initializeDirectoriesToStore() {
        String temporaryDirPath = null, receivedDirPath = null, sentDirPath = null;
        String avatarsDirPath = null, state = getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "The storage is available");

            // Storage is available
            String externalDir = getExternalStorageDirectory();

            // Both preset folders are used only when both are non-null; if either one is missing,
            // both received and sent paths fall back to defaults under the external root.
            String presetReceiverFilesFolder = Preferences.getReceiverFilesFolder();
            String sentFilesFolder = Preferences.getSentFilesFolder();
            if (presetReceiverFilesFolder != null && sentFilesFolder != null) {
                receivedDirPath = presetReceiverFilesFolder;
                sentDirPath = sentFilesFolder;
            } else {
                receivedDirPath = externalDir + RECEIVED_FOLDER;
                sentDirPath = externalDir + SENT_FOLDER;
            }
            // The temporary and avatar folders always sit under the external root, whatever the
            // presets say.
            temporaryDirPath = externalDir + TEMPORARY_FOLDER;
            avatarsDirPath = externalDir + AVATAR_FOLDER;

            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "receivedDirPath: " + receivedDirPath);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "sentDirPath: " + sentDirPath);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "temporaryDirPath: " + temporaryDirPath);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "avatarDirPath: " + avatarsDirPath);

            // We need to ensure folders exist
            boolean isReceivedCreated = ensureFolderExists(receivedDirPath);
            // Each folder is created independently, so a failure for one does not stop the others
            // from being created.
            boolean isTemporaryCreated = ensureFolderExists(temporaryDirPath);
            boolean isAvatarCreated = ensureFolderExists(avatarsDirPath);
            // The sent folder result is ignored, and the sent path is never written to
            // Preferences.
            ensureFolderExists(sentDirPath);

            // Preferences receives null for any folder that could not be created, so readers of
            // these preferences can tell that the folder is unusable.
            Preferences.setTemporaryFilesPath(isTemporaryCreated ? temporaryDirPath : null);
            Preferences.setReceivedFilesPath(isReceivedCreated ? receivedDirPath : null);
            Preferences.setAvatarFilesPath(isAvatarCreated ? avatarsDirPath : null);

            // Availability depends only on the mount state, not on whether the folders were
            // created.
            mAvailable = true;
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "The storage is not available");
            // When storage is not mounted, the received path comes from Preferences, while the
            // temporary and sent paths end up empty.
            receivedDirPath = Preferences.getReceivedFilesPath(false);
            mAvailable = false;
        }

        // Null paths become "", so callers such as getVideoPath check isEmpty rather than null;
        // surrounding whitespace is trimmed.
        mTemporaryDirPath = temporaryDirPath != null ? temporaryDirPath.trim() : "";
        mReceivedDirPath = receivedDirPath != null ? receivedDirPath.trim() : "";
        mSentDirPath = sentDirPath != null ? sentDirPath.trim() : "";
    }

    /**
     * Returns true if the path is already a directory or mkdirs created it. If a regular file has
     * that name, mkdirs fails and the result is false.
     */
    private boolean ensureFolderExists(String folder) {
        final File finalDir = new File(folder);
        if (!finalDir.exists() || !finalDir.isDirectory()) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Creating directory: " + folder);
            boolean created = finalDir.mkdirs();
            if (!created) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Failed creating the directory");
                return false;
            }
        }
        return true;
    }

    /**
     * Used in finally blocks, so closing a stream that is already closed or null is harmless and
     * close errors are dropped.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * It returns the default path
     */
    @Override
    public String getDefaultPath() {
        // The app's private data directory, with a trailing slash.
        return WmcApplication.getContext().getApplicationInfo().dataDir + "/";
    }

    /**
     * It returns the current remaining received files path
     */
    @Override
    public String getReceivedFilesRemainingPath() {
        // The start value is overwritten at once by a name chosen by deploy variant, and that name
        // is kept unless the configured folder has text after its last '/'.
        String remainingPath = Values.RECEIVED_FILES_FOLDER;
        if (Values.deployVersion == Values.DEPLOY_VERSION.OI)
            remainingPath = "Ficheiros_Recebidos";
        else
            remainingPath = "Received_Files";
        // For example, "Media/Inbox" gives "Inbox". "Media/" keeps the default because nothing
        // follows the slash, and "Inbox", which has no slash at all, also keeps the default.
        if (Values.RECEIVED_FILES_FOLDER.length() > 1) {
            int sep = Values.RECEIVED_FILES_FOLDER.lastIndexOf("/");
            if (sep != -1)
                if (sep + 1 < Values.RECEIVED_FILES_FOLDER.length())
                    remainingPath = Values.RECEIVED_FILES_FOLDER.substring(sep + 1, Values.RECEIVED_FILES_FOLDER.length());
        }
        return remainingPath;
    }

    /**
     * It returns the current remaining sent files path
     */
    @Override
    public String getSentFilesRemainingPath() {
        // Same rule as getReceivedFilesRemainingPath, applied to the sent folder setting and its
        // own default names.
        String remainingPath = Values.SENT_FILES_FOLDER;
        if (Values.deployVersion == Values.DEPLOY_VERSION.OI)
            remainingPath = "Ficheiros_Enviados";
        else
            remainingPath = "Sent_Files";
        if (Values.SENT_FILES_FOLDER.length() > 1) {
            int sep = Values.SENT_FILES_FOLDER.lastIndexOf("/");
            if (sep != -1)
                if (sep + 1 < Values.SENT_FILES_FOLDER.length())
                    remainingPath = Values.SENT_FILES_FOLDER.substring(sep + 1, Values.SENT_FILES_FOLDER.length());
        }
        return remainingPath;
    }

    /**
     * It verifies if the external storage is available
     */
    private String getExternalStorageState() {
        // Also stores the result in the state field, so every mount check made through this method
        // refreshes it.
        state = Environment.getExternalStorageState();
        return state;
    }

    /**
     * Obtains the real path of the video selected from the gallery copies the
     * video and finally deletes the source
     *
     * @return obtained path
     */
    @Override
    public VideoResult getVideoPath(Context context, Intent intent) {
        // Looks up the file-system path of the picked video through the MediaStore DATA column.
        // That path is used both for the extension and for the later delete.
        Uri selectedVideo = intent.getData();
        String[] filePathColumn = {MediaStore.Video.Media.DATA};

        Cursor cursor = context.getContentResolver().query(selectedVideo, filePathColumn, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
        cursor.moveToFirst();
        String mediaPath = cursor.getString(column_index);
        cursor.close();

        // Falls back to "mp4" when the path gives no usable extension, so the copy always has one.
        String videoFormat = "mp4";
        String extension = MimeTypeMap.getFileExtensionFromUrl(mediaPath);
        if (extension != null && extension.trim().length() > 0)
            videoFormat = extension;

        // A millisecond timestamp gives each copy a distinct name, e.g. "video1700000000000.mp4".
        String sessionname = "video" + String.valueOf(System.currentTimeMillis()) + "." + videoFormat;

        VideoResult result;
        OutputStream out = null;
        InputStream in = null;
        AssetFileDescriptor videoAsset = null;

        // Without a temporary folder there is nowhere to copy to, so a missing-storage result is
        // returned and the source is left untouched.
        if (mTemporaryDirPath == null || mTemporaryDirPath.isEmpty()) {
            result = new VideoResult(VideoResult.VideoResultStatus.RESULT_MISSING_STORAGE, null);
        } else {
            File sessionfile = new File(mTemporaryDirPath + sessionname);
            try {
                // Reads the bytes through the content URI rather than the file path.
                videoAsset = context.getContentResolver().openAssetFileDescriptor(intent.getData(), "r");
                in = videoAsset.createInputStream();
                out = new FileOutputStream(sessionfile);

                byte[] buf = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns 0 or less, which marks the end of the
                // stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                // The source file is deleted only after both streams have closed without error, so
                // a failed copy keeps the original.
                new File(mediaPath).delete();
                // Returning from inside the try still runs the finally block, so closeQuietly is
                // called again on the streams that are already closed.
                return new VideoResult(VideoResult.VideoResultStatus.RESULT_OK, Uri.fromFile(sessionfile));
            } catch (IOException e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error reading video file. " + e.getMessage());
                result = new VideoResult(VideoResult.VideoResultStatus.RESULT_ERROR, null);
            } finally {
                // Releases the streams and the descriptor on both the success path and the error
                // path.
                closeQuietly(in);
                closeQuietly(out);
                if (videoAsset != null) {
                    try {
                        videoAsset.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * It gets the external storage directory
     */
    private String getExternalStorageDirectory() {
        // Lazy cache: the first call, or a call made while the value is blank, asks Utils and
        // keeps the answer.
        if (mExternalDir == null || mExternalDir.trim().length() == 0) {
            mExternalDir = Utils.getExternalStorageDirectory();
        }
        return mExternalDir;
    }


    /**
     * Update file system
     *
     * @param filePath File to analise
     */
    @Override
    public void scanFile(final String filePath) {
        // Runs on a new thread each time, so the caller does not wait for the mount check or the
        // broadcast.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (Environment.MEDIA_MOUNTED.equals(getExternalStorageState())) {
                    File f = new File(filePath);
                    // A missing file is only logged; the scan broadcast is sent anyway.
                    if (!f.exists() || !f.isFile()) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Source file unavailable [" + filePath + "]");
                    }

                    // Asks the media scanner to index the file so it shows up in gallery-type
                    // apps.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File file = new File(filePath);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    WmcApplication.getContext().sendBroadcast(mediaScanIntent);
                }
            }
        });
        t.start();
    }

    /**
     * Get temporary file from prefix with extension
     *
     * @param prefix    File name
     * @param extension File extension
     */
    @Override
    public String getTemporaryFilePath(String prefix, String extension) {
        String path = "";
        try {
            // createTempFile adds a random part between prefix and suffix and uses ".tmp" when the
            // extension is null. Any IOException, for example an empty or missing temporary
            // folder, yields "".
            File file = File.createTempFile(prefix, extension, new File(getTemporaryFilesPath()));
            path = file.getAbsolutePath();
        } catch (IOException e) {
        }

        return path;
    }

    /**
     * Return temporary directory
     *
     * @return Temporary directory
     */
    @Override
    public String getTemporaryFilesPath() {
        return mTemporaryDirPath;
    }


    /**
     * Return default received files directory
     *
     * @return Directory path
     */
    @Override
    public String getReceivedFilesPath() {
        return mReceivedDirPath;
    }

    /**
     * It resizes the image received with the new size
     *
     * @param imagePath path of the image to resize
     * @param newSize   new size to use on the image
     */
    @Override
    public String resizeImage(String imagePath, int newSize) {
        // Returns the input path unchanged when storage is not mounted or when the ORIGINAL size
        // is asked for.
        if ((Environment.MEDIA_MOUNTED).equals(getExternalStorageState())
                && newSize != ChatValues.ImageSize.ORIGINAL.size()) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                Bitmap resizedBitmap;
                FileInputStream fis = null;
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // First pass reads only the width and height, so the full bitmap is not loaded
                    // into memory yet.
                    o.inJustDecodeBounds = true;
                    fis = new FileInputStream(imageFile);
                    BitmapFactory.decodeStream(fis, null, o);
                    fis.close();
                    // The exponent is log2(longest side / newSize), rounded. For newSize 640 and a
                    // 3000 px side: 640/3000 ≈ 0.213, which gives about 2.23, rounded to 2, so the
                    // scale is 4 and the side becomes about 750. If the image is already smaller,
                    // the exponent is negative and the int cast gives 0, which BitmapFactory
                    // treats as 1.
                    int scale = (int) Math.pow(
                            2,
                            (int) Math.round(Math.log((double) newSize / (double) Math.max(o.outHeight, o.outWidth))
                                    / Math.log(0.5)));

                    BitmapFactory.Options optionResize = new BitmapFactory.Options();
                    // This branch can only pick scale here, because the outer test already
                    // excludes ORIGINAL.
                    if (newSize == ChatValues.ImageSize.ORIGINAL.size())
                        optionResize.inSampleSize = 1;
                    else
                        optionResize.inSampleSize = scale;

                    fis = new FileInputStream(imageFile);
                    // Second pass decodes the real pixels at the chosen sample size, using a fresh
                    // stream because the first one has been consumed.
                    resizedBitmap = BitmapFactory.decodeStream(fis, null, optionResize);
                    fis.close();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image" + e.getMessage());
                    return imagePath;
                } catch (OutOfMemoryError e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image - OutOfMemoryError: " + e.getMessage());
                    return imagePath;
                } finally {
                    closeQuietly(fis);
                }
                // decodeStream returns null for data it cannot decode, and the caller then gets
                // the original path.
                if (resizedBitmap == null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Couldn't create resized image");
                    return imagePath;
                } else {
                    // Rotates the bitmap using the source file; the -1 argument is passed on to
                    // BitmapUtilities unchanged.
                    resizedBitmap = BitmapUtilities.handleRotation(imagePath, resizedBitmap, -1);
                    // The last path segment becomes the output name, e.g. "/x/y/pic.jpg" gives
                    // "pic.jpg".
                    String[] splitStr = imagePath.split("/");
                    int size = splitStr.length;

                    String fileName = "";
                    if (size == 0)
                        fileName = "tempImage_" + System.currentTimeMillis();
                    else
                        fileName = splitStr[size - 1];

                    // A source already in the temporary folder gets a fresh timestamped name,
                    // ending .png for PNG sources and .jpg otherwise.
                    if (imagePath.contains(this.mTemporaryDirPath)) {
                        String contentType = MimeTypeUtils.getMimeType(imagePath);
                        if (contentType != null
                                && (contentType).equals(MimeTypeUtils.MimeType.png.contentType)) {
                            fileName = "tempImage_" + System.currentTimeMillis() + ".png";
                        } else {
                            fileName = "tempImage_" + System.currentTimeMillis() + ".jpg";
                        }
                    }

                    // Re-reads the folders so mTemporaryDirPath matches the current mount state
                    // before the output path is built.
                    initializeDirectoriesToStore();

                    fileName = this.mTemporaryDirPath + fileName;
                    // If the name is taken, a counter is added, such as pic_0.jpg, so no existing
                    // file is overwritten.
                    String newFilePath = ensureFileIsUnique(fileName);
                    try {
                        File file = new File(newFilePath);
                        OutputStream outStream = new FileOutputStream(file);
                        String contentType = MimeTypeUtils.getMimeType(file.getName());
                        // The format follows the output file's MIME type: PNG stays PNG, and
                        // anything else is written as JPEG. The quality value 75 only affects
                        // JPEG.
                        if (contentType != null && (contentType).equals(MimeTypeUtils.MimeType.png.contentType)) {
                            resizedBitmap.compress(Bitmap.CompressFormat.PNG, 75, outStream);
                        } else {
                            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
                        }

                        outStream.flush();
                        outStream.close();
                        // Recycled only on success, once the bytes are written.
                        resizedBitmap.recycle();
                    } catch (Exception e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Couldn't save resized image");
                        return imagePath;
                    }
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Resized image saved: " + newFilePath);
                    return newFilePath;
                }
            }
        }
        // Reached when storage is not mounted, ORIGINAL is asked for, or the file does not exist.
        return imagePath;
    }

    /**
     * It resizes the image received with the maximum dimension
     *
     * @param imagePath path to the original image
     */
    @Override
    public String resizeImageShare(String imagePath) {
        // Unlike resizeImage, the output goes to the sent folder and is always written as JPEG.
        if ((Environment.MEDIA_MOUNTED).equals(getExternalStorageState())) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                Bitmap ajustedResizedBitmap;
                FileInputStream fis = null;
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    fis = new FileInputStream(imageFile);
                    BitmapFactory.decodeStream(fis, null, o);
                    fis.close();

                    // Images with both sides within 1280 px are returned unchanged; only larger
                    // ones are decoded and rescaled.
                    if (o.outWidth > IMAGESHARE_MAX_DIMENSION || o.outHeight > IMAGESHARE_MAX_DIMENSION) {
                        // For a 4000×3000 image: 1280/4000 = 0.32, which gives about 1.64, rounded
                        // to 2, so the scale is 4 and the decode is 1000×750.
                        int scale = (int) Math.pow(
                                2,
                                (int) Math.round(Math.log((double) IMAGESHARE_MAX_DIMENSION / (double) Math.max(o.outHeight, o.outWidth))
                                        / Math.log(0.5)));

                        BitmapFactory.Options optionResize = new BitmapFactory.Options();
                        optionResize.inSampleSize = scale;

                        fis = new FileInputStream(imageFile);
                        Bitmap resizedBitmap = BitmapFactory.decodeStream(fis, null, optionResize);
                        int w = resizedBitmap.getWidth();
                        int h = resizedBitmap.getHeight();

                        // The decoded bitmap is then stretched or shrunk so its longer side is
                        // exactly 1280 and the aspect ratio is kept. A square image becomes
                        // 1280×1280.
                        if (w == h) {
                            ajustedResizedBitmap = BitmapUtilities.createScaledBitmap(resizedBitmap, IMAGESHARE_MAX_DIMENSION, IMAGESHARE_MAX_DIMENSION, false);
                        } else if (w > h) {
                            // Continuing the 1000×750 case: mh = 750·1280/1000 = 960, so the
                            // output is 1280×960.
                            int mh = (int) ((h * IMAGESHARE_MAX_DIMENSION) / (w * 1.0));
                            ajustedResizedBitmap = BitmapUtilities.createScaledBitmap(resizedBitmap, IMAGESHARE_MAX_DIMENSION, mh, false);
                        } else {
                            int mw = (int) ((w * IMAGESHARE_MAX_DIMENSION) / (h * 1.0));
                            ajustedResizedBitmap = BitmapUtilities.createScaledBitmap(resizedBitmap, mw, IMAGESHARE_MAX_DIMENSION, false);
                        }

                        // The intermediate bitmap is freed once the scaled copy exists.
                        resizedBitmap.recycle();

                        fis.close();
                    } else {
                        return imagePath;
                    }
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image" + e.getMessage());
                    return imagePath;
                } catch (OutOfMemoryError e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image - OutOfMemoryError: " + e.getMessage());
                    return imagePath;
                } catch (Exception e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Failed to process image " + e.getMessage());
                    return imagePath;
                } finally {
                    closeQuietly(fis);
                }
                // Any other exception, for example a null decode that leads to getWidth, has
                // already been caught above, and the input path was returned there.
                if (ajustedResizedBitmap == null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Couldn't create resized image");
                    return imagePath;
                } else {

                    // The rotation fix is applied to the final scaled bitmap, not to the
                    // intermediate one.
                    ajustedResizedBitmap = BitmapUtilities.handleRotation(imagePath, ajustedResizedBitmap, -1);

                    String[] splitStr = imagePath.split("/");
                    int size = splitStr.length;

                    String fileName = "";
                    if (size == 0)
                        fileName = "sent_" + System.currentTimeMillis();
                    else
                        fileName = splitStr[size - 1];

                    // A source already inside the sent folder gets a new "sent_<millis>.jpg" name.
                    // Other sources keep their own file name, whatever its extension.
                    if (imagePath.contains(this.mSentDirPath)) {
                        fileName = "sent_" + System.currentTimeMillis() + ".jpg";
                    }

                    // Refreshes mSentDirPath. If storage has just become unmounted it is "", and
                    // the name alone is then used as a relative path.
                    initializeDirectoriesToStore();

                    fileName = this.mSentDirPath + fileName;

                    // Adds a _0, _1, … suffix when the name is already taken in the sent folder.
                    String newFilePath = ensureFileIsUnique(fileName);
                    try {
                        File file = new File(newFilePath);
                        OutputStream outStream = new FileOutputStream(file);

                        // Always JPEG at quality 75, even when the kept file name ends in another
                        // extension.
                        ajustedResizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);

                        outStream.flush();
                        outStream.close();
                        ajustedResizedBitmap.recycle();
                    } catch (Exception e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Couldn't save resized image | Reason: " + e.getMessage());
                        return imagePath;
                    }

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Resized image saved: " + newFilePath);
                    return newFilePath;

                }
            }
        }
        return imagePath;
    }

    /**
     * It resizes the image received with MMS specification limit
     *
     * @param imagePath path of the image to resize
     * @param sizeLimit size limit in bytes for the resulting image
     */
    @Override
    public String resizeImageMMS(File imagePath, long sizeLimit) {
        // Returns a path whose file is at most sizeLimit bytes, or the original path when resizing
        // cannot produce a new file.
        String resizedImagePath = null;

        // Files already within the limit are not touched; their absolute path is returned as is.
        if (imagePath.length() <= sizeLimit) {
            resizedImagePath = imagePath.getAbsolutePath();
        } else {
            // The search starts at half resolution.
            int division_size = 2;
            boolean resize_ok = false;

            // Tries inSampleSize 2, 3, 4, ... until the output fits sizeLimit, deleting the file
            // at each too-large returned path before the next pass. BitmapFactory rounds
            // inSampleSize down to a power of two, so 2 and 3 produce the same dimensions. The
            // loop ends when a result fits, or when no resized copy could be made, in which case
            // the original path is returned.
            do {
                resizedImagePath = resizeImageByScale(imagePath.getAbsolutePath(), division_size);
                if (resizedImagePath.equals(imagePath.getAbsolutePath()))
                    break;
                File resizedFile = new File(resizedImagePath);
                if (resizedFile.length() <= sizeLimit) {
                    resize_ok = true;
                } else {
                    division_size++;
                    resizedFile.delete();
                }
            } while (!resize_ok);
        }
        return resizedImagePath;
    }

    /**
     * It resizes the image using the given sample scale
     *
     * @param imagePath path of the image to resize
     * @param scale     scale to use on the image
     */
    private String resizeImageByScale(String imagePath, int scale) {
        // Same decode, rotate and save steps as resizeImage, but the caller gives the sample size
        // directly and the output is always JPEG in the temporary folder.
        if ((Environment.MEDIA_MOUNTED).equals(getExternalStorageState())) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                Bitmap resizedBitmap;
                FileInputStream fis = null;
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    fis = new FileInputStream(imageFile);
                    BitmapFactory.decodeStream(fis, null, o);
                    fis.close();

                    BitmapFactory.Options optionResize = new BitmapFactory.Options();
                    // Values of 1 or less decode at full size. Each pass from resizeImageMMS
                    // raises this value.
                    optionResize.inSampleSize = scale;

                    fis = new FileInputStream(imageFile);
                    resizedBitmap = BitmapFactory.decodeStream(fis, null, optionResize);

                    fis.close();
                } catch (IOException e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image" + e.getMessage());
                    return imagePath;
                } catch (OutOfMemoryError e) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Problem decoding image - OutOfMemoryError: " + e.getMessage());
                    return imagePath;
                } finally {
                    closeQuietly(fis);
                }
                if (resizedBitmap == null) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Couldn't create resized image");
                    return imagePath;
                } else {

                    // Applies the source file's rotation before saving.
                    resizedBitmap = BitmapUtilities.handleRotation(imagePath, resizedBitmap, -1);

                    String[] splitStr = imagePath.split("/");
                    int size = splitStr.length;

                    String fileName = "";
                    if (size == 0)
                        fileName = "tempImage_" + System.currentTimeMillis();
                    else
                        fileName = splitStr[size - 1];

                    // Refreshes mTemporaryDirPath so the output goes to the current temporary
                    // folder.
                    initializeDirectoriesToStore();

                    fileName = this.mTemporaryDirPath + fileName;

                    String newFilePath = ensureFileIsUnique(fileName);
                    try {
                        File file = new File(newFilePath);
                        OutputStream outStream = new FileOutputStream(file);

                        // Re-encoding as JPEG at quality 75 also shrinks the file even when the
                        // pixel size stays the same.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);

                        outStream.flush();
                        outStream.close();
                        resizedBitmap.recycle();
                    } catch (Exception e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Couldn't save resized image");
                        return imagePath;
                    }
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Resized image saved: " + newFilePath);
                    return newFilePath;
                }
            }
        }
        return imagePath;
    }

    @Override
    public String ensureFileIsUnique(String filePath) {
        // Returns null for a null or empty path, so callers must handle null.
        String[] split = splitFileAndExtension(filePath);
        if (split == null)
            return null;

        String fileLess = split[0];
        String extension = split[1];

        String fileName = filePath;
        File f = new File(fileName);

        // Tries the path as given, then base_0.ext, base_1.ext and so on until a name is free:
        // with pic.jpg and pic_0.jpg present, the result is pic_1.jpg.
        for (int i = 0; f.exists(); i++) {
            fileName = fileLess + "_" + i + extension;
            f = new File(fileName);
        }
        return fileName;
    }

    /**
     * It splits the file and extension
     */
    private String[] splitFileAndExtension(String file) {
        // Returns null so that ensureFileIsUnique can pass the null on to its caller.
        if (file == null || file.equals(""))
            return null;

        // Splits at the last '.' anywhere in the string, not just in the file name part.
        int i = file.lastIndexOf('.');
        if (i < 0)
            i = file.length();

        String fileWithoutExtension = file.substring(0, i);
        String extension = "";

        // The extension keeps its dot: "/x/pic.jpg" gives "/x/pic" and ".jpg", while "/x/pic"
        // gives "/x/pic" and "".
        if (i < file.length())
            extension = file.substring(i);

        return new String[]{fileWithoutExtension, extension};
    }

    /**
     * It returns the external directory path
     */
    @Override
    public String getExternalDirPath() {
        // Goes through the cached lookup, so repeated calls reuse the first non-blank answer.
        return getExternalStorageDirectory();
    }

    /**
     * It copies a file to received files directory
     */
    @Override
    public String copyFileToReceivedDir(String filepath, String filename) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "StorageManager", "copy => filepath: " + filepath + " filename: " + filename);

        InputStream in = null;
        OutputStream out = null;
        String destFilePath = null;
        // Runs before the mount check so mReceivedDirPath reflects the current storage state.
        initializeDirectoriesToStore();
        if ((Environment.MEDIA_MOUNTED).equals(getExternalStorageState())) {
            try {
                // Only the last name segment of filename is used, so any directory part it has is
                // dropped. An existing file with the same name is overwritten because no
                // uniqueness check is made.
                destFilePath = mReceivedDirPath + new File(filename).getName();
                File source = new File(filepath);
                File dest = new File(destFilePath);

                // A missing or non-regular source gives null without creating the destination.
                if (!source.exists() || !source.isFile()) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Source file unavailable [" + filepath + "]");
                    return null;
                }

                in = new FileInputStream(source);
                out = new FileOutputStream(dest);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();

                // The media scan runs only after both streams are closed, so the scanner sees the
                // complete file.
                scanFile(destFilePath);
            } catch (Exception ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "Error saving file" + ex.getMessage());
                // Any failure, I/O or otherwise, gives null. When storage is not mounted the
                // method also returns null, because destFilePath stays unset.
                return null;
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        }

        return destFilePath;
    }

    /**
     * It verifies if the external storage is available
     */
    @Override
    public boolean isAvailable() {
        // Reflects the last initializeDirectoriesToStore call, not the live mount state.
        return mAvailable;
    }

    /**
     * It verifies if the external storage is available for read access
     */
    @Override
    public boolean isAvailableForRead() {
        // Read access is also allowed on read-only mounts, while isAvailableForWrite accepts only
        // a full mount.
        return (Environment.MEDIA_MOUNTED_READ_ONLY).equals(Environment.getExternalStorageState())
                || (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState());
    }

    /**
     * It verifies if the external storage is available for write access
     */
    @Override
    public boolean isAvailableForWrite() {
        return (Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState());
    }

    /**
     * It gives us the free space available for the external storage
     */
    @Override
    public long getFreeSpace() {
        long size = 0;
        // Returns 0 unless storage was mounted at the last initialisation, is writable now, and
        // the root path is known.
        if (isAvailable() && isAvailableForWrite() && getExternalDirPath() != null) {
            StatFs stat = new StatFs(getExternalDirPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // Free bytes = available blocks × block size, e.g. 1,000 blocks of 4,096 bytes is
            // 4,096,000. Both are longs, so the product does not overflow int.
            size = availableBlocks * blockSize;
        }
        return size;
    }

    /**
     * It retrieves the target file from a provided url and returns it
     */
    @SuppressWarnings("resource")
    @Override
    public File getFile(String filename, Uri data, Activity activity) {
        FileOutputStream os = null;
        InputStream is = null;
        // Clears any earlier cancel, so only a cancelGetFile made during this download stops it.
        mCancelGetFile = false;
        File dir;
        // Downloads go to the temporary folder when storage is mounted, and to the activity's
        // cache folder otherwise.
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            dir = new File(StorageManager.getInstance().getTemporaryFilesPath());
        } else {
            dir = activity.getCacheDir();
        }
        // mkdirs' result is not checked; if the folder still does not exist, the FileOutputStream
        // fails and the method returns null.
        if (!dir.exists())
            dir.mkdirs();
        // Only the final name segment of filename is kept, so the file always lands directly in
        // dir.
        File f = new File(dir, new File(filename).getName());
        try {
            // Content URIs are opened through the ContentResolver; anything else is treated as a
            // URL and opened as a network stream.
            if (FileTransferManager.getInstance().startsWithContent(data)) {
                is = activity.getContentResolver().openInputStream(data);
            } else {
                String url = data.toString();
                is = new URL(url).openStream();
            }
            os = new FileOutputStream(f);
            byte[] buffer = new byte[1024];
            int len;
            // Copies 1 KB at a time until the end of the stream, checking for a cancel after each
            // chunk.
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
                // On cancel the output is closed and null is returned; the partly written file
                // stays on disk.
                if (mCancelGetFile) {
                    os.close();
                    return null;
                }
            }
            os.close();
        } catch (Exception ex) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, ex.getMessage());
            ex.printStackTrace();
            return null;
        } finally {
            closeQuietly(is);
            closeQuietly(os);
        }
        return f;
    }

    @Override
    public void cancelGetFile() {
        // Only affects a getFile call that is already running, which checks the flag after each
        // chunk.
        mCancelGetFile = true;
    }

    @Override
    public void updateSavedFilesFolder() {
        // Re-runs the folder setup so changed preset folders or a new mount state take effect.
        initializeDirectoriesToStore();
    }

    @Override
    public void subscribeStorageOperations(IStorageManagerOperationsCallback cb) {
        // Null and duplicate callbacks are ignored, so each callback is notified at most once per
        // event.
        if (cb != null && !mStorageOperationsCallbacks.contains(cb)) {
            mStorageOperationsCallbacks.add(cb);
        }
    }

    @Override
    public void unsubscribeStorageOperations(IStorageManagerOperationsCallback cb) {
        // Removing a callback that is null or not subscribed does nothing.
        if (cb != null && this.mStorageOperationsCallbacks.contains(cb)) {
            mStorageOperationsCallbacks.remove(cb);
        }
    }

    @Override
    public void storageStateChanged(String action) {
        // Any of the four removal-type actions counts as an unmount. Matching ignores case, and
        // unrelated actions notify no one.
        if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_BAD_REMOVAL)
                || action.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "SDCARD", "SDCARD unmounted " + action);
            for (IStorageManagerOperationsCallback cb : mStorageOperationsCallbacks) {
                cb.onActionMediaUnmounted();
            }
        } else if (action.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
            // The mounted event is only passed on to subscribers; the folder paths are not
            // refreshed here.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, "SDCARD", "SDCARD mounted " + action);
            for (IStorageManagerOperationsCallback cb : mStorageOperationsCallbacks) {
                cb.onActionMediaMounted();
            }
        }
    }
}
