package com.calmetra.wmc.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.config.ConfigurationCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pt.vodafone.ephoneonenet.R;

/**
 * General helpers shared by the whole application: display metrics, resources by name, files,
 * dates and the state of the application's activities.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Colours offered by the sketch colour picker, hex without '#', one array per row
     */
    public static final String[][] colors = {
            {"000000", "444444", "888888", "CCCCCC", "FFFFFF"},
            {"C62828", "EF6C00", "F9A825", "2E7D32", "1565C0"},
            {"AD1457", "6A1B9A", "00838F", "4E342E", "37474F"},
            {"EF9A9A", "FFCC80", "FFF59D", "A5D6A7", "90CAF9"}
    };

    private Utils() {
    }

    // ##########################################################################
    // Display

    public static float convertDpToPixel(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * @return {width, height} of the activity's display in pixels
     */
    public static int[] getDisplayDimensions(Activity activity) {
        return getDisplayDimensions(activity.getWindowManager().getDefaultDisplay());
    }

    /**
     * @return {width, height} of the default display in pixels, for callers with no activity
     */
    public static int[] getDisplayDimensionsFromService(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return getDisplayDimensions(wm.getDefaultDisplay());
    }

    private static int[] getDisplayDimensions(Display display) {
        Point size = new Point();
        display.getSize(size);
        return new int[] {size.x, size.y};
    }

    /**
     * @return the smallest screen width in dp
     */
    public static int getDeviceDisplayDp(FragmentActivity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp;
    }

    /**
     * @return one of the Surface.ROTATION_* values
     */
    public static int getDisplayRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static boolean hasPermanentMenuKey(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public static boolean hasMinimumSdk(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer,
            ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }

    public static void setTopMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = margin;
        view.setLayoutParams(lp);
    }

    public static void setBottomMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.bottomMargin = margin;
        view.setLayoutParams(lp);
    }

    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Scale that brings the longest side of a width x height image down to size; never below 1,
     * and 0 for a size that is not positive.
     */
    public static double getImageScale(int width, int height, int size) {
        if (size <= 0) {
            return 0d;
        }
        double scale = (double) Math.max(width, height) / size;
        return scale < 1d ? 1d : scale;
    }

    // ##########################################################################
    // Resources and theme

    /**
     * The theme chosen in the settings (by style name), else the application's own theme.
     */
    public static int getApplicationThemeId(Context context) {
        String theme = Preferences.getCurrentTheme();
        if (!TextUtils.isEmpty(theme)) {
            int id = context.getResources().getIdentifier(theme, "style", context.getPackageName());
            if (id != 0) {
                return id;
            }
        }
        return context.getApplicationInfo().theme;
    }

    public static int getAttrResourceByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "attr", context.getPackageName());
    }

    public static int getBitmapResourceIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * @return the string resource of that name, or the name itself when there is none
     */
    public static String getStringResourceByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : name;
    }

    /**
     * @return the string resource of that name, or null when there is none
     */
    public static String getResourceString(String name, Context context) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    public static CharSequence setTextStyleItalic(CharSequence text) {
        SpannableString span = new SpannableString(text);
        span.setSpan(new StyleSpan(Typeface.ITALIC), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }

    // ##########################################################################
    // Activities and application state

    private static ComponentName getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return null;
        }
        return tasks.get(0).topActivity;
    }

    /**
     * @return true when no activity of this application is on top of the screen
     */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            String processName = context.getApplicationInfo().processName;
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName != null && process.processName.equals(processName)) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    /**
     * @return true when the activity with that class name is on top of the screen
     */
    public static boolean isActivityRunning(Context context, String className) {
        ComponentName top = getTopActivity(context);
        return top != null && top.getClassName().equals(className);
    }

    /**
     * @return true when the activity is declared by this application and not already on top
     */
    public static boolean canLaunchActivity(Context context, String className) {
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return !isActivityRunning(context, className);
    }

    public static boolean hasActivityForIntent(Intent intent) {
        return intent.resolveActivity(COMLib.getContext().getPackageManager()) != null;
    }

    public static boolean packageExists(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInstalledOnSdCard(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static int getMemClass(Context context) {
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    }

    /**
     * Starts the activity again with its own intent, so a new theme, language or font size applies.
     */
    public static void restartActivity(Activity activity) {
        Intent intent = activity.getIntent();
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }

    // ##########################################################################
    // Files

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getFileName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public static Uri getFileUriFromPath(String path) {
        return Uri.fromFile(new File(path));
    }

    /**
     * @return the local path of a file or media content URI (callers also pass Uri.parse of a plain
     *         path, which has no scheme), or null when it has none
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "getFilePath | " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getFilePathFromGalleryUri(Uri uri) {
        return getFilePath(COMLib.getContext(), uri);
    }

    /**
     * @return the display name of a content URI, else the last segment of its path
     */
    public static String getFileNameFromUri(Activity activity, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME},
                        null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String name = cursor.getString(0);
                    if (!TextUtils.isEmpty(name)) {
                        return name;
                    }
                }
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "getFileNameFromUri | " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * @return the names (not paths) of the files in directory that end with extension; empty
     * when the directory can't be read
     */
    public static String[] listFiles(String directory, final String extension) {
        String[] names = new File(directory).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase(Locale.US).endsWith(extension.toLowerCase(Locale.US));
            }
        });
        return names != null ? names : new String[0];
    }

    /**
     * Writes data to path, creating its folder.
     *
     * @return the file, or null when it could not be written
     */
    public static File storeFile(String path, byte[] data) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return file;
        } catch (IOException e) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "storeFile | " + e.getMessage());
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Copies an asset into the application's files folder.
     *
     * @param assetName Asset path, e.g. "comlib/config.cfg"
     * @param destination Path relative to the files folder
     * @param overwrite false keeps a file that is already there
     * @return true once the file is there
     * @throws IOException when the asset is missing or can't be copied
     */
    public static boolean storeTemporaryFile(Context context, String assetName, String destination,
            boolean overwrite) throws IOException {
        File file = new File(context.getFilesDir(), destination);
        if (file.exists() && !overwrite) {
            return true;
        }
        InputStream in = context.getAssets().open(assetName);
        try {
            copy(in, file);
        } finally {
            closeQuietly(in);
        }
        return true;
    }

    /**
     * Copies the content behind uri into the temporary files folder under fileName.
     *
     * @param overwrite false keeps a file that is already there
     * @return the path of the copy
     */
    public static String storeTemporaryFile(Context context, Uri uri, String fileName, boolean overwrite)
            throws IOException {
        File file = new File(Preferences.getTemporaryFilesPath(true), fileName);
        if (file.exists() && !overwrite) {
            return file.getAbsolutePath();
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Unable to open " + uri);
        }
        try {
            copy(in, file);
        } finally {
            closeQuietly(in);
        }
        return file.getAbsolutePath();
    }

    private static void copy(InputStream in, File file) throws IOException {
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Opens a file with the application that handles its type; a toast tells when there is none.
     */
    public static void openFile(FragmentActivity activity, Fragment fragment, String path, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUriFromPath(path), MimeTypeUtils.getMimeType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startViewer(activity, fragment, intent);
    }

    /**
     * Opens a vCard file of a message (index is its position among the message's parts) with the
     * application that handles vCards.
     */
    public static void openVCardFile(FragmentActivity activity, Fragment fragment, String path, String name,
            int index) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getFileUriFromPath(path), "text/x-vcard");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startViewer(activity, fragment, intent);
    }

    private static void startViewer(FragmentActivity activity, Fragment fragment, Intent intent) {
        try {
            if (fragment != null && fragment.isAdded()) {
                fragment.startActivity(intent);
            } else {
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.chat_file_open_no_application, Toast.LENGTH_SHORT).show();
        }
    }

    public static String getFileSizeLabel(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    /**
     * Classifies a file size against the configured limits: the image share maximum, or the file
     * transfer warning and maximum sizes.
     */
    public static Values.FileSize checkFileSize(long size, boolean imageShare) {
        if (size <= 0) {
            return Values.FileSize.FILE_IS_EMPTY;
        }
        if (imageShare) {
            return size > ConfigurationCache.INSTANCE.getImageShareMaxSize() ? Values.FileSize.FILE_IS_TOO_BIG
                    : Values.FileSize.FILE_IS_ALLOWED;
        }
        if (size > ConfigurationCache.INSTANCE.getFileTransferMaxSize()) {
            return Values.FileSize.FILE_IS_TOO_BIG;
        }
        int warnSize = ConfigurationCache.INSTANCE.getFileTransferWarnSize();
        if (warnSize > 0 && size > warnSize) {
            return Values.FileSize.FILE_IS_BIG;
        }
        return Values.FileSize.FILE_IS_ALLOWED;
    }

    /**
     * Classifies a file size against the maximum MMS size of the settings.
     */
    public static Values.FileSize checkMmsFileSize(long size) {
        if (size <= 0) {
            return Values.FileSize.FILE_IS_EMPTY;
        }
        return size > Preferences.getMaxMmsSize() ? Values.FileSize.FILE_IS_TOO_BIG : Values.FileSize.FILE_IS_ALLOWED;
    }

    // ##########################################################################
    // Dates

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * @return seconds as "m:ss", or "h:mm:ss" from one hour on
     */
    public static String durationToString(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    public static String getFormatedTime(Date date) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
    }

    public static String getSimpleFormatedTime(Context context, Date date) {
        return android.text.format.DateFormat.getTimeFormat(context).format(date);
    }

    public static String getSimpleFormatedTime(Context context, long time) {
        return getSimpleFormatedTime(context, new Date(time));
    }

    public static String getFullFormatedTime(Activity activity, Date date) {
        return android.text.format.DateFormat.getDateFormat(activity).format(date) + " "
                + android.text.format.DateFormat.getTimeFormat(activity).format(date);
    }

    /**
     * @return true when the two dates are less than range milliseconds apart
     */
    public static boolean isHourRange(Date first, Date second, int range) {
        return Math.abs(first.getTime() - second.getTime()) < range;
    }

    /**
     * @return the number of calendar days from second to first: 0 the same day, -1 when first is
     * the day before second
     */
    public static int compare(Date first, Date second) {
        return (int) (dayNumber(first) - dayNumber(second));
    }

    private static long dayNumber(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        return (c.getTimeInMillis() + offset) / (24L * 60 * 60 * 1000);
    }

    // ##########################################################################
    // Text and collections

    /**
     * @return the text with accents and other marks taken off its letters
     */
    public static String allCharsToAscii(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            sb.append(toAscii(text.charAt(i)));
        }
        return sb.toString();
    }

    public static char toAscii(char c) {
        if (c < 128) {
            return c;
        }
        String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        return decomposed.isEmpty() ? c : decomposed.charAt(0);
    }

    public static <T> HashSet<T> toHashSet(T[] array) {
        return new HashSet<T>(Arrays.asList(array));
    }

    public static <T> T[] toArray(Collection<T> collection, Class<T[]> type) {
        return Arrays.copyOf(collection.toArray(), collection.size(), type);
    }

    public static <K, V> K getFirstKeyByValue(Map<K, V> map, V value) {
        return getFirstKeyByValue(map, value, null);
    }

    /**
     * @return the first key mapped to value, or defaultKey when none is
     */
    public static <K, V> K getFirstKeyByValue(Map<K, V> map, V value, K defaultKey) {
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (value == null ? entry.getValue() == null : value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return defaultKey;
    }
}
