package com.calmetra.wmc.filebrowser;

import android.os.Environment;

import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserChoiceMode;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserFileType;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserNavigationMode;
import com.calmetra.wmc.filebrowser.FileBrowserActivity.FileBrowserViewMode;
import com.calmetra.wmc.utils.MimeTypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Walks the file system for the file browser: the current directory (always ending with the
 * separator), its listing as names relative to it, the files selected in each directory, and in
 * gallery mode the folders holding media of the browsed type, relative to the home directory.
 */
public class FileManager {

    public static final String separator = File.separator;

    /**
     * Sort type: folders first, then by name.
     */
    private static final int SORT_TYPE = 2;

    private boolean mShowHidden = false;
    private boolean mShowFiles = true;
    private boolean mExcludeReadOnly = false;
    private int mSortType = SORT_TYPE;
    private FileBrowserChoiceMode mChoiceMode;
    private FileBrowserViewMode mViewMode;
    private FileBrowserFileType mFileType;
    private FileBrowserNavigationMode mNavigationMode;
    private List<String> mExcludedFolders = new ArrayList<String>();

    private String mRootPath = separator;
    private String mCurrentDir = separator;

    /**
     * Selected files (full paths), by the directory they are in.
     */
    private final Map<String, ArrayList<String>> mSelectedFiles = new LinkedHashMap<String, ArrayList<String>>();
    private final ArrayList<String> mScannedFolders = new ArrayList<String>();

    private static String withSeparator(String path) {
        return path.endsWith(separator) ? path : path + separator;
    }

    public void setShowHidden(boolean showHidden) {
        mShowHidden = showHidden;
    }

    public void setShowFiles(boolean showFiles) {
        mShowFiles = showFiles;
    }

    public void setExcludeReadOnly(boolean excludeReadOnly) {
        mExcludeReadOnly = excludeReadOnly;
    }

    public void setSortType(int sortType) {
        mSortType = sortType;
    }

    public void setChoiceMode(FileBrowserChoiceMode choiceMode) {
        mChoiceMode = choiceMode;
    }

    public FileBrowserChoiceMode getChoiceMode() {
        return mChoiceMode;
    }

    public void setViewMode(FileBrowserViewMode viewMode) {
        mViewMode = viewMode;
    }

    public FileBrowserViewMode getViewMode() {
        return mViewMode;
    }

    public void setFileType(FileBrowserFileType fileType) {
        mFileType = fileType;
    }

    public FileBrowserFileType getFileType() {
        return mFileType;
    }

    public void setNavigationMode(FileBrowserNavigationMode navigationMode) {
        mNavigationMode = navigationMode;
    }

    public FileBrowserNavigationMode getNavigationMode() {
        return mNavigationMode;
    }

    public void setExcludedFolders(String[] excludedFolders) {
        mExcludedFolders = Arrays.asList(excludedFolders);
    }

    /**
     * The home directory becomes the root and the current directory.
     */
    public void setHomeDir(String path) {
        mRootPath = withSeparator(path);
        mCurrentDir = mRootPath;
    }

    public String getRootPath() {
        return mRootPath;
    }

    public boolean isRoot() {
        return mCurrentDir.equals(mRootPath) || mCurrentDir.equals(separator);
    }

    public String getCurrentDir() {
        return mCurrentDir;
    }

    public String getCurrentDirName() {
        String name = new File(mCurrentDir).getName();
        return name.length() == 0 ? separator : name;
    }

    /**
     * Goes into a directory: a full path, or a name (or relative path) in the current directory.
     */
    public ArrayList<String> getNextDir(String path, boolean asFullPath) {
        mCurrentDir = withSeparator(asFullPath ? path : mCurrentDir + path);
        return getDirContent();
    }

    /**
     * Goes up a level; in gallery mode a scanned folder goes back to the root.
     */
    public ArrayList<String> getPreviousDir() {
        if (mNavigationMode == FileBrowserNavigationMode.GALLERY && mCurrentDir.startsWith(mRootPath)) {
            mCurrentDir = mRootPath;
        } else {
            File parent = new File(mCurrentDir).getParentFile();
            mCurrentDir = parent == null ? separator : withSeparator(parent.getPath());
        }
        return getDirContent();
    }

    /**
     * @return the names of what the current directory shows, folders first
     */
    public ArrayList<String> getDirContent() {
        ArrayList<String> content = new ArrayList<String>();
        File[] files = new File(mCurrentDir).listFiles();
        if (files == null) {
            return content;
        }
        List<File> shown = new ArrayList<File>();
        for (File file : files) {
            if (!mShowHidden && file.isHidden()) {
                continue;
            }
            if (mExcludeReadOnly && !file.canWrite()) {
                continue;
            }
            if (file.isFile() && (!mShowFiles || !isOfFileType(file.getPath()))) {
                continue;
            }
            shown.add(file);
        }
        Collections.sort(shown, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (mSortType == SORT_TYPE && a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        for (File file : shown) {
            content.add(file.getName());
        }
        return content;
    }

    private boolean isOfFileType(String path) {
        if (mFileType == null) {
            return true;
        }
        switch (mFileType) {
            case IMAGE:
                return MimeTypeUtils.isImageMediaType(path);
            case VIDEO:
                return MimeTypeUtils.isVideoMediaType(path);
            case AUDIO:
                return MimeTypeUtils.isAudioMediaType(path);
            default:
                return true;
        }
    }

    /**
     * Finds, under dir, the folders holding files of the browsed type (leaving out hidden and
     * excluded folders). They are kept relative to the root.
     */
    public void scanFolders(String dir) {
        mScannedFolders.clear();
        scan(new File(dir));
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        boolean holdsMedia = false;
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.isHidden() && !mExcludedFolders.contains(file.getName())) {
                    scan(file);
                }
            } else if (!holdsMedia && isOfFileType(file.getPath())) {
                holdsMedia = true;
            }
        }
        String path = withSeparator(dir.getPath());
        if (holdsMedia && path.startsWith(mRootPath) && path.length() > mRootPath.length()) {
            mScannedFolders.add(path.substring(mRootPath.length()));
        }
    }

    public ArrayList<String> getScannedFolders() {
        // a copy: the browser's adapter keeps the list it is given and clears it on each update
        return new ArrayList<String>(mScannedFolders);
    }

    /**
     * Selects the file, or unselects it when it was selected.
     */
    public void toogleCurrentDirItemSelection(String currentDir, String filepath) {
        ArrayList<String> selected = mSelectedFiles.get(currentDir);
        if (selected == null) {
            selected = new ArrayList<String>();
            mSelectedFiles.put(currentDir, selected);
        }
        if (!selected.remove(filepath)) {
            selected.add(filepath);
        }
    }

    public ArrayList<String> getCurrentDirSelectedFiles() {
        return mSelectedFiles.get(mCurrentDir);
    }

    public ArrayList<String> getAllSelectedFiles() {
        ArrayList<String> all = new ArrayList<String>();
        for (ArrayList<String> selected : mSelectedFiles.values()) {
            all.addAll(selected);
        }
        return all;
    }

    public boolean isFileFromSDCard(String path) {
        String external = withSeparator(Environment.getExternalStorageDirectory().getAbsolutePath());
        return path != null && withSeparator(path).startsWith(external);
    }

    /**
     * Drops the selected files that are on the external storage.
     */
    public void clearSelectedFilesFromSDCard() {
        for (ArrayList<String> selected : mSelectedFiles.values()) {
            for (int i = selected.size() - 1; i >= 0; i--) {
                if (isFileFromSDCard(selected.get(i))) {
                    selected.remove(i);
                }
            }
        }
    }

    /**
     * @return 0 when the folder was made, -1 otherwise
     */
    public int createDir(String path, String name) {
        File dir = new File(withSeparator(path) + name);
        return !dir.exists() && dir.mkdir() ? 0 : -1;
    }

    /**
     * @return 0 when the file or folder was renamed, -1 otherwise
     */
    public int renameTarget(String filePath, String newName) {
        File file = new File(filePath);
        File target = new File(file.getParentFile(), newName);
        return file.exists() && !target.exists() && file.renameTo(target) ? 0 : -1;
    }

    /**
     * Deletes a file, or a folder with all it holds.
     *
     * @return 0 when deleted, -1 otherwise
     */
    public int deleteTarget(String path) {
        return delete(new File(path)) ? 0 : -1;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static String getFileName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf(separator) + 1);
    }

    private static boolean hasExtension(File file, String... extensions) {
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : extensions) {
            if (name.endsWith("." + extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isImageFile(File file) {
        return MimeTypeUtils.isImageMediaType(file.getPath());
    }

    public static boolean isTxtFile(File file) {
        return hasExtension(file, "txt");
    }

    public static boolean isPdfFile(File file) {
        return hasExtension(file, "pdf");
    }

    public static boolean isApkFile(File file) {
        return hasExtension(file, "apk");
    }
}
